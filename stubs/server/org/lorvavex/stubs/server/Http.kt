/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). The HTTP side: a route table for /api, the request context (auth, JSON body,
 * multipart parts) and the uploaded files served back under /uploads/.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/** One part of a multipart body. */
class Part(val name: String, val filename: String?, val mime: String?, val bytes: ByteArray)

/** What a handler sees of one request. */
class Ctx(val req: RecordedRequest, val params: Map<String, String>, val bodyBytes: ByteArray) {
    val query: Map<String, String> = req.requestUrl?.let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) ?: "" } } ?: emptyMap()
    val token: String? = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
    val body: JsonObject by lazy {
        if (isMultipart) JsonObject(emptyMap()) else parseJson(bodyBytes.decodeToString()) as? JsonObject ?: JsonObject(emptyMap())
    }
    val isMultipart get() = req.getHeader("Content-Type")?.startsWith("multipart/") == true
    val parts: List<Part> by lazy { parseMultipart(req.getHeader("Content-Type") ?: "", bodyBytes) }

    /** The signed-in user; a missing or unknown token is the only 401. */
    val session: Session by lazy { Store.sessionFor(token) ?: fail(401, "unauthorized", "Требуется авторизация") }
    val me: User get() = session.user
    /** A session signed in through a time-limited QR approval may not do sensitive things until its limit passes. */
    fun requireSeasoned() {
        session.limitedUntil?.takeIf { it > now() }?.let { fail(403, "session_new", "Это действие недоступно с нового устройства", "limitedUntil" to it) }
    }
    fun p(name: String): String = params[name] ?: ""
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun part(name: String): Part? = parts.firstOrNull { it.name == name }
}

typealias Handler = (Ctx) -> Any?

/** The route table: "GET /chats/:id" style patterns, matched in the order added (fixed segments first wins). */
object Routes {
    private class Route(val verb: String, val segs: List<String>, val h: Handler)
    private val routes = mutableListOf<Route>()

    fun add(verb: String, pattern: String, h: Handler) {
        routes += Route(verb, pattern.trim('/').split('/'), h)
    }
    fun get(p: String, h: Handler) = add("GET", p, h)
    fun post(p: String, h: Handler) = add("POST", p, h)
    fun put(p: String, h: Handler) = add("PUT", p, h)
    fun patch(p: String, h: Handler) = add("PATCH", p, h)
    fun delete(p: String, h: Handler) = add("DELETE", p, h)

    /** Finds the route for verb+path; literal segments are preferred over ":params" at each position. */
    fun match(verb: String, path: String): Pair<Handler, Map<String, String>>? {
        val segs = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        var best: Pair<Route, Map<String, String>>? = null
        var bestScore = -1
        for (r in routes) {
            if (r.verb != verb || r.segs.size != segs.size) continue
            val params = HashMap<String, String>()
            var score = 0
            var ok = true
            for (i in segs.indices) {
                val s = r.segs[i]
                if (s.startsWith(":")) params[s.substring(1)] = segs[i]
                else if (s == segs[i]) score += 1 shl (segs.size - i) else { ok = false; break }
            }
            if (ok && score > bestScore) { best = r to params; bestScore = score }
        }
        return best?.let { it.first.h to it.second }
    }
}

/** Uploaded files, kept in memory and served under /uploads/<id>/<name>. */
object Files {
    class Stored(val bytes: ByteArray, val mime: String)
    private val files = ConcurrentHashMap<String, Stored>()
    private val blocked = setOf("exe", "apk", "bat", "cmd", "msi", "scr", "js", "vbs", "jar", "sh")
    const val MAX = 50L * 1024 * 1024

    /** Stores a part and returns its url path, refusing what the protocol refuses (410, 413, 415). */
    fun save(part: Part?, dir: String = ""): Pair<String, Part> {
        if (part == null || part.bytes.isEmpty()) fail(410, "file_empty", "Файл пуст или недоступен")
        if (part.bytes.size > MAX) fail(413, "file_too_large", "Файл слишком большой")
        val name = (part.filename ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        if (name.substringAfterLast('.', "").lowercase() in blocked) fail(415, "file_type_blocked", "Этот тип файла запрещён")
        val path = "/uploads/${dir}${newId("f")}/$name"
        files[path] = Stored(part.bytes, part.mime ?: guessMime(name))
        return path to part
    }

    fun get(path: String): Stored? = files[path]

    fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"
        "mp4" -> "video/mp4"; "m4a", "aac" -> "audio/mp4"; "ogg", "oga" -> "audio/ogg"; "mp3" -> "audio/mpeg"
        "txt" -> "text/plain"; "pdf" -> "application/pdf"; "json" -> "application/json"
        else -> "application/octet-stream"
    }
}

/** Splits a multipart/form-data body into its parts. */
fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return emptyList()
    val delim = "--$boundary".toByteArray()
    val out = mutableListOf<Part>()
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        var start = pos + delim.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2 // CRLF
        val next = indexOf(body, delim, start)
        if (next < 0) break
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (headEnd < 0 || headEnd > next) break
        val head = String(body, start, headEnd - start)
        val data = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2))
        val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
        val name = Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
        val filename = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
        val mime = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        out += Part(name, filename, mime, data)
        pos = next
    }
    return out
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (k in needle.indices) if (hay[i + k] != needle[k]) continue@outer
        return i
    }
    return -1
}

/** Turns one recorded request into a response: /api routes, /uploads files, anything else 404. */
fun handleHttp(req: RecordedRequest): MockResponse {
    val url = req.requestUrl ?: return json(404, j("error" to "Не найдено", "code" to "not_found"))
    val path = url.encodedPath
    val verb = req.method ?: "GET"
    if (path.startsWith("/uploads/")) {
        val f = Files.get(URLDecoder.decode(path, "UTF-8")) ?: return json(404, j("error" to "Файл не найден", "code" to "not_found"))
        return MockResponse().setResponseCode(200).setHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
    }
    if (!path.startsWith("/api/") && path != "/api") return json(404, j("error" to "Не найдено", "code" to "not_found"))
    val sub = path.removePrefix("/api")
    val (h, params) = Routes.match(verb, sub)
        ?: return json(404, j("error" to "Маршрут не найден: $verb $sub", "code" to "not_found"))
    val bytes = req.body.readByteArray()
    return try {
        val result = synchronized(Store) { h(Ctx(req, params, bytes)) }
        json(200, result as? JsonElement ?: toJson(result ?: OK))
    } catch (e: ApiError) {
        json(e.status, e.body())
    } catch (e: Exception) {
        Log.err("$verb $sub failed", e)
        json(500, j("error" to (e.message ?: e.toString()), "code" to "internal"))
    }
}

fun json(status: Int, body: JsonElement): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

/** The replacement's log (stdout): SMS codes that can't be sent are written here. */
object Log {
    var quiet = false
    fun info(s: String) { if (!quiet) println("[stub-server] $s") }
    fun err(s: String, e: Throwable) { System.err.println("[stub-server] $s: $e"); if (!quiet) e.printStackTrace() }
}
