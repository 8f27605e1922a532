package org.lorvavex.app.ui.chat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.MessageMenuGuard
import org.lorvavex.app.data.messageMenuGuard

/**
 * Menu items split into a main group and a group below.
 */
data class MessageMenuPlan(val main: List<MessageMenuItem>, val below: List<MessageMenuItem>)

/**
 * The message context menu's item plan, as a pure function of the message and its host's
 * capabilities: the exact rows and their order, plus the [MessageMenuPlan.below] list that holds
 * the selection and read-receipt rows.
 */
val NOT_EDITABLE = setOf("poll", "call", "checklist", "location", "service")
/**
 * Caption-bearing media types: with at least one media item, an edit changes the caption, and such
 * a message stays editable even with a blank body.
 */
val CAPTION_TYPES = setOf("image", "video", "file", "audio")
/**
 * Both the "video_note" and "videoNote" spellings are matched, so either form is treated as
 * text-free.
 */
val NO_TEXT_TYPES = setOf("voice", "video_note", "videoNote", "sticker")

/** Whether the message contributes copyable text — a call's text is never shown, and an empty
 *  body has nothing to copy. */
fun Message.menuCopyable(): Boolean = type != "call" && !content.isNullOrBlank()

/**
 * Whether this message's type can be edited: never a poll, a call, a service line, a location or a
 * checklist, nor a media message carrying no text. A caption-bearing media message is editable.
 */
fun Message.menuEditable(): Boolean {
    // Checked first, so a poll or call with non-blank text still never becomes editable.
    if (type in NOT_EDITABLE) return false
    // Must come before the blank-content check: a captionless image would otherwise fall through
    // and be non-editable.
    if (type in CAPTION_TYPES && media.isNotEmpty()) return true  // its caption is editable
    if (type in NO_TEXT_TYPES) return false
    return !content.isNullOrBlank()
}

/** Whether the message can be forwarded: a call or service line can't. */
fun Message.canForward(): Boolean = type != "call" && !isService

/** Whether an edit of this message changes its caption rather than its text — caption-bearing
 *  types with media items. */
fun Message.editsCaption(): Boolean = type in CAPTION_TYPES && media.isNotEmpty()

/** The media that can be saved to the gallery: only image and video elements. */
fun Message.savableMedia(): List<MediaItem> = media.filter { it.type == "image" || it.type == "video" }

/** The plan for a chat message — the exact rows and their order. Pure. */
fun messageMenuPlan(
    pending: Boolean,
    mine: Boolean,
    pinned: Boolean,
    isAdmin: Boolean,
    canPin: Boolean,
    isGroup: Boolean,
    canForward: Boolean,
    copyable: Boolean,
    editable: Boolean,
    /** null = unsaveable type; else whether the user already has it saved. */
    gifSaved: Boolean?,
    /** Content-protection gating: a restricted host drops the copy, forward and GIF rows. The
     *  pending plan ignores it. */
    guard: MessageMenuGuard,
    /** The failed message can be re-sent in place — adds a Retry row. */
    canRetry: Boolean = false,
): MessageMenuPlan {
    // A pending message returns before any guard check, so a restricted host still gets
    // Retry/Discard.
    if (pending) return unsentPlan(canRetry)
    val below = mutableListOf<MessageMenuItem>()
    below += MessageMenuItem.Reply
    // The guard only removes rows; it never adds one the message could not otherwise show.
    if (copyable && guard.copy) below += MessageMenuItem.Copy
    if (mine && editable) below += MessageMenuItem.Edit
    if (canPin) below += if (pinned) MessageMenuItem.Unpin else MessageMenuItem.Pin
    if (canForward && guard.forward) below += MessageMenuItem.Forward
    // Null means the type cannot be saved, so no row; true shows Unsave, false shows Save.
    if (gifSaved != null && guard.saveGif) below += if (gifSaved) MessageMenuItem.UnsaveGif else MessageMenuItem.SaveGif
    // Exactly one removal row: Delete for the author, RemoveFromGroup for an admin, else
    // DeleteForMe.
    if (mine) below += MessageMenuItem.Delete
    else if (isAdmin) below += MessageMenuItem.RemoveFromGroup
    else below += MessageMenuItem.DeleteForMe
    // Report follows the removal row and never appears on the user's own message.
    if (!mine) below += MessageMenuItem.Report
    val tray = mutableListOf<MessageMenuItem>()
    // Read info goes in the tray only for own messages: Readers in a group, ReadTime otherwise.
    if (mine) tray += if (isGroup) MessageMenuItem.Readers else MessageMenuItem.ReadTime
    // Select is always the last tray row.
    tray += MessageMenuItem.Select
    return MessageMenuPlan(below, tray)
}

