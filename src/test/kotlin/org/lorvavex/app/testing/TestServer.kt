package org.lorvavex.app.testing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL

/**
 * The test harness for the server replacement in stubs/server: starts it once per JVM on 127.0.0.1 on a
 * free port and creates users through its HTTP API. Point the app at [url] (AppConfig.set / mockOverride).
 *
 * Robolectric loads test classes in its sandbox class loader, once per sandbox; the server is loaded
 * through the system class loader instead, so every sandbox of the JVM shares one server and its state.
 */
object TestServer {
    /** Base address, e.g. "http://127.0.0.1:41234" (the app adds /api and /socket.io/ itself). */
    val url: String by lazy {
        val cls = server
        runCatching { cls.getMethod("setQuiet", Boolean::class.javaPrimitiveType).invoke(null, true) }
        val port = cls.getMethod("start", Int::class.javaPrimitiveType).invoke(null, 0) as Int
        "http://127.0.0.1:$port"
    }

    /** A username not yet taken on the server, whose state lives as long as the JVM: "[prefix]<n>". */
    fun unique(prefix: String): String {
        url
        return server.getMethod("unique", String::class.java).invoke(null, prefix) as String
    }

    /** Registers a user and returns (token, userId). Usernames must be unique per JVM: 3–32 of [A-Za-z0-9_]. */
    fun register(username: String, password: String = "secret123", displayName: String = username): Pair<String, String> {
        val body = buildJsonObject { put("username", username); put("password", password); put("displayName", displayName) }
        val conn = URL("$url/api/auth/register").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
        check(conn.responseCode == 200) { "register $username: ${conn.responseCode} $text" }
        val json = Json.parseToJsonElement(text).jsonObject
        return json["token"]!!.jsonPrimitive.content to json["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
    }

    /** The last code the server "sent" by SMS to [phone] (E.164), for phone sign-in tests. */
    fun smsCode(phone: String): String? {
        url
        return server.getMethod("smsCode", String::class.java).invoke(null, phone) as String?
    }

    /** The code an authenticator app would show now for a 2FA [secret] (from /auth/2fa/setup). */
    fun totp(secret: String): String {
        url
        return server.getMethod("totp", String::class.java).invoke(null, secret) as String
    }

    private val server: Class<*> by lazy {
        runCatching { ClassLoader.getSystemClassLoader().loadClass(SERVER) }.getOrElse { Class.forName(SERVER) }
    }

    private const val SERVER = "org.lorvavex.stubs.server.StubServer"
}
