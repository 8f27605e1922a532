package org.lorvavex.app.data

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.lorvavex.app.R

/**
 * HTTP-клиент сервера: `AppConfig.serverUrl + "/api"`, JSON, `Authorization: Bearer`.
 *
 * Любой ответ не 2xx — [ApiException] (`status`, `error` из тела, сырое тело в `raw`).
 * 401 на вызове с токеном — [UnauthorizedException]; если токен за это время не сменился и
 * не обновляется, зовётся [onUnauthorized] (выход). Новый токен из `/auth/me` сохраняется
 * в [tokens] и уходит в [onTokenRenewed].
 */
class Api(
    internal val tokens: TokenStore,
    internal val onUnauthorized: () -> Unit,
    private val onTokenRenewed: suspend (String) -> Unit,
) {
    /** Один JSON на чтение и запись. */
    val codec: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }

    internal val json: Json get() = codec

    /** Корень API; сервер можно сменить на лету, поэтому читается каждый раз. */
    internal val base: String get() = AppConfig.serverUrl + "/api"

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(DeviceHeaders())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** >0, пока сохраняется обновлённый токен: 401 старого токена тогда не выход. */
    internal val renewing = AtomicInteger(0)

    /** Запрос с токеном. */
    suspend fun raw(verb: String, path: String, body: String? = null): String =
        call(verb, path, jsonBody(verb, body), emptyMap(), auth = true, soft = emptySet())

    /** Запрос без токена: 401 здесь — обычный отказ ([ApiException]). */
    suspend fun rawOpen(verb: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): String =
        call(verb, path, jsonBody(verb, body), headers, auth = false, soft = emptySet())

    /** Запрос с токеном и дополнительными заголовками. */
    suspend fun rawWith(verb: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): String =
        call(verb, path, jsonBody(verb, body), headers, auth = true, soft = emptySet())

    /** Как [raw], но 401 с кодом из [codes] возвращается телом, а не выходом. */
    suspend fun rawSoft401(verb: String, path: String, body: String?, codes: Set<String>): String =
        call(verb, path, jsonBody(verb, body), emptyMap(), auth = true, soft = codes)

    /** POST одного файла полем [field] (multipart). */
    suspend fun rawMultipart(path: String, field: String, file: File, mime: String): String {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(field, file.name, file.asRequestBody(uploadMediaType(mime)))
            .build()
        return call("POST", path, body, emptyMap(), auth = true, soft = emptySet())
    }

    private fun jsonBody(verb: String, body: String?): RequestBody? = when {
        body != null -> body.toRequestBody(JSON)
        verb == "POST" || verb == "PUT" || verb == "PATCH" -> "{}".toRequestBody(JSON)
        else -> null
    }

    private suspend fun call(
        verb: String,
        path: String,
        body: RequestBody?,
        headers: Map<String, String>,
        auth: Boolean,
        soft: Set<String>,
    ): String = withContext(Dispatchers.IO) {
        val token = if (auth) tokens.current() ?: throw UnauthorizedException() else null
        val request = Request.Builder().url(base + path).method(verb, body).apply {
            headers.forEach { (k, v) -> header(k, v) }
            token?.let { header("Authorization", "Bearer $it") }
        }.build()
        client.newCall(request).execute().use { response ->
            val answer = response.body?.string().orEmpty()
            if (response.code == 401 && token != null) {
                if (soft.isNotEmpty() && errorCode(answer) in soft) return@withContext answer
                if (renewing.get() == 0 && tokens.current() == token) onUnauthorized()
                throw UnauthorizedException()
            }
            if (!response.isSuccessful) {
                val reason = runCatching { codec.decodeFromString(ErrorResponse.serializer(), answer).error }.getOrNull()
                throw ApiException(
                    response.code,
                    reason ?: text(R.string.server_answered, "Сервер ответил ${response.code}", response.code),
                    answer,
                )
            }
            answer
        }
    }

    private fun errorCode(body: String): String? = runCatching {
        ((codec.parseToJsonElement(body) as? JsonObject)?.get("code") as? JsonPrimitive)?.content
    }.getOrNull()

    // ── auth ──────────────────────────────────────────────────────────────

    /** Я сам (`GET /auth/me`). Новый токен в ответе сохраняется и уходит в [onTokenRenewed]. */
    suspend fun me(): User {
        val answer = codec.decodeFromString(MeResponse.serializer(), raw("GET", "/auth/me"))
        val fresh = answer.token
        if (!fresh.isNullOrBlank() && fresh != tokens.current()) {
            renewing.incrementAndGet()
            try {
                tokens.save(fresh, answer.user.id)
                onTokenRenewed(fresh)
            } finally {
                renewing.decrementAndGet()
            }
        }
        return answer.user
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
