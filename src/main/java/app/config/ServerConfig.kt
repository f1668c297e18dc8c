package app.config

import com.ixrarix.global.config.Server
import com.ixrarix.util.Utillity

/**
 * Which server the app talks to, and the URLs built on it.
 *
 * The base URL of the web site, the app API and the mobile-key API comes from one setting, the
 * system property [SERVER_URL]; runs and tests point it at the stand-in servers on this machine.
 * The server kind comes from the system property [SERVER] (a [Server] name, PRD by default).
 */
object ServerConfig {
    const val SERVER_URL = "app.server.url"
    const val SERVER = "app.server"

    val isDebugMode: Boolean
        get() = isDebug()

    fun getServer(): Server = Server.valueOf(System.getProperty(SERVER) ?: Server.PRD.name)

    fun isDebug(): Boolean = getServer() == Server.DEV

    fun isLive(): Boolean = getServer() == Server.PRD

    fun isSslCheckDisabled(): Boolean = getServer() == Server.DEV

    /** Marketing Cloud keys: placeholders, set per build. */
    object AppKeys {
        const val appId = "00000000-0000-0000-0000-000000000000"
        const val appSecret = "placeholder-access-token"
        const val senderId = "000000000000"
        const val projectId = "000000000"
    }

    object UrlHelper {
        fun baseUrl(): String = System.getProperty(SERVER_URL) ?: "https://www.company.example/"

        fun mobileKeyBaseUrl(): String = System.getProperty(SERVER_URL) ?: "https://mobilekey.company.example/"

        /** A path on the server becomes an absolute URL; an absolute URL stays as it is. */
        fun toAbsoluteUrl(path: String): String =
            if (path.startsWith("http")) path else baseUrl().trimEnd('/') + "/" + path.trimStart('/')

        /** [format] takes the app language for its %s. */
        fun buildUrl(format: String): String = toAbsoluteUrl(String.format(format, Utillity.getLanguage()))
    }

    object UrlConfig {
        /** The web site's home for the app language. */
        fun homeUrl(): String = UrlHelper.buildUrl("/global/%s")
    }
}
