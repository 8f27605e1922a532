/*
 * Stands in for the backend's phone sign-in, phone linking and a few account endpoints, returning
 * JSON in the backend's success and error shapes. answer turns an OkHttp request into a path and a
 * parsed JSON body, route picks a handler by path and method, and the result is wrapped as a
 * Response with that status. The handlers share the mode, the pending code requests, the one-time
 * tickets and the current user object. A login goes start → verify, which consumes the request and
 * issues a ticket, then signup, password or 2fa consumes the ticket. Gate calls answer only while
 * active is true and otherwise passes the request down the chain.
 */
package org.lorvavex.app.data

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Локальная подмена сервера для входа по телефону: отвечает на запросы
 * вместо бэкенда в том же формате ответов и ошибок.
 */
object PhoneMock {
    /**
     * verify accepts only this value as the code for login and for linking, and phone linking
     * without a password also requires it as confirmCode.
     */
    const val CODE: String = "123456"
    /**
     * Compared in /auth/phone/password, /auth/login, phone DELETE and phone verify; any other
     * value is refused.
     */
    const val PASSWORD: String = "password1"

    /** Код двухфакторной проверки. */
    const val TWO_FACTOR: String = "123456"

    /**
     * Name of the SharedPreferences file where set stores the mode name under the key "mode".
     */
    private const val STORE = "phone_mock"

    /**
     * route treats only On and NoSms as enabled, so Off and null both return 404 for phone routes.
     * apply still treats Off as a non-null mode: it sets the override and clears the state.
     */
    enum class Mode {
        On,

        /** Вход по телефону есть, SMS недоступны. */
        NoSms,

        Off
    }

    /** Заведомо недоступный адрес. */
    private const val DEAD_SERVER = "http://127.0.0.1:9"

    /**
     * Written only by apply and read by route for each request, which may run on another thread;
     * null means no mode is chosen.
     */
    @Volatile
    var mode: Mode? = null
        private set

    private const val TAG = "PhoneMock"

    /**
     * Gate reads this on every request to choose between answer and chain.proceed.
     */
    val active: Boolean get() = false

