package org.lorvavex.app.ui.auth.phone

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.phoneRefusal

/** Refusal codes of the phone sign-in routes that the wizard answers with its own step. */
internal object PhoneCodes {
    /** Attaching an account that has a second factor: the refusal carries a ticket, and the next try sends it with the code. */
    const val MFA_REQUIRED = "MFA_REQUIRED"
}

/** The `code` of the refusal body, or null. */
internal val ApiException.code: String? get() = phoneRefusal()?.code

/** The `ticket` of the refusal body (sent with [PhoneCodes.MFA_REQUIRED]), or null. */
internal val ApiException.ticket: String?
    get() = runCatching { Json.parseToJsonElement(raw!!).jsonObject["ticket"]?.jsonPrimitive?.contentOrNull }.getOrNull()
