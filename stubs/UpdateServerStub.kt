/*
 * Request paths resolve to canonical files under root. Anything outside root or not a regular file
 * gets 404 with no body; close stops the server without delay.
 */
package com.example.smileautomationhelper.v2.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the update server (https://app-updates.example), which can't be had here: a small
 * HTTPS file server on this machine's port 443 that serves the files of [root] (a request for
 * /v2/version.json reads root/v2/version.json) with a certificate for app-updates.example
 * (stubs/server.p12). The app's JVM reaches it through stubs/hosts (jdk.net.hosts.file) and trusts
 * it through stubs/truststore.p12: the pom's app.jvm property sets both.
 */
class UpdateServerStub(private val root: File, port: Int = 443) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/server.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }
            .keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            exchange.use {
                val file = File(root, it.requestURI.path).canonicalFile
                if (!file.isFile || !file.startsWith(root.canonicalFile)) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(it.responseBody) }
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
