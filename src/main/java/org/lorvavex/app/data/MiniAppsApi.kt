package org.lorvavex.app.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * MiniApps API. Requests are built and decoded as raw JSON through [Api.raw] and [Api.codec];
 * backend refusals are decoded into [MiniAppRefusalBody] so callers get a typed failure.
 */

// MARK: - Errors

/**
 * Decodes the backend's refusal body, falling back to a synthetic one (`not_found` for 404,
 * `bad_request` otherwise) when the body is missing or unreadable.
 */
private fun Api.refusal(error: ApiException): MiniAppRefusalBody =
    error.raw?.let { raw ->
        runCatching { codec.decodeFromString(MiniAppRefusalBody.serializer(), raw) }.getOrNull()
    } ?: MiniAppRefusalBody(code = if (error.status == 404) "not_found" else "bad_request")

/** Runs [block], turning an [ApiException] into a [MiniAppException] carrying the backend's wire code. */
private suspend fun <T> Api.miniCall(block: suspend () -> T): T =
    try {
        block()
    } catch (e: ApiException) {
        val body = refusal(e)
        // A refusal body that decodes but lacks a code still surfaces as `bad_request`. The
        // message falls back to the exception's own.
        throw MiniAppException(body.code ?: "bad_request", e.status, body.error ?: e.message)
    }

// MARK: - Launch

/**
 * Requests a launch. A launch without an id, url or allowed origins is treated as a
 * `bad_request` refusal; a 409 `consent_required` with a valid app card asks for consent.
 */
suspend fun Api.miniAppLaunch(request: MiniAppLaunchRequest, colorScheme: String): MiniAppLaunchResult {
    val body = buildJsonObject {
        put("source", request.source)
        // Null fields are left out of the body rather than sent as JSON null.
        request.appId?.let { put("appId", it) }
        request.chatId?.let { put("chatId", it) }
        request.messageId?.let { put("messageId", it) }
        request.buttonId?.let { put("buttonId", it) }
        request.row?.let { put("row", it) }
        request.col?.let { put("col", it) }
        request.bot?.let { put("bot", it) }
        request.short?.let { put("short", it) }
        request.startParam?.let { put("startParam", it) }
        put("colorScheme", colorScheme)
        put("platform", "android")
    }
    return try {
        val launch = codec.decodeFromString(
            MiniAppLaunch.serializer(),
            raw("POST", "/miniapps/launch", codec.encodeToString(JsonObject.serializer(), body)),
        )
        // A decoded launch missing any of these three is refused locally with no retryAfter, so
        // the web view is never opened with an empty url or origin list.
        if (launch.launchId.isNotBlank() && launch.url.isNotBlank() && launch.allowedOrigins.isNotEmpty()) {
            MiniAppLaunchResult.Ready(launch)
        } else {
            MiniAppLaunchResult.Refused("bad_request")
        }
    } catch (e: ApiException) {
        val refusal = refusal(e)
        val code = refusal.code ?: "bad_request"
        val app = refusal.app
        // Consent is asked only for a 409 whose code is `consent_required` and whose app card is
        // present and valid. Any other failure keeps its code and retryAfter.
        if (e.status == 409 && code == "consent_required" && app != null && app.valid) {
            MiniAppLaunchResult.NeedsConsent(app)
        } else {
            MiniAppLaunchResult.Refused(code, refusal.retryAfter)
        }
    }
}

/** Records the viewer's consent for [appId]. */
suspend fun Api.miniAppConsent(appId: String) {
    miniCall { raw("POST", "/miniapps/${enc(appId)}/consent") }
}

/** Requests write access for [appId]; returns whether it was granted. */
suspend fun Api.miniAppWriteAccess(appId: String): Boolean = miniCall {
    codec.decodeFromString(GrantedAnswer.serializer(), raw("POST", "/miniapps/${enc(appId)}/write-access"))
        .granted
}

// MARK: - Grants and block (self-service)

