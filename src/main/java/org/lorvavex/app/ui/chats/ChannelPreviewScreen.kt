/*
 * Shows a read-only preview of a public channel and lets the viewer subscribe to it or open it.
 * ChannelPreviewScreen keeps all of its state in remembered MutableStates, several keyed to chatId
 * so they reset when the channel changes. Two LaunchedEffects run in order: the card loads first,
 * and once it is Ready the newest page of posts loads, with results mapped through previewCardOf
 * and previewFeedNote. The card's and the page's protectContent flags together form the guarded
 * flag, which ProtectedChatWindow and each MessageRow use to set the guards handed to the image,
 * video and file viewers. The top-level helpers receive those MutableStates as arguments:
 * subscribe drives the join call and its busy flag, the share helpers pass the card's name and url
 * on, and the small read/write functions only get or set a state's value.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.ContentProtection
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.ui.chat.ChannelPostCard
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PostLinks
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.ViewerGuard
import org.lorvavex.app.data.publicChannel
import org.lorvavex.app.data.publicPosts
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.ProtectedChatWindow
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.media.FileOpenScreen
import org.lorvavex.app.ui.media.ImageViewer
import org.lorvavex.app.ui.media.VideoPlayerScreen
import org.lorvavex.app.ui.qr.LinkQRCodeSheet
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.joinPublicChannel
import org.lorvavex.app.design.FalconHaptics
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.style.TextOverflow
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.ui.common.Avatar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import org.lorvavex.app.ui.chat.bubbleText
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape

// Most posts the preview will page back to.
private const val PREVIEW_MAX = 60

// MARK: - Load

/**
 * The settled state of the card request: a 404 or no card → [PreviewCard.Missing]; any other
 * failure → [PreviewCard.Failed]; a card → [PreviewCard.Ready].
 */
internal fun previewCardOf(result: Result<PublicChannelCard?>): PreviewCard = result.fold(
    onSuccess = { if (it != null) PreviewCard.Ready(it) else PreviewCard.Missing },
    onFailure = { if ((it as? ApiException)?.status == 404) PreviewCard.Missing else PreviewCard.Failed },
)

/**
 * The empty branch of the feed: nothing while loading or when there are posts, "Retry" when the
 * load failed, "Nothing here yet" only once the load succeeded empty.
 */
internal fun previewFeedNote(posts: PreviewPosts, count: Int): PreviewFeedNote? = when {
    // Posts on hand always win, so a failed reload keeps the old feed with no note; for example,
    // Failed with 5 posts gives null.
    count > 0 -> null
    posts == PreviewPosts.Loaded -> PreviewFeedNote.Empty
    posts == PreviewPosts.Failed -> PreviewFeedNote.Retry
    else -> null
}

/** Runs [block], capturing a failure in the [Result] but rethrowing cancellation. */
private inline fun <T> loadCatching(block: () -> T): Result<T> {
    // runCatching also catches CancellationException, which coroutines use to stop a
    // LaunchedEffect when its keys change or it leaves composition.
    val result = runCatching { block() }
    val error = result.exceptionOrNull()
    // Rethrowing lets a cancelled load end quietly instead of being stored as a failure that would
    // switch the UI to Failed.
    if (error is CancellationException) throw error
    return result
}

// MARK: - View

/**
 * Preview of a public channel: a read-only feed (newest at the bottom, "Earlier posts" paging),
 * a menu with share, QR and report, and a Subscribe / Open bar.
 */
