/*
 * Stand-in helpers shared by the stand-in servers: JSON in and out of a plain HTTP exchange.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange

internal val gson = Gson()

/** The request body as a JSON object (empty when there is none). */
internal fun HttpExchange.jsonBody(): JsonObject {
    val text = requestBody.readBytes().toString(Charsets.UTF_8)
    return if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
}

/** Query parameters of the request URI. */
internal fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery?.split("&")?.filter { it.contains("=") }?.associate {
        val (k, v) = it.split("=", limit = 2)
        java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
    } ?: emptyMap()

/** Answers [status] with [body] as JSON (no body when null), plus any extra headers. */
internal fun HttpExchange.reply(status: Int, body: Any?, headers: Map<String, String> = emptyMap()) {
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    val bytes = body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
    responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}
