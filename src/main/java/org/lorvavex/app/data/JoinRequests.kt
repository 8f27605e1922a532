package org.lorvavex.app.data

import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Lenient parser for the nested request in a 404 body. Unknown keys are ignored, and with
 * coerceInputValues a null or unknown enum value for a field that has a default takes the default
 * instead of failing.
 */
private val requestJson = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

/** URL-encode one path segment (`%20` for spaces, not the `+` form an encoder emits). */
private fun encPath(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

/** `POST /invite/:code/request` — ask a join-by-request chat to let us in. */
suspend fun Api.requestJoin(code: String): JoinRequestAnswer =
    codec.decodeFromString(JoinRequestAnswer.serializer(), raw("POST", "/invite/${encPath(code)}/request", body = "{}"))

/**
 * `DELETE /join-requests/:chatId` — cancel the caller's pending request for [chatId].
 * True only when the server answers `cancelled: true`; an unreadable answer counts as false.
 */
suspend fun Api.cancelJoinRequest(chatId: String): Boolean {
    val s = raw("DELETE", "/join-requests/${encPath(chatId)}")
    // A parse failure or a non-object body gives false. Both a JSON true and the string "true"
    // count as cancelled.
    return runCatching {
        (codec.parseToJsonElement(s).jsonObject["cancelled"] as? JsonPrimitive)?.content == "true"
    }.getOrDefault(false)
}

/** `GET /join-requests/counts` — pending counts per chat, in one request. */
suspend fun Api.joinRequestCounts(): List<JoinRequestCount> =
    codec.decodeFromString(
        JoinRequestCounts.serializer(),
        raw("GET", "/join-requests/counts"),
    ).counts

/**
 * `GET /chats/:chatId/join-requests` — one page of pending requests. [query] is trimmed,
 * sent only when non-empty and cut to 64 characters; [inviteId] narrows to one invite,
 * and [before] is the cursor of the previous page.
 */
suspend fun Api.joinRequests(
    chatId: String,
    query: String? = null,
    inviteId: String? = null,
    before: String? = null,
    limit: Int = 50,
): JoinRequestsPage {
    val qs = buildString {
        // The limit always comes first, so every optional parameter after it can begin with "&".
        append("?limit="); append(limit)
        query?.trim()?.takeIf { it.isNotEmpty() }?.let { append("&q="); append(encPath(it.take(64))) }
        if (inviteId != null) { append("&inviteId="); append(encPath(inviteId)) }
        if (before != null) { append("&before="); append(encPath(before)) }
    }
    return codec.decodeFromString(
        JoinRequestsPage.serializer(),
        raw("GET", "/chats/${encPath(chatId)}/join-requests$qs"),
    )
}

/** `POST …/join-requests/:userId/approve`. */
suspend fun Api.approveJoinRequest(chatId: String, userId: String) {
    raw("POST", "/chats/${encPath(chatId)}/join-requests/${encPath(userId)}/approve", body = "{}")
}

/** `POST …/join-requests/:userId/decline`. */
suspend fun Api.declineJoinRequest(chatId: String, userId: String) {
    raw("POST", "/chats/${encPath(chatId)}/join-requests/${encPath(userId)}/decline", body = "{}")
}

/** `PATCH /chats/:chatId/access` — only the settings that are non-null are sent. */
suspend fun Api.updateChatAccess(
    chatId: String,
    joinByRequest: Boolean? = null,
    protectContent: Boolean? = null,
): ChatAccess =
    codec.decodeFromString(
        ChatAccess.serializer(),
        raw("PATCH", "/chats/${encPath(chatId)}/access", accessBody(joinByRequest, protectContent).toString()),
    )

fun accessBody(joinByRequest: Boolean?, protectContent: Boolean?): JsonObject = buildJsonObject {
    // A null setting is left out of the body rather than sent as null. With both null, the body is
    // "{}".
    if (joinByRequest != null) put("joinByRequest", joinByRequest)
    if (protectContent != null) put("protectContent", protectContent)
}

fun inviteCard(preview: InvitePreview, feature: Boolean, now: Instant = Instant.now()): InviteCard {
    // Membership is checked first, so an existing member always gets Open, even with a pending or
    // declined request.
    if (preview.alreadyMember) return InviteCard.Open
    // With no request of our own, or a lapsed decline, this falls back to the plain Request card.
    // With the feature off, request-only chats show Join.
    if (feature && preview.joinRequest) return ownRequestCard(preview.request, now) ?: InviteCard.Request
    return InviteCard.Join
}

/** Null when there is no request, or a declined one whose retry time has passed. */
fun ownRequestCard(request: OwnJoinRequest?, now: Instant = Instant.now()): InviteCard? {
    if (request == null) return null
    if (!request.declined) return InviteCard.Sent(parseInstant(request.requestedAt))
    val retryAt = parseInstant(request.retryAt)
    // A retry time at or before now means the decline has lapsed and the chat can be asked again.
    // A missing or unparsable retry time keeps the card declined, with no time shown.
    if (retryAt != null && !retryAt.isAfter(now)) return null
    return InviteCard.Declined(retryAt)
}

/** A 404 body carrying the chat id and our own request for it; null on anything else. */
fun deadLinkRequest(status: Int, raw: String?): DeadLinkRequest? {
    if (status != 404 || raw.isNullOrBlank()) return null
    // Invalid JSON or a top-level value that is not an object gives null instead of throwing.
    val body = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
    // The chat id must be a non-blank JSON string; a number or boolean is rejected.
    val chatId = (body["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
        ?: return null
    val element = body["request"] ?: return null
    val request = runCatching { requestJson.decodeFromJsonElement(OwnJoinRequest.serializer(), element) }.getOrNull()
        ?: return null
    return DeadLinkRequest(chatId, request)
}

/** Parse a body's `retryAt`. Null on malformed input. */
fun retryAtOf(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    val body = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
    // Only a JSON string is read here; a numeric retryAt is treated as absent.
    val s = (body["retryAt"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    return parseInstant(s)
}

fun linkRequestsToggle(
    feature: Boolean,
    publicChannel: Boolean,
    chatWide: Boolean,
    own: Boolean,
): LinkRequestsToggle {
    // With the feature off or on a public channel, every flag is false and there is no note.
    if (!feature || publicChannel) return LinkRequestsToggle(false, false, false, false, null)
    if (chatWide) return LinkRequestsToggle(true, true, false, own, LinkRequestsNote.ChatWide)
    return LinkRequestsToggle(true, own, true, own, LinkRequestsNote.Link)
}

/** True only when the toggle hides the limit **and** there's a limit to lose. */
fun limitWillBeRemoved(toggle: LinkRequestsToggle, maxUses: Int?): Boolean =
    toggle.hidesLimit && maxUses != null

fun showsRequestsEntry(
    where: RequestsEntry,
    feature: Boolean,
    admin: Boolean,
    pending: Int,
    joinByRequest: Boolean = false,
    linkCreates: Boolean = false,
    canJoiners: Boolean = false,
): Boolean {
    if (!feature || !admin) return false
    return when (where) {
        RequestsEntry.ChannelProfile, RequestsEntry.LinksScreen -> pending > 0
        RequestsEntry.ChannelEdit, RequestsEntry.GroupSettings -> pending > 0 || joinByRequest
        // The link screen needs canJoiners whatever the pending count.
        RequestsEntry.LinkScreen -> canJoiners && (linkCreates || pending > 0)
    }
}

/** Where a request came from: another admin's or a bot's link, the main link, a named link, or another one. */
fun requestSource(via: JoinRequestVia?): RequestSource? {
    if (via == null) return null
    val author = via.author
    // The author is used only for links that are not ours. Our own links fall through to main,
    // named or extra.
    if (author != null && !via.mine) {
        val name = author.displayName.trim()
        return if (author.isBot) RequestSource.Bot(name) else RequestSource.Admin(name)
    }
    if (via.isPrimary) return RequestSource.Main
    val name = via.name?.trim()?.takeIf { it.isNotEmpty() }
    return if (name != null) RequestSource.Named(name) else RequestSource.Extra
}

fun linkRequestsBadge(link: InviteLink, feature: Boolean, publicChannel: Boolean): LinkRequestsBadge {
    if (!feature) return LinkRequestsBadge(false, 0)
    // A negative pending count is shown as 0. The by-request label is never set for public
    // channels.
    return LinkRequestsBadge(link.createsJoinRequest && !publicChannel, link.pendingRequests.coerceAtLeast(0))
}

/** Joins the "by request" label, [base] (when not blank) and the pending count with " · ". */
fun withRequestsBadge(
    base: String,
    badge: LinkRequestsBadge,
    byRequest: String,
    requests: (Int) -> String,
): String {
    val parts = mutableListOf<String>()
    if (badge.byRequest) parts.add(byRequest)
    if (base.isNotBlank()) parts.add(base)
    if (badge.pending > 0) parts.add(requests(badge.pending))
    // With nothing to show, the result is an empty string.
    return parts.joinToString(" \u00b7 ")
}
