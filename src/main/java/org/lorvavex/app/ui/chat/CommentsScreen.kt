/*
 * Shows the comment thread under one channel post and lets the user reply to it. The screen joins
 * the post's thread room while it is open and leaves it on dispose. It fills one `comments` list
 * from two sources, a REST fetch and live `NewComment` socket events, and deduplicates them by id.
 * `withQueued` then appends the user's still-queued outgoing comments as pending bubbles, and
 * `feedRows` turns the result into list rows. Each bubble's side and series break come from
 * `isOwnComment` and `commentStartsSeries`, and `CommentInput` sends trimmed text through the
 * socket with the post as thread parent.
 */
package org.lorvavex.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.map
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.data.Queued
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconTopBar
import org.lorvavex.app.ui.media.ImageViewer
import org.lorvavex.app.ui.media.VideoPlayerScreen
import org.lorvavex.app.ui.media.FileOpenScreen
import org.lorvavex.app.ui.media.blockTouches

/**
 * Comment thread for one channel post: joins the post's thread room while open, loads the
 * comments over the API, merges live socket events and still-queued outgoing comments, and
 * sends new comments with the post as their thread parent.
 */
@Composable
fun CommentsScreen(
    app: AppContainer,
    chatId: String,
    channelName: String,
    post: Message,
    myId: String?,
    amChannelAdmin: Boolean = false,
    onClose: () -> Unit,
    isProtected: (Message) -> Boolean,
    protectionOf: (Message) -> ProtectedIn?,
) {
    val colors = Falcon.colors
    val listState = rememberLazyListState()
    // These states are keyed on `post.id`, so opening another post starts over with an empty list,
    // a spinner, no error and an empty draft.
    var comments by remember(post.id) { mutableStateOf(emptyList<Message>()) }
    var loading by remember(post.id) { mutableStateOf(true) }
    var failed by remember(post.id) { mutableStateOf(false) }
    var draft by remember(post.id) { mutableStateOf("") }
    // A counter used only as a key of the fetch effect; bumping it restarts the load.
    var retry by remember(post.id) { mutableIntStateOf(0) }
    // Open media viewers; back closes them before the screen itself.
    var imagesOpen by remember { mutableStateOf<ImagesOpen?>(null) }
    var videoOpen by remember { mutableStateOf<MediaOpen?>(null) }
    var fileOpen by remember { mutableStateOf<MediaOpen?>(null) }
    // While any viewer is open this handler is disabled, so a back press does not reach `onClose`;
    // clearing the viewer state turns it back on.
    val backEnabled = imagesOpen == null && videoOpen == null && fileOpen == null
    BackHandler(enabled = backEnabled) { onClose() }

    // Join the post's thread room while the screen is open.
    DisposableEffect(post.id) {
        // Runs on entry and on every change of `post.id`; the dispose of the previous key leaves
        // the old room first, so joins and leaves stay paired.
        app.socket.joinThread(chatId, post.id)
        onDispose { app.socket.leaveThread(chatId, post.id) }
    }

    // Oldest-first history of this post's comments. Reloaded via `retry` after a fetch error.
    // Live arrivals merge in by id, so a comment that lands while the REST response is in flight
    // is never clobbered.
    LaunchedEffect(post.id, retry) {
        loading = true
        failed = false
        // If the fetch fails, the error is shown only when nothing is on screen yet; comments that
        // already arrived live stay visible with no error row.
        runCatching { app.api.comments(post.id) }
            .onSuccess { fetched ->
                val fetchedIds = fetched.mapTo(HashSet()) { it.id }
                // Fetched comments come first and win for duplicate ids, and socket-only ones
                // follow. For example, fetched [a, b] with held [b, c] gives [a, b, c], using the
                // fetched copy of b.
                comments = fetched + comments.filter { it.id !in fetchedIds }
            }
            .onFailure { failed = comments.isEmpty() }
        // Cleared on both success and failure, so the spinner never sticks.
        loading = false
    }

    // Live comments on this post from the thread room.
    LaunchedEffect(post.id) {
        // Collects for as long as this composition stays keyed on the same post; every event that
        // is not a `NewComment` is dropped.
        app.socket.events.collect { event ->
            val message = (event as? SocketEvent.NewComment)?.message ?: return@collect
            // Comments on other threads are ignored, and an id already held from the fetch or an
            // earlier event is not added twice.
            if (message.threadParentId == post.id && comments.none { it.id == message.id }) {
                comments = comments + message
            }
        }
    }

    // Outgoing comments on this post that are still waiting in the send queue.
    val queuedFlow = remember(post.id) {
        // Remembered per post so that recomposition does not build a new flow and restart
        // `collectAsState` each time.
        app.socket.queue.map { items -> items.filter { it.outgoing.threadParentId == post.id } }
    }
    val queued by queuedFlow.collectAsState(emptyList())

    val sourceComments = comments
    // Rebuilt only when the loaded list, the queue snapshot or the user id changes.
    val feed = remember(comments, queued, myId) { withQueued(sourceComments, queued, myId) }
    val ownClientIds by app.socket.ownComments.collectAsState()
    val rows = remember(feed) { feedRows(feed) }
    // Scroll to the end when the last comment changes.
    val threadBottom = feed.lastOrNull()?.id
    // Keyed on the last id only, so edits to earlier comments do not scroll. A phantom `local:k1`
    // replaced by its server copy changes the key and scrolls again.
    LaunchedEffect(threadBottom) {
        // With the pinned post at index 0 ahead of the rows, index `rows.size` is the last feed
        // row whenever no status item is shown.
        if (feed.isNotEmpty()) listState.animateScrollToItem(rows.size)
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.surface).blockTouches()) {
        Column(Modifier.fillMaxSize()) {
            FalconTopBar(onClose) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        channelName,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // The count comes from the `post` argument, not from the loaded list; at zero
                    // the generic discussion label is shown instead.
                    Text(
                        if (post.commentCount > 0) {
                            pluralStringResource(
                                R.plurals.channel_comments_count,
                                post.commentCount,
                                post.commentCount,
                            )
                        } else {
                            stringResource(R.string.channel_discussion)
                        },
                        color = colors.textSecondary,
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }

            // The weight gives the list all height between the top bar and the composer, and the
            // width cap centres it on wide screens.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = FEED_MAX_WIDTH)
                    .fillMaxWidth()
                    .testTag("comments.list"),
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // The post itself, pinned at the top of its discussion.
                item(key = "post") { PostSummary(post) }
                when {
                    // The spinner shows only while there is nothing to list, so a retry keeps any
                    // comments already visible.
                    loading && feed.isEmpty() -> item(key = "loading") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(24.dp),
                                color = colors.accent,
                            )
                        }
                    }
                    // This is checked before the empty case so that a failed first load reads as
                    // an error, not as "no comments".
                    failed -> item(key = "failed") {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                stringResource(R.string.channel_comments_failed),
                                color = colors.textSecondary,
                            )
                            // Re-keys the fetch effect, which resets `loading` and `failed`
                            // itself.
                            TextButton(onClick = { retry++ }) {
                                Text(
                                    stringResource(R.string.channel_comments_retry),
                                    color = colors.accent,
                                )
                            }
                        }
                    }
                    // Reached only when not loading and not failed, so this really means the
                    // thread has no comments.
                    feed.isEmpty() -> item(key = "empty") {
                        Text(
                            stringResource(R.string.channel_comments_empty),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp)
                                .testTag("comments.empty"),
                            color = colors.textSecondary,
                            style = TextStyle(fontSize = 15.sp),
                        )
                    }
                }

                // Date separators like the chat screen; the unread anchor is not shown here.
                items(rows.size, key = { rows[it].key }) { index ->
                    when (val row = rows[index]) {
                        is FeedRow.Day -> DaySeparator(row.message.createdAt)
                        is FeedRow.Unread -> {}
                        is FeedRow.Bubble -> {
                            val message = row.message
                            // Computed per row from the current set of own client ids, so a
                            // comment can move sides once that set updates.
                            val own = isOwnComment(message, myId, ownClientIds, amChannelAdmin)
                            // Besides the feed's own break, a change between own and others'
                            // comments also starts a new series.
                            val startsSeries = commentStartsSeries(row, myId, ownClientIds, amChannelAdmin)
                            Bubble(
                                message,
                                own,
                                true,
                                startsSeries,
                                myId,
                                false,
                                false,
                                null,
                                0f,
                                1f,
                                // Viewers guard only if this comment is protected.
                                { list, i -> imagesOpen = ImagesOpen(list, i, guardFor(list, isProtected(message))) },
                                { item -> videoOpen = MediaOpen(item, protectionOf(message)) },
                                { item -> fileOpen = MediaOpen(item, protectionOf(message)) },
                                {},
                                onLongPress = {},
                                onTap = {},
                                onReply = {},
                                // Toggles this user's reaction on the comment.
                                onToggleReaction = { emoji ->
                                    if (!message.pending && myId != null) {
                                        // If this user already reacted with this emoji, the
                                        // reaction is removed, otherwise it is added. Pending
                                        // comments are skipped because their ids were built by
                                        // `withQueued` rather than given by the server.
                                        val mine = message.reactions.any { r -> r.emoji == emoji && r.userId == myId }
                                        if (mine) app.socket.removeReaction(chatId, message.id, emoji)
                                        else app.socket.addReaction(chatId, message.id, emoji)
                                    }
                                },
                                onPickEmoji = {},
                            )
                        }
                    }
                }
            }

            // Comment composer: plain text only.
            CommentInput(
                draft = draft,
                onChange = { draft = it },
                // Sent into the chat with the post as thread parent.
                onSend = {
                    val text = draft.trim()
                    if (text.isNotEmpty()) {
                        // If the socket queues the outgoing comment, `queuedFlow` shows it here as
                        // a pending bubble, since its thread parent is this post.
                        app.socket.sendMessage(chatId, text, threadParentId = post.id)
                        // The draft is cleared only after a real send; a whitespace-only draft is
                        // left as typed.
                        draft = ""
                    }
                },
            )
        }

        // The viewers are drawn after the column inside the same Box, so they cover the screen;
        // setting the state to null closes them and re-enables the back handler.
        imagesOpen?.let { open -> ImageViewer(open.list, open.index, { imagesOpen = null }, open.guard) }
        // The video player receives only whether the comment is protected, while the file screen
        // below receives the protection value itself.
        videoOpen?.let { open -> VideoPlayerScreen(open.item, app.files, { videoOpen = null }, open.protectedIn != null) }
        fileOpen?.let { open -> FileOpenScreen(open.item, app.files, { fileOpen = null }, open.protectedIn) }
    }
}

