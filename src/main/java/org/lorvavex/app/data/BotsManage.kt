package org.lorvavex.app.data

import java.io.File
import java.net.URLEncoder

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Owner-side bot management calls (routes under `/bots/my/...`), plus opening a bot chat with [startBot].
 */

/** App status values. */
const val APP_ACTIVE = "active"
const val APP_BLOCKED = "blocked"
const val APP_HIDDEN = "hidden"

/** Bot status values. */
const val BOT_ACTIVE = "active"
const val BOT_DELETED = "deleted"
const val BOT_FROZEN = "frozen"

/**
 * The 401 reasons the bot-key call ([Api.rawSoft401]) accepts as a normal answer body
 * ("wrong password" / "2-step code needed") instead of treating them as a failed session.
 */
private val KEY_SOFT_401 = setOf("password_invalid", "totp_required")

/**
 * Shape a failed call into the typed [BotManageException]: the error body is decoded as a
 * [BotRefusal] where it parses, otherwise a refusal carrying only the exception message is used.
 * The message is the refusal's `error`, falling back to the exception message.
 */
private fun Api.refusalOf(e: ApiException): BotManageException {
    val refusal = e.raw?.let {
        // The error body may be empty or not JSON, so a decode failure is swallowed and the
        // refusal falls back to the exception message alone.
        runCatching { codec.decodeFromString(BotRefusal.serializer(), it) }.getOrNull()
    } ?: BotRefusal(e.message)
    // The status is kept from the exception, not the body. The message prefers the server's
    // `error` text and uses the exception message only when `error` is absent.
    return BotManageException(e.status, refusal, refusal.error ?: e.message)
}

/** Runs [block], rethrowing any [ApiException] as a [BotManageException]. */
private suspend fun <T> Api.botCall(block: suspend () -> T): T =
    try { block() } catch (e: ApiException) { throw refusalOf(e) }

/**
 * URL-encode a single path segment. `java.net.URLEncoder` emits `+` for a literal space
 * (`application/x-www-form-urlencoded`); a **URI path** needs `%20`.
 */
