package org.lorvavex.app.ui.chats

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.StampKind
import org.lorvavex.app.data.isPinned
import org.lorvavex.app.data.stampKind
import org.json.JSONObject

/**
 * Формирование строк списка чатов: заголовки, id аватара, порядок, поиск, штампы времени
 * и превью последнего сообщения. Все локализованные тексты берутся из `R.string`
 * (`chat_title_*`, `preview_*`), а не собираются конкатенацией в Kotlin.
 */

/** Кэш уже декодированных tiny-preview превьюшек (см. [tinyPreview]). */
private val tinyCache = LruCache<String, ImageBitmap>(100)

/** Вид заголовка строки чата: для `personal` — имя/ник собеседника, для остальных — непустое
 *  имя чата, иначе вариант-заглушка по типу чата ([ChatTitleKind.Fallback] для неизвестных). */
internal fun Chat.titleKind(myId: String): ChatTitleKind = when (type) {
    "favorites" -> ChatTitleKind.Favorites
    "group" -> name?.takeIf { it.isNotBlank() }?.let { ChatTitleKind.Named(it) } ?: ChatTitleKind.Group
    "personal" -> {
        // If every member has myId, other is null and the title falls back to the chat name.
        val other = members.firstOrNull { it.userId != myId }
        val user = other?.user
        when {
            user == null -> name?.takeIf { it.isNotBlank() }?.let { ChatTitleKind.Named(it) } ?: ChatTitleKind.Fallback
            user.displayName.isNotBlank() -> ChatTitleKind.Named(user.displayName)
            else -> ChatTitleKind.Named(user.username)
        }
    }
    "channel" -> name?.takeIf { it.isNotBlank() }?.let { ChatTitleKind.Named(it) } ?: ChatTitleKind.Channel
    else -> name?.takeIf { it.isNotBlank() }?.let { ChatTitleKind.Named(it) } ?: ChatTitleKind.Fallback
}

/** Локализованная строка заголовка из [titleKind] через [res] (личный чат оставляет имя/ник
 *  собеседника дословно). */
fun rowTitle(chat: Chat, myId: String, res: Resources): String = when (val kind = chat.titleKind(myId)) {
    is ChatTitleKind.Named -> kind.value
    ChatTitleKind.Favorites -> res.getString(R.string.chat_title_favorites)
    ChatTitleKind.Group -> res.getString(R.string.chat_title_group)
    ChatTitleKind.Channel -> res.getString(R.string.chat_title_channel)
    ChatTitleKind.Fallback -> res.getString(R.string.chat_fallback_title)
}

/** id для аватара/цвета строки. Для `personal` — id собеседника (если он известен), чтобы
 *  цвет/инициал совпадали с собеседником. Иначе — id чата. */
fun rowAvatarId(chat: Chat, myId: String): String = if (chat.type == "personal") {
    // This picks the same member as titleKind, so the avatar matches the title. If that member has
    // no user, the chat id is used.
    chat.members.firstOrNull { it.userId != myId }?.user?.id ?: chat.id
} else chat.id

/** Порядок: сначала закреплённые чаты, затем по активности — время последнего
 *  сообщения с откатом к `createdAt` чата, новые выше. Лексикографический ISO = хронологический. */
fun sortedChats(chats: List<Chat>, myId: String?): List<Chat> {
    // sortedWith is stable, so chats with equal pin state and equal timestamps keep their input
    // order.
    return chats.sortedWith { a, b ->
        // 1) Сначала закрепы, сверху списка.
        val pa = a.isPinned(myId ?: "")
        val pb = b.isPinned(myId ?: "")
        // true compares above false, so comparing pb to pa puts pinned chats first.
        if (pa != pb) return@sortedWith pb.compareTo(pa)
        // 2) По активности — последнее сообщение (новейшее выше), иначе createdAt чата.
        val ta = b.messages.lastOrNull()?.createdAt ?: b.createdAt ?: ""
        val tb = a.messages.lastOrNull()?.createdAt ?: a.createdAt ?: ""
        ta.compareTo(tb)
    }
}

