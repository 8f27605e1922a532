package org.lorvavex.app.ui.chats

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.util.Locale
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.channelSubscriberCount
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale

/** Админ ли текущий пользователь: роль первого участника с этим id — «admin». */
fun amChannelAdmin(chat: Chat, myId: String): Boolean {
    // An empty id never matches, even if a member has an empty userId.
    if (myId.isEmpty()) return false
    // With duplicate entries for one id, only the first entry's role counts.
    return chat.members.firstOrNull { it.userId == myId }?.role == "admin"
}

/** Число админов: участники из каунтеров минус подписчики,
 *  иначе считаем локально по роли. */
fun channelAdminCount(chat: Chat): Int {
    val totalMembers = chat.counts?.members?.takeIf { it > 0 }
    val explicitSubs = chat.subscriberCount
    return if (totalMembers != null && explicitSubs != null) {
        (totalMembers - explicitSubs).coerceAtLeast(1)
    } else {
        // Without both counters, roles in the loaded member list are counted. Still at least 1
        // when no admin is listed.
        chat.members.count { it.role == "admin" }.coerceAtLeast(1)
    }
}

/** Последний пост канала = самое свежее сообщение, не коммент/удалённое/pending/отложенное/бот. */
fun latestChannelPost(messages: List<Message>): Message? =
    messages.filter {
        !it.isComment && !it.isDeleted && !it.pending &&
            it.scheduledAt == null && it.botNotice == null
    }.maxByOrNull { it.createdAt }

/** Штамп лентовой карточки: «11:03» сегодня · короткий день/дата. */
fun channelPostStamp(res: Resources, iso: String?): String {
    // An empty locale list falls back to the JVM default locale.
    val locale = res.configuration.locales.takeIf { !it.isEmpty }?.get(0) ?: Locale.getDefault()
    return channelPostStamp(locale, iso)
}

fun channelPostStamp(
    locale: Locale,
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    today: java.time.LocalDate = java.time.LocalDate.now(zone)
): String {
    // A null or unparseable timestamp yields an empty stamp.
    val zdt = Dates.parse(iso, zone) ?: return ""
    val days = java.time.temporal.ChronoUnit.DAYS.between(zdt.toLocalDate(), today)
    return when {
        // Future timestamps give a negative day difference and show as a time, like today.
        days <= 0L -> Dates.time(zdt)
        // 1–6 days back shows the weekday, uppercased in the given locale. 7 or more shows a short
        // date.
        days < 7L -> shortWeekday(zdt.dayOfWeek, locale).uppercase(locale)
        else -> Dates.shortDate(zdt)
    }
}

/** Системный шаринг ссылки канала. */
fun shareChannelLink(context: Context, name: String, url: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // With a blank name there is no subject, and the text is only the URL.
        if (name.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, name)
        putExtra(
            Intent.EXTRA_TEXT,
            listOfNotNull(
                if (name.isNotBlank()) context.getString(R.string.chinfo_share_message, name) else null,
                url
            ).joinToString("\n")
        )
    }
    // Any exception from starting the chooser is dropped, so sharing then does nothing.
    runCatching { context.startActivity(Intent.createChooser(send, null)) }
}

// Компактная шапка канала: имя Title1 bold, «N подписчиков» под ним.
@Composable
private fun ChannelHeader(
    chat: Chat,
    avatarSize: Dp,
    compact: Boolean,
    onOpenAvatar: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = Falcon.colors
    val subscribers = channelSubscriberCount(chat)
    Box(modifier = modifier.fillMaxWidth()) {
        // The backdrop is drawn first, behind the column, and takes the header's measured size.
        ChannelBackdrop(chat, Modifier.matchParentSize())
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = if (compact) 6.dp else 10.dp, bottom = if (compact) 14.dp else 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            GoldRingAvatar(chat, avatarSize, onOpenAvatar)
            Spacer(Modifier.height(if (compact) 12.dp else 14.dp))
            CapFontScale(1.24f) {
                Text(
                    chat.name.orEmpty(),
                    style = FalconType.title1.copy(
                        fontSize = (if (compact) 24 else 27).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (if (compact) 29 else 32).sp
                    ),
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 24.dp).testTag("channel.name")
                )
                Spacer(Modifier.height(2.dp))
                // The count is passed twice: once to pick the plural form, once as the format
                // argument.
                Text(
                    pluralStringResource(R.plurals.plural_subscribers, subscribers, subscribers),
                    style = FalconType.callout, color = colors.textSecondary,
                    modifier = Modifier.testTag("channel.subscribers.count")
                )
            }
        }
    }
}