@Composable
fun ChannelPreviewScreen(
    app: AppContainer,
    chatId: String,
    onBack: () -> Unit,
    onSubscribed: (String) -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Keyed to chatId, so opening another channel starts again from Loading rather than showing
    // the previous card.
    val cardState = remember(chatId) { mutableStateOf<PreviewCard>(PreviewCard.Loading) }
    // Derived on each recomposition; it is non-null only while the state is Ready, and the when
    // branches below test it first.
    val card = (cardState.value as? PreviewCard.Ready)?.card
    val posts = remember(chatId) { mutableStateOf<List<Message>>(emptyList()) }
    val hasMore = remember(chatId) { mutableStateOf(false) }
    val postsState = remember(chatId) { mutableStateOf(PreviewPosts.Loading) }
    // A counter used only as a LaunchedEffect key: each increment from the Retry button restarts
    // the posts load.
    val retryPosts = remember { mutableStateOf(0) }
    // Set before the earlier-posts request is launched and cleared when it ends, so repeated taps
    // are ignored and the button is disabled.
    val loadingMore = remember { mutableStateOf(false) }
    val subscribing = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    val qrOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val reportMessage = remember { mutableStateOf<Message?>(null) }
    val actionPost = remember { mutableStateOf<Message?>(null) }
    val previewImages = remember { mutableStateOf<List<MediaItem>?>(null) }
    val previewImageIndex = remember { mutableStateOf(0) }
    val previewVideo = remember { mutableStateOf<MediaItem?>(null) }
    val previewFile = remember { mutableStateOf<MediaItem?>(null) }
    // Bumped by the card's Retry button; being a key of the card effect, each increment re-runs
    // publicChannel.
    val retryCard = remember { mutableStateOf(0) }

    // Protect the window when either the card or the loaded feed marks the content as protected.
    val protect = remember(chatId) { mutableStateOf(false) }
    // Either source turns protection on. The page flag arrives only after the posts load, so the
    // card flag covers the window before that.
    val guarded = card?.protectContent == true || protect.value
    // Replaced by MessageRow at tap time with a guard over the tapped images, or reset to Open,
    // before the image viewer opens.
    val viewerGuard = remember { mutableStateOf(ViewerGuard.Open) }
    // Null means the video player opens unprotected; any non-null guard makes VideoPlayerScreen
    // run with protected = true.
    val videoGuard = remember { mutableStateOf<ViewerGuard?>(null) }
    // Null means the file sheet opens unprotected; any non-null value maps to ProtectedIn.Channel
    // below.
    val fileGuard = remember { mutableStateOf<ViewerGuard?>(null) }
    ProtectedChatWindow(active = guarded, app = app)

    val listState = rememberLazyListState()
    // The post a deep link asked to jump to, if any.
    val focusPostId = remember(chatId) { PostLinks.takePreview(chatId) }
    val highlightedId = remember(chatId) { mutableStateOf(null as String?) }
    // The jumped-to post is highlighted briefly.
    LaunchedEffect(highlightedId.value) {
        if (highlightedId.value != null) {
            delay(1500)
            highlightedId.value = null
        }
    }
    // Voice playback state for the feed's voice notes.
    val playingVoiceUrl by app.voice.playingUrl.collectAsState()
    val voicePosition by app.voice.position.collectAsState()
    val voiceRate by app.voice.speed.collectAsState()

    // MARK: load

    // Public preview; a 404 means the channel is missing or private. Reloads on each retry.
    LaunchedEffect(chatId, retryCard.value) {
        // A card already shown stays on screen while it reloads; any other state goes back to
        // Loading, so the spinner branch draws.
        if (cardState.value !is PreviewCard.Ready) cardState.value = PreviewCard.Loading
        // A 404 or a null body becomes Missing, any other error becomes Failed and a card becomes
        // Ready (see previewCardOf).
        val cardResult = loadCatching { app.api.publicChannel(chatId) }
        cardState.value = previewCardOf(cardResult)
    }

    // Newest page of posts; the card landing and an explicit retry both reload it.
    LaunchedEffect(chatId, card != null, retryPosts.value) {
        // Runs once with no card at start; when the card lands, the key flips and the effect
        // starts again.
        if (card == null) return@LaunchedEffect
        postsState.value = PreviewPosts.Loading
        val fetched = loadCatching { app.api.publicPosts(chatId) }
        val page = fetched.getOrNull()
        if (page != null) {
            posts.value = page.posts
            hasMore.value = page.hasMore
            // The page's own protectContent flag feeds guarded, next to the card's flag.
            protect.value = page.protectContent
            postsState.value = PreviewPosts.Loaded
            // An empty page only sets Loaded, and previewFeedNote then shows the empty note; there
            // is nothing to scroll to.
            if (page.posts.isEmpty()) return@LaunchedEffect

            // Index of the deep-linked post in this page, or null when no id was asked for or the
            // post is not among these posts.
            val jumped = focusPostId
                ?.let { id -> page.posts.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
            // Item 0 is the earlier-posts row, so post i sits at index i + 1.
            if (jumped == null) {
                // With item 0 taken by the earlier-posts row, index page.posts.size is the newest
                // post; for example, 20 posts puts the newest at item 20 and the bottom anchor at
                // item 21.
                listState.scrollToItem(index = page.posts.size)
            } else {
                // For example, a focused post at page index 3 sits at list item 4; it is then
                // highlighted for 1500 ms.
                listState.scrollToItem(index = jumped + 1)
                highlightedId.value = focusPostId
            }
        }
        // On failure the previous posts stay in place, and previewFeedNote shows Retry only when
        // that list is empty.
        if (fetched.exceptionOrNull() != null) postsState.value = PreviewPosts.Failed
    }

    /**
     * "Earlier posts": grow the limit, then re-fetch and prepend the unseen posts in one
     * mutation so the visible row does not jump.
     */
    fun loadEarlier() {
        // Nothing happens while a request runs or once the server reports no more posts.
        if (loadingMore.value || !hasMore.value) return
        // The cap matches the check that hides the Earlier posts button, so a request is never
        // sent past PREVIEW_MAX.
        if (posts.value.size >= PREVIEW_MAX) return
        loadingMore.value = true
        scope.launch {
            // Fetches the newest PREVIEW_MAX posts in one request rather than a page before the
            // top post, then keeps only ids not yet shown.
            val fetched = loadCatching { app.api.publicPosts(chatId, limit = PREVIEW_MAX) }
            fetched.getOrNull()?.let { page ->
                val older = page.posts
                val existing = posts.value
                // For example, with 20 posts shown and a page holding those 20 plus 40 others, the
                // 40 unseen ones go in front and the feed grows to 60.
                val known = existing.mapTo(HashSet()) { it.id }
                val fresh = older.filter { it.id !in known }
                // A single assignment prepends the posts, and the item keys let LazyColumn keep
                // the visible post where it was.
                if (fresh.isNotEmpty()) posts.value = fresh + existing
                // Taken from the page even when nothing new arrived, so a page reporting no more
                // posts hides the button.
                hasMore.value = page.hasMore
            }
            // Reached after success and after an ordinary failure, so the button becomes usable
            // again either way.
            loadingMore.value = false
        }
    }

    // MARK: view

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("channel.preview"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Only the top bar is drawn inside CapFontScale(1.24f); the about text, the feed and
            // the subscribe bar lie outside it.
            CapFontScale(1.24f) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GoldCircleButton(
                    icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = stringResource(R.string.a11y_back),
                    onClick = onBack,
                    modifier = Modifier.testTag("preview.back"),
                    size = 42.dp,
                    iconSize = 26.dp,
                    style = GoldButtonStyle.Chrome,
                )
                // The spacer takes the same weight as the title, so the back button stays at the
                // start before the card arrives.
                if (card != null) {
                    PreviewTitle(card = card, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // More menu (share, QR, report), shown once the card has loaded.
                if (card != null) {
                    // Wrapping the button and FalconMenu in one Box anchors the menu to the more
                    // button.
                    Box(contentAlignment = Alignment.TopStart) {
                        GoldCircleButton(
                            icon = Icons.Filled.MoreHoriz,
                            contentDescription = stringResource(R.string.chinfo_admin_more),
                            onClick = { menuOpen.value = true },
                            modifier = Modifier.testTag("preview.more"),
                            size = 42.dp,
                            iconSize = 24.dp,
                            style = GoldButtonStyle.Chrome,
                        )
                        FalconMenu(expanded = menuOpen.value, onDismiss = { menuOpen.value = false }) {
                            // shareAndClose receives menuOpen as its state argument and sets it to
                            // false before the share starts.
                            FalconMenuItem(stringResource(R.string.chtype_share), Icons.Outlined.IosShare, onClick = {
                                shareAndClose(context, card, menuOpen)
                            })
                            FalconMenuItem(stringResource(R.string.chinfo_menu_qr), Icons.Outlined.QrCode, onClick = {
                                menuOpen.value = false
                                qrOpen.value = true
                            })
                            FalconMenuSection()
                            FalconMenuItem(
                                title = stringResource(R.string.chinfo_report_channel),
                                icon = Icons.Outlined.Flag,
                                onClick = {
                                    menuOpen.value = false
                                    reportOpen.value = true
                                },
                                modifier = Modifier.testTag("preview.report"),
                                destructive = true,
                            )
                        }
                    }
                }
            }
            } // CapFontScale

            // Shown only when the card has a non-blank about text; tapping "more" flips aboutOpen.
            card?.about?.takeIf { it.isNotBlank() }?.let { about ->
                PreviewAbout(about, aboutOpen.value) { aboutOpen.value = !aboutOpen.value }
            }

            when {
                // The branches are ordered so a missing card is checked against Failed, then
                // Missing, and any other state falls through to the spinner.
                card == null && cardState.value == PreviewCard.Failed -> Box(
                    Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) { LoadFailed(onRetry = { retryCard.value += 1 }) }

                // A private or missing channel.
                card == null && cardState.value == PreviewCard.Missing -> Box(
                    Modifier.fillMaxSize().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.chcode_not_found),
                        modifier = Modifier.testTag("preview.unavailable"),
                        color = colors.textPrimary,
                        textAlign = TextAlign.Center,
                        style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                    )
                }

                // Reached while the card state is Loading.
                card == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.accent)
                }

                else -> {
                    // The feed, newest at the bottom. "Earlier posts" sits above the first message.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth().testTag("preview.feed"),
                        state = listState,
                    ) {
                        // Earlier-posts button: the server has more AND the preview limit is not reached.
                        item(key = "earlier") {
                            if (hasMore.value && posts.value.size < PREVIEW_MAX) {
                                Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                                    TextButton(
                                        onClick = ::loadEarlier,
                                        enabled = !loadingMore.value,
                                    ) {
                                        Text(
                                            stringResource(R.string.chprev_earlier),
                                            modifier = Modifier.testTag("preview.earlier"),
                                            color = colors.chatsGoldText,
                                        )
                                    }
                                }
                            } else {
                                Spacer(Modifier.height(4.dp))
                            }
                        }
                        // Empty branch: nothing while loading, "Retry" when the load failed, the
                        // empty note only after a successful empty load.
                        when (previewFeedNote(postsState.value, posts.value.size)) {
                            PreviewFeedNote.Empty -> item(key = "empty") {
                                Text(
                                    text = stringResource(R.string.chprev_empty),
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp).testTag("preview.empty"),
                                    color = colors.textSecondary,
                                    textAlign = TextAlign.Center,
                                    style = FalconType.subheadline,
                                )
                            }
                            PreviewFeedNote.Retry -> item(key = "failed") {
                                Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                                    LoadFailed(onRetry = { retryPosts.value += 1 })
                                }
                            }
                            null -> Unit
                        }
                        // Keying items by message id lets LazyColumn keep its scroll position by
                        // key when older posts are prepended.
                        items(posts.value, key = { it.id }) { post ->
                            MessageRow(
                                message = post,
                                container = app,
                                context = context,
                                onReport = { reportMessage.value = it },
                                highlighted = highlightedId.value == post.id,
                                openImage = { media, initial ->
                                    previewImages.value = media
                                    previewImageIndex.value = initial
                                },
                                openVideo = { previewVideo.value = it },
                                openFile = { previewFile.value = it },
                                playingVoiceUrl = playingVoiceUrl,
                                voicePosition = voicePosition,
                                voiceRate = voiceRate,
                                guarded = guarded,
                                viewerGuard = viewerGuard,
                                videoGuard = videoGuard,
                                fileGuard = fileGuard,
                                actionPost = actionPost,
                            )
                        }
                        // Anchor after the newest post.
                        item(key = "bottom") { LazyBottomNote() }
                    }

                    // Subscribe / Open bar under the feed.
                    SubscribeBar(
                        banned = card.banned,
                        member = card.alreadyMember,
                        busy = subscribing.value,
                        onSubscribe = { subscribe(card, onSubscribed, scope, subscribing, app, haptics, context) },
                    )
                }
            }
        }
    }

    // QR code of the channel link.
    card?.takeIf { qrOpen.value }?.let { previewCard ->
        LinkQRCodeSheet(
            link = previewCard.url,
            label = previewCard.name ?: "",
            title = stringResource(R.string.chinfo_qr_title),
            onShare = { shareChannel(context, previewCard) },
            onClose = { qrOpen.value = false },
        )
    }

    // Report of the whole channel.
    card?.takeIf { reportOpen.value }?.let { previewCard ->
        ReportSheet(
            app,
            previewCard.id,
            previewCard.name ?: "",
            chatId = previewCard.id,
            onDismiss = { reportOpen.value = false },
            onSent = { Notices.show(context.getString(R.string.profile_report_sent)) },
        )
    }
    // Report of a single post, with its author attached.
    reportMessage.value?.let { reported ->
        ReportSheet(
            app,
            reported.senderId,
            card?.name ?: "",
            reported.id,
            onDismiss = { reportMessage.value = null },
            onSent = { Notices.show(context.getString(R.string.profile_report_sent)) },
        )
    }
    // Full-screen photo viewer for the tapped message images.
    previewImages.value?.takeIf { it.isNotEmpty() }?.let { images ->
        ImageViewer(
            images,
            previewImageIndex.value,
            { previewImages.value = null },
            viewerGuard.value,
        )
    }
    // Video player for a tapped clip.
    previewVideo.value?.let { video ->
        VideoPlayerScreen(
            item = video,
            cache = app.files,
            onClose = { previewVideo.value = null },
            protected = videoGuard.value != null,
        )
    }
    // In-app open sheet for a tapped file.
    previewFile.value?.let { file ->
        FileOpenScreen(
            item = file,
            cache = app.files,
            onClose = { previewFile.value = null },
            protectedIn = fileGuard.value?.let { ProtectedIn.Channel },
        )
    }
}

