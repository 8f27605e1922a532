package org.lorvavex.app.data

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Invite-links layer: the server call wrappers plus the pure logic
// behind the link manager — name cleaning, limit checks, the action
// lists, status chips and layout blocks.

// Control characters become a space; bidi marks are dropped.
private val CONTROL_CHARS = Regex("[\\u0000-\\u001F\\u007F-\\u009F\\u2028\\u2029]")
private val BIDI_MARKS = Regex("[\\u202A-\\u202E\\u2066-\\u2069]")

// Whitespace runs, including NBSP, the U+2000–U+200A spaces,
// U+2028/9, U+202F, U+205F, IDEOGRAPHIC SPACE (U+3000) and ZWNBSP
// (U+FEFF), collapse to a single space.
private val SPACES = Regex(
    "[ \\t\\n\\u000B\\f\\r\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+",
)

/** Replaces control characters, drops bidi marks, collapses
 *  whitespace and trims spaces; returns null when nothing is left. */
fun cleanInviteName(raw: String): String? {
    // Control characters become a space before whitespace is collapsed, so "a\nb" reads "a b";
    // bidi marks are removed outright, so text on either side joins. Since every whitespace run is
    // already a single ' ', trimming only ' ' is enough.
    val cleaned = raw.replace(CONTROL_CHARS, " ").replace(BIDI_MARKS, "")
    return cleaned.replace(SPACES, " ").trim(' ').ifEmpty { null }
}

/** Length of the cleaned name in code points; 0 when nothing is left. */
fun inviteNameLength(raw: String): Int = cleanInviteName(raw)?.let { it.codePointCount(0, it.length) } ?: 0

/** Untouched or empty limits pass; a touched limit must lie in
 *  [1, max]. */
fun inviteLimitOk(maxUses: Int?, touched: Boolean, max: Int): Boolean {
    if (!touched || maxUses == null) return true
    return maxUses in 1..max
}

/**
 * URLEncoder form-encodes a space as '+'; path segments need %20. A literal '+' in the input is
 * already %2B, so this replace changes only spaces.
 */
private fun encPath(text: String): String = java.net.URLEncoder.encode(text, "UTF-8").replace("+", "%20")

private fun linksPath(chatId: String) = "/chats/${encPath(chatId)}/invite-links"

suspend fun Api.inviteLinks(chatId: String): InviteLinksOverview =
    codec.decodeFromString(InviteLinksOverview.serializer(), raw("GET", linksPath(chatId)))

suspend fun Api.adminInviteLinks(chatId: String, userId: String): AdminInviteLinks =
    codec.decodeFromString(AdminInviteLinks.serializer(), raw("GET", "${linksPath(chatId)}/by/${encPath(userId)}"))

suspend fun Api.inviteLink(chatId: String, inviteId: String): InviteLink =
    codec.decodeFromString(InviteLink.serializer(), raw("GET", "${linksPath(chatId)}/${encPath(inviteId)}"))

suspend fun Api.createInviteLink(chatId: String, draft: InviteLinkDraft): InviteLink =
    codec.decodeFromString(
        InviteLink.serializer(),
        raw("POST", linksPath(chatId), inviteCreateBody(draft).toString()),
    )

suspend fun Api.editInviteLink(chatId: String, inviteId: String, patch: InviteLinkPatch): InviteLink {
    val body = invitePatchBody(patch).toString()
    return codec.decodeFromString(InviteLink.serializer(), raw("PATCH", "${linksPath(chatId)}/${encPath(inviteId)}", body))
}

suspend fun Api.revokeInviteLink(chatId: String, inviteId: String): InviteLink =
    codec.decodeFromString(InviteLink.serializer(), raw("POST", "${linksPath(chatId)}/${encPath(inviteId)}/revoke", "{}"))

suspend fun Api.resetPrimaryInviteLink(chatId: String): PrimaryReset =
    codec.decodeFromString(PrimaryReset.serializer(), raw("POST", "${linksPath(chatId)}/primary/reset", "{}"))

suspend fun Api.deleteInviteLink(chatId: String, inviteId: String) {
    raw("DELETE", "${linksPath(chatId)}/${encPath(inviteId)}")
}

