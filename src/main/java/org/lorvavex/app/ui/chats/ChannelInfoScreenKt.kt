/*
 * Builds the channel info screen from an optional `initial` chat and then keeps it current. It
 * reloads on every resume, applies live socket events, and loads the channel link and latest post
 * once the chat is known. Screen state lives in `MutableState` holders declared at the top of
 * `ChannelInfoScreen`. These holders are passed by reference to top-level helpers
 * (`reloadChannelInfo`, `setMute`, `ChannelMoreMenu`, `leave` and others), which write back into
 * them, so the UI recomposes from one shared source. The scrolling column renders the header,
 * action tiles, link/about card, admin block and media tabs. A fading title bar, the back/edit top
 * bar and the confirmation sheets and media viewers are layered over it in the outer `Box`.
 * Smaller helpers resolve a chat's type, draw the ringed avatar and the latest-post card, and
 * route the admin invite action.
 */
package org.lorvavex.app.ui.chats

import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.PersonAddAlt1
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ContentProtection
import org.lorvavex.app.data.JoinRequestCounters
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.data.RequestsEntry
import org.lorvavex.app.data.ViewerGuard
import org.lorvavex.app.data.amOwner
import org.lorvavex.app.data.channelSubscriberCount
import org.lorvavex.app.data.isMuted
import org.lorvavex.app.data.showsRequestsEntry
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.chat.ProtectedChatWindow
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.media.FileOpenScreen
import org.lorvavex.app.ui.media.ImageViewer
import org.lorvavex.app.ui.media.VideoPlayerScreen
import org.lorvavex.app.ui.profile.MediaTab
import org.lorvavex.app.ui.profile.MediaTabsStyle
import org.lorvavex.app.ui.profile.ProfileMediaTabs
import org.lorvavex.app.ui.qr.LinkQRCodeSheet
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.ui.res.vectorResource
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.PillStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import org.lorvavex.app.design.glow
import org.lorvavex.app.ui.common.Avatar
import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Passed to nothing shown here; `reloadLatest` is what fills `latestState`, so this constant only
 * matters through code that references it by name.
 */
private const val LATEST_WINDOW = 20

private val BAR_HEIGHT = 56.dp

/**
 * One path node list shared by both bubble icons, so the filled and outlined variants always have
 * identical geometry and differ only in fill versus stroke.
 */
private val RoundBubblePath: List<PathNode> = PathBuilder().apply {
    moveTo(2.4f, 21.3f)
    lineTo(7.54f, 18.33f)
    arcTo(9.5f, 8.3f, 0f, true, false, 3.94f, 15.4f)
    close()
}.nodes

