/*
 * Loads a chat's statistics once per chatId and shows one of three states: an error message, a
 * spinner while loading, or a scrollable page of number tiles followed by the top posts.
 * ChannelStatsScreen keeps the fetched stats and any failure text in Compose state keyed by
 * chatId, so opening another chat resets both and starts a new fetch. StatTile draws one labelled
 * number with an optional note. TopPostRow draws a post's preview, timestamp, view count and, when
 * there are any, its comment count. Both helpers take colors from Falcon and frame their content
 * with goldChrome.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatStats
import org.lorvavex.app.data.chatStats
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.ui.common.explain

/** The gold "Statistics" page from the channel menu: audience totals and growth
 *  in tiles, then the most-viewed posts. */
@Composable
fun ChannelStatsScreen(app: AppContainer, chatId: String, onBack: () -> Unit) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Both values are remembered per chatId, so a new chatId starts them at null and the spinner
    // shows until that chat's request ends.
    var stats by remember(chatId) { mutableStateOf<ChatStats?>(null) }
    var failed by remember(chatId) { mutableStateOf<String?>(null) }

    // The effect is keyed on chatId, so changing the chat cancels the running request and starts a
    // new one.
    LaunchedEffect(chatId) {
        try {
            stats = app.api.chatStats(chatId)
        } catch (e: CancellationException) {
            // Rethrowing lets the coroutine stop when the screen leaves composition or chatId
            // changes; the Throwable branch below would otherwise catch the cancellation and show
            // it as a failure.
            throw e
        } catch (e: Throwable) {
            // Only the failure text is set here and stats stays null, so the error branch of the
            // when below is the one that renders.
            failed = e.explain(context, R.string.chstats_failed)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("channel.statsPage"),
    ) {
        GoldPageBar(title = stringResource(R.string.chinfo_menu_stats), onBack = onBack)

        // The delegated state properties are copied into locals because Kotlin cannot smart-cast a
        // delegated property, and the branches below need non-null values.
        val loaded = stats
        val problem = failed
        // The failure case is checked first, because after an error stats is still null and would
        // otherwise match the loading branch.
        when {
            problem != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.chstats_failed), color = colors.textPrimary, style = FalconType.headline)
                    Text(problem, color = colors.textSecondary, style = FalconType.footnote, textAlign = TextAlign.Center)
                }
            }
            loaded == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent)
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Audience and growth, side by side.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile(
                        stringResource(R.string.chstats_people),
                        loaded.members,
                        if (loaded.joinedThisWeek > 0) {
                            stringResource(R.string.chstats_joined_week, loaded.joinedThisWeek)
                        } else stringResource(R.string.chstats_nobody_week),
                        Modifier.weight(1f),
                    )
                    // Unlike the members note, the weekly message note is always shown, even when
                    // the count is zero.
                    StatTile(
                        stringResource(R.string.chstats_messages),
                        loaded.messages,
                        stringResource(R.string.chstats_week, loaded.messagesThisWeek),
                        Modifier.weight(1f),
                    )
                }

                StatTile(
                    stringResource(R.string.chstats_writers),
                    loaded.writersThisMonth,
                    if (loaded.members > 0) {
                        stringResource(
                            R.string.chstats_share,
                            (100.0 * loaded.writersThisMonth / loaded.members).roundToInt(),
                        )
                    } else {
                        ""
                    },
                    Modifier.fillMaxWidth(),
                )

                // The channel's most-viewed posts, if any.
                if (loaded.topPosts.isNotEmpty()) {
                    Text(
                        stringResource(R.string.chstats_top),
                        color = colors.textSecondary,
                        style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                        modifier = Modifier.padding(start = 6.dp, top = 6.dp),
                    )
                    // Posts appear in the order they arrive in topPosts; nothing here sorts or
                    // limits them.
                    loaded.topPosts.forEach { post -> TopPostRow(post) }
                }

                // Adds trailing space after the last item so it does not sit against the scroll
                // end.
                Spacer(Modifier.size(16.dp))
            }
        }
    }
}

/**
 * Draws one gold-framed tile: a small title, the number in large type, and an optional note of at
 * most two lines. The caller's modifier comes first, so weights or full width set by the caller
 * decide the tile's width.
 */
@Composable
private fun StatTile(title: String, number: Int, note: String, modifier: Modifier) {
    val colors = Falcon.colors
    Column(
        modifier = modifier
            .goldChrome(RoundedCornerShape(16.dp), 6.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = colors.textTertiary, style = FalconType.caption1)
        Text(
            number.toString(),
            color = colors.textPrimary,
            style = FalconType.title1.copy(fontSize = 28.sp, fontWeight = FontWeight.SemiBold),
        )
        // An empty note leaves out its Text entirely, so the tile is shorter instead of holding a
        // blank line.
        if (note.isNotEmpty()) {
            Text(note, color = colors.textSecondary, style = FalconType.caption1, maxLines = 2)
        }
    }
}

/**
 * Draws one top-post card. The left side shows the preview text over its timestamp, and the right
 * side shows the view count and, when there are any, the comments.
 */
@Composable
private fun TopPostRow(post: ChatStats.TopPost) {
    val colors = Falcon.colors
    // The context is needed only to pass its resources to channelPostStamp.
    val context = LocalContext.current
    // Attachment-only posts have no text to show; name them instead of a blank row.
    val fallback = when (post.type) {
        "image" -> R.string.chat_photo
        "video" -> R.string.chat_video
        "audio" -> R.string.chstats_audio
        "voice" -> R.string.chat_voice_message
        "poll" -> R.string.chat_poll
        "sticker" -> R.string.chat_sticker
        "gif" -> R.string.chat_gif
        else -> R.string.chstats_attachment
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .goldChrome(RoundedCornerShape(14.dp), 4.dp)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A preview that is empty or only whitespace is replaced by the label for post.type. A
            // type that matches none of the listed ones, such as "file", falls back to
            // chstats_attachment.
            Text(
                post.preview.ifBlank { stringResource(fallback) },
                color = colors.textPrimary,
                style = FalconType.subheadline,
                maxLines = 2,
            )
            // The createdAt value is formatted by channelPostStamp using the app's resources.
            Text(
                channelPostStamp(context.resources, post.createdAt),
                color = colors.textTertiary,
                style = FalconType.caption2,
            )
        }
        // The weighted left column takes all spare width, and this gap keeps long previews away
        // from the counts.
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has a null contentDescription, so accessibility services read only the
                // number beside it.
                Icon(
                    Icons.Outlined.Visibility,
                    contentDescription = null,
                    tint = colors.textSecondary,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(post.views.toString(), color = colors.textSecondary, style = FalconType.caption1)
            }
            // The comment row appears only when comments is above zero, so a post without comments
            // shows just its view count.
            if (post.comments > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = null,
                        tint = colors.textTertiary,
                        modifier = Modifier.size(13.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(post.comments.toString(), color = colors.textTertiary, style = FalconType.caption1)
                }
            }
        }
    }
}
