/*
 * Stand-in for the app's back ends on this machine: one plain HTTP server on 127.0.0.1 that serves
 * the app API (AppApiServer) and the mobile-key API (MobileKeyServer). Starting it points
 * ServerConfig's one setting, the system property app.server.url, at it.
 */
package standin

import app.config.ServerConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class StandInServer(port: Int = 0) {
    val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val appApi = AppApiServer().also { it.mount(http) }
    val mobileKey = MobileKeyServer().also { it.mount(http) }

    val url: String
        get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): StandInServer {
        http.start()
        System.setProperty(ServerConfig.SERVER_URL, url)
        return this
    }

    fun stop() {
        http.stop(0)
        System.clearProperty(ServerConfig.SERVER_URL)
    }
}
