/*
 * Stand-in for the vendor server (not the real service): a small HTTP server on this machine that
 * answers ServerApi's form POSTs (check_lizenz, get_impressum, get_privacypolicy, get_agb,
 * check_update) from its own settings and files. The licence answer always refuses: it has no way
 * to say FULL. R.string.server_endpoint_production points at http://127.0.0.1:18765/api.
 * The update file that check_update announces comes over https from 127.0.0.1:18766/update.apk,
 * with the self-signed certificate of tls/server.p12 (made by `keytool -genkeypair -alias
 * update-server -keyalg RSA -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -storetype PKCS12`, password
 * "standin"); tls/trust.p12 holds that certificate alone, the trust store that the run sets
 * (javax.net.ssl.trustStore in pom.xml's argLine).
 */
package eu.dorretix.surveillancelauncher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class VendorServerStandIn(
    private val port: Int = DEFAULT_PORT,
    /** Folder of legal texts: <action>_<lang>.txt, falling back to <action>_en.txt. */
    private val documentsDir: File = File("stubs/vendor-server/documents"),
    /** The update offered by check_update, or null for "no file". */
    var offeredUpdate: OfferedUpdate? = null,
) {
    /** An update file that check_update announces with its version code and address. */
    data class OfferedUpdate(val versionCode: Int, val fileUrl: String)

    private var server: HttpServer? = null
    private var updateServer: HttpsServer? = null

    /** The bytes served at [UPDATE_FILE_URL], or null for a 404. */
    @Volatile
    var updateFile: ByteArray? = null

    /** Announces [versionCode] in check_update and serves [file] as its update file. */
    fun offerUpdate(versionCode: Int, file: ByteArray) {
        updateFile = file
        offeredUpdate = OfferedUpdate(versionCode, UPDATE_FILE_URL)
    }

    /** Every form the server received, in order, for the start class's log. */
    val receivedForms = mutableListOf<Map<String, String>>()

    fun start(): VendorServerStandIn {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/api") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
        val keyStore = KeyStore.getInstance("PKCS12")
        File(documentsDir.parentFile, "tls/server.p12").inputStream().use { keyStore.load(it, TLS_PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, TLS_PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        updateServer = HttpsServer.create(InetSocketAddress("127.0.0.1", UPDATE_PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/update.apk") { exchange ->
                exchange.use {
                    val file = updateFile
                    if (file == null) {
                        exchange.sendResponseHeaders(404, -1)
                    } else {
                        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                        exchange.sendResponseHeaders(200, file.size.toLong())
                        exchange.responseBody.write(file)
                    }
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        updateServer?.stop(0)
        updateServer = null
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            if (exchange.requestMethod != "POST") {
                respond(exchange, 405, json("response" to "error", "message" to "POST only"))
                return
            }
            val form = parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            synchronized(receivedForms) { receivedForms += form }
            val appId = form["app_id"].orEmpty()
            val body = when {
                appId.isBlank() -> json("response" to "error", "message" to "unknown app")
                else -> answer(form)
            }
            respond(exchange, 200, body)
        }
    }

    private fun answer(form: Map<String, String>): String {
        val action = form["action"].orEmpty()
        return when (action) {
            // The licence is never granted here: every device stays on its trial.
            "check_lizenz" ->
                if (form["device_id"].isNullOrBlank()) {
                    json("response" to "error", "message" to "device_id missing")
                } else {
                    json("response" to "ok", "state" to "TRIAL")
                }
            "get_impressum", "get_privacypolicy", "get_agb" -> {
                val lang = form["lang"].orEmpty().ifBlank { "en" }
                val file = File(documentsDir, "${action}_$lang.txt").takeIf { it.isFile }
                    ?: File(documentsDir, "${action}_en.txt")
                if (file.isFile) {
                    json("response" to "ok", "state" to "ok", "message" to file.readText())
                } else {
                    json("response" to "ok", "state" to "error", "message" to "no document")
                }
            }
            "check_update" -> {
                val update = offeredUpdate
                if (update == null || form["platform"] != "android_app") {
                    json("response" to "ok", "state" to "error", "message" to "no file")
                } else {
                    json(
                        "response" to "ok",
                        "state" to "ok",
                        "version" to update.versionCode,
                        "file_url" to update.fileUrl
                    )
                }
            }
            else -> json("response" to "error", "message" to "unknown action")
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val DEFAULT_PORT = 18765
        const val UPDATE_PORT = 18766
        const val UPDATE_FILE_URL = "https://127.0.0.1:$UPDATE_PORT/update.apk"
        private val TLS_PASSWORD = "standin".toCharArray()

        fun parseForm(body: String): Map<String, String> =
            body.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val key = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

        fun json(vararg fields: Pair<String, Any>): String =
            fields.joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
                val text = if (value is Number) value.toString() else quote(value.toString())
                "${quote(key)}:$text"
            }

        private fun quote(text: String): String = buildString {
            append('"')
            for (char in text) {
                when {
                    char == '"' -> append("\\\"")
                    char == '\\' -> append("\\\\")
                    char == '\n' -> append("\\n")
                    char == '\r' -> append("\\r")
                    char == '\t' -> append("\\t")
                    char < ' ' -> append(String.format("\\u%04x", char.code))
                    else -> append(char)
                }
            }
            append('"')
        }

        /** Runs the stand-in on its own until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            VendorServerStandIn(port = args.firstOrNull()?.toIntOrNull() ?: DEFAULT_PORT).start()
            println("Vendor server stand-in on http://127.0.0.1:${args.firstOrNull() ?: DEFAULT_PORT}/api")
        }
    }
}