/**
 * A not-yet-sent message's plan: Retry only when it can be re-sent in place, then Discard — and
 * nothing else, since the other rows assume a sent message.
 */
private fun unsentPlan(canRetry: Boolean): MessageMenuPlan = MessageMenuPlan(
    buildList {
        if (canRetry) add(MessageMenuItem.Retry)
        add(MessageMenuItem.Discard)
    },
    emptyList(),
)

/**
 * A channel post's plan: Comments first, then Reply, Copy, Save, Edit, Pin, Copy Link, Forward and
 * the GIF row, then Delete for the author or an admin, or Delete-for-me and Report for
 * subscribers. Select is the only other row. Pure.
 */
fun channelMenuPlan(
    pending: Boolean,
    mine: Boolean,
    pinned: Boolean,
    isAdmin: Boolean,
    canPin: Boolean,
    canForward: Boolean,
    copyable: Boolean,
    editable: Boolean,
    /** null = unsaveable type; else whether the user already has it saved. */
    gifSaved: Boolean?,
    /** Adds the leading Comments row. */
    hasComments: Boolean,
    guard: MessageMenuGuard,
    /** The failed post can be re-sent in place (see [messageMenuPlan]). */
    canRetry: Boolean = false,
    /** Adds a Reply row. */
    canReply: Boolean = false,
    /** The post has savable media (image/video) — adds "Save to Gallery", gated by the
     *  content-protection guard. */
    savable: Boolean = false,
    /** The post has a public link — adds "Copy Link". */
    publicLink: Boolean = false,
): MessageMenuPlan {
    if (pending) return unsentPlan(canRetry)
    val below = mutableListOf<MessageMenuItem>()
    if (hasComments) below += MessageMenuItem.Comments
    if (canReply) below += MessageMenuItem.Reply
    if (copyable && guard.copy) below += MessageMenuItem.Copy
    // Save to Gallery shares the copy flag, so a restricted host drops it together with Copy.
    if (savable && guard.copy) below += MessageMenuItem.SaveMedia
    if (mine && editable) below += MessageMenuItem.Edit
    if (canPin) below += if (pinned) MessageMenuItem.Unpin else MessageMenuItem.Pin
    if (publicLink) below += MessageMenuItem.CopyLink
    if (canForward && guard.forward) below += MessageMenuItem.Forward
    if (gifSaved != null && guard.saveGif) below += if (gifSaved) MessageMenuItem.UnsaveGif else MessageMenuItem.SaveGif
    // Unlike chats, an admin gets plain Delete here, and a subscriber gets both DeleteForMe and
    // Report.
    if (mine || isAdmin) below += MessageMenuItem.Delete
    else {
        below += MessageMenuItem.DeleteForMe
        below += MessageMenuItem.Report
    }
    // Channel posts have no read-info rows; Select is the whole tray.
    return MessageMenuPlan(below, listOf(MessageMenuItem.Select))
}

/**
 * A service line's plan: there is no content menu, only admin removal. Null = no menu opens.
 */
fun servicePlan(isAdmin: Boolean): MessageMenuPlan? =
    if (isAdmin) MessageMenuPlan(listOf(MessageMenuItem.Delete), emptyList()) else null