/** This viewer's grants; rows whose app is not valid are dropped. */
suspend fun Api.miniAppGrants(): List<MiniAppGrant> = miniCall {
    codec.decodeFromString(MiniAppGrants.serializer(), raw("GET", "/miniapps/grants"))
        .grants.filter { it.app.valid }
}

/** Revoke one grant; [permission] must be `basic` or `write_access`. */
suspend fun Api.miniAppRevoke(appId: String, permission: String) {
    // This check throws IllegalArgumentException before any request, so it is never turned into a
    // MiniAppException.
    require(permission == "basic" || permission == "write_access")
    miniCall { raw("DELETE", "/miniapps/${enc(appId)}/grants/$permission") }
}

/** Block or unblock one mini app. */
suspend fun Api.miniAppBlock(appId: String, blocked: Boolean) {
    miniCall {
        val method = if (blocked) "POST" else "DELETE"
        raw(method, "/miniapps/${enc(appId)}/block")
    }
}

// MARK: - Opaque transport

/** Sends [data] from the web app back through the launch identified by [launchId]. */
suspend fun Api.miniAppSendData(launchId: String, data: String) {
    val body = buildJsonObject { put("data", data) }
    miniCall {
        raw(
            "POST",
            "/miniapps/launches/${enc(launchId)}/data",
            codec.encodeToString(JsonObject.serializer(), body),
        )
    }
}

// MARK: - Lookup

/** Resolves a bot link (optionally with an app short name); `null` when not found or not valid. */
suspend fun Api.miniAppByLink(bot: String, short: String?): MiniAppCard? =
    try {
        // Only one leading "@" is stripped, and `app` is sent only when a short name is given. For
        // example, "@foo" with no short name becomes "bot=foo".
        val query = "bot=" + enc(bot.removePrefix("@")) + (short?.let { "&app=" + enc(it) } ?: "")
        val app = codec.decodeFromString(CardAnswer.serializer(), raw("GET", "/miniapps/by-link?$query")).app
        if (app != null && app.valid) app else null
    } catch (e: ApiException) {
        // Only 404 maps to null. Other failures escape as a raw ApiException, because this call is
        // not wrapped in miniCall.
        if (e.status != 404) throw e
        null
    }

/** Searches mini apps, keeping valid cards and dropping duplicate ids. */
suspend fun Api.miniAppSearch(query: String): List<MiniAppCard> = miniCall {
    // distinctBy keeps the first card seen for each id.
    codec.decodeFromString(SearchAnswer.serializer(), raw("GET", "/miniapps/search?q=${enc(query)}"))
        .apps.filter { it.valid }
        .distinctBy { it.id }
}

/** One page of the mini app list, with invalid cards removed. */
suspend fun Api.miniAppList(cursor: String?): MiniAppList = miniCall {
    val query = "limit=50" + (cursor?.let { "&cursor=" + enc(it) } ?: "")
    val list = codec.decodeFromString(MiniAppList.serializer(), raw("GET", "/miniapps/list?$query"))
    // Only the apps are filtered and the other page fields are kept, so a page can hold fewer than
    // 50 cards.
    list.copy(apps = list.apps.filter { it.valid })
}

// MARK: - Safety

/** Reports a mini app; a blank comment is omitted and a long one is cut to 500 characters. */
suspend fun Api.miniAppReport(botId: String, appId: String, reason: String, comment: String?) {
    val body = buildJsonObject {
        put("targetId", botId)
        put("reason", reason)
        put("miniAppId", appId)
        // The comment is trimmed before the cut, so a whitespace-only comment is omitted. The 500
        // limit counts UTF-16 chars.
        comment?.trim()?.takeIf { it.isNotEmpty() }?.let { put("comment", JsonPrimitive(it.take(500))) }
    }
    // This call is not wrapped in miniCall, so backend refusals reach the caller as ApiException.
    raw("POST", "/safety/report", codec.encodeToString(JsonObject.serializer(), body))
}

/** Escape a single path/query component (slash included — these are values, not paths). */
private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