    /**
     * Stores the mode synchronously with commit before applying it, so the stored value is written
     * before the in-memory state changes. A null value stores a null string.
     */
    private fun set(context: Context, value: Mode?) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("mode", value?.name).commit()
        PhoneFeature.forget()
        apply(value)
        Log.i(TAG, "режим ${value ?: "выключен"}")
    }

    fun restore(context: Context) {}

    fun fromLaunch(context: Context, value: String) {}

    /**
     * A non-null mode points AppConfig.mockOverride at DEAD_SERVER and clears all pending requests
     * and tickets. A null mode removes the override and leaves both maps as they are.
     */
    private fun apply(value: Mode?) {
        mode = value
        AppConfig.mockOverride = if (value != null) DEAD_SERVER else null
        if (value != null) reset()
    }

    /**
     * After the clear, any old requestId fails with code_expired and any old ticket fails with
     * ticket_invalid.
     */
    private fun reset() {
        pending.clear()
        tickets.clear()
    }

    /**
     * Maps a requestId or confirmId to its code request. It is concurrent because answer can run
     * on several OkHttp threads at once. Entries are removed by a successful login verify, by the
     * code "000000", by running out of attempts, or by a successful link.
     */
    private val pending = ConcurrentHashMap<String, Pending>()

    /** Пропуски после подтверждённого кода: тикет → номер. */
    private val tickets = ConcurrentHashMap<String, String>()

    /**
     * The account returned by /auth/me and the phone routes. It starts with no phone and
     * hasPassword true. signedIn, /auth/login and edit replace it whole; it is never mutated in
     * place.
     */
    @Volatile
    private var user: JsonObject = person(
        id = "mock-user", username = "phone_user", displayName = "Phone User",
        phone = null, verifiedAt = null, hasPassword = true
    )

    /**
     * purpose is "login", "link" or "confirm". attempts is mutated in place on the object held in
     * pending, so a decrement is visible to later requests.
     */
    private data class Pending(val e164: String, val purpose: String, var attempts: Int = 5)

    /** Ошибка в формате бэкенда: текст и код. */
    private fun refusal(
        status: Int,
        code: String,
        error: String,
        extra: Map<String, JsonElement> = emptyMap()
    ): Pair<Int, JsonObject> =
        status to JsonObject(
            mapOf(
                "error" to JsonPrimitive(error),
                "code" to JsonPrimitive(code)
            ) + extra
        )

    private fun ok(body: JsonElement): Pair<Int, JsonElement> = 200 to body
    /**
     * Unlike refusal, the body has no "code" field.
     */
    private fun notFound(): Pair<Int, JsonObject> =
        404 to JsonObject(mapOf("error" to JsonPrimitive("Не найдено")))

    /**
     * Strips a leading "+" and looks up the country by dial code. If a country is found, the
     * number is masked through PhoneNumbers.masked; otherwise the raw number is returned.
     */
    private fun masked(e164: String): String {
        val byDial = PhoneNumbers.byDial(e164.removePrefix("+"))
        return if (byDial != null) PhoneNumbers.masked(PhoneInput(byDial.first, byDial.second)) else e164
    }

    /**
     * field lets the confirm flow name the id "confirmId". With app delivery, resendIn is 0 and
     * appIn is 60; with SMS, resendIn is 59 and appIn is null. expiresIn is fixed at 300, and no
     * handler checks it.
     */
    private fun sent(
        id: String,
        e164: String,
        app: Boolean,
        field: String = "requestId"
    ): JsonObject {
        return JsonObject(
            mapOf(
                field to JsonPrimitive(id),
                "delivery" to JsonPrimitive(if (app) "app" else "sms"),
                "phone" to JsonPrimitive(masked(e164)),
                "codeLength" to JsonPrimitive(6),
                "expiresIn" to JsonPrimitive(300),
                "resendIn" to JsonPrimitive(if (app) 0 else 59),
                "smsIn" to JsonPrimitive(5),
                "appIn" to if (app) JsonPrimitive(60) else JsonNull
            )
        )
    }

    // ── Маршруты ──────────────────────────────────────────────

    /** Отвечает на запрос вместо сервера. */
    fun answer(request: Request): Response {
        // Drops the /api prefix but keeps the query; for example, /api/auth/me?x=1 becomes
        // /auth/me?x=1. route then cuts the path at '?'.
        val path = request.url.encodedPath.removePrefix("/api") +
            (request.url.encodedQuery?.let { "?$it" } ?: "")
        // Parsed only when the content subtype is json. Malformed JSON or a non-object gives null,
        // so handlers read every field as null.
        val body = request.body
            ?.takeIf { it.contentType()?.subtype == "json" }
            ?.let {
                val sink = Buffer()
                it.writeTo(sink)
                runCatching { Json.parseToJsonElement(sink.readUtf8()).jsonObject }.getOrNull()
            }
        // Небольшая задержка, как у сети.
        runCatching { Thread.sleep(250) }
        // Any exception thrown in route becomes a 500 whose body carries only an error text.
        val (status, payload) = runCatching { route(request.method, path, body) }
            .getOrElse { 500 to JsonObject(mapOf("error" to JsonPrimitive("Ошибка сервера"))) }
        Log.i(TAG, "${request.method} $path → $status")
        // The response is built locally without a network call; the message is "OK" only for
        // status 200.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(status)
            .message(if (status == 200) "OK" else "Error")
            .body(payload.toString().toResponseBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }

    /**
     * Checks run top to bottom and the first matching path returns. enabled and sms are read from
     * mode once per call.
     */
    private fun route(method: String, path: String, body: JsonObject?): Pair<Int, JsonElement> {
        val enabled = mode == Mode.On || mode == Mode.NoSms
        val sms = mode == Mode.On
        val route = path.substringBefore('?')

        // Returns 404 when disabled, so the client sees phone sign-in as absent.
        if (route == "/auth/phone/config") {
            return if (enabled) {
                ok(
                    JsonObject(
                        mapOf(
                            "v" to JsonPrimitive(1),
                            "phone1" to JsonPrimitive(true),
                            "codeLength" to JsonPrimitive(6),
                            "codeTtl" to JsonPrimitive(300),
                            "sms" to JsonPrimitive(sms)
                        )
                    )
                )
            } else notFound()
        }
        // Always 200; caps contains phone1 only while enabled.
        if (route == "/public/config") {
            val caps = if (enabled) listOf(JsonPrimitive("phone1")) else emptyList()
            return ok(JsonObject(mapOf("caps" to JsonArray(caps))))
        }

        // Без режима вход и привязка по телефону недоступны.
        if (!enabled && (route.startsWith("/auth/phone") || route.startsWith("/users/me/phone"))) {
            return notFound()
        }

        // Only digits are counted, so spaces and brackets in the number don't matter. Order of
        // checks: length, then SMS availability, then the 44 limit. In NoSms mode, a number ending
        // 44 gets 503 before it reaches the limit check.
        if (route == "/auth/phone/start") {
            val e164 = body?.str("phone").orEmpty()
            val digits = e164.filter { it.isDigit() }

            // In NoSms mode, only numbers ending 00, 22 or 33 pass. For example, …11 gets 503,
            // while …22 goes on with app delivery.
            val noSms = !sms && !(digits.endsWith("00") || digits.endsWith("22") || digits.endsWith("33"))
            if (digits.length < 8) {
                return refusal(400, "phone_invalid", "Проверьте номер")
            }
            if (noSms) {
                return refusal(503, "sms_unavailable", "SMS пока недоступны")
            }
            // Номер на …44 имитирует лимит SMS.
            if (digits.endsWith("44")) {
                return refusal(
                    429,
                    "sms_limit",
                    "Слишком много SMS на этот номер. Попробуйте позже",
                    mapOf("retryAfter" to JsonPrimitive(600))
                )
            }
            // Each start creates a new random id. Numbers ending 00, 22 or 33 get app delivery and
            // the rest get SMS.
            val id = UUID.randomUUID().toString()
            pending[id] = Pending(e164, "login")
            return ok(sent(id, e164, digits.endsWith("00") || digits.endsWith("22") || digits.endsWith("33")))
        }

        // Keeps the same id and does not reset attempts. via "app" selects app delivery.
        if (route == "/auth/phone/resend") {
            val id = body?.str("requestId").orEmpty()
            val p = pending[id]
                ?: return refusal(400, "code_expired", "Код устарел — запросите новый")
            return ok(sent(id, p.e164, body?.str("via") == "app"))
        }

        if (route == "/auth/phone/verify") {
            val id = body?.str("requestId").orEmpty()
            val code = body?.str("code").orEmpty()
            val p = pending[id]
                ?: return refusal(400, "code_expired", "Код устарел — запросите новый")
            // This code deletes the request and reports it expired, so clients can exercise the
            // expiry path.
            if (code == "000000") {
                pending.remove(id)
                return refusal(400, "code_expired", "Код устарел — запросите новый")
            }
            // With 5 attempts, wrong codes return attemptsLeft 4, 3, 2 and 1. The fifth wrong code
            // reaches 0, removes the request and returns code_attempts.
            if (code != CODE) {
                p.attempts -= 1
                if (p.attempts <= 0) {
                    pending.remove(id)
                    return refusal(
                        400,
                        "code_attempts",
                        "Слишком много неверных попыток — запросите новый код"
                    )
                }
                return refusal(
                    400,
                    "code_invalid",
                    "Неверный код",
                    mapOf("attemptsLeft" to JsonPrimitive(p.attempts))
                )
            }
            // The request is consumed and a ticket mapped to the number is stored in every branch,
            // including …00, which signs in without using it.
            pending.remove(id)
            val digits = p.e164.filter { it.isDigit() }
            val ticket = UUID.randomUUID().toString()
            tickets[ticket] = p.e164
            // For example, …22 returns a 2FA ticket, …33 a password ticket, and any other ending a
            // signup ticket whose expiresIn of 1800 is not enforced.
            return when {
                // Окончание номера выбирает сценарий.
                digits.endsWith("00") ->
                    ok(signedIn(p.e164, "Anna Petrenko", "anna_p", hasPassword = false))
                digits.endsWith("22") ->
                    ok(JsonObject(mapOf("needsTwoFactor" to JsonPrimitive(true), "ticket" to JsonPrimitive(ticket))))
                digits.endsWith("33") ->
                    ok(JsonObject(mapOf("needsPassword" to JsonPrimitive(true), "ticket" to JsonPrimitive(ticket))))
                else ->
                    ok(
                        JsonObject(
                            mapOf(
                                "needsSignup" to JsonPrimitive(true),
                                "signupTicket" to JsonPrimitive(ticket),
                                "expiresIn" to JsonPrimitive(1800)
                            )
                        )
                    )
            }
        }

        // The ticket is removed up front and put back on each validation failure, so the same
        // ticket can retry. Checks run in order: name, terms, then the username "taken". A missing
        // username becomes user1000–user9999.
        if (route == "/auth/phone/signup") {
            val ticket = body?.str("signupTicket")
            val e164 = tickets.remove(ticket.orEmpty())
                ?: return refusal(401, "ticket_invalid", "Пропуск устарел — начните заново")
            val name = body?.str("displayName").orEmpty().trim()
            val userName = body?.str("username")
            if (name.isEmpty()) {
                tickets[ticket.orEmpty()] = e164
                return refusal(400, "name_required", "Укажите имя")
            }
            // acceptTerms must be a primitive that parses as true; a missing or any other value is
            // refused.
            val legal = (body?.get("acceptTerms") as? JsonPrimitive)?.booleanOrNull
            if (legal != true) {
                tickets[ticket.orEmpty()] = e164
                return refusal(400, "terms_required", "Примите правила")
            }
            if (userName == "taken") {
                tickets[ticket.orEmpty()] = e164
                return refusal(400, "name_taken", "Этот ник уже занят")
            }
            return ok(
                signedIn(
                    e164,
                    name,
                    userName ?: "user${(1000..9999).random()}",
                    hasPassword = false
                )
            )
        }

        // The ticket is read without removal, so a wrong password can be retried. It is removed
        // only after the password matches.
        if (route == "/auth/phone/password") {
            val e164 = tickets[body?.str("ticket").orEmpty()]
                ?: return refusal(401, "ticket_invalid", "Пропуск устарел — начните заново")
            if (body?.str("password") != PASSWORD) {
                return refusal(403, "password_invalid", "Неверный пароль")
            }
            tickets.remove(body?.str("ticket").orEmpty())
            return ok(signedIn(e164, "Ivan Sydorenko", "ivan_s", hasPassword = true))
        }

        // Works like the password step: a wrong code returns 400 and keeps the ticket.
        if (route == "/auth/2fa/verify") {
            val e164 = tickets[body?.str("ticket").orEmpty()]
                ?: return refusal(401, "ticket_invalid", "Пропуск устарел, войдите заново")
            if (body?.str("code") != TWO_FACTOR) {
                return refusal(400, "code_invalid", "Неверный код")
            }
            tickets.remove(body?.str("ticket").orEmpty())
            return ok(signedIn(e164, "Olena Koval", "olena_k", hasPassword = true))
        }

        // Only the username "legacy" with PASSWORD signs in. The new user has a phone but a null
        // phoneVerifiedAt, which DELETE treats as unlinked.
        if (route == "/auth/login") {
            return if (body?.str("username") == "legacy" && body.str("password") == PASSWORD) {
                user = person(
                    id = "mock-legacy", username = "legacy", displayName = "Legacy User",
                    phone = "+380671234545", verifiedAt = null, hasPassword = true
                )
                ok(
                    JsonObject(
                        mapOf(
                            "token" to JsonPrimitive("mock-token-${UUID.randomUUID()}"),
                            "user" to user
                        )
                    )
                )
            } else
                refusal(401, "mock", "Неверное имя пользователя или пароль")
        }
        // Always refused, whatever the body.
        if (route == "/auth/register") {
            return refusal(400, "mock", "Подставной сервер: регистрации по нику здесь нет")
        }
        // Returns a random short id. The status route below always answers "waiting", so a QR
        // login never completes here.
        if (route == "/auth/qr" && method == "POST") {
            return ok(
                JsonObject(
                    mapOf(
                        "id" to JsonPrimitive("mock-" + UUID.randomUUID().toString().take(8)),
                        "secret" to JsonPrimitive("mock-secret"),
                        "expiresIn" to JsonPrimitive(120)
                    )
                )
            )
        }
        if (route.startsWith("/auth/qr/") && route.endsWith("/status")) {
            return ok(JsonObject(mapOf("status" to JsonPrimitive("waiting"))))
        }
        if (route == "/auth/me") {
            return ok(JsonObject(mapOf("user" to user)))
        }

        if (route == "/users/me/phone" && method == "GET") return ok(myPhone())

        // linked checks phoneVerifiedAt, and a missing hasPassword counts as true. A verified
        // phone without a password is refused. A verified phone with a password needs PASSWORD. An
        // unverified phone is cleared without any check.
        if (route == "/users/me/phone" && method == "DELETE") {
            val linked = user.str("phoneVerifiedAt") != null
            val hasPassword = (user["hasPassword"] as? JsonPrimitive)?.booleanOrNull ?: true
            if (linked && !hasPassword) {
                return refusal(400, "password_required", "Сначала задайте пароль — иначе без номера не войти")
            }
            if (linked && body?.str("password") != PASSWORD) {
                return refusal(403, "password_invalid", "Неверный пароль")
            }
            edit("phone" to JsonNull, "phoneVerifiedAt" to JsonNull)
            return ok(JsonObject(mapOf("ok" to JsonPrimitive(true))))
        }

        // Only the digit count is checked; delivery is always SMS and the purpose is "link".
        if (route == "/users/me/phone/start") {
            val e164 = body?.str("phone").orEmpty()
            if (e164.filter { it.isDigit() }.length < 8) {
                return refusal(400, "phone_invalid", "Проверьте номер")
            }
            val id = UUID.randomUUID().toString()
            pending[id] = Pending(e164, "link")
            return ok(sent(id, e164, false))
        }
        if (route == "/users/me/phone/resend") {
            val id = body?.str("requestId").orEmpty()
            val p = pending[id]
                ?: return refusal(400, "code_expired", "Код устарел — запросите новый")
            return ok(sent(id, p.e164, false))
        }
        // Аккаунт без пароля подтверждает действие кодом на привязанный номер (confirmId).
        if (route == "/users/me/confirm/start" || route == "/users/me/confirm/resend") {
            // linked checks only phone, not phoneVerifiedAt. Accounts with a password are refused
            // before the phone check.
            val linked = user.str("phone") != null
            val hasPassword = (user["hasPassword"] as? JsonPrimitive)?.booleanOrNull ?: true
            if (hasPassword) {
                return refusal(
                    400, "password_set",
                    "У учётной записи есть пароль — подтвердите паролем"
                )
            }
            if (!linked) {
                return refusal(503, "no_phone", "У учётной записи нет подтверждённого номера")
            }
            // Passing an existing confirmId replaces its entry, which resets attempts to 5.
            // Delivery is app unless via is "sms".
            val id = body?.str("confirmId") ?: UUID.randomUUID().toString()
            pending[id] = Pending(user.str("phone").orEmpty(), "confirm")
            return ok(sent(id, user.str("phone").orEmpty(), body?.str("via") != "sms", "confirmId"))
        }
        // Order: request lookup, code, then confirmation or password. A wrong code returns
        // attemptsLeft but leaves the request in pending.
        if (route == "/users/me/phone/verify") {
            val id = body?.str("requestId").orEmpty()
            val p = pending[id]
                ?: return refusal(400, "code_expired", "Код устарел — запросите новый")
            val hasPassword = (user["hasPassword"] as? JsonPrimitive)?.booleanOrNull ?: true
            // Looked up in the shared pending map; it must carry purpose "confirm", so a link or
            // login id is refused.
            val confirmed = body?.str("confirmId")?.let { pending[it] }
            if (body?.str("code") != CODE) {
                p.attempts -= 1
                return refusal(
                    400,
                    "code_invalid",
                    "Неверный код",
                    mapOf("attemptsLeft" to JsonPrimitive(p.attempts))
                )
            }
            // Без пароля нужен код подтверждения, с паролем — сам пароль.
            if (!hasPassword && (confirmed == null || confirmed.purpose != "confirm")) {
                return refusal(
                    403,
                    "confirm_required",
                    "Нужно подтверждение: пароль или код"
                )
            }
            if (!hasPassword && body?.str("confirmCode") != CODE) {
                return refusal(403, "confirm_invalid", "Код подтверждения не подошёл")
            }
            // A missing password gets password_required and a wrong one gets password_invalid,
            // both 403.
            if (hasPassword && body?.str("password") == null) {
                return refusal(403, "password_required", "Введите пароль")
            }
            if (hasPassword && body?.str("password") != PASSWORD) {
                return refusal(403, "password_invalid", "Неверный пароль")
            }
            // Removes only the link request; the confirm entry stays in pending. The phone is
            // stored as verified, and the updated user is returned.
            pending.remove(id)
            edit("phone" to JsonPrimitive(p.e164), "phoneVerifiedAt" to JsonPrimitive("2026-10-16T12:00:00.000Z"))
            return ok(JsonObject(mapOf("ok" to JsonPrimitive(true), "user" to user)))
        }

        // Returns the user unchanged.
        if (route == "/users/avatar" && method == "POST") {
            return ok(user)
        }

        // Answers ok for any method on /devices and its subpaths.
        if (route == "/devices" || route.startsWith("/devices/")) {
            return ok(JsonObject(mapOf("ok" to JsonPrimitive(true))))
        }

        // Matching is exact, so GET /chats returns [] while GET /chats/1 returns 404.
        return if (method == "GET" && route in EMPTY_LISTS) ok(JsonArray(emptyList())) else notFound()
    }

    /** GET-списки, на которые мок отвечает пустым массивом; остальное — 404. */
    private val EMPTY_LISTS = setOf(
        "/chats", "/stories", "/stories/feed", "/friends", "/friends/requests",
        "/calls", "/calls/history", "/users/blocked", "/folders", "/stickers/packs",
        "/stickers/mine", "/bots/my"
    )

    /**
     * hasPassword is true unless the field is explicitly false. canUnlink needs a phone and is
     * false only for a verified phone without a password. For example, an unverified phone without
     * a password gives true. sms is always true.
     */
    private fun myPhone(): JsonObject {
        val e164 = user.str("phone")
        val verified = user.str("phoneVerifiedAt") != null
        val hasPassword = (user["hasPassword"] as? JsonPrimitive)?.booleanOrNull != false
        val canUnlink = e164 != null && !(!hasPassword && verified)
        return JsonObject(
            mapOf(
                "phone" to (e164?.let { JsonPrimitive(it) } ?: JsonNull),
                "masked" to (e164?.let { JsonPrimitive(masked(it)) } ?: JsonNull),
                "verified" to JsonPrimitive(verified),
                "hasPassword" to JsonPrimitive(hasPassword),
                "sms" to JsonPrimitive(true),
                "canUnlink" to JsonPrimitive(canUnlink)
            )
        )
    }

    /**
     * Replaces the user with a verified-phone account whose id is "mock-" plus the nick, and
     * issues a fresh random token on each call.
     */
    private fun signedIn(e164: String, name: String, nick: String, hasPassword: Boolean): JsonObject {
        user = person(
            id = "mock-$nick", username = nick, displayName = name,
            phone = e164, verifiedAt = "2026-10-16T12:00:00.000Z", hasPassword = hasPassword
        )
        return JsonObject(
            mapOf(
                "token" to JsonPrimitive("mock-token-${UUID.randomUUID()}"),
                "user" to user
            )
        )
    }

    /**
     * Every key is always present, with absent values written as JsonNull, which str reads back as
     * null.
     */
    private fun person(
        id: String,
        username: String,
        displayName: String,
        phone: String?,
        verifiedAt: String?,
        hasPassword: Boolean
    ): JsonObject =
        JsonObject(
            mapOf(
                "id" to JsonPrimitive(id),
                "username" to JsonPrimitive(username),
                "displayName" to JsonPrimitive(displayName),
                "phone" to (phone?.let { JsonPrimitive(it) } ?: JsonNull),
                "phoneVerifiedAt" to (verifiedAt?.let { JsonPrimitive(it) } ?: JsonNull),
                "hasPassword" to JsonPrimitive(hasPassword),
                "isOnline" to JsonPrimitive(true),
                "kind" to JsonPrimitive("person")
            )
        )

    /**
     * Later pairs override existing keys. The result is a new object, so anyone already holding
     * the old user keeps an unchanged copy.
     */
    private fun edit(vararg changes: Pair<String, JsonElement>) {
        user = JsonObject(user + changes)
    }

    /**
     * Gives null for a null object, a missing key, a non-primitive value, or JsonNull.
     */
    private fun JsonObject?.str(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.contentOrNull

    // ── Перехватчик ───────────────────────────────────────────

    /** Пока мок не активен, запросы идут дальше без изменений. */
    object Gate : Interceptor {
        /**
         * When active, answer builds the response itself and chain.proceed is not called, so later
         * interceptors and the network are skipped.
         */
        override fun intercept(chain: Interceptor.Chain): Response =
            if (active) answer(chain.request()) else chain.proceed(chain.request())
    }
}
