// The tests' stand-in for the servers the code names (remote config, server time, feedback, licence
// text): an HTTP server on 127.0.0.1 that serves what a test puts in [files] and keeps each request.
package host

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object LocalServer {
    class Request(val method: String, val path: String, val body: String)

    /** Path (with query) to the body served for it; anything else gets 404. */
    val files = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<Request>()
    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        // Later calls return early, so one server, with its files and requests, serves every test
        // in the JVM.
        if (server != null) return
        // Port from the test.server.port system property, 18080 if unset.
        val port = Integer.getInteger("test.server.port", 18080)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // One thread per exchange: a client that stalls (an https fail-over sends TLS here)
            // must not hold up the others.
            executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val path = exchange.requestURI.toString()
                // The body is read before replying, and every request is kept, including those
                // answered 404.
                requests.add(Request(exchange.requestMethod, path, exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                // The full URI with its query is looked up first, then the path alone.
                val body = (files[path] ?: files[exchange.requestURI.path])?.toByteArray()
                // A length of -1 tells HttpServer there is no body, so a 404 is sent empty.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }
}