/** Filled round chat bubble. */
private val RoundBubbleFilled: ImageVector =
    ImageVector.Builder(
        name = "RoundBubbleFilled",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
        .addPath(pathData = RoundBubblePath, fill = SolidColor(Color.Black))
        .build()

/** Outlined round chat bubble. */
private val RoundBubbleOutline: ImageVector =
    ImageVector.Builder(
        name = "RoundBubbleOutline",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
        .addPath(
            pathData = RoundBubblePath,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.9f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        .build()

/**
 * Entry composable for a channel's info page. The optional navigation callbacks default to
 * `onOpenSettings` (edit, admins, stats) or `onLeft` (deleted), so a caller that supplies only the
 * required ones still gets working buttons. The link and request callbacks default to null, which
 * disables their entries.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChannelInfoScreen(
    app: AppContainer,
    chatId: String,
    initial: Chat?,
    myIdHint: String?,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onChanged: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenPost: (messageId: String) -> Unit,
    onOpenSettings: () -> Unit,
    onSharedMedia: () -> Unit,
    onSearch: () -> Unit,
    onOpenEdit: () -> Unit = onOpenSettings,
    onOpenAdmins: () -> Unit = onOpenSettings,
    onOpenStats: () -> Unit = onOpenSettings,
    onOpenLinks: (() -> Unit)? = null,
    onDeleted: () -> Unit = onLeft,
    onOpenRequests: (() -> Unit)? = null,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `channels2` picks the edit-page routing, owner-leave logic and public-channel leave text;
    // `invites2` picks whether the admin invite tile opens the links screen or shares the link
    // directly.
    val channels2 by ChannelsFeature.channels2.collectAsState()
    val invites2 by ChannelsFeature.invites2.collectAsState()
    // Keyed on `app`, so feature flags refresh once per container. A failing refresh is swallowed
    // by `runCatching`, and the flows keep whatever value they already had.
    LaunchedEffect(app) {
        runCatching { ChannelsFeature.refresh(app.api, app.tokens.currentUserId()) }
    }

    // Keyed on `chatId`, so switching channels resets the chat. `initial` is used only when its id
    // matches, which keeps a chat from another id from being shown while the real one loads.
    val chatState = remember(chatId) { mutableStateOf(initial?.takeIf { it.id == chatId }) }
    val chat by chatState
    // Not keyed on `chatId`; the hint is used when present and an empty string otherwise, and the
    // holder is handed to the reload and event helpers below.
    val myIdState = remember { mutableStateOf(myIdHint ?: "") }
    val myId by myIdState
    val loadFailedState = remember { mutableStateOf<String?>(null) }
    val loadFailed by loadFailedState
    val linkState = remember(chatId) { mutableStateOf<LinkState>(LinkState.Loading) }
    val link by linkState
    val latestState = remember(chatId) { mutableStateOf<Message?>(null) }
    val latest by latestState
    val reportMessageState = remember { mutableStateOf<Message?>(null) }
    var reportMessage by reportMessageState
    // Pixel height of the header, written by `onGloballyPositioned` and read by the collapsed-bar
    // visibility check.
    var headerHeight by remember { mutableStateOf(0) }
    val muting = remember { mutableStateOf(false) }
    val showMoreState = remember { mutableStateOf(false) }
    var showMore by showMoreState
    var showSound by remember { mutableStateOf(false) }
    val confirmLeaveState = remember { mutableStateOf(false) }
    var confirmLeave by confirmLeaveState
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    // Non-null means an auto-delete value in seconds is awaiting confirmation; the alert near the
    // end of this function is shown only while it is set.
    val pendingAutoDeleteState = remember { mutableStateOf<Int?>(null) }
    var pendingAutoDelete by pendingAutoDeleteState
    val showReportState = remember { mutableStateOf(false) }
    var showReport by showReportState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    var aboutExpanded by remember { mutableStateOf(false) }
    val showQrState = remember { mutableStateOf(false) }
    var showQr by showQrState
    var viewerItems by remember { mutableStateOf<List<MediaItem>?>(null) }
    var viewerIndex by remember { mutableStateOf(0) }
    var viewerGuard by remember { mutableStateOf(ViewerGuard.Open) }
    var videoItem by remember { mutableStateOf<MediaItem?>(null) }
    var fileItem by remember { mutableStateOf<MediaItem?>(null) }
    var videoProtected by remember { mutableStateOf<ProtectedIn?>(null) }
    var fileProtected by remember { mutableStateOf<ProtectedIn?>(null) }
    val joinreq1 by ChannelsFeature.joinreq1.collectAsState()
    val jrCounts by JoinRequestCounters.counts.collectAsState()

    // Runs `reloadChannelInfo` on every resume, including the first, so returning from settings or
    // edit screens shows fresh data; nothing needs undoing on pause.
    LifecycleResumeEffect(chatId) {
        scope.launch { reloadChannelInfo(chatState, app, myIdState, chatId, loadFailedState, context) }
        onPauseOrDispose { }
    }
    // Collects socket events for as long as this `chatId` is shown. Each event gets a new
    // `ChannelEventCollector` wired to the same state holders, and the collection is cancelled
    // when `chatId` changes or the screen leaves composition.
    LaunchedEffect(chatId) {
        app.socket.events.collect { event ->
            ChannelEventCollector(chatId, app, myIdState, chatState, loadFailedState, context, latestState, linkState)
                .emit(event)
        }
    }

    val current = chat
    // False while the chat is still null, so every admin-only branch stays hidden until the chat
    // loads.
    val amAdmin = current != null && amChannelAdmin(current, myId)
    ProtectedChatWindow(ContentProtection.chatProtected(current, myId), app)
    // Re-runs when admin status flips, when the chat first becomes non-null, or when its public
    // name changes. The link and latest-post loads run as two concurrent children and are both
    // cancelled if any key changes mid-load.
    LaunchedEffect(chatId, amAdmin, current != null, current?.publicName) {
        if (current == null) return@LaunchedEffect
        launch { loadChannelLink(amAdmin, context, chatId, chatState, linkState, app) }
        launch { reloadLatest(app, chatId, latestState) }
    }

    val isMuted = current != null && current.isMuted(myId)
    // Null when the current user has no member entry in the chat or that entry has no
    // `mutedUntil`.
    val mutedUntil = current?.members?.firstOrNull { it.userId == myId }?.mutedUntil

    val configuration = LocalConfiguration.current
    // A 360×640 dp phone is compact because its height is below 700; a 411×891 dp phone is not,
    // since both limits are met.
    val compact = configuration.screenHeightDp < 700 || configuration.screenWidthDp < 370

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.chatBarBackground)
            .semantics {
                testTagsAsResourceId = true
            }
            .testTag("channel.info"),
    ) {
        // While the chat is null, a spinner shows until `loadFailed` carries a message; then the
        // message and a retry that calls the same reload as the resume effect.
        if (current == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                val failed = loadFailed
                if (failed == null) {
                    CircularProgressIndicator(color = colors.accent)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(failed, color = colors.textSecondary, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(8.dp))
                        TextButton(
                            onClick = {
                                scope.launch { reloadChannelInfo(chatState, app, myIdState, chatId, loadFailedState, context) }
                            },
                        ) {
                            Text(stringResource(R.string.action_retry), color = colors.accent)
                        }
                    }
                }
            }
        } else {
            val scrollState = rememberScrollState()
            val density = LocalDensity.current
            // The collapsed top bar appears once the header has scrolled past this offset.
            val barThreshold = WindowInsets.statusBars.getTop(density) +
                with(density) { (BAR_HEIGHT + 44.dp).roundToPx() }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
            ) {
                // Admins get a smaller avatar and compact screens take 8 dp off: admin and compact
                // gives 76 dp, non-admin and not compact gives 96 dp.
                val avatarSize = (if (amAdmin) 84.dp else 96.dp) - (if (compact) 8.dp else 0.dp)
                val avatar = current.avatar?.takeIf { it.isNotBlank() }
                // The avatar is tappable only when its URL is non-blank; tapping opens the image
                // viewer on a one-item list at index 0 with the open guard.
                val onAvatarClick: (() -> Unit)? = avatar?.let { url ->
                    {
                        viewerItems = listOf(MediaItem(current.id, "image", url))
                        viewerIndex = 0
                        viewerGuard = ViewerGuard.Open
                    }
                }
                ChannelHeader(
                    current,
                    avatarSize,
                    compact,
                    onAvatarClick,
                    Modifier.onGloballyPositioned { headerHeight = it.size.height },
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Admins see invite, sound and chat; other members see chat, sound and leave.
                    // Both rows end with the More tile, giving four tiles of equal weight.
                    if (amAdmin) {
                        ChannelActionCard(
                            icon = Icons.Outlined.PersonAddAlt1,
                            title = stringResource(R.string.chinfo_admin_invite),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("channel.invite"),
                            admin = true,
                            compact = compact,
                            onClick = {
                                inviteToChannel(
                                    onOpenLinks, invites2, scope, context, current, linkState, chatState,
                                    myIdState, app, chatId,
                                )
                            },
                        )
                        // The first argument marks the admin variant. Choosing a duration hides
                        // the sound picker before `setMute` runs, so the picker never stays open
                        // during the request.
                        SoundTile(
                            true,
                            isMuted,
                            mutedUntil,
                            compact,
                            showSound,
                            { showSound = true },
                            { showSound = false },
                            { hours ->
                                showSound = false
                                // `hours` is the duration picked in the sound tile and goes
                                // straight to `setMute` with the shared chat and id holders.
                                setMute(current, scope, muting, app, chatId, context, onChanged, myIdState, chatState, hours)
                            },
                            Modifier.weight(1f),
                        )
                        ChannelActionCard(
                            icon = RoundBubbleOutline,
                            title = stringResource(R.string.chinfo_admin_chat),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("channel.chat"),
                            admin = true,
                            compact = compact,
                            onClick = { onOpenChat() },
                        )
                    } else {
                        ChannelActionCard(
                            icon = RoundBubbleFilled,
                            title = stringResource(R.string.chinfo_action_chat),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("channel.chat"),
                            admin = false,
                            compact = compact,
                            onClick = { onOpenChat() },
                        )
                        SoundTile(
                            false,
                            isMuted,
                            mutedUntil,
                            compact,
                            showSound,
                            { showSound = true },
                            { showSound = false },
                            { hours ->
                                showSound = false
                                setMute(current, scope, muting, app, chatId, context, onChanged, myIdState, chatState, hours)
                            },
                            Modifier.weight(1f),
                        )
                        // Leaving only raises `confirmLeave`; the actual leave call happens from
                        // the confirmation sheet further down.
                        ChannelActionCard(
                            icon = Icons.AutoMirrored.Outlined.Logout,
                            title = stringResource(R.string.chinfo_action_leave),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("channel.leave"),
                            admin = false,
                            compact = compact,
                            onClick = { confirmLeave = true },
                        )
                    }
                    // The More card and its menu share this `Box`, so `FalconMenu` is placed
                    // relative to the tile it opens from.
                    Box(Modifier.weight(1f)) {
                        ChannelActionCard(
                            icon = Icons.Filled.MoreHoriz,
                            title = stringResource(
                                if (amAdmin) R.string.chinfo_admin_more else R.string.chinfo_action_more,
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("channel.action.more"),
                            admin = amAdmin,
                            compact = compact,
                            iconScale = 1.35f,
                            onClick = { showMore = true },
                        )
                        FalconMenu(showMore, { showMore = false }) {
                            // Receives the screen's state holders directly, so menu items can open
                            // the QR, report, clear, leave and auto-delete dialogs declared in
                            // this function by writing those holders.
                            ChannelMoreMenu(
                                amAdmin, linkState, latestState, myIdState, channels2, onSearch, scope, chatState,
                                app, chatId, context, current, onSharedMedia, onOpenStats, onOpenSettings,
                                showMoreState, loadFailedState, pendingAutoDeleteState, confirmClearState,
                                showQrState, confirmLeaveState, showReportState, reportMessageState,
                            )
                        }
                    }
                }

                // Admins always get the link card, even while the link is loading; other members
                // see it only once a link is ready. A blank `about` counts as absent, so with
                // neither present the whole card and its spacer are skipped.
                val showLinkCard = amAdmin || link is LinkState.Ready
                val about = current.about?.takeIf { it.isNotBlank() }
                if (showLinkCard || about != null) {
                    Spacer(Modifier.height(14.dp))
                    ChannelLinkCard(
                        link,
                        amAdmin,
                        { shareLink(scope, context, current, linkState, chatState, myIdState, app, chatId) },
                        { scope.launch { ensureLinkAndShowQr(linkState, chatState, myIdState, app, chatId, context, showQrState) }; Unit },
                        Modifier.padding(horizontal = 14.dp),
                        showLinkCard,
                        about,
                        aboutExpanded,
                        { aboutExpanded = !aboutExpanded },
                    )
                }

                if (amAdmin) {
                    Spacer(Modifier.height(14.dp))
                    val adminCount = channelAdminCount(current)
                    val subscriberCount = channelSubscriberCount(current)
                    // When `usesChannelEditPage(channels2)` is false, admins, stats and edit all
                    // lead to settings. When it is true they use their own callbacks, which still
                    // fall back to settings if the caller left the defaults.
                    val onAdmins = if (usesChannelEditPage(channels2)) onOpenAdmins else onOpenSettings
                    val onStats = if (usesChannelEditPage(channels2)) onOpenStats else onOpenSettings
                    val onEditPage = if (usesChannelEditPage(channels2)) onOpenEdit else onOpenSettings
                    // A channel with no entry in the counters map counts as 0 requests.
                    val requestCount = jrCounts[chatId] ?: 0
                    // The badge stays null unless a requests callback exists and
                    // `showsRequestsEntry` allows it. Example: 3 pending requests with the entry
                    // allowed give a badge of 3.
                    val requestsBadge = requestCount.takeIf {
                        onOpenRequests != null &&
                            showsRequestsEntry(RequestsEntry.ChannelProfile, joinreq1, true, requestCount)
                    }
                    ChannelAdminList(
                        adminCount,
                        subscriberCount,
                        onAdmins,
                        onStats,
                        onEditPage,
                        Modifier.padding(horizontal = 14.dp),
                        requestsBadge,
                        { onOpenRequests?.invoke() },
                    )
                    // The latest post appears only for admins and only after `reloadLatest` has
                    // stored a message.
                    latest?.let { message ->
                        Spacer(Modifier.height(14.dp))
                        LatestPostCard(
                            current,
                            message,
                            { onOpenPost(message.id) },
                            Modifier.padding(horizontal = 14.dp),
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                // The three callbacks only store what to open; the image viewer, video player and
                // file screen are composed at the end of this function from that state.
                ProfileMediaTabs(
                    app,
                    chatId,
                    { items, index, guard ->
                        viewerItems = items
                        viewerIndex = index
                        viewerGuard = guard
                    },
                    { item, protectedIn ->
                        videoItem = item
                        videoProtected = protectedIn
                    },
                    { item, protectedIn ->
                        fileItem = item
                        fileProtected = protectedIn
                    },
                    { message -> ContentProtection.protectedIn(message, current, myId) },
                    tabs = listOf(MediaTab.Media, MediaTab.Links),
                    style = MediaTabsStyle.Gold,
                )
            }

            // Reading `headerHeight` inside `derivedStateOf` tracks it, so the bar reacts to both
            // scroll and header size. Example: a 900 px header with a 372 px threshold shows the
            // bar once scroll passes 528 px.
            val barVisible by remember { derivedStateOf { scrollState.value > headerHeight - barThreshold } }
            // Fades over 180 ms in both directions instead of popping the bar in and out.
            val barAlpha by animateFloatAsState(if (barVisible) 1f else 0f, tween(180), label = "bar")
            // Once fully faded out, the bar is not composed at all rather than drawn invisibly.
            if (barAlpha > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .graphicsLayer { alpha = barAlpha }
                        .background(colors.chatBarBackground)
                        .statusBarsPadding()
                        .height(BAR_HEIGHT),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        current.name ?: "",
                        modifier = Modifier.padding(horizontal = 110.dp),
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FalconType.callout.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(colors.chatsDivider),
                    )
                }
            }
        }
        // Composed last inside the `Box`, so the back and edit buttons sit above both the
        // scrolling content and the fading title bar.
        CapFontScale(1.24f) {
            // `channels2` goes in as `editing`, which decides whether the edit pill opens the edit
            // page or settings.
            ChannelInfoTopBar(onBack, amAdmin, onOpenEdit, onOpenSettings, colors, channels2)
        }
    }

    if (confirmLeave) {
        // The owner check runs only with `channels2` and a loaded chat; otherwise the plain leave
        // sheet is used.
        val leaveKind = if (channels2 && current != null) {
            ownerLeave(current.amOwner(myId), channelHumanAdmins(current))
        } else {
            OwnerLeave.NotOwner
        }
        val publicChannel = channels2 && !current?.publicName.isNullOrBlank()
        when (leaveKind) {
            // When the last admin leaves, deleting is offered except for official channels.
            // Choosing it swaps this sheet for the delete alert instead of leaving.
            OwnerLeave.LastAdmin -> {
                val actions = listOfNotNull(
                    if (current != null && current.isOfficial) {
                        null
                    } else {
                        ConfirmAction(stringResource(R.string.chedit_delete), true) {
                            confirmLeave = false
                            confirmDelete = true
                        }
                    },
                    ConfirmAction(stringResource(R.string.chinfo_leave_anyway), true) {
                        confirmLeave = false
                        leave(scope, app, chatId, context, onLeft)
                    },
                )
                FalconConfirmSheet(
                    actions,
                    { confirmLeave = false },
                    Modifier.testTag("channel.leave.lastAdmin"),
                    stringResource(R.string.chinfo_last_admin_title),
                    stringResource(R.string.chinfo_last_admin_text),
                )
            }
            else -> {
                // This sheet covers every case other than `LastAdmin`, including ownership
                // transfer and public channels.
                val leaveLabel = stringResource(R.string.group_leave_channel)
                FalconConfirmSheet(
                    listOf(
                        ConfirmAction(leaveLabel, true) {
                            confirmLeave = false
                            leave(scope, app, chatId, context, onLeft)
                        },
                    ),
                    { confirmLeave = false },
                    title = stringResource(R.string.group_leave_channel_title),
                    message = when {
                        // Order matters: the ownership warning wins over the public-channel text,
                        // and the generic text is used only when neither applies.
                        leaveKind == OwnerLeave.PassOwnership -> stringResource(R.string.chinfo_owner_leave_text)
                        publicChannel -> stringResource(R.string.chinfo_leave_public_text)
                        else -> stringResource(R.string.group_leave_text)
                    },
                )
            }
        }
    }

    // The delete alert can only be raised from the last-admin leave sheet above.
    if (confirmDelete) {
        val name = current?.name ?: ""
        val publicName = current?.publicName?.takeIf { it.isNotBlank() }
        val title = stringResource(R.string.chedit_delete_title, name)
        val text = stringResource(R.string.chedit_delete_text)
        // The public-name note is appended after a blank line only when the public name is
        // non-blank.
        val publicNote = publicName?.let { "\n\n" + stringResource(R.string.chedit_delete_public, it) }
        FalconAlert(
            title,
            { confirmDelete = false },
            message = text + (publicNote ?: ""),
            confirmLabel = stringResource(R.string.chedit_delete),
            onConfirm = {
                confirmDelete = false
                scope.launch { deleteChannelAndNotify(app, chatId, context, name, onDeleted) }
            },
            destructive = true,
        )
    }

    // The clear confirmation is raised through `confirmClearState` from the More menu. Confirming
    // clears the chat and reloads `latestState`, so the admin's latest-post card reflects the
    // result.
    if (confirmClear) {
        FalconAlert(
            stringResource(R.string.chinfo_clear_title),
            { confirmClear = false },
            message = stringResource(R.string.chinfo_clear_text),
            confirmLabel = stringResource(R.string.chinfo_clear_action),
            onConfirm = {
                confirmClear = false
                scope.launch { clearChatAndReload(app, chatId, context, onChanged, latestState) }
            },
            destructive = true,
        )
    }

    // `seconds` is the value chosen in the More menu; `autoDeleteSpan` turns it into the readable
    // span shown in the confirmation text.
    pendingAutoDelete?.let { seconds ->
        val title = stringResource(R.string.chinfo_autodelete_confirm_title)
        val text = stringResource(R.string.chinfo_autodelete_confirm_text, autoDeleteSpan(context, seconds))
        val action = stringResource(R.string.group_autodelete_confirm_action)
        FalconAlert(
            title,
            { pendingAutoDelete = null },
            message = text,
            confirmLabel = action,
            onConfirm = {
                pendingAutoDeleteState.value = null
                applyAutoDelete(scope, app, chatId, context, myIdState, chatState, loadFailedState, seconds)
            },
            destructive = true,
        )
    }

    // Reports the channel as a whole, as opposed to the single-message report further down.
    if (showReport) {
        ReportSheet(
            app,
            chatId,
            current?.name ?: "",
            chatId = chatId,
            onDismiss = { showReport = false },
            onSent = { Notices.show(context.getString(R.string.profile_report_sent)) },
        )
    }

    val url = (link as? LinkState.Ready)?.url
    // The QR sheet needs a ready link; if `showQr` is set while the link is loading or missing,
    // nothing is shown.
    if (showQr && url != null) {
        LinkQRCodeSheet(
            url,
            current?.name ?: "",
            stringResource(R.string.chinfo_qr_title),
            { shareChannelLink(context, current?.name ?: "", url) },
            { showQr = false },
        )
    }

    // Reporting a post targets its sender and message id, while the sheet still shows the channel
    // name.
    reportMessage?.let { message ->
        ReportSheet(
            app,
            message.senderId,
            current?.name ?: "",
            message.id,
            false,
            onDismiss = { reportMessage = null },
            onSent = { Notices.show(context.getString(R.string.profile_report_sent)) },
        )
    }

    // An empty list is treated the same as no viewer request.
    viewerItems?.takeIf { it.isNotEmpty() }?.let { items ->
        ImageViewer(items, viewerIndex, { viewerItems = null }, viewerGuard)
    }
    videoItem?.let { item ->
        VideoPlayerScreen(item, app.files, { videoItem = null }, videoProtected != null)
    }
    fileItem?.let { item ->
        FileOpenScreen(item, app.files, { fileItem = null }, fileProtected)
    }
}

/**
 * Top overlay with a back button and, for admins only, an edit pill; `editing` picks whether the
 * pill calls `onEdit` or `onEditMenu`.
 */
@Composable
private fun ChannelInfoTopBar(
    onBack: () -> Unit,
    showEdit: Boolean,
    onEdit: () -> Unit,
    onEditMenu: () -> Unit,
    c: FalconColors,
    editing: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GoldCircleButton(
            icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = stringResource(R.string.a11y_back),
            onClick = onBack,
            size = 42.dp,
            iconSize = 26.dp,
            style = GoldButtonStyle.Chrome,
            modifier = Modifier.testTag("channel.back"),
        )
        // The weighted spacer pushes the edit pill to the far end while the back button stays at
        // the start.
        Spacer(Modifier.weight(1f))
        if (showEdit) {
            GoldPillButton(
                text = stringResource(R.string.chinfo_edit),
                onClick = if (usesChannelEditPage(editing)) onEdit else onEditMenu,
                minHeight = 42.dp,
                contentPadding = PaddingValues(horizontal = 16.dp),
                icon = ImageVector.vectorResource(R.drawable.ic_edit_square),
                iconTint = c.chatBarGold,
                iconSize = 18.dp,
                style = PillStyle.Chrome,
                modifier = Modifier.testTag("channel.edit"),
            )
        }
    }
}

// Resolves the chat type: the listed value first, then the cached chat list,
// then the API, falling back to "group".
@Composable
fun rememberChatType(app: AppContainer, chatId: String, listed: String?): String? {
    // Keyed on `chatId` and seeded with `listed`, so a known type is returned on the first frame
    // with no lookup.
    val t = remember(chatId) { mutableStateOf(listed) }
    LaunchedEffect(chatId, listed) {
        // A non-null `listed` always wins and overwrites any value found earlier for this chat.
        if (listed != null) {
            t.value = listed
            return@LaunchedEffect
        }
        // If `listed` later turns null, a type already found for this `chatId` is kept and no
        // lookup is repeated.
        if (t.value != null) return@LaunchedEffect
        // A cache read failure becomes null and falls through to the API rather than failing the
        // effect.
        val local = runCatching { app.cache.loadChats() }.getOrNull()
            ?.firstOrNull { it.id == chatId }?.type
        if (local != null) {
            t.value = local
            return@LaunchedEffect
        }
        // A failed request or null type yields "group". Until the effect finishes, callers get
        // null when nothing was listed.
        t.value = runCatching { app.api.chat(chatId).type }.getOrNull() ?: "group"
    }
    return t.value
}

@Composable
fun GoldRingAvatar(
    id: String,
    name: String,
    avatar: String?,
    size: Dp,
    onClick: (() -> Unit)?
) {
    val colors = Falcon.colors
    // Dark themes glow in translucent gold at 0.5 alpha with a 20 dp radius; light themes use
    // black at 0.16 alpha with 10 dp.
    val ringBase = if (colors.isDark) colors.chatsGold else Color.Black
    val ringAlpha = if (colors.isDark) 0.5f else 0.16f
    val goldRing = ringBase.copy(alpha = ringAlpha)
    // Outer glow, gold accent gradient ring,
    // dark inner padding to separate from the gradient.
    // When onClick is provided the ring itself is clickable, on the OUTER
    // container so the whole ring reacts, not just the inner Avatar.
    // onClickLabel gives TalkBack the action name, Role.Image the semantic.
    val avatarOuterClick = if (onClick != null) {
        val openAvatarLabel = stringResource(R.string.chinfo_open_avatar_a11y)
        Modifier.clickable(
            onClickLabel = openAvatarLabel,
            role = Role.Image,
            onClick = onClick
        )
    } else {
        Modifier // no click handler → ring is inert
    }
    // Stable test-tag for the avatar container.
    val avatarOuterTag = Modifier.testTag("channel.avatar")
    // The ring adds 10dp around the avatar itself.
    val avatarBoxSize = size + 10.dp
    // The insets restore the requested size: a 96 dp avatar gets a 106 dp box, and 106 − 2×3 − 2×2
    // = 96 dp is left for the `Avatar`.
    Box(
        modifier = Modifier
            .size(avatarBoxSize)
            .glow(
                shape = CircleShape,
                color = goldRing,
                radius = if (colors.isDark) 20.dp else 10.dp,
            )
            .clip(CircleShape)
            .background(colors.accentGradient)
            .padding(3.dp)
            .clip(CircleShape)
            .background(colors.chatBarBackground)
            .padding(2.dp)
            .then(avatarOuterClick)
            .then(avatarOuterTag),
        contentAlignment = Alignment.Center
    ) {
        Avatar(id, name, avatar, size)
    }
}

// Content of the latest-post card: avatar, channel name with a posts badge, post time and a
// two-line preview. Tapping it plays a haptic tap and opens the post.
@Composable
internal fun LatestPostCardContent(
    modifier: Modifier,
    interactionSource: MutableInteractionSource,
    openLabel: String,
    haptics: HapticFeedback,
    onOpen: () -> Unit,
    chat: Chat,
    message: Message,
    context: Context,
    colors: FalconColors
) {
    // The default ripple is turned off, and `pressAlpha` on the same interaction source gives the
    // press feedback instead.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = openLabel,
                role = Role.Button,
                onClick = remember(haptics, onOpen) {
                    {
                        FalconHaptics.tap(haptics)
                        onOpen()
                    }
                }
            )
            .pressAlpha(interactionSource)
            .goldChrome(RoundedCornerShape(18.dp), 6.dp)
            .padding(12.dp)
            .testTag("channel.lastPost"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(chat.id, chat.name ?: "", chat.avatar, 52.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The inner row takes the spare width so the time stamp keeps its full size. A
                // long channel name ellipsizes before the badge, while a short one leaves the
                // badge right after it.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        chat.name ?: "",
                        Modifier.weight(1f, fill = false),
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The badge never wraps, so it stays on one line even when the name leaves
                    // little room.
                    Text(
                        stringResource(R.string.chinfo_posts_badge),
                        Modifier
                            .border(1.dp, colors.chatsGold.copy(alpha = 0.6f), CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = colors.chatsGoldText,
                        softWrap = false,
                        maxLines = 1,
                        style = FalconType.caption2.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.4.sp
                        )
                    )
                }
                // Formatted from the message's `createdAt` with the app resources; the stamp is
                // not ellipsized, so it keeps its width at the row's end.
                Text(
                    channelPostStamp(context.resources, message.createdAt),
                    Modifier.padding(start = 8.dp),
                    color = colors.textTertiary,
                    maxLines = 1,
                    style = FalconType.caption1
                )
            }
            Spacer(Modifier.height(3.dp))
            // The preview text comes from `preview` and is cut to two lines with an ellipsis.
            Text(
                preview(message, context.resources),
                color = colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = FalconType.subheadline.copy(fontSize = 14.sp, lineHeight = 19.sp)
            )
        }
    }
}