/**
 * A message this device sent in the thread: our own sender id, or a comment signed by the
 * chat that is ours because we are the channel admin or because its clientId is one of ours.
 */
internal fun isOwnComment(
    message: Message,
    myId: String?,
    ownClientIds: Set<String>,
    amChannelAdmin: Boolean = false,
): Boolean {
    // Without a user id nothing counts as own, even a chat-signed comment while admin.
    if (myId == null) return false
    // A plain sender match wins before any signing rule is checked.
    if (message.senderId == myId) return true
    // A comment signed by another user is never ours, even when its clientId happens to be in our
    // set.
    if (!signedByChat(message)) return false
    // An admin owns every chat-signed comment, whichever device sent it.
    if (amChannelAdmin) return true
    val clientId = message.clientId ?: return false
    // For example, a chat-signed comment with clientId "c1", a set of {"c1"} and no admin role
    // counts as own, while clientId null gives false.
    return clientId in ownClientIds
}

/**
 * Whether [row] starts a new bubble series: as the feed says, or when the previous message
 * and this one differ in being our own comment.
 */
internal fun commentStartsSeries(
    row: FeedRow.Bubble,
    myId: String?,
    ownClientIds: Set<String>,
    amChannelAdmin: Boolean = false,
): Boolean {
    // The feed's own break is kept; this only adds breaks and never removes one.
    if (row.startsSeries) return true
    val previous = row.previous ?: return false
    // For example, a previous comment of ours followed by someone else's gives true, and two of
    // ours in a row give false.
    return isOwnComment(previous, myId, ownClientIds, amChannelAdmin) !=
        isOwnComment(row.message, myId, ownClientIds, amChannelAdmin)
}

