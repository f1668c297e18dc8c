/*
 * Stand-in for the hotel's mobile-key server (the MobileKeyApi back end). It serves every path of
 * MobileKeyApi on the stand-in HTTP server: POST with JSON bodies, answers shaped like
 * MobileKeyApiResponse ({"Result": {...}}) or, for sharedKeyList, MobileKeyShareResponse.
 *
 * /login checks the API user and password and issues the token the app sends back in the
 * Authorization header; every other path answers 401 without a token it issued. Reservations come
 * from stubs/standin/reservations.json (process id -> reservation, hotel, room, stay, shareable
 * count). A device (the app's device id) is bound to a process id by registDevice, which also
 * obtains the registration token from the LEGIC back end stand-in (LegicBackend) for the device's
 * LEGIC id; mobileKeyDownload/request deploys the reservation's key file to that LEGIC device.
 * Key status, check-out, deletion and sharing are computed from the state kept in memory.
 *
 * Test set-up and driving members (stand-in only): checkOut, reissue, ownerProcessId,
 * sharedProcessIds, deviceState.
 */
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixrarix.util.MobileKeyUtil
import com.legic.mobile.sdk.standin.LegicBackend
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID

class MobileKeyServer(
    reservationsFile: File = defaultReservationsFile(),
    private val username: String = DEFAULT_USERNAME,
    private val password: String = DEFAULT_PASSWORD
) {
    private val lock = Any()

    /** Tokens issued by /login. */
    private val tokens = HashSet<String>()

    /** Reservations by reservation id. */
    private val reservations = LinkedHashMap<String, Reservation>()

    /** Owners' and shared guests' processes by process id. */
    private val processes = HashMap<String, Process>()

    /** Devices by the app's device id. */
    private val devices = HashMap<String, Device>()

    private var deviceSeq = 0

    private class Reservation(
        val reservationId: String,
        val hotelName: String,
        val room: String,
        val checkIn: Date,
        val checkOut: Date,
        val shareableTotal: Int,
        /** The process id the reservation was first issued with. */
        val firstProcessId: String
    ) {
        /** The owner's current process id; reissue replaces it. */
        var ownerProcessId: String = firstProcessId
        var reissues = 0
        var checkedOut = false
        val shares = ArrayList<Share>()

        val shareableLeft: Int
            get() = shareableTotal - shares.size
    }

    private class Share(val processId: String, val firstName: String, val lastName: String, val phone: String, val language: String?)

    private class Process(val processId: String, val reservation: Reservation, val share: Share?) {
        val isOwner: Boolean
            get() = share == null

        /** An owner's process no longer counts once the reservation was reissued to a new one. */
        val isSuperseded: Boolean
            get() = isOwner && reservation.ownerProcessId != processId
    }

    private class Device(val deviceId: String, val legicDeviceId: String, val process: Process, val seq: Int) {
        /**
         * registering (registDevice answered), registration / failed_registration (registResult),
         * download (key deployed), issued / shared / failed_issued (mobileKeyDownload/result),
         * deleted, checked-out.
         */
        var state = STATE_REGISTERING

        /** The key file deployed to this device at the LEGIC back end. */
        var fileId: String? = null
    }

    /** What a handler answers. */
    private class Answer(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

    init {
        loadReservations(reservationsFile)
    }

    fun mount(http: HttpServer) {
        route(http, "/login", authorized = false, handler = ::login)
        route(http, "/v1/key/legic/registDevice", handler = ::registDevice)
        route(http, "/v1/key/legic/registResult", handler = ::registResult)
        route(http, "/dorma/mobileKeyDownload/request", handler = ::createMobileKey)
        route(http, "/dorma/mobileKeyDownload/result", handler = ::mobileKeyResult)
        route(http, "/dorma/deleteMobileKey/request", handler = ::deleteMobileKey)
        route(http, "/dorma/checkKeyStatus/request", handler = ::checkKeyStatus)
        route(http, "/dorma/checkOutGuest/request", handler = ::checkOutRequest)
        route(http, "/dorma/checkOutGuest/result", handler = ::checkOutResult)
        route(http, "/dorma/sharedKeyList/request", handler = ::sharedKeyList)
        route(http, "/sms/dorma/keySharing/sendSMS", handler = ::sendSms)
    }

    // ---- stand-in only: test set-up and driving ----

    /** Marks the stay checked out: from now on checkKeyStatus answers 400 for its devices. */
    fun checkOut(reservationId: String) = synchronized(lock) {
        reservation(reservationId).checkedOut = true
    }

    /**
     * Reissues the reservation to a new owner process id and returns it. The former owner's devices
     * lose their key at the LEGIC back end and get resultKeyStatus pre-registration with the new
     * process id.
     */
    fun reissue(reservationId: String): String = synchronized(lock) {
        val reservation = reservation(reservationId)
        reservation.reissues++
        val processId = "${reservation.firstProcessId}-R${reservation.reissues}"
        // The former owner's keys stop working: they are withdrawn at the LEGIC back end.
        devices.values.filter { it.process.reservation === reservation && it.process.isOwner }.forEach { removeKey(it) }
        processes[processId] = Process(processId, reservation, null)
        reservation.ownerProcessId = processId
        processId
    }

    /** The owner's current process id of the reservation. */
    fun ownerProcessId(reservationId: String): String = synchronized(lock) { reservation(reservationId).ownerProcessId }

    /** The process ids of the guests the reservation's key was shared with, in order. */
    fun sharedProcessIds(reservationId: String): List<String> = synchronized(lock) {
        reservation(reservationId).shares.map { it.processId }
    }

    /** The recorded state of a device (see Device.state), null when the device is unknown. */
    fun deviceState(deviceId: String): String? = synchronized(lock) { devices[deviceId]?.state }

    // ---- handlers ----

    private fun login(body: JsonObject): Answer {
        if (body.str("username") != username || body.str("password") != password) {
            return failure(401, "invalid user or password")
        }
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return Answer(200, result("statusCode" to 200), mapOf(AUTHORIZATION to token))
    }

    /** Binds the device to the process and answers the LEGIC registration token for it. */
    private fun registDevice(body: JsonObject): Answer {
        val deviceId = body.str("deviceId") ?: return failure(400, "deviceId missing")
        val process = processOf(body) ?: return failure(404, "unknown processId")
        checkIssuable(process)?.let { return it }

        val legicDeviceId = MobileKeyUtil.getLegicDeviceId(deviceId) ?: return failure(400, "deviceId missing")
        val token = LegicBackend.issueRegistrationToken(legicDeviceId)
        devices[deviceId] = Device(deviceId, legicDeviceId, process, ++deviceSeq)
        return Answer(200, result(
            "statusCode" to 200,
            "deviceId" to deviceId,
            "processId" to process.processId,
            "token" to token
        ))
    }

    /** Records the outcome of the device's LEGIC registration. */
    private fun registResult(body: JsonObject): Answer {
        val device = deviceOf(body) ?: return failure(404, "unknown deviceId")
        checkSameProcess(device, body)?.let { return it }
        when (body.str("resultStatusFlag")) {
            STATE_REGISTRATION -> {
                if (!LegicBackend.isRegistered(device.legicDeviceId)) {
                    return failure(400, "device is not registered at the LEGIC back end")
                }
                device.state = STATE_REGISTRATION
            }
            STATE_FAILED_REGISTRATION -> device.state = STATE_FAILED_REGISTRATION
            else -> return failure(400, "unknown resultStatusFlag")
        }
        return Answer(200, result(
            "statusCode" to 200,
            "deviceId" to device.deviceId,
            "processId" to device.process.processId,
            "resultStatusFlag" to device.state
        ))
    }

    /**
     * Deploys the reservation's key to the device last registered for the process (the process's
     * other devices lose theirs) and answers the hotel and whether the key is issued or shared.
     */
    private fun createMobileKey(body: JsonObject): Answer {
        val process = processOf(body) ?: return failure(404, "unknown processId")
        checkIssuable(process)?.let { return it }
        val device = devices.values.filter { it.process === process && it.state == STATE_REGISTRATION }.maxByOrNull { it.seq }
            ?: return failure(400, "no registered device for the process")

        devices.values.filter { it.process === process }.forEach { removeKey(it) }
        val reservation = process.reservation
        val file = LegicBackend.deployNeonFile(device.legicDeviceId, "${reservation.hotelName} ${reservation.room}", keyMetaData(reservation))
            ?: return failure(400, "device is not registered at the LEGIC back end")
        device.fileId = file.fileId
        device.state = STATE_DOWNLOAD
        return Answer(200, result(
            "statusCode" to 200,
            "deviceId" to device.deviceId,
            "processId" to process.processId,
            "hotelName" to reservation.hotelName,
            "mobileKeyType" to keyType(process)
        ))
    }

    /** Records that the key reached the device (issued for the owner, shared for a guest). */
    private fun mobileKeyResult(body: JsonObject): Answer {
        val device = deviceOf(body) ?: return failure(404, "unknown deviceId")
        checkSameProcess(device, body)?.let { return it }
        val reservation = device.process.reservation
        if (body.str("confirmationId") != reservation.reservationId) {
            return failure(400, "confirmationId is not the device's reservation")
        }
        when (body.str("resultStatusFlag")) {
            STATE_ISSUED, STATE_SHARED -> {
                if (device.fileId == null) return failure(400, "no key was deployed to the device")
                device.state = if (device.process.isOwner) STATE_ISSUED else STATE_SHARED
            }
            STATE_FAILED_ISSUED -> device.state = STATE_FAILED_ISSUED
            else -> return failure(400, "unknown resultStatusFlag")
        }
        return Answer(200, result(
            "statusCode" to 200,
            "deviceId" to device.deviceId,
            "processId" to device.process.processId,
            "resultStatusFlag" to device.state
        ))
    }

    /** Removes the key of the device (or of every device of the process). */
    private fun deleteMobileKey(body: JsonObject): Answer {
        val targets = deviceOf(body)?.let { listOf(it) }
            ?: processOf(body)?.let { process -> devices.values.filter { it.process === process } }
            ?: emptyList()
        if (targets.isEmpty()) return failure(404, "unknown deviceId / processId")
        targets.forEach {
            removeKey(it)
            it.state = STATE_DELETED
        }
        return Answer(200, result("statusCode" to 200, "resultStatusFlag" to STATE_DELETED))
    }

    /**
     * The key status of the device: 400 once the stay is checked out; pre-registration with the
     * new process id when the owner's process was reissued; else the device's recorded state.
     */
    private fun checkKeyStatus(body: JsonObject): Answer {
        val device = deviceOf(body) ?: return failure(404, "unknown deviceId")
        val process = device.process
        val reservation = process.reservation
        body.str("confirmationId")?.let {
            if (it != reservation.reservationId) return failure(404, "confirmationId is not the device's reservation")
        }
        if (reservation.checkedOut) return failure(400, "checked out")
        if (process.isSuperseded) {
            return Answer(200, result(
                "statusCode" to 200,
                "deviceId" to device.deviceId,
                "processId" to reservation.ownerProcessId,
                "resultKeyStatus" to STATUS_PRE_REGISTRATION
            ))
        }
        return Answer(200, result(
            "statusCode" to 200,
            "deviceId" to device.deviceId,
            "processId" to process.processId,
            "hotelName" to reservation.hotelName,
            "resultKeyStatus" to device.state,
            "mobileKeyType" to keyType(process)
        ))
    }

    /** Checks the stay out (found by confirmationId, else by the device or process). */
    private fun checkOutRequest(body: JsonObject): Answer {
        val reservation = body.str("confirmationId")?.let { reservations[it] }
            ?: deviceOf(body)?.process?.reservation
            ?: processOf(body)?.reservation
            ?: return failure(404, "unknown reservation")
        reservation.checkedOut = true
        return Answer(200, result("statusCode" to 200, "resultStatusFlag" to STATE_CHECKED_OUT))
    }

    /**
     * Records that the device finished its checkout and withdraws its key at the LEGIC back end.
     * The app may send this without any id (after dropping its stored ids); there is then no device
     * to record, and the acknowledgement is all there is to answer.
     */
    private fun checkOutResult(body: JsonObject): Answer {
        val deviceId = body.str("deviceId")
        if (deviceId != null) {
            val device = devices[deviceId] ?: return failure(404, "unknown deviceId")
            removeKey(device)
            device.state = STATE_CHECKED_OUT
        }
        return Answer(200, result("statusCode" to 200, "deviceId" to deviceId, "resultStatusFlag" to STATE_CHECKED_OUT))
    }

    /** The share counts and the shared guests of the device's reservation. */
    private fun sharedKeyList(body: JsonObject): Answer {
        val device = deviceOf(body) ?: return failure(404, "unknown deviceId")
        val reservation = device.process.reservation
        val list = reservation.shares.map { share ->
            mapOf(
                "keyStatus" to shareStatus(share),
                "sharedFirstName" to share.firstName,
                "sharedLastName" to share.lastName,
                "shereMobileNumber" to share.phone,
                "processId" to share.processId,
                "reservationNo" to reservation.reservationId,
                "roomNumber" to reservation.room
            )
        }
        return Answer(200, mapOf(
            "shereableCurrentCount" to reservation.shareableLeft,
            "shereableTotalCount" to reservation.shareableTotal,
            "ResultList" to list
        ))
    }

    /**
     * Shares the owner's key with a guest: records the guest with a new process id (the one the
     * SMS would carry) and uses up one shareable key.
     */
    private fun sendSms(body: JsonObject): Answer {
        val device = deviceOf(body) ?: return failure(404, "unknown deviceId")
        val reservation = device.process.reservation
        if (body.str("reservationNo") != reservation.reservationId) {
            return failure(400, "reservationNo is not the device's reservation")
        }
        if (!device.process.isOwner || device.process.isSuperseded) return failure(403, "only the key owner can share")
        if (reservation.checkedOut) return failure(400, "checked out")
        val phone = body.str("targetPhone")?.takeIf { it.isNotBlank() } ?: return failure(400, "targetPhone missing")
        if (reservation.shareableLeft <= 0) return failure(400, "no shareable key left")

        val processId = "${reservation.reservationId}-S${reservation.shares.size + 1}"
        val share = Share(processId, body.str("firstName") ?: "", body.str("lastName") ?: "", phone, body.str("smsSendLang"))
        reservation.shares.add(share)
        processes[processId] = Process(processId, reservation, share)
        return Answer(200, result("statusCode" to 200, "processId" to processId, "resultStatusFlag" to "sent"))
    }

    // ---- helpers ----

    private fun route(http: HttpServer, path: String, authorized: Boolean = true, handler: (JsonObject) -> Answer) {
        http.createContext(path) { exchange ->
            val answer = try {
                answer(exchange, path, authorized, handler)
            } catch (e: Exception) {
                failure(500, e.toString())
            }
            exchange.reply(answer.status, answer.body, answer.headers)
        }
    }

    private fun answer(exchange: HttpExchange, path: String, authorized: Boolean, handler: (JsonObject) -> Answer): Answer {
        if (exchange.requestURI.path != path) return failure(404, "no such path")
        if (exchange.requestMethod != "POST") return failure(405, "POST only")
        val auth = exchange.requestHeaders.getFirst(AUTHORIZATION)
        val body = exchange.jsonBody()
        return synchronized(lock) {
            if (authorized && (auth == null || auth !in tokens)) failure(401, "not authorized") else handler(body)
        }
    }

    private fun reservation(reservationId: String): Reservation =
        reservations[reservationId] ?: throw IllegalArgumentException("no reservation $reservationId")

    private fun processOf(body: JsonObject): Process? = body.str("processId")?.let { processes[it] }

    private fun deviceOf(body: JsonObject): Device? = body.str("deviceId")?.let { devices[it] }

    /** A key is issued only for a current process of a stay that is not checked out. */
    private fun checkIssuable(process: Process): Answer? = when {
        process.reservation.checkedOut -> failure(400, "checked out")
        process.isSuperseded -> failure(400, "the reservation was reissued to another process")
        else -> null
    }

    private fun checkSameProcess(device: Device, body: JsonObject): Answer? {
        val processId = body.str("processId") ?: return null
        return if (processId != device.process.processId) failure(400, "the device is bound to another process") else null
    }

    private fun removeKey(device: Device) {
        device.fileId?.let { LegicBackend.removeNeonFile(device.legicDeviceId, it) }
        device.fileId = null
    }

    private fun keyType(process: Process): String = if (process.isOwner) TYPE_ISSUE else TYPE_SHARE

    /** pending until a device of the guest received the key, then that device's state. */
    private fun shareStatus(share: Share): String =
        devices.values.filter { it.process.share === share }.maxByOrNull { it.seq }
            ?.state?.takeIf { it in listOf(STATE_SHARED, STATE_DELETED, STATE_CHECKED_OUT) }
            ?: STATUS_PENDING

    /** The key file's metadata: the stay, as the app's MobileKeyUtil reads it. */
    private fun keyMetaData(reservation: Reservation): Map<String, String> {
        val format = SimpleDateFormat(META_DATE_FORMAT, Locale.US)
        return mapOf(
            "reservationId" to reservation.reservationId,
            "hotelName" to reservation.hotelName,
            "room" to reservation.room,
            "checkIn" to format.format(reservation.checkIn),
            "checkOut" to format.format(reservation.checkOut)
        )
    }

    private fun result(vararg entries: Pair<String, Any?>): Map<String, Any> =
        mapOf("Result" to entries.filter { it.second != null }.associate { it.first to it.second!! })

    private fun failure(status: Int, message: String): Answer =
        Answer(status, result("statusCode" to status, "message" to message))

    private fun loadReservations(file: File) {
        val root = gson.fromJson(file.readText(), JsonObject::class.java)
        root.getAsJsonArray("reservations").forEach { element ->
            val entry = element.asJsonObject
            val processId = entry.str("processId") ?: throw IllegalArgumentException("processId missing in $file")
            val reservation = Reservation(
                reservationId = entry.str("reservationId") ?: throw IllegalArgumentException("reservationId missing in $file"),
                hotelName = entry.str("hotelName") ?: "",
                room = entry.str("room") ?: "",
                checkIn = parseStayDate(entry.str("checkIn")),
                checkOut = parseStayDate(entry.str("checkOut")),
                shareableTotal = entry.get("shareableTotal")?.asInt ?: 0,
                firstProcessId = processId
            )
            reservations[reservation.reservationId] = reservation
            processes[processId] = Process(processId, reservation, null)
        }
    }

    companion object {
        const val DEFAULT_USERNAME = "api-user"
        const val DEFAULT_PASSWORD = "api-password"

        /** System property naming another reservations file. */
        const val RESERVATIONS_PROPERTY = "standin.reservations"

        private const val RESERVATIONS_PATH = "stubs/standin/reservations.json"

        private const val AUTHORIZATION = "Authorization"

        private const val STATE_REGISTERING = "registering"
        private const val STATE_REGISTRATION = "registration"
        private const val STATE_FAILED_REGISTRATION = "failed_registration"
        private const val STATE_DOWNLOAD = "download"
        private const val STATE_ISSUED = "issued"
        private const val STATE_SHARED = "shared"
        private const val STATE_FAILED_ISSUED = "failed_issued"
        private const val STATE_DELETED = "deleted"
        private const val STATE_CHECKED_OUT = "checked-out"
        private const val STATUS_PRE_REGISTRATION = "pre-registration"
        private const val STATUS_PENDING = "pending"

        private const val TYPE_ISSUE = "issue"
        private const val TYPE_SHARE = "share"

        private const val META_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"

        /**
         * The reservations file: the system property [RESERVATIONS_PROPERTY] if set, else
         * stubs/standin/reservations.json under the working directory (the project root when
         * tests run with mvn test) or under one of its parents.
         */
        fun defaultReservationsFile(): File {
            System.getProperty(RESERVATIONS_PROPERTY)?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                val file = File(dir, RESERVATIONS_PATH)
                if (file.isFile) return file
                dir = dir.parentFile
            }
            return File(RESERVATIONS_PATH)
        }

        /** "today[+-N] HH:mm" (days from today) or "yyyy-MM-dd HH:mm", in the JVM's time zone. */
        private fun parseStayDate(text: String?): Date {
            val parts = text?.trim()?.split(Regex("\\s+")) ?: throw IllegalArgumentException("stay date missing")
            val day = parts[0]
            val date = if (day.startsWith("today")) {
                val offset = day.removePrefix("today").removePrefix("+")
                LocalDate.now().plusDays(if (offset.isEmpty()) 0L else offset.toLong())
            } else {
                LocalDate.parse(day)
            }
            val time = if (parts.size > 1) LocalTime.parse(parts[1]) else LocalTime.MIDNIGHT
            return Date.from(LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant())
        }

        private fun JsonObject.str(name: String): String? =
            get(name)?.takeUnless(JsonElement::isJsonNull)?.asString
    }
}