/** Совпадает ли строка с поисковым запросом: пустой запрос совпадает со всем, иначе —
 *  case-insensitive подстрока в заголовке либо в превью. */
fun matchesQuery(title: String, preview: String, query: String): Boolean {
    val q = query.trim().lowercase()
    // A whitespace-only query matches every row.
    if (q.isEmpty()) return true
    return title.lowercase().contains(q) || preview.lowercase().contains(q)
}

/** Короткий день недели с заглавной буквы (ru `пн`→`Пн`, en `Mon`). Завершающая `'.'`
 *  короткого имени отбрасывается. */
fun shortWeekday(day: DayOfWeek, locale: Locale): String {
    // The guard on empty avoids first() throwing on an empty display name.
    val raw = day.getDisplayName(TextStyle.SHORT, locale).removeSuffix(".")
    return if (raw.isEmpty()) raw
    else raw.first().titlecase(locale) + raw.substring(1)
}

/** Правая «печать» строки: сегодня — время, вчера — локализованное
 *  `date_yesterday_lower`, эта неделя — локализованный короткий день,
 *  иначе короткая дата. Ветвит [stampKind] и форматирует через [res].
 *  Нераспознанная дата даёт `""`. */
fun chatRowStamp(res: Resources, iso: String?, zone: ZoneId = ZoneId.systemDefault()): String {
    val d = Dates.parse(iso, zone) ?: return ""
    // today is taken in the same zone as the parsed date, so day boundaries agree.
    val today = Instant.now().atZone(zone).toLocalDate()
    val locale = res.configuration.locales.takeIf { !it.isEmpty }?.get(0) ?: Locale.getDefault()
    return when (stampKind(d.toLocalDate(), today)) {
        StampKind.Time -> Dates.time(d)
        StampKind.Yesterday -> res.getString(R.string.date_yesterday_lower)
        StampKind.Weekday -> shortWeekday(d.dayOfWeek, locale)
        StampKind.Date -> Dates.shortDate(d)
    }
}

// ─── Превью последнего сообщения ──

/** Парсинг JSON-содержимого `call`-сообщения; `null`, если это не звонок или JSON не разобран. */
fun Message.callInfo(): CallInfo? {
    if (type != "call") return null
    val raw = content?.takeIf { it.isNotBlank() } ?: return null
    // Missing keys read as "" or 0, so an empty object becomes a non-missed voice call of zero
    // length.
    val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    return CallInfo(
        isVideo = o.optString("kind") == "video",
        isMissed = o.optString("outcome") == "missed",
        duration = o.optInt("duration", 0),
    )
}

/** `m:ss` для длительности звонка; `""` при нулевой/отрицательной длительности. */
fun callDuration(seconds: Int): String = if (seconds <= 0) ""
else "%d:%02d".format(Locale.US, seconds / 60, seconds % 60)

/** Чистый вариант превью; каждая ветка мапится на `R.string.preview_*` в [preview]. */
fun previewKind(m: Message): PreviewKind {
    // Deletion overrides every other kind, including calls and locations.
    if (m.isDeleted) return PreviewKind.Deleted
    if (m.type == "call") {
        // A call whose content is blank or not JSON still shows as a plain, non-missed voice call
        // with no duration.
        val call = m.callInfo() ?: return PreviewKind.Call(false, false, "")
        // A missed call never shows its duration.
        if (call.isMissed) return PreviewKind.Call(call.isVideo, true, "")
        return PreviewKind.Call(call.isVideo, false, callDuration(call.duration))
    }
    m.location?.let { loc ->
        val hasCoords = loc.stoppedAt == null &&
            loc.liveUntil != null &&
            runCatching { Instant.parse(loc.liveUntil).isAfter(Instant.now()) }.getOrDefault(false)
        if (hasCoords) return PreviewKind.LiveLocation
        val title = loc.title?.takeIf { it.isNotBlank() }
        return if (title != null) PreviewKind.Plain(title) else PreviewKind.Location
    }
    m.checklist?.let {
        val done = it.items.count { item -> item.done }
        return PreviewKind.Checklist(it.title, done, it.items.size)
    }
    if (m.type == "poll") {
        // A poll with blank content falls through to the type switch. "poll" is not listed there,
        // so it becomes Attachment or Message.
        m.content?.takeIf { it.isNotBlank() }?.let { return PreviewKind.Poll(it) }
    }
    // Non-blank content wins over the media type, so an image with a caption previews as the
    // caption.
    m.content?.takeIf { it.isNotBlank() }?.let { return PreviewKind.Plain(it) }
    return when (m.type) {
        "video_note" -> PreviewKind.VideoNote
        "voice" -> PreviewKind.Voice
        "gif" -> PreviewKind.Gif
        "image" -> PreviewKind.Photo
        "video" -> PreviewKind.Video
        "file" -> m.media.firstOrNull()?.filename?.takeIf { it.isNotBlank() }?.let { PreviewKind.Plain(it) } ?: PreviewKind.File
        else -> {
            if (m.media.isNotEmpty()) PreviewKind.Attachment else PreviewKind.Message
        }
    }
}