/**
 * Append queued outgoing comments to the loaded comments as pending local bubbles, with ids
 * prefixed `local:` or `failed:`. Skips any whose clientId already matches a loaded comment.
 */
internal fun withQueued(comments: List<Message>, queued: List<Queued>, myId: String?): List<Message> {
    // Without a user id no phantom can carry a sender, so the queue is ignored.
    if (myId == null || queued.isEmpty()) return comments
    // Holds the client ids of comments already loaded, so a queued item whose server copy has
    // arrived is not shown twice.
    val seenClientIds = comments.mapNotNull { it.clientId }.toHashSet()
    val phantoms =
        queued.filter { it.outgoing.clientId !in seenClientIds }.map { item ->
            val o = item.outgoing
            // The id prefix follows the queue state: clientId "k1" becomes "failed:k1" if its send
            // failed, otherwise "local:k1", and it is always marked pending.
            Message(
                id = (if (item.failed) "failed:" else "local:") + o.clientId,
                chatId = o.chatId, senderId = myId, content = o.content,
                createdAt = o.createdAt,
                clientId = o.clientId, pending = true, threadParentId = o.threadParentId,
            )
        }
    // Phantoms always follow the loaded comments, in queue order, so the newest local sends sit at
    // the bottom.
    return comments + phantoms
}