suspend fun Api.deleteRevokedInviteLinks(chatId: String, by: String? = null): Int {
    val filter = by?.let { "?by=${encPath(it)}" } ?: ""
    val response = raw("DELETE", "${linksPath(chatId)}/revoked$filter")
    // A body without an integer "deleted" reads as 0 rather than throwing.
    return runCatching {
        codec.parseToJsonElement(response).jsonObject["deleted"]?.jsonPrimitive?.int
    }.getOrNull() ?: 0
}

suspend fun Api.inviteJoiners(
    chatId: String,
    inviteId: String,
    before: String? = null,
    limit: Int = 50,
): InviteJoiners {
    // Starts with '&' because the query string is already opened by limit.
    val cursor = before?.let { "&before=${encPath(it)}" } ?: ""
    return codec.decodeFromString(
        InviteJoiners.serializer(),
        raw("GET", "${linksPath(chatId)}/${encPath(inviteId)}/joiners?limit=$limit$cursor"),
    )
}

// The create body always carries name, expiresAt and maxUses, with
// explicit nulls for unset ones; createsJoinRequest is sent only
// when true. The patch body carries only the fields that changed,
// null meaning "clear".
fun inviteCreateBody(draft: InviteLinkDraft): JsonObject = buildJsonObject {
    // A name that cleans to nothing is sent as null, not as an empty string.
    put("name", draft.name?.let(::cleanInviteName)?.let(::JsonPrimitive) ?: JsonNull)
    put("expiresAt", draft.expiresAt?.toString()?.let(::JsonPrimitive) ?: JsonNull)
    put("maxUses", draft.maxUses?.let(::JsonPrimitive) ?: JsonNull)
    if (draft.createsJoinRequest) put("createsJoinRequest", JsonPrimitive(true))
}

fun invitePatchBody(patch: InviteLinkPatch): JsonObject = buildJsonObject {
    // A null patch field is left out, so the server keeps its value; a present field whose value
    // is null, or a name that cleans to nothing, is sent as an explicit null to clear it.
    patch.name?.let { set -> put("name", set.value?.let(::cleanInviteName)?.let(::JsonPrimitive) ?: JsonNull) }
    patch.expiresAt?.let { set ->
        put("expiresAt", set.value?.toString()?.let(::JsonPrimitive) ?: JsonNull)
    }
    patch.maxUses?.let { set -> put("maxUses", set.value?.let(::JsonPrimitive) ?: JsonNull) }
    // Unlike the create body, false is sent too, so the flag can be switched off.
    patch.createsJoinRequest?.let { set -> put("createsJoinRequest", JsonPrimitive(set.value)) }
}

// ─── pure derivations ────────────────────────────────────────────

fun inviteLinksLayout(overview: InviteLinksOverview): InviteLinksLayout {
    // A blank public URL counts as no public link.
    val ownPublic = overview.publicUrl?.ifBlank { null }
    val block = when {
        ownPublic != null -> MainLinkBlock.Public(ownPublic)
        overview.primary != null -> MainLinkBlock.Invite(overview.primary)
        else -> MainLinkBlock.Create(enabled = !overview.hidden)
    }
    return InviteLinksLayout(
        main = block,
        primaryRow = overview.primary.takeIf { ownPublic != null },
        canCreate = !overview.hidden,
        mine = overview.mine.filter { !it.isPrimary && !it.kind.dead },
        others = if (overview.isOwner) overview.others else emptyList(),
        revoked = overview.revoked,
        hiddenBanner = overview.hidden,
    )
}

fun rowActions(link: InviteLink): List<LinkAction> {
    // Dead links get no row actions.
    if (link.kind.dead) return emptyList()
    val actions = mutableListOf<LinkAction>()
    // Copy, Share and Qr need a working link. A link that is neither dead nor working still gets
    // whichever of Edit, Reset and Revoke it permits.
    if (link.kind.works) {
        actions += LinkAction.Copy
        actions += LinkAction.Share
        actions += LinkAction.Qr
    }
    // The primary link is never offered Edit, whatever its permissions say.
    if (link.can.edit && !link.isPrimary) actions += LinkAction.Edit
    if (link.can.reset) actions += LinkAction.Reset
    if (link.can.revoke) actions += LinkAction.Revoke
    return actions
}

