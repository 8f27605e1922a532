package org.lorvavex.app.data

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.lorvavex.app.design.AppLocale

/** One JSON for reading refusal bodies. */
private val PhoneJson = Json {
    ignoreUnknownKeys = true
    // Absent nullable fields decode as null even without a declared default.
    explicitNulls = false
    // An out-of-range enum value or a null for a non-null field with a default takes the default,
    // so one odd field does not lose the whole refusal.
    coerceInputValues = true
}

/**
 * The refusal a thrown [ApiException] carried, or null when this is not an
 * [ApiException]. The raw body is decoded when it can be; otherwise the
 * exception's message is used.
 */
fun Throwable.phoneRefusal(): PhoneRefusal? {
    val e = this as? ApiException ?: return null
    val raw = e.raw
    if (raw == null) return PhoneRefusal(error = e.message)
    // Any decode failure, such as a body that is not JSON, falls back to the exception message
    // instead of throwing from the error path.
    return runCatching { PhoneJson.decodeFromString(PhoneRefusal.serializer(), raw) }
        .getOrNull()
        ?: PhoneRefusal(error = e.message)
}

/** The caller's language, plus the install id when there is one. */
fun langHeaders(): Map<String, String> = buildMap {
    // With no app context the language falls back to "ru".
    put("Accept-Language", AppLocale.appContext()?.let { AppLocale.code(it) } ?: "ru")
    // The header is left out entirely when there is no install id.
    PhoneFeature.installIdOrNull()?.let { put("X-Install-Id", it) }
}

private fun body(build: JsonObjectBuilder.() -> Unit): String =
    buildJsonObject(build).toString()

/**
 * URLEncoder does form encoding and turns a space into "+", which a path or query may not read
 * back as a space, so it is changed to %20. A literal "+" is already "%2B" by then, so only spaces
 * are affected: "a b" becomes "a+b", then "a%20b".
 */
private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** The phone sign-in config, or null when the server answers 404. */
suspend fun Api.phoneConfig(): PhoneConfig? = try {
    codec.decodeFromString(
        PhoneConfig.serializer(),
        rawOpen("GET", "/auth/phone/config", headers = langHeaders()),
    )
} catch (e: ApiException) {
    // 404 is an answer here, not a failure.
    if (e.status == 404) null else throw e
}

suspend fun Api.phoneStart(e164: String, installId: String): PhoneCodeSent = codec.decodeFromString(
    PhoneCodeSent.serializer(),
    rawOpen("POST", "/auth/phone/start", body { put("phone", e164); put("installId", installId) }, langHeaders()),
)

suspend fun Api.phoneResend(requestId: String, via: String): PhoneCodeSent = codec.decodeFromString(
    PhoneCodeSent.serializer(),
    rawOpen("POST", "/auth/phone/resend", body { put("requestId", requestId); put("via", via) }, langHeaders()),
)

suspend fun Api.phoneVerify(requestId: String, code: String): PhoneVerifyAnswer = codec.decodeFromString(
    PhoneVerifyAnswer.serializer(),
    rawOpen("POST", "/auth/phone/verify", body { put("requestId", requestId); put("code", code) }, langHeaders()),
)

suspend fun Api.phoneSignup(
    signupTicket: String,
    displayName: String,
    username: String?,
    acceptTerms: Boolean,
): AuthResponse = codec.decodeFromString(
    AuthResponse.serializer(),
    rawOpen(
        "POST",
        "/auth/phone/signup",
        body {
            put("signupTicket", signupTicket)
            put("displayName", displayName)
            // A null, empty or whitespace-only username is left out instead of being sent as "".
            if (!username.isNullOrBlank()) put("username", username)
            put("acceptTerms", acceptTerms)
        },
        langHeaders(),
    ),
)

suspend fun Api.phonePassword(ticket: String, password: String): AuthResponse = codec.decodeFromString(
    AuthResponse.serializer(),
    rawOpen("POST", "/auth/phone/password", body { put("ticket", ticket); put("password", password) }, langHeaders()),
)

