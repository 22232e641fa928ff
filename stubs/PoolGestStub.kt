// Stand-in for the PoolGest server (not the real one): its call-bridge API on the JDK's HTTP server, on 127.0.0.1.
package it.ixvovia.poolgest.callbridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Pairs each of [codes] once; keeps what the bridge sent for its caller to read. */
class PoolGestStub(vararg codes: String) {
    private val codes = codes.toMutableSet()
    val tokens = ConcurrentHashMap<String, String>() // token -> deviceId
    val events = ConcurrentHashMap<String, JSONObject>() // eventId -> event
    val heartbeats = ConcurrentHashMap<String, JSONObject>() // deviceId -> last heartbeat
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/call-bridge/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.reader().readText())
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, reply) = answer(exchange.requestURI.path.substringAfterLast('/'), body, token)
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, body: JSONObject, token: String?): Pair<Int, JSONObject> {
        if (path == "pair") {
            if (!codes.remove(body.optString("code"))) return 400 to error("Codice di abbinamento non valido")
            val deviceId = UUID.randomUUID().toString()
            val newToken = UUID.randomUUID().toString()
            tokens[newToken] = deviceId
            return 200 to JSONObject().put("ok", true).put("deviceId", deviceId).put("token", newToken)
        }
        val deviceId = token?.let { tokens[it] } ?: return 401 to error("Dispositivo non autorizzato")
        when (path) {
            "event" -> events.putIfAbsent(body.getString("eventId"), body)
            "heartbeat" -> heartbeats[deviceId] = body
            "disconnect" -> tokens.remove(token)
        }
        return 200 to JSONObject().put("ok", true)
    }

    private fun error(message: String) = JSONObject().put("ok", false).put("error", message)
}