/** Actions on the detail screen: none unless the link works;
 *  otherwise Edit (never for the primary link), Qr, then Reset and
 *  Revoke as permitted. */
fun detailActions(link: InviteLink): List<LinkAction> {
    if (!link.kind.works) return emptyList()
    val actions = mutableListOf<LinkAction>()
    if (link.can.edit && !link.isPrimary) actions += LinkAction.Edit
    actions += LinkAction.Qr
    if (link.can.reset) actions += LinkAction.Reset
    if (link.can.revoke) actions += LinkAction.Revoke
    return actions
}

/** Actions for the main-link block; Create has none. */
fun mainActions(block: MainLinkBlock): List<LinkAction> = when (block) {
    is MainLinkBlock.Public -> listOf(LinkAction.Copy, LinkAction.Qr)
    is MainLinkBlock.Invite -> buildList {
        add(LinkAction.Copy)
        add(LinkAction.Qr)
        if (block.link.can.reset) add(LinkAction.Reset)
    }
    is MainLinkBlock.Create -> emptyList()
}

/** Subtitle line: the state (with its date), then joins, spots left
 *  and expiry, joined by a middle dot. */
fun inviteSubtitle(
    link: InviteLink,
    words: InviteWords,
    date: (Instant) -> String,
): String {
    val parts = mutableListOf<String>()
    when (link.kind) {
        InviteState.Revoked -> parts += words.revoked(parseInstant(link.revokedAt)?.let(date) ?: "")
        InviteState.Orphaned -> parts += words.orphaned()
        InviteState.Expired -> {
            // A missing or malformed expiry still yields the expired wording, with an empty date.
            parts += words.expired(parseInstant(link.expiresAt)?.let(date) ?: "")
            if (link.uses > 0) parts += words.joined(link.uses)
        }
        InviteState.Exhausted -> {
            parts += words.noSpots()
            parts += words.joined(link.uses)
        }
        InviteState.Active -> {
            parts += if (link.uses > 0) words.joined(link.uses) else words.noneJoined()
            // Clamped so overuse shows 0 left: maxUses 10 with 12 uses gives 0, not -2.
            link.maxUses?.let { parts += words.left((it - link.uses).coerceAtLeast(0)) }
            parseInstant(link.expiresAt)?.let { parts += words.until(date(it)) }
        }
    }
    return parts.joinToString(" · ")
}

/** Status chips in order: the state or the expiry date, then
 *  capacity, then total joins. */
fun linkStatuses(link: InviteLink): List<LinkStatus> {
    val statuses = mutableListOf<LinkStatus>()
    val until = parseInstant(link.expiresAt)
    when (link.kind) {
        InviteState.Revoked -> statuses += LinkStatus.Revoked(parseInstant(link.revokedAt))
        InviteState.Orphaned -> statuses += LinkStatus.Orphaned
        InviteState.Expired -> statuses += LinkStatus.Expired(until)
        InviteState.Active, InviteState.Exhausted -> until?.let { statuses += LinkStatus.Until(it) }
    }
    link.maxUses?.let { max ->
        val remaining = max - link.uses
        // NoSpots wins over the state: maxUses 5 with 5 uses shows NoSpots even if the state is
        // Active. SpotsLeft needs a working link.
        if (link.kind == InviteState.Exhausted || remaining <= 0) statuses += LinkStatus.NoSpots
        else if (link.kind.works) statuses += LinkStatus.SpotsLeft(remaining)
    }
    if (link.uses > 0) statuses += LinkStatus.TotalJoins(link.uses)
    return statuses
}

/** ISO-8601 parse; null for absent and malformed values. */
fun parseInstant(iso: String?): Instant? = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** Chat id from a 404 body saying the user is already a member;
 *  null otherwise. */
fun alreadyMemberChat(status: Int, raw: String?): String? {
    if (status != 404 || raw.isNullOrBlank()) return null
    val json = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
    // Accepts both a JSON true and the string "true"; any other value means not a member.
    val already = (json["alreadyMember"] as? JsonPrimitive)?.content == "true"
    // chatId must be a non-blank JSON string; a number is not accepted.
    val chatId = (json["chatId"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifBlank { null }
    return chatId.takeIf { already }
}
