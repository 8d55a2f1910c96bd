// Stand-in for the SDK's server: its config API and its event ingestion API, on a loopback port.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves each merchant's "sdkStartupConfig" from configFile (a JSON object: merchant ID → its
 * startup config) and keeps the event batches it is sent, by the merchant ID in "sdkContext".
 */
class SdkServer(configFile: File) {
    private val configs = JSONObject(configFile.readText())
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request's method and path, in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Every batch received: the merchant ID and its events. */
    val batches = CopyOnWriteArrayList<Pair<String, JSONArray>>()

    val baseUrl: String
        get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/apis/pg-meta/apis/sdk/v3/merchants/") { exchange ->
            val merchantId = exchange.requestURI.path.substringAfter("/merchants/").removeSuffix("/config")
            val config = configs.optJSONObject(merchantId)
            if (config == null) {
                reply(exchange, 404, JSONObject().put("code", "MERCHANT_NOT_FOUND"))
            } else {
                reply(exchange, 200, JSONObject().put("code", "SUCCESS").put("data", JSONObject().put("sdkStartupConfig", config)))
            }
        }
        http.createContext("/apis/pg-ingestion/client/v1/events/batch") { exchange ->
            val body = try {
                JSONObject(exchange.requestBody.reader().readText())
            } catch (e: JSONException) {
                null
            }
            val events = body?.opt("events") as? JSONArray
            if (events == null) {
                reply(exchange, 400, JSONObject().put("code", "BAD_REQUEST"))
            } else {
                batches.add(body.optJSONObject("sdkContext")?.optString("merchantId").orEmpty() to events)
                reply(exchange, 200, JSONObject().put("code", "SUCCESS"))
            }
        }
        http.start()
    }

    /** The events of every batch received for merchantId, in arrival order. */
    fun eventsOf(merchantId: String): List<JSONObject> =
        batches.filter { it.first == merchantId }.flatMap { (_, events) -> (0 until events.length()).map { events.getJSONObject(it) } }

    fun stop() = http.stop(0)

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