private fun enc(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** List my bots. */
suspend fun Api.myBots(): MyBotsAnswer = botCall {
    codec.decodeFromString(MyBotsAnswer.serializer(), raw("GET", "/bots/my"))
}

/** One of my bots by id. */
suspend fun Api.myBot(id: String): BotCard = botCall {
    codec.decodeFromString(BotCard.serializer(), raw("GET", "/bots/my/${enc(id)}"))
}

/**
 * Edit name / description / about. A param left `null` is omitted from the body; an empty
 * string is sent as is — only `null` means "untouched".
 */
suspend fun Api.editMyBot(id: String, name: String? = null, description: String? = null, about: String? = null): BotCard = botCall {
    val body = buildJsonObject {
        // With every parameter null the PATCH is still sent, with an empty body `{}`.
        name?.let { put("name", JsonPrimitive(it)) }
        description?.let { put("description", JsonPrimitive(it)) }
        about?.let { put("about", JsonPrimitive(it)) }
    }
    codec.decodeFromString(
        BotCard.serializer(), raw("PATCH", "/bots/my/${enc(id)}", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Edit group policy independently from identity/profile fields. */
suspend fun Api.setBotGroups(id: String, canJoinGroups: Boolean? = null, groupPrivacy: Boolean? = null): BotCard = botCall {
    val body = buildJsonObject {
        // A false value is sent as false; only null leaves the flag out.
        canJoinGroups?.let { put("canJoinGroups", JsonPrimitive(it)) }
        groupPrivacy?.let { put("groupPrivacy", JsonPrimitive(it)) }
    }
    codec.decodeFromString(
        BotCard.serializer(), raw("PATCH", "/bots/my/${enc(id)}", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** REPLACE the bot's slash-command menu. */
suspend fun Api.saveBotCommands(id: String, commands: List<BotCommand>): BotCommandsSaved = botCall {
    val body = buildJsonObject {
        // Commands keep the caller's order, and an empty list sends `[]`, which replaces the menu
        // with nothing.
        put("commands", JsonArray(commands.map { c ->
            buildJsonObject { put("command", JsonPrimitive(c.command)); put("description", JsonPrimitive(c.description)) }
        }))
    }
    codec.decodeFromString(
        BotCommandsSaved.serializer(),
        raw("PUT", "/bots/my/${enc(id)}/commands", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Upload/replace a bot profile picture from the caller's JPEG temp file. */
suspend fun Api.uploadBotPicture(id: String, jpeg: File): BotCard = botCall {
    codec.decodeFromString(
        BotCard.serializer(),
        rawMultipart("/bots/my/${enc(id)}/picture", "picture", jpeg, "image/jpeg"),
    )
}

/** Delete the bot profile picture. */
suspend fun Api.deleteBotPicture(id: String): BotCard = botCall {
    codec.decodeFromString(BotCard.serializer(), raw("DELETE", "/bots/my/${enc(id)}/picture"))
}

/** Delete one of my bots. */
suspend fun Api.deleteMyBot(id: String): BotDeleted = botCall {
    codec.decodeFromString(BotDeleted.serializer(), raw("DELETE", "/bots/my/${enc(id)}"))
}

/** Restore a deleted one of my bots. */
suspend fun Api.restoreMyBot(id: String): BotCard = botCall {
    codec.decodeFromString(BotCard.serializer(), raw("POST", "/bots/my/${enc(id)}/restore"))
}

/** The server-side name check. The body carries the display name and, optionally, a `username`. */
suspend fun Api.checkBotName(name: String, username: String? = null): BotNameCheck = botCall {
    val body = buildJsonObject {
        // The name is always sent, even when empty; only the username is optional.
        put("name", JsonPrimitive(name))
        username?.let { put("username", JsonPrimitive(it)) }
    }
    codec.decodeFromString(
        BotNameCheck.serializer(),
        raw("POST", "/bots/my/check", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Create a bot from a name and username, building the body with [BotRules.createBody]. */
suspend fun Api.createMyBot(name: String, username: String): BotCard =
    createMyBot(BotRules.createBody(name, username, null, false))

/** Create a bot from a ready create body. */
suspend fun Api.createMyBot(body: JsonObject): BotCard = botCall {
    codec.decodeFromString(
        BotCard.serializer(),
        raw("POST", "/bots/my", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Patch a bot from a "changed fields" body. */
suspend fun Api.patchMyBot(id: String, body: JsonObject): BotCard = botCall {
    codec.decodeFromString(
        BotCard.serializer(), raw("PATCH", "/bots/my/${enc(id)}", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** One of my bots' log entries. */
suspend fun Api.myBotLog(id: String): List<BotLogEntry> = botCall {
    codec.decodeFromString(BotLogAnswer.serializer(), raw("GET", "/bots/my/${enc(id)}/log")).entries
}

/** ISSUE the bot's key, proven by the account password. */
suspend fun Api.issueBotKey(id: String, password: String, totp: String?): BotTokenIssued =
    issueBotKey(id, Proof.Password(password) as Proof, totp)

/**
 * ISSUE the bot's key. [proof] is either a password ([Proof.Password]) or a confirm code
 * ([Proof.Code]); the optional [totp] is sent beside it unless blank. The soft-401 reasons in
 * [KEY_SOFT_401] come back as a normal answer.
 */
suspend fun Api.issueBotKey(id: String, proof: Proof, totp: String?): BotTokenIssued = botCall {
    val body = buildJsonObject {
        when (proof) {
            is Proof.Password -> put("password", JsonPrimitive(proof.value))
            is Proof.Code -> {
                // A code proof sends the confirm id and code together and never a password; the
                // two proof kinds never share a body.
                put("confirmId", JsonPrimitive(proof.confirmId))
                put("confirmCode", JsonPrimitive(proof.code))
            }
        }
        val t = when {
            totp == null -> null
            // A blank code such as "   " is dropped like null, so whitespace never reaches the
            // server as a `totp` value.
            totp.isBlank() -> null
            else -> totp
        }
        if (t != null) put("totp", JsonPrimitive(t))
    }
    // A 401 whose reason is in KEY_SOFT_401 is returned as the body instead of thrown, so that
    // body goes through the same BotTokenIssued decode below. Any other 401 still fails inside
    // botCall.
    val out = rawSoft401(
        "POST", "/bots/my/${enc(id)}/token",
        codec.encodeToString(JsonObject.serializer(), body),
        KEY_SOFT_401,
    )
    codec.decodeFromString(BotTokenIssued.serializer(), out)
}

/** Revoke the bot's key. */
suspend fun Api.revokeBotKey(id: String) = botCall {
    // The response body is ignored. Unit is returned so the call's result type is Unit rather than
    // the raw string.
    raw("DELETE", "/bots/my/${enc(id)}/token")
    Unit
}

/**
 * Open a bot chat by @username or id (`POST /bots/{idOrUsername}/start`, a leading `@` is dropped),
 * with an optional start [param]. A 404 without a refusal code returns `null`; every other refusal
 * is thrown as the typed [BotManageException].
 */
suspend fun Api.startBot(idOrUsername: String, param: String?): BotStarted? = try {
    // With no param the body is still sent as an empty object `{}`.
    val body = buildJsonObject { param?.let { put("param", JsonPrimitive(it)) } }
    codec.decodeFromString(
        BotStarted.serializer(),
        raw("POST", "/bots/${enc(idOrUsername.removePrefix("@"))}/start", codec.encodeToString(JsonObject.serializer(), body)),
    )
} catch (e: ApiException) {
    // This call is not wrapped in botCall because the status must be checked before deciding to
    // throw. The refusal is still shaped the same way.
    val refusal = refusalOf(e)
    // Only a bare 404 (no refusal code) is answered with null.
    if (e.status == 404 && refusal.refusal.code == null) null else throw refusal
}

/** A bot start param: 1–64 ASCII letters, digits, `_` or `-`; anything else gives `null`. */
fun botStartParam(raw: String?): String? {
    raw ?: return null
    if (raw.length !in 1..64 || raw.any { !((it.isLetterOrDigit() && it < '\u0080') || it == '_' || it == '-') }) return null
    return raw
}

/**
 * A bot username from a link, without a leading `@`: 2–32 ASCII letters, digits or `_`;
 * anything else gives `null`.
 */
fun linkUsername(raw: String?): String? {
    raw ?: return null
    // Only one leading '@' is removed, so "@@bot" leaves "@bot" and fails the check. The length is
    // counted after stripping, so "@a" has length 1 and gives null.
    val handle = raw.removePrefix("@")
    if (handle.length !in 2..32 || handle.any { !((it.isLetterOrDigit() && it < '\u0080') || it == '_') }) return null
    return handle
}

/** The bot's apps (owner view). */
suspend fun Api.myBotApps(botId: String): OwnerAppsAnswer = botCall {
    codec.decodeFromString(OwnerAppsAnswer.serializer(), raw("GET", "/bots/my/${enc(botId)}/apps"))
}

suspend fun Api.createBotApp(botId: String, body: JsonObject): OwnerAppSaved = botCall {
    codec.decodeFromString(
        OwnerAppSaved.serializer(),
        raw("POST", "/bots/my/${enc(botId)}/apps", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

suspend fun Api.editBotApp(botId: String, appId: String, body: JsonObject): OwnerAppSaved = botCall {
    codec.decodeFromString(
        OwnerAppSaved.serializer(),
        raw("PATCH", "/bots/my/${enc(botId)}/apps/${enc(appId)}", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/** Show or hide one of the bot's apps. */
suspend fun Api.setBotAppHidden(botId: String, appId: String, hidden: Boolean): OwnerAppSaved {
    // There is no botCall here because editBotApp already wraps the request. The status string
    // comes from the APP_ constants.
    val body = buildJsonObject { put("status", JsonPrimitive(if (hidden) APP_HIDDEN else APP_ACTIVE)) }
    return editBotApp(botId, appId, body)
}

suspend fun Api.deleteBotApp(botId: String, appId: String): OwnerAppDeleted = botCall {
    codec.decodeFromString(OwnerAppDeleted.serializer(), raw("DELETE", "/bots/my/${enc(botId)}/apps/${enc(appId)}"))
}

/** Upload an app icon (multipart field `"picture"`, JPEG). */
suspend fun Api.uploadBotAppIcon(botId: String, appId: String, jpeg: File): OwnerAppSaved = botCall {
    codec.decodeFromString(
        OwnerAppSaved.serializer(),
        rawMultipart("/bots/my/${enc(botId)}/apps/${enc(appId)}/icon", "picture", jpeg, "image/jpeg"),
    )
}

suspend fun Api.deleteBotAppIcon(botId: String, appId: String): OwnerAppSaved = botCall {
    codec.decodeFromString(OwnerAppSaved.serializer(), raw("DELETE", "/bots/my/${enc(botId)}/apps/${enc(appId)}/icon"))
}

/** Add one app preview shot (multipart field `"picture"`, JPEG). */
suspend fun Api.addBotAppPreview(botId: String, appId: String, jpeg: File): OwnerApp = botCall {
    // The server answers with the saved-app wrapper; only its `app` is returned.
    codec.decodeFromString(
        OwnerAppSaved.serializer(),
        rawMultipart("/bots/my/${enc(botId)}/apps/${enc(appId)}/previews", "picture", jpeg, "image/jpeg"),
    ).app!!
}

suspend fun Api.deleteBotAppPreview(botId: String, appId: String, mediaId: String): OwnerApp = botCall {
    codec.decodeFromString(
        OwnerAppSaved.serializer(),
        raw("DELETE", "/bots/my/${enc(botId)}/apps/${enc(appId)}/previews/${enc(mediaId)}"),
    ).app!!
}

/** Save the preview order (the preview ids, in the user's order). */
suspend fun Api.orderBotAppPreviews(botId: String, appId: String, ids: List<String>): OwnerApp = botCall {
    // The ids are sent in list order exactly as given, duplicates included.
    val body = buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }
    codec.decodeFromString(
        OwnerAppSaved.serializer(),
        raw("PUT", "/bots/my/${enc(botId)}/apps/${enc(appId)}/previews/order", codec.encodeToString(JsonObject.serializer(), body)),
    ).app!!
}

/** Set/clear the bot's main app. `appId` null → explicit JSON null (clears it). */
suspend fun Api.setBotMainApp(botId: String, appId: String?): BotCard = botCall {
    // Null is sent as an explicit JSON null rather than left out, because the explicit null is
    // what clears the main app.
    val body = buildJsonObject { put("appId", appId?.let { JsonPrimitive(it) } ?: JsonNull) }
    codec.decodeFromString(
        BotCard.serializer(),
        raw("PUT", "/bots/my/${enc(botId)}/main-app", codec.encodeToString(JsonObject.serializer(), body)),
    )
}

/**
 * Set the bot's menu button: `appId` null → "commands"; non-null → "web_app" pinned to that app,
 * with the trimmed label [text] (empty when null).
 */
suspend fun Api.setBotMenuButton(botId: String, appId: String?, text: String?): BotCard = botCall {
    val body = buildJsonObject {
        // Only the "web_app" type carries `appId` and `text`. A "commands" body has just the type.
        if (appId == null) put("type", JsonPrimitive("commands"))
        else {
            put("type", JsonPrimitive("web_app")); put("appId", JsonPrimitive(appId))
            // A null label is sent as "" and never omitted, and surrounding spaces are trimmed, so
            // "  Open  " becomes "Open".
            put("text", JsonPrimitive(text?.trim() ?: ""))
        }
    }
    codec.decodeFromString(
        BotCard.serializer(),
        raw("PUT", "/bots/my/${enc(botId)}/menu-button", codec.encodeToString(JsonObject.serializer(), body)),
    )
}
