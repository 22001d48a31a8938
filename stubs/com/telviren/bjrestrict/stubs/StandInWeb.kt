/*
 * Stand-in web server (not the real sites): the official pages, the holiday search, the install page,
 * GitHub's release API and the APK download can't be reached here. It serves the files of a folder laid
 * out as <host>/<path> (query strings ignored, index.html for a folder, 404 for anything missing) on
 * 127.0.0.1, and a JVM-wide https handler, pointed at its port by the system property
 * "standin.web.port", turns https://host/path into http://127.0.0.1:port/host/path. The app's URLs
 * stay as they are.
 */
package com.telviren.bjrestrict.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StandInWeb {
    private const val PORT_PROPERTY = "standin.web.port"
    private var server: HttpServer? = null

    /** Serves [root] from now on; a server started before is stopped. */
    fun serve(root: File) {
        stop()
        val base = root.canonicalFile
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { exchange ->
            var file = File(base, exchange.requestURI.path).canonicalFile
            if (file.isDirectory) file = File(file, "index.html")
            val body = file.takeIf { it.isFile && it.path.startsWith(base.path) }?.readBytes()
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        s.start()
        server = s
        System.setProperty(PORT_PROPERTY, s.address.port.toString())
        // The factory can be set once per JVM; a later call fails and the handler set first stays,
        // reading the port property on every connection.
        runCatching { URL.setURLStreamHandlerFactory { if (it == "https") ToStandIn() else null } }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class ToStandIn : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("http", "127.0.0.1", System.getProperty(PORT_PROPERTY).toInt(), "/" + u.host + u.path).openConnection()
    }
}