/**
 * Plain accessors over MutableState values: the top-level loadEarlier uses the message, loading
 * and hasMore helpers, subscribe uses readJoining and writeJoining, and shareAndClose uses
 * writeSending.
 */
private fun readCard(state: MutableState<PreviewCard>): PreviewCard = state.value

private fun readMessages(state: MutableState<List<Message>>): List<Message> = state.value

private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPosts(state: MutableState<PreviewPosts>): PreviewPosts = state.value

private fun readIndex(state: MutableState<Int>): Int = state.value

private fun writeIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLoadingEarlier(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingEarlier(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readJoining(state: MutableState<Boolean>): Boolean = state.value

private fun writeJoining(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSending(state: MutableState<Boolean>): Boolean = state.value

private fun writeSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenu(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSelected(state: MutableState<Message?>): Message? = state.value

internal fun readChatId(state: MutableState<String?>): String? = state.value

private fun readMedia(state: MutableState<List<org.lorvavex.app.data.MediaItem>>): List<org.lorvavex.app.data.MediaItem> = state.value

private fun readMediaIndex(state: MutableState<Int>): Int = state.value

internal fun writeMediaIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readMediaItem(state: MutableState<org.lorvavex.app.data.MediaItem>): org.lorvavex.app.data.MediaItem = state.value

private fun readPreviewMedia(state: MutableState<org.lorvavex.app.data.MediaItem?>): org.lorvavex.app.data.MediaItem? = state.value

private fun readPage(state: MutableState<Int>): Int = state.value

private fun writePage(state: MutableState<Int>, value: Int) { state.value = value }

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Önizlemede gönderinin korumalı olup olmadığı. */
internal fun postProtected(inChannel: Boolean, message: Message): Boolean =
    org.lorvavex.app.data.ContentProtection.previewProtected(inChannel, message)
/** Kanal modunda her zaman kanal; aksi halde yalnız gönderinin kendisi korumalıysa. */
internal fun previewProtection(inChannel: Boolean, message: Message): org.lorvavex.app.data.ProtectedIn? =
    when {
        // In channel mode every post counts as protected, even one whose own flag is false.
        inChannel -> org.lorvavex.app.data.ProtectedIn.Channel
        // Outside channel mode only the post's own protectContent flag counts; with neither set,
        // the result is null.
        message.protectContent -> org.lorvavex.app.data.ProtectedIn.Message
        else -> null
    }

private fun readGuard(state: MutableState<org.lorvavex.app.data.ViewerGuard>): org.lorvavex.app.data.ViewerGuard = state.value

private fun readProtectionFirst(state: MutableState<org.lorvavex.app.data.ProtectedIn?>): org.lorvavex.app.data.ProtectedIn? = state.value

private fun readProtectionSecond(state: MutableState<org.lorvavex.app.data.ProtectedIn?>): org.lorvavex.app.data.ProtectedIn? = state.value

internal fun readQuery(state: MutableState<String>): String = state.value

/** Daha eski gönderileri yükler (60 tavan). */
internal fun loadEarlier(
    scope: CoroutineScope,
    posts: MutableState<List<Message>>,
    loadingEarlier: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    hasMore: MutableState<Boolean>,
) {
    // The top post serves as the paging anchor, so an empty feed has nothing to page from and
    // returns at once.
    val first = readMessages(posts).firstOrNull() ?: return
    // The limit of 60 is written as a literal here rather than read from PREVIEW_MAX.
    if (readLoadingEarlier(loadingEarlier) || readMessages(posts).size >= 60) return
    writeLoadingEarlier(loadingEarlier, true)
    scope.launch {
        // Passes the top post's id along with chatId to publicPosts; the posts that come back are
        // filtered against those already shown.
        runCatching { container.api.publicPosts(chatId, first.id) }
            .onSuccess { older ->
                val seen = readMessages(posts).map { it.id }.toHashSet()
                // Drops posts already shown and puts the rest in front; for example, 50 shown and
                // 15 unseen gives 65.
                posts.value = older.posts.filterNot { it.id in seen } + readMessages(posts)
                // hasMore turns false once the list reaches 60, even if the server has more; in
                // the example above, 65 posts clears it.
                writeHasMore(hasMore, older.hasMore && readMessages(posts).size < 60)
            }
        // runCatching keeps failures inside the coroutine, so the flag is cleared after both
        // success and failure.
        writeLoadingEarlier(loadingEarlier, false)
    }
}

/** Kanala abone olur; başarıda sohbete geçer. */
private fun subscribe(
    card: PublicChannelCard?,
    onChat: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    container: AppContainer,
    haptics: HapticFeedback,
    context: Context,
) {
    // A null card makes this a no-op, so the bar's click cannot act before the card has loaded.
    card ?: return
    // A join already in flight makes further taps return here; the bar also disables its click
    // while busy.
    if (readJoining(busy)) return
    // Zaten üye: var olan sohbete git.
    if (card.alreadyMember) { onChat(card.id); return }
    // Set before the launch so a second tap in the same frame already sees the join as busy.
    writeJoining(busy, true)
    scope.launch {
        runCatching { container.api.joinPublicChannel(card.id) }
            .onSuccess { joined ->
                FalconHaptics.success(haptics)
                Notices.show(context.getString(R.string.chprev_subscribed))
                // A blank chatId in the join response falls back to the card's id.
                onChat(joined.chatId.ifBlank { card.id })
            }
            .onFailure { Notices.show(it.channelText(context, R.string.srv_channel_subscribe_failed)) }
        // Runs after either outcome, so the button becomes usable again after a failed join.
        writeJoining(busy, false)
    }
}

/**
 * At its one call site the state passed in is menuOpen, so writing false closes the menu before
 * the share starts.
 */
private fun shareAndClose(context: Context, card: PublicChannelCard, sending: MutableState<Boolean>) {
    writeSending(sending, false)
    shareChannelLink(context, card.name ?: "", card.url)
}

/** Kanal bağlantısını paylaşır. */
private fun shareChannel(context: Context, card: PublicChannelCard) {
    // A missing name is sent as an empty string, and the card url is always the shared link.
    shareChannelLink(context, card.name ?: "", card.url)
}

// Shows the failure message and a retry button.
@Composable
private fun LoadFailed(onRetry: () -> Unit) {
    val colors = Falcon.colors
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.chprev_load_failed),
            style = FalconType.subheadline,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("preview.failed"),
        )
        TextButton(onClick = onRetry, modifier = Modifier.testTag("preview.retry")) {
            Text(stringResource(R.string.action_retry), color = colors.chatsGoldText)
        }
    }
}

// Title pill of a channel card: the name with a verified mark, the public
// handle with the subscriber count, and the avatar on the right.
@Composable
private fun PreviewTitle(card: PublicChannelCard, modifier: Modifier) {
    // Inside the gold chrome pill, the text column takes the remaining width and the 42 dp avatar
    // sits at the end.
    val colors = Falcon.colors

    Row(
        modifier = modifier.heightIn(min = 52.dp)
            .goldChrome(CircleShape, 6.dp)
            .padding(start = 16.dp, top = 4.dp, end = 5.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and end in an ellipsis while
                // the verified mark stays visible.
                Text(
                    text = card.name.orEmpty(),
                    modifier = Modifier.weight(1f, fill = false).testTag("preview.name"),
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = FalconType.headline
                )
                if (card.isVerified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = stringResource(R.string.a11y_verified),
                        modifier = Modifier.size(14.dp),
                        tint = colors.chatsGold
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The handle shrinks with an ellipsis first; the subscriber count next to it has
                // softWrap off, so it stays whole.
                Text(
                    text = "@${card.publicName}",
                    modifier = Modifier.weight(1f, fill = false).testTag("preview.line"),
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = FalconType.footnote
                )
                // subscriberCount is used both to pick the plural form and as the number printed,
                // for example " · 1 subscriber" against " · 5 subscribers".
                Text(
                    text = " · " + pluralStringResource(
                        R.plurals.plural_subscribers, card.subscriberCount, card.subscriberCount
                    ),
                    color = colors.textSecondary,
                    softWrap = false,
                    maxLines = 1,
                    style = FalconType.footnote
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        Avatar(
            id = card.id,
            name = card.name.orEmpty(),
            path = card.avatar,
            size = 42.dp
        )
    }
}

/**
 * The about text goes through bubbleText, so links in it take the gold colour without underline;
 * open toggles between 2 and 8 lines.
 */
@Composable
private fun PreviewAbout(about: String, open: Boolean, onToggle: () -> Unit) {
    val c = Falcon.colors
    // Dark themes use the stronger gold so links and the "more" label stay readable on the dark
    // bar.
    val gold = if (c.isDark) c.chatsGoldStrong else c.chatsGoldText
    val annotated = bubbleText(about, mine = false, token = "about", linkColor = gold, underline = false)
    // Reset whenever the about text changes.
    var overflows by remember(about) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(start = 22.dp, top = 2.dp, end = 22.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // About text, clipped to two lines until opened.
        Text(
            annotated,
            modifier = Modifier.testTag("preview.about"),
            color = c.textPrimary.copy(alpha = 0.86f),
            overflow = TextOverflow.Ellipsis,
            maxLines = if (open) 8 else 2,
            onTextLayout = { r: TextLayoutResult -> if (!open) overflows = r.hasVisualOverflow },
            style = FalconType.subheadline,
        )
        // The "more" link shows only while the collapsed text overflows.
        if (overflows && !open) {
            // With indication = null, the "more" label shows no ripple; the interaction source is
            // remembered across recompositions.
            val expand = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.chinfo_about_more),
                color = gold,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.Medium),
                modifier = Modifier.clickable(
                    interactionSource = expand,
                    indication = null,
                    role = Role.Button,
                    onClick = onToggle,
                ).padding(vertical = 2.dp),
            )
        }
    }
}

// Subscribe bar drawn at the bottom of the channel preview.
@Composable
private fun SubscribeBar(banned: Boolean, member: Boolean, busy: Boolean, onSubscribe: () -> Unit) {
    // With member set, the button reads Open and subscribe goes straight to the existing chat
    // without calling the server.
    val t = Falcon.colors
    val haptics = rememberHaptics()
    val subscribeInteraction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxWidth()
            .background(t.chatBarBackground)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Banned viewers who are not members get a notice instead of the button.
        if (banned && !member) {
            Text(
                stringResource(R.string.chprev_banned),
                color = t.textTertiary,
                style = FalconType.subheadline,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 6.dp).testTag("preview.banned"),
            )
        } else {
            // A full-width gradient pill about 48 dp tall that acts as a single button.
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(t.accentGradient, RoundedCornerShape(24.dp))
                    .clickable(interactionSource = subscribeInteraction, indication = null, role = Role.Button, enabled = !busy, onClick = {
                        FalconHaptics.tap(haptics)
                        onSubscribe()
                    })
                    .testTag("preview.subscribe"),
                contentAlignment = Alignment.Center,
            ) {
                // While the join runs, a small spinner replaces the label.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = t.onAccent)
                } else {
                    Text(
                        stringResource(if (member) R.string.chprev_open else R.string.chprev_subscribe),
                        color = t.onAccent,
                        style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

/**
 * One post of the preview feed: the channel post card, its media opened through [openImage],
 * [openVideo] and [openFile] with the channel's protection applied to the viewers' guards, its
 * voice notes played by the app's player, and a long press that picks it for [actionPost].
 */
@Composable
private fun MessageRow(
    message: Message,
    container: AppContainer,
    context: Context,
    onReport: (Message) -> Unit,
    highlighted: Boolean,
    openImage: (List<MediaItem>, Int) -> Unit,
    openVideo: (MediaItem) -> Unit,
    openFile: (MediaItem) -> Unit,
    playingVoiceUrl: String?,
    voicePosition: Float,
    voiceRate: Float,
    guarded: Boolean,
    viewerGuard: MutableState<ViewerGuard>,
    videoGuard: MutableState<ViewerGuard?>,
    fileGuard: MutableState<ViewerGuard?>,
    actionPost: MutableState<Message?>,
) {
    // Computed per post from guarded and the message, and used only to decide which guard each
    // viewer receives.
    val locked = ContentProtection.previewProtected(guarded, message)
    ChannelPostCard(
        post = message,
        myId = null,
        selecting = false,
        selected = false,
        highlighted = highlighted,
        translucent = false,
        voicePlayingUrl = playingVoiceUrl,
        voiceProgress = voicePosition,
        voiceSpeed = voiceRate,
        onOpenImage = { media, index ->
            viewerGuard.value = if (locked) ViewerGuard.all(media) else ViewerGuard.Open
            openImage(media, index)
        },
        onOpenVideo = { item ->
            videoGuard.value = if (locked) ViewerGuard.all(listOf(item)) else null
            openVideo(item)
        },
        onOpenFile = { item ->
            fileGuard.value = if (locked) ViewerGuard.all(listOf(item)) else null
            openFile(item)
        },
        onToggleVoice = { url -> container.voice.toggle(url) },
        onCycleVoiceSpeed = { container.voice.cycleSpeed() },
        onCallBack = {},
        onTap = {},
        onToggleReaction = {},
        onLongPress = { actionPost.value = message },
        onPickEmoji = {},
    )
}

/** The feed's bottom anchor: a little room under the newest post. */
@Composable
private fun LazyBottomNote() {
    // A 12 dp spacer, so the newest post does not sit flush against the subscribe bar.
    Spacer(Modifier.height(12.dp))
}
