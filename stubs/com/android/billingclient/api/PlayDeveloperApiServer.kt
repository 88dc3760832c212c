// Stand-in for the Google Play Developer API (see README): a small HTTP server on 127.0.0.1 that
// answers the subscription purchase look-up from the billing stand-in's purchases. The run or test
// that needs it starts it and closes it; the app reaches it through the androidpublisher.url setting.
package com.android.billingclient.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class PlayDeveloperApiServer(private val accessToken: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/androidpublisher/v3/applications/", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        // .../applications/{package}/purchases/subscriptions/{sku}/tokens/{token}
        val parts = exchange.requestURI.path.split('/')
        val subscription = if (parts.size == 10 && parts[5] == "purchases" && parts[6] == "subscriptions" && parts[8] == "tokens")
            PlayStoreStandIn.subscription(parts[7], parts[9]) else null
        val (status, body) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken" ->
                401 to error(401, "Request is missing required authentication credential.")
            subscription == null -> 404 to error(404, "The purchase token was not found.")
            else -> 200 to JSONObject()
                .put("kind", "androidpublisher#subscriptionPurchase")
                .put("startTimeMillis", subscription.first.toString())
                .put("expiryTimeMillis", subscription.second.toString())
                .apply { subscription.third?.let { put("userCancellationTimeMillis", it.toString()) } }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, message: String) = JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    override fun close() = server.stop(0)
}
