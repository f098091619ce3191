/*
 * Stand-in for the Firebase Realtime Database REST API, which can't be had here. It serves only
 * what SyncManager and AppUpdateManager call: a JSON tree kept in memory, served over HTTPS on
 * 127.0.0.1 by okhttp's MockWebServer. PUT <path>.json stores the body at that path; GET <path>.json
 * answers the stored subtree (null when empty; with shallow=true, the top-level keys only). Started
 * with a secret, it answers 401 to a request whose auth parameter differs.
 * Its certificate is target/https-test/server.p12, made by the build (see pom.xml); the build's
 * test JVM trusts it. Run it alone: see README.md.
 */
package stubs

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

class FirebaseStandIn(private val secret: String? = null) {
    private val root = JSONObject()
    private val server = MockWebServer()

    /** The Database URL to give the app. */
    val url: String get() = "https://127.0.0.1:${server.port}"

    fun start(port: Int = 0): FirebaseStandIn {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    /** The value stored at a slash-separated path, or null. */
    @Synchronized
    fun get(path: String): Any? = find(keys(path))

    @Synchronized
    fun put(path: String, value: Any?) = store(keys(path), value)

    private fun keys(path: String) = path.removeSuffix(".json").split('/').filter { it.isNotEmpty() }

    private fun find(keys: List<String>): Any? =
        keys.fold(root as Any?) { node, key -> (node as? JSONObject)?.opt(key) }
            ?.takeUnless { it is JSONObject && it.length() == 0 }

    private fun store(keys: List<String>, value: Any?) {
        if (keys.isEmpty()) {
            root.keys().asSequence().toList().forEach { root.remove(it) }
            (value as? JSONObject)?.let { v -> v.keys().forEach { root.put(it, v.get(it)) } }
            return
        }
        var node = root
        for (key in keys.dropLast(1)) node = node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) }
        if (value == null || value == JSONObject.NULL) node.remove(keys.last()) else node.put(keys.last(), value)
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val url: HttpUrl = request.requestUrl ?: return reply(400, "{\"error\" : \"Bad request.\"}")
        if (secret != null && url.queryParameter("auth") != secret) {
            return reply(401, "{\"error\" : \"Unauthorized request.\"}")
        }
        val keys = keys(url.pathSegments.joinToString("/"))
        return when (request.method) {
            "PUT" -> {
                val value = JSONTokener(request.body.readUtf8()).nextValue()
                store(keys, value)
                reply(200, encode(value))
            }
            "GET" -> {
                val node = find(keys)
                val shallow = url.queryParameter("shallow") == "true" && node is JSONObject
                val body = if (shallow) JSONObject().apply { (node as JSONObject).keys().forEach { put(it, true) } } else node
                reply(200, body?.let(::encode) ?: "null")
            }
            else -> reply(405, "{\"error\" : \"Method not allowed.\"}")
        }
    }

    private fun encode(value: Any): String = if (value is String) JSONObject.quote(value) else value.toString()

    private fun reply(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun certificate(): HeldCertificate {
        val password = "changeit".toCharArray()
        val file = File(System.getProperty("standin.p12", "target/https-test/server.p12"))
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val certificate = store.getCertificate("server") as X509Certificate
        val key = store.getKey("server", password) as PrivateKey
        return HeldCertificate(KeyPair(certificate.publicKey, key), certificate)
    }
}

/** Runs the stand-in alone: arguments [port] [secret]. */
fun main(args: Array<String>) {
    val standIn = FirebaseStandIn(args.getOrNull(1)).start(args.getOrNull(0)?.toInt() ?: 0)
    println("Firebase stand-in serving ${standIn.url} (Ctrl-C stops it)")
    Thread.currentThread().join()
}