/**
 * The channel post quoted at the top of its discussion: optional bold title, body capped at
 * four lines, and the post time.
 */
@Composable
private fun PostSummary(message: Message) {
    val colors = Falcon.colors
    // Recomputed only when the content changes; null content is split as an empty string and
    // yields no title.
    val parts = remember(message.content) { splitPostTitle(message.content ?: "") }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.surfaceSecondary, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The body is the text after the title line, or the whole trimmed content when there
            // is no title, or empty for a post without text.
            val body = parts?.second ?: message.content?.trim() ?: ""
            // The bold title row appears only when `splitPostTitle` found both a title and a body.
            parts?.first?.let {
                Text(
                    it,
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                )
            }
            Text(
                // An attachment post has no text: fall back to the message summary.
                body.ifEmpty { messageSummary(message, null) },
                color = colors.textPrimary,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
            )
            Text(
                messageTime(message.createdAt),
                modifier = Modifier.align(Alignment.End),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 12.sp),
            )
        }
        // The spacing and divider separate the quoted post from the comments listed below it.
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = colors.border)
    }
}

/**
 * Text composer for the discussion, built from the chat bar chrome ([chatBarField],
 * [SolidGoldButton]); the send button shows only for non-blank text.
 */
@Composable
private fun CommentInput(
    draft: String,
    onChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    val colors = Falcon.colors
    // Navigation-bar and IME padding keep the composer above the system bar and the keyboard.
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.chatBarBackground)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The field takes all width not used by the send button and grows from a 40dp minimum up
        // to six lines.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = 40.dp)
                .chatBarField()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The keyboard's Send action calls the same `onSend`, which trims the text and ignores
            // a blank draft, even though the button is then hidden.
            BasicTextField(
                value = draft,
                onValueChange = onChange,
                textStyle = LocalTextStyle.current.merge(TextStyle(color = colors.chatsText, fontSize = 16.sp)),
                cursorBrush = SolidColor(colors.chatBarGold),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("comments.input"),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                maxLines = 6,
                decorationBox = { inner ->
                    if (draft.isEmpty()) {
                        // The hint shows only for an exactly empty draft; a single space already
                        // hides it.
                        Text(
                            stringResource(R.string.channel_comment_hint),
                            color = colors.chatBarSecondary,
                            style = TextStyle(fontSize = 16.sp),
                        )
                    }
                    inner()
                },
            )
        }
        // Hidden for blank text, so whitespace-only drafts cannot be sent from the button.
        if (draft.isNotBlank()) {
            SolidGoldButton(
                Icons.AutoMirrored.Filled.Send,
                stringResource(R.string.chat_send),
                onSend,
                size = 40.dp,
                iconSize = 16.dp,
                testTag = "comments.send",
            )
        }
    }
}

/**
 * A post's title and body: the first line is the title when more text follows it; null when the
 * text is a single line.
 */
internal fun splitPostTitle(text: String): Pair<String, String>? {
    // Trimming first means a leading newline can never be the cut point, so any negative cut marks
    // single-line text.
    val trimmed = text.trim()
    val cut = trimmed.indexOf('\n')
    // No newline gives null. For example, "Hello" yields no title.
    if (cut <= 0) return null
    val body = trimmed.substring(cut + 1).trim()
    // "A\n\nB" yields ("A", "B"), while "A\n   " yields null because nothing follows the title
    // once the text is trimmed.
    return if (body.isEmpty()) null else trimmed.substring(0, cut).trim() to body
}

/** Whether [message] is signed by the chat rather than by its author. */
private fun signedByChat(message: Message): Boolean = message.anonymous
