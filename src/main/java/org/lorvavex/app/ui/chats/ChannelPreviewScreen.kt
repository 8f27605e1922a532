package org.lorvavex.app.ui.chats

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
    // Any shown posts win. A failed reload that keeps earlier posts shows no Retry row, so the
    // note only appears over an empty list.
    count > 0 -> null
    posts == PreviewPosts.Loaded -> PreviewFeedNote.Empty
    posts == PreviewPosts.Failed -> PreviewFeedNote.Retry
    else -> null
}

/** Runs [block], capturing a failure in the [Result] but rethrowing cancellation. */
private inline fun <T> loadCatching(block: () -> T): Result<T> {
    val result = runCatching { block() }
    val error = result.exceptionOrNull()
    // runCatching also catches CancellationException, which is thrown when a LaunchedEffect
    // restarts or leaves composition. Rethrowing it lets the coroutine actually stop instead of
    // storing a "failure" and writing state after cancellation.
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

    // State keyed on chatId starts over for a different channel. The card goes back to Loading and
    // the posts to empty.
    val cardState = remember(chatId) { mutableStateOf<PreviewCard>(PreviewCard.Loading) }
    // card is non-null only in the Ready state. Every branch below keys off it.
    val card = (cardState.value as? PreviewCard.Ready)?.card
    val posts = remember(chatId) { mutableStateOf<List<Message>>(emptyList()) }
    val hasMore = remember(chatId) { mutableStateOf(false) }
    val postsState = remember(chatId) { mutableStateOf(PreviewPosts.Loading) }
    val retryPosts = remember { mutableStateOf(0) }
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
    val retryCard = remember { mutableStateOf(0) }

    // Protect the window when either the card or the loaded feed marks the content as protected.
    val protect = remember(chatId) { mutableStateOf(false) }
    // Either source can turn protection on. The feed's flag only arrives after the posts load, and
    // the card's flag covers the time before that.
    val guarded = card?.protectContent == true || protect.value
    val viewerGuard = remember { mutableStateOf(ViewerGuard.Open) }
    val videoGuard = remember { mutableStateOf<ViewerGuard?>(null) }
    val fileGuard = remember { mutableStateOf<ViewerGuard?>(null) }
    ProtectedChatWindow(guarded = guarded, container = app)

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
        // Only a card that is not Ready drops back to Loading, so a reload never hides a card that
        // is already shown behind the spinner.
        if (cardState.value !is PreviewCard.Ready) cardState.value = PreviewCard.Loading
        // A 404 settles as Missing (private or absent channel), not Failed, so that case shows the
        // not-found text instead of Retry.
        val cardResult = loadCatching { app.api.publicChannel(chatId) }
        cardState.value = previewCardOf(cardResult)
    }

    // Newest page of posts; the card landing and an explicit retry both reload it.
    LaunchedEffect(chatId, card != null, retryPosts.value) {
        // Without a card there is nothing to show the feed in, so no request is made.
        if (card == null) return@LaunchedEffect
        postsState.value = PreviewPosts.Loading
        val fetched = loadCatching { app.api.publicPosts(chatId) }
        val page = fetched.getOrNull()
        if (page != null) {
            posts.value = page.posts
            hasMore.value = page.hasMore
            protect.value = page.protectContent
            postsState.value = PreviewPosts.Loaded
            // An empty page has no post to scroll to. The empty note comes from postsState
            // instead.
            if (page.posts.isEmpty()) return@LaunchedEffect

            val jumped = focusPostId
                ?.let { id -> page.posts.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
            // Item 0 is the earlier-posts row, so post i sits at index i + 1.
            if (jumped == null) {
                // The newest post sits at index page.posts.size because of the leading "earlier"
                // row. With 20 posts that is index 20, just above the bottom anchor at 21.
                listState.scrollToItem(index = page.posts.size)
            } else {
                // The deep-linked post is found only if it is in this first page. Otherwise the
                // feed opens at the newest post without a highlight.
                listState.scrollToItem(index = jumped + 1)
                highlightedId.value = focusPostId
            }
        }
        // On failure the previously loaded posts stay in place. Failed only shows Retry if that
        // list is empty.
        if (fetched.exceptionOrNull() != null) postsState.value = PreviewPosts.Failed
    }

    /**
     * "Earlier posts": grow the limit, then re-fetch and prepend the unseen posts in one
     * mutation so the visible row does not jump.
     */
    fun loadEarlier() {
        // This guards against a second tap while a request is in flight, and against paging when
        // the server reported no more posts.
        if (loadingMore.value || !hasMore.value) return
        // The preview stops at PREVIEW_MAX posts even if the server has more. The "earlier" row
        // hides on the same condition.
        if (posts.value.size >= PREVIEW_MAX) return
        loadingMore.value = true
        scope.launch {
            // There is no cursor. Paging re-fetches up to PREVIEW_MAX posts, and the response
            // includes the ones already shown, so it must be de-duplicated by id.
            val fetched = loadCatching { app.api.publicPosts(chatId, limit = PREVIEW_MAX) }
            fetched.getOrNull()?.let { page ->
                val older = page.posts
                val existing = posts.value
                val known = existing.mapTo(HashSet()) { it.id }
                // For example, with 20 posts shown and a 60-post response, the 40 unseen ones are
                // kept and prepended, giving 60.
                val fresh = older.filter { it.id !in known }
                // A single assignment, so the list recomposes once. The id keys keep the visible
                // row in place while items are added above it. Nothing is written when the
                // response adds nothing.
                if (fresh.isNotEmpty()) posts.value = fresh + existing
                // hasMore is taken from the response even when nothing new arrived, so the button
                // hides once the server says the history is exhausted.
                hasMore.value = page.hasMore
            }
            // This is reached on success and failure alike. After a failed request the button is
            // enabled again for another try, with hasMore unchanged.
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
                if (card != null) {
                    PreviewTitle(card = card, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // More menu (share, QR, report), shown once the card has loaded.
                if (card != null) {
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
                            FalconMenuItem(stringResource(R.string.chtype_share), Icons.Outlined.IosShare) {
                                shareChannel(context, card, menuOpen)
                            }
                            FalconMenuItem(stringResource(R.string.chinfo_menu_qr), Icons.Outlined.QrCode) {
                                menuOpen.value = false
                                qrOpen.value = true
                            }
                            FalconMenuSection()
                            FalconMenuItem(
                                text = stringResource(R.string.chinfo_report_channel),
                                icon = Icons.Outlined.Flag,
                                onClick = {
                                    menuOpen.value = false
                                    reportOpen.value = true
                                },
                                modifier = Modifier.testTag("preview.report"),
                                role = true,
                            )
                        }
                    }
                }
            }
            } // CapFontScale

            // A blank or absent description adds no row.
            card?.about?.takeIf { it.isNotBlank() }?.let { about ->
                PreviewAbout(about, aboutOpen.value) { aboutOpen.value = !aboutOpen.value }
            }

            when {
                // Failed, Missing and Loading are told apart only while no card is shown. A Ready
                // state always has a card and reaches the feed branch.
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

                // This covers the Loading state, both the first load and a retry after a failure.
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
                            // This is the same condition loadEarlier checks, so the button is only
                            // shown when tapping it would fetch.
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
                                // The "earlier" item is always emitted, even as a spacer, so post
                                // i stays at list index i + 1 for the scroll targets above.
                                Spacer(Modifier.height(4.dp))
                            }
                        }
                        // Empty branch: nothing while loading, "Retry" when the load failed, the
                        // empty note only after a successful empty load.
                        when (previewFeedNote(postsState.value, posts.value.size)) {
                            // The empty and Retry rows only appear with zero posts, so they never
                            // shift the post indices.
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
                        // Keying rows by message id is what keeps the scroll position when earlier
                        // posts are prepended.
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
                        alreadyMember = card.alreadyMember,
                        joining = subscribing.value,
                        onSubscribe = { subscribe(card, onSubscribed, scope, subscribing, app, haptics, context) },
                    )
                }
            }
        }
    }

    // QR code of the channel link.
    card?.takeIf { qrOpen.value }?.let { previewCard ->
        LinkQRCodeSheet(
            url = previewCard.url,
            title = previewCard.name ?: "",
            subtitle = stringResource(R.string.chinfo_qr_title),
            onDismiss = { qrOpen.value = false },
            onShare = { openQrLink(context, previewCard) },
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
            files = app.files,
            onDismiss = { previewVideo.value = null },
            guarded = videoGuard.value != null,
        )
    }
    // In-app open sheet for a tapped file.
    previewFile.value?.let { file ->
        FileOpenScreen(
            item = file,
            files = app.files,
            onDismiss = { previewFile.value = null },
            opened = fileGuard.value,
        )
    }
}
