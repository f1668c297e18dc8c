/*
 * Stand-in for the app's API server: app info with the required and latest versions it is set up
 * with, push consent stored per push device, and country codes from country-codes.json with their
 * names in the asked language.
 */
package standin

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant

/**
 * Serves app info, push consent and country codes on a mounted HttpServer, each through serve,
 * which answers 503 with code 9999 while available is false. Every reply uses one envelope of
 * code, message, timestamp and data. Consent is kept in memory per push device id, and a country's
 * name falls back to its en entry.
 */
class AppApiServer(
    var requiredVersion: String = "5.0.0",
    var latestVersion: String = "5.0.4",
) {
    /** While false the server answers every call with 503. */
    var available = true

    /** Stored consent per push device id: field name -> "Y" / "N", plus lnggCd. */
    val consents = mutableMapOf<String, MutableMap<String, String>>()

    private val countries: List<Country> = gson.fromJson(
        File(DATA_FILE).readText(), object : TypeToken<List<Country>>() {}.type,
    )

    private class Country(val intrTelNtnNo: String, val owsNtcd: String, val names: Map<String, String>)

    fun mount(http: HttpServer) {
        http.createContext("/api/app/info") { serve(it, ::appInfo) }
        http.createContext("/api/push/agreement") { serve(it, ::pushAgreement) }
        http.createContext("/api/country-codes") { serve(it, ::countryCodes) }
    }

    private fun serve(exchange: HttpExchange, handler: (HttpExchange) -> Unit) {
        if (available) handler(exchange) else exchange.reply(503, envelope("9999", "unavailable", null))
    }

    private fun appInfo(exchange: HttpExchange) {
        val req = exchange.jsonBody()
        if (req.text("devcSeCd").isEmpty() || req.text("appOsSeCd") != "A") {
            return exchange.reply(400, envelope("4000", "bad request", null))
        }
        val data = mapOf("reqAppVer" to requiredVersion, "lastAppVer" to latestVersion, "prdYn" to "Y")
        exchange.reply(200, envelope("0000", "success", data))
    }

    private fun pushAgreement(exchange: HttpExchange) {
        val req = exchange.jsonBody()
        val device = req.text("pushDevcId")
        if (device.isEmpty() || req.text("pushUuid").isEmpty()) {
            return exchange.reply(400, envelope("4000", "push device missing", null))
        }
        val stored = consents.getOrPut(device) { mutableMapOf() }
        for (field in listOf("infLnmAgmYn", "mrktAgmYn", "tqttAgmYn", "lnggCd")) {
            val value = req.text(field)
            if (value.isEmpty()) continue
            if (field != "lnggCd" && value != "Y" && value != "N") {
                return exchange.reply(400, envelope("4000", "$field must be Y or N", null))
            }
            stored[field] = value
        }
        exchange.reply(200, envelope("0000", "success", stored))
    }

    private fun countryCodes(exchange: HttpExchange) {
        val language = exchange.query()["lnggCd"].orEmpty()
        val data = countries.map {
            mapOf(
                "intrTelNtnNo" to it.intrTelNtnNo,
                "owsNtcd" to it.owsNtcd,
                "ntnNm" to (it.names[language] ?: it.names.getValue("en")),
            )
        }
        exchange.reply(200, envelope("0000", "success", data))
    }

    private fun envelope(code: String, message: String, data: Any?) =
        mapOf("code" to code, "message" to message, "timestamp" to Instant.now().toString(), "data" to data)

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    companion object {
        const val DATA_FILE = "stubs/standin/country-codes.json"
    }
}