/**
 * Swaps "Select" for "Select All" on a multi-element album, so the whole album is selected. A
 * single item keeps plain "Select". Pure.
 */
fun MessageMenuPlan.forAlbum(mediaCount: Int): MessageMenuPlan = if (mediaCount < 2) this else copy(
    below = below.map { if (it == MessageMenuItem.Select) MessageMenuItem.SelectAll else it },
)

/**
 * The selection's total element count, so a 3-photo album counts as 3, not 1. Pure.
 */
fun selectionElementCount(selected: List<Message>): Int =
    selected.sumOf { maxOf(1, it.media.size) }

/** Whether the selection contains an album (≥2 elements). */
fun selectionHasAlbum(selected: List<Message>): Boolean = selected.any { it.media.size >= 2 }

/**
 * The context-menu plan every layer builds from: the channel post plan or the chat plan, with the
 * album "Select All" swap applied for the message's media count.
 */
fun layerPlan(
    message: Message,
    channel: Boolean,
    mine: Boolean,
    pinned: Boolean,
    isAdmin: Boolean,
    canPin: Boolean,
    isGroup: Boolean,
    gifSaved: Boolean?,
    restricted: Boolean,
    canPost: Boolean = false,
    /** The post has a public link — adds Copy Link (channel posts only). */
    publicLink: Boolean = false,
): MessageMenuPlan {
    // A service line carries no content menu; only admin removal applies.
    if (message.isService) return servicePlan(isAdmin) ?: MessageMenuPlan(emptyList(), emptyList())
    val guard = messageMenuGuard(restricted)
    // A failed send keeps a "failed:" id; Retry needs its client id to re-send in place.
    val failed = message.id.startsWith("failed:")
    // Retry needs all three: pending, a "failed:" id and a client id; otherwise only Discard is
    // offered.
    val pendingRetry = message.pending && failed && message.clientId != null
    val plan = if (channel) {
        channelMenuPlan(
            pending = message.pending,
            mine = mine,
            pinned = pinned,
            isAdmin = isAdmin,
            canPin = canPin,
            canForward = message.canForward(),
            copyable = message.menuCopyable(),
            editable = message.menuEditable(),
            gifSaved = gifSaved,
            hasComments = !message.pending && !failed,
            guard = guard,
            canRetry = pendingRetry,
            canReply = canPost && !failed,
            savable = message.savableMedia().isNotEmpty(),
            publicLink = publicLink && !failed,
        )
    } else {
        messageMenuPlan(
            pending = message.pending,
            mine = mine,
            pinned = pinned,
            isAdmin = isAdmin,
            canPin = canPin,
            isGroup = isGroup,
            canForward = message.canForward(),
            copyable = message.menuCopyable(),
            editable = message.menuEditable(),
            gifSaved = gifSaved,
            guard = guard,
            canRetry = pendingRetry,
        )
    }
    return plan.forAlbum(message.media.size)
}

/**
 * Formats an ISO instant as the edited stamp: its date and time in [zone], joined by the
 * caller-supplied [joiner] format. Null when the instant is missing or anything fails to parse or
 * format.
 */
fun editedStamp(
    iso: String?,
    zone: ZoneId,
    locale: Locale,
    datePattern: String,
    timePattern: String,
    joiner: String,
): String? {
    if (iso == null) return null
    // An unparsable instant yields null rather than throwing.
    val z = runCatching { Instant.parse(iso) }.getOrNull()?.atZone(zone) ?: return null
    // An invalid pattern makes ofPattern throw; runCatching turns that into null.
    val date = runCatching { DateTimeFormatter.ofPattern(datePattern, locale).format(z) }.getOrNull() ?: return null
    val time = runCatching { DateTimeFormatter.ofPattern(timePattern, locale).format(z) }.getOrNull() ?: return null
    // The joiner receives the date then the time as its two arguments, so "%s %s" puts the date
    // first; a joiner needing a third argument throws and yields null.
    return runCatching { String.format(locale, joiner, date, time) }.getOrNull()
}