/** Attach the phone behind [signupTicket] to the current account. */
suspend fun Api.phoneAttach(signupTicket: String, password: String): MyPhoneVerified =
    codec.decodeFromString(
        MyPhoneVerified.serializer(),
        rawWith(
            "POST",
            "/auth/phone/attach",
            body { put("signupTicket", signupTicket); put("password", password) },
            langHeaders(),
        ),
    )

// --- QR sign-in -------------------------------------------------------------

suspend fun Api.qrStart(): QrStart = codec.decodeFromString(
    QrStart.serializer(),
    rawOpen("POST", "/auth/qr", "{}"),
)

/**
 * Poll a sign-in session. A **410** answer is mapped to the expired state
 * rather than thrown.
 */
suspend fun Api.qrStatus(id: String, secret: String): QrStatus = try {
    // id and secret are encoded so a "/", "?" or "&" in them cannot change the path or start
    // another query parameter.
    codec.decodeFromString(QrStatus.serializer(), rawOpen("GET", "/auth/qr/${enc(id)}/status?secret=${enc(secret)}"))
} catch (e: ApiException) {
    // Only 410 becomes a value; every other status still propagates to the caller.
    if (e.status == 410) QrStatus(status = "expired") else throw e
}

// --- Settings → "Phone number" ----------------------------------------------

suspend fun Api.myPhone(): MyPhone = codec.decodeFromString(
    MyPhone.serializer(),
    rawWith("GET", "/users/me/phone", headers = langHeaders()),
)

suspend fun Api.myPhoneStart(e164: String): PhoneCodeSent = codec.decodeFromString(
    PhoneCodeSent.serializer(),
    rawWith("POST", "/users/me/phone/start", body { put("phone", e164) }, langHeaders()),
)

/** Resend the verification code by SMS. */
suspend fun Api.myPhoneResend(requestId: String): PhoneCodeSent = codec.decodeFromString(
    PhoneCodeSent.serializer(),
    rawWith("POST", "/users/me/phone/resend", body { put("requestId", requestId); put("via", "sms") }, langHeaders()),
)

/**
 * Verify the code for the account's phone. Returns [MyPhoneVerified] on
 * success, or throws an [ApiException]. Optional fields are sent only when given.
 */
suspend fun Api.myPhoneVerify(
    requestId: String,
    code: String,
    password: String?,
    confirmId: String? = null,
    confirmCode: String? = null,
): MyPhoneVerified = codec.decodeFromString(
    MyPhoneVerified.serializer(),
    rawWith(
        "POST",
        "/users/me/phone/verify",
        body {
            put("requestId", requestId)
            put("code", code)
            // Null values are left out, not sent as JSON null; an empty string is still sent.
            password?.let { put("password", it) }
            confirmId?.let { put("confirmId", it) }
            confirmCode?.let { put("confirmCode", it) }
        },
        langHeaders(),
    ),
)

/** Ask for a confirmation code for [action]. */
suspend fun Api.myConfirmStart(action: String, via: String = "app"): PhoneCodeSent = codec.decodeFromString(
    PhoneCodeSent.serializer(),
    rawWith("POST", "/users/me/confirm/start", body { put("action", action); put("via", via) }, langHeaders()),
)

suspend fun Api.myConfirmResend(action: String, confirmId: String, via: String): PhoneCodeSent =
    codec.decodeFromString(
        PhoneCodeSent.serializer(),
        rawWith(
            "POST",
            "/users/me/confirm/resend",
            body { put("action", action); put("confirmId", confirmId); put("via", via) },
            langHeaders(),
        ),
    )

/** Unbind the phone; [password] is sent when given. */
suspend fun Api.myPhoneRemove(password: String?): JsonObject = codec.decodeFromString(
    JsonObject.serializer(),
    rawWith("DELETE", "/users/me/phone", body { password?.let { put("password", it) } }, langHeaders()),
)