/** Сводка последнего сообщения строки списка. Каждая ветка идёт через `R.string.preview_*`
 *  ([Resources]) с форматированными аргументами — без Kotlin-конкатенации. */
fun preview(m: Message, res: Resources): String = when (val kind = previewKind(m)) {
    PreviewKind.Deleted -> res.getString(R.string.preview_deleted)
    is PreviewKind.Call -> when {
        kind.missed -> res.getString(R.string.preview_call_missed)
        kind.duration.isEmpty() -> res.getString(if (kind.video) R.string.preview_video_call else R.string.preview_call)
        else -> res.getString(if (kind.video) R.string.preview_video_call_duration else R.string.preview_call_duration, kind.duration)
    }
    PreviewKind.LiveLocation -> res.getString(R.string.preview_live_location)
    PreviewKind.Location -> res.getString(R.string.preview_location)
    is PreviewKind.Checklist -> res.getString(R.string.preview_checklist, kind.title, kind.done, kind.total)
    is PreviewKind.Poll -> res.getString(R.string.preview_poll, kind.question)
    is PreviewKind.Plain -> kind.text
    PreviewKind.Photo -> res.getString(R.string.preview_photo)
    PreviewKind.Video -> res.getString(R.string.preview_video)
    PreviewKind.VideoNote -> res.getString(R.string.preview_video_note)
    PreviewKind.Voice -> res.getString(R.string.preview_voice)
    PreviewKind.Gif -> res.getString(R.string.preview_gif)
    PreviewKind.File -> res.getString(R.string.preview_file)
    PreviewKind.Attachment -> res.getString(R.string.preview_attachment)
    PreviewKind.Message -> res.getString(R.string.preview_message)
}

/** Raw base64-полезная нагрузка `data:image/...` tiny-preview превьюшки, или `null`
 *  (только для `data:image` с непустой частью после запятой). */
fun tinyPreviewPayload(thumbnail: String?): String? {
    val t = thumbnail ?: return null
    if (!t.startsWith("data:image")) return null
    val comma = t.indexOf(',')
    // For "data:image/png;base64,AAAA" this returns "AAAA". A missing comma or a trailing comma
    // gives null, never an empty payload.
    return if (comma < 0 || comma == t.lastIndex) null else t.substring(comma + 1)
}

/**
 * Декодированная мини-превьюшка строки списка или `null`, если данные не декодируются.
 * Результат кэшируется по base64-полезной нагрузке.
 */
fun tinyPreview(thumbnail: String?): ImageBitmap? {
    val b64 = tinyPreviewPayload(thumbnail) ?: return null
    // The cache is keyed by the payload, so messages with identical thumbnails share one bitmap.
    // Failed decodes are not cached and are retried on every call.
    tinyCache.get(b64)?.let { return it }
    // Malformed base64 makes decode throw. decodeByteArray returns null for bytes it cannot read.
    // Either case yields null.
    val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
    val bmp = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        ?: return null
    return bmp.asImageBitmap().also { tinyCache.put(b64, it) }
}