private fun readPrimaryFlag(s: State<Boolean>): Boolean { return s.value }

private fun setChatState(s: MutableState<Chat>, chat: Chat) { s.value = chat }

private fun setTitleState(s: MutableState<String>, title: String) { s.value = title }

private fun setSubtitleState(s: MutableState<String>, subtitle: String) { s.value = subtitle }

private fun setLinkState(s: MutableState<LinkState>, link: LinkState) { s.value = link }

internal fun setLatestMessageState(s: MutableState<Message>, message: Message) { s.value = message }

private fun readSecondFlag(s: State<Boolean>): Boolean { return s.value }

private fun readFirstFlag(page: State<Boolean>): Boolean { return page.value }

private fun readFirstFloat(offset: State<Float>): Float { return offset.value }

// Small state helpers that write to or read from Compose state holders
// used by the channel info screen.

private fun setMessageState(state: MutableState<Message>, value: Message) {
  state.value = value
}

private fun setCountState(state: MutableState<Int?>, value: Int?) {
  state.value = value
}

private fun setMediaList(state: MutableState<List<MediaItem>>, value: List<MediaItem>) {
  state.value = value
}

private fun setViewerGuard(
  state: MutableState<ViewerGuard>,
  value: ViewerGuard,
) {
  state.value = value
}

private fun setMediaItem(
  state: MutableState<MediaItem>,
  value: MediaItem,
) {
  state.value = value
}

private fun setSecondMediaItem(
  state: MutableState<MediaItem>,
  value: MediaItem,
) {
  state.value = value
}

private fun setProtectedIn(
  state: MutableState<ProtectedIn>,
  value: ProtectedIn,
) {
  state.value = value
}

private fun setOtherProtectedIn(
  state: MutableState<ProtectedIn>,
  value: ProtectedIn,
) {
  state.value = value
}

private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun readCounts(state: State<Map<String, Int>>): Map<String, Int> = state.value

private fun setChatType(state: MutableState<String>, value: String) {
  state.value = value
}

/**
 * The invite action of an admin: the links screen when invite links are on and there is one to
 * open, else the channel's link shared at once.
 */
private fun inviteToChannel(
    onOpenLinks: (() -> Unit)?,
    invites2: Boolean,
    scope: CoroutineScope,
    context: Context,
    current: Chat?,
    linkState: MutableState<LinkState>,
    chatState: MutableState<Chat?>,
    myIdState: MutableState<String>,
    app: AppContainer,
    chatId: String,
) {
    // `onOpenLinks` defaults to null in `ChannelInfoScreen`, so callers that don't pass it always
    // share the link, whatever `invites2` says.
    if (invites2 && onOpenLinks != null) onOpenLinks()
    else shareLink(scope, context, current, linkState, chatState, myIdState, app, chatId)
}
