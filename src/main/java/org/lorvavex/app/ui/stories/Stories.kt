/*
 * Draws the stories UI in Compose: a horizontal bar of story bubbles that also shows the state of
 * the user's own upload, and a full-screen viewer that steps through one author's stories.
 * StoriesBar reads StoryUpdates.upload to pick the ring and label of the own bubble, and it opens
 * a retry-or-cancel sheet when an upload has failed. StoryViewer keeps the story list, the index,
 * the progress and many overlay flags in remembered state. Any open overlay, a held finger, a drag
 * or a hidden screen pauses the auto-advance timer. StoryContent chooses how to render a story
 * from storyKind, and StoryVideo reports progress from ExoPlayer in place of the timer. Reactions
 * and menu actions go through helpers that update the shared story list and report failures as a
 * short notice string.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.ui.chats.isShortWindow
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.common.SecureWindow
import org.lorvavex.app.ui.stories.viewers.StoriesConfigStore
import org.lorvavex.app.ui.stories.viewers.StoryCloseFriendsEditor
import org.lorvavex.app.ui.stories.viewers.StoryMenuAnchors
import org.lorvavex.app.ui.stories.viewers.StoryMenuLayer
import org.lorvavex.app.ui.stories.viewers.StoryNotice
import org.lorvavex.app.ui.stories.viewers.StoryOwnRow
import org.lorvavex.app.ui.stories.viewers.StoryReplyRow
import org.lorvavex.app.ui.stories.viewers.StorySpeed
import org.lorvavex.app.ui.stories.viewers.StoryViewersSheet
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.User
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.stories.viewers.StoryMenuAction
import org.lorvavex.app.ui.stories.viewers.storyAge
import org.lorvavex.app.ui.stories.viewers.storyProfileLink
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.lorvavex.app.ui.common.Avatar
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import org.lorvavex.app.data.MediaAccess
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.compose.ContentFrame
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.stories.viewers.saveStoryToPhotos
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

private const val TICK_MS = 50L

private const val STILL_MS = 5_000

/**
 * Vertical drag distance a released swipe must pass before it closes the viewer or opens
 * something. StoryViewerDragHandler converts it with the current density, so at a density of 3 it
 * is 360 px.
 */
internal val DRAG_THRESHOLD = 120.dp

/**
 * Background for text stories that have no usable color, and for every placeholder slide.
 */
private val NEUTRAL = Color(0xFF1C1A16)

@Composable
fun StoriesBar(
    mine: StoryGroup?,
    others: List<StoryGroup>,
    myId: String,
    myName: String,
    myAvatar: String?,
    onOpen: (StoryGroup) -> Unit,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scroll state for the bubble row. It is hoisted here and passed down so that
    // StoriesBarContent can stay stateless.
    val scroll = rememberScrollState()
    // The upload is passed down as a State rather than a value, so the remembered click lambda in
    // StoriesBarContent reads the upload current at the moment of the tap.
    val uploadState = StoryUpdates.upload.collectAsState()
    // Holds the failure whose retry/cancel sheet is showing; null hides the sheet. It is set only
    // by a tap on the own bubble.
    val failedState = remember { mutableStateOf<StoryUpload.Failed?>(null) }

    val upload = uploadState.value
    // Precedence runs failure, then any other upload, then whether the user has an own group. For
    // example, a Preparing upload with an existing own group still gives Uploading, and a Failed
    // upload gives Failed even while own stories exist.
    val ring = when {
        upload is StoryUpload.Failed -> StoryRing.Failed
        upload != null -> StoryRing.Uploading
        mine != null -> StoryRing.Unviewed
        else -> StoryRing.Viewed
    }
    // The own bubble's label follows the ring, so Viewed and Unviewed both use the plain own-story
    // text.
    val mineLabel = when (ring) {
        StoryRing.Failed -> stringResource(R.string.stories_not_sent)
        StoryRing.Uploading -> stringResource(R.string.stories_uploading)
        else -> stringResource(R.string.stories_mine)
    }
    val short = isShortWindow()
    // Short windows use the smaller pair of values passed to scaledDp, which keeps the whole bar
    // lower.
    val height = if (short) scaledDp(108.dp, 128.dp) else scaledDp(132.dp, 154.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every text block in this file is wrapped in CapFontScale with the same 1.24f factor.
        CapFontScale(1.24f) {
            // Gives descendants a 56 dp bubble size in short windows and StoryBubbleSize
            // otherwise.
            CompositionLocalProvider(
                LocalStoryBubble provides if (short) 56.dp else StoryBubbleSize,
            ) {
                // Arguments are positional, so their order must match the parameter list of
                // StoriesBarContent exactly.
                StoriesBarContent(
                    scroll, short, myId, myName, myAvatar, mineLabel, ring, uploadState,
                    mine, onOpen, onCreate, others, failedState,
                )
            }
        }
    }

    // A failed upload offers retry or cancel.
    failedState.value?.let { failed ->
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(stringResource(R.string.action_retry),
                    onClick = { retryUpload(failed, failedState) }),
                ConfirmAction(
                    stringResource(R.string.stories_cancel_upload),
                    destructive = true,
                    onClick = { cancelUpload(failed, failedState) },
                ),
            ),
            onDismiss = { failedState.value = null },
            title = stringResource(R.string.stories_failed_title),
            message = failed.reason,
        )
    }
}

/**
 * Retries the failed upload, then hides the sheet only if it still shows this same failure.
 */
private fun retryUpload(failed: StoryUpload.Failed, failedState: MutableState<StoryUpload.Failed?>) { failed.retry(); clearFailed(failedState, failed) }

/**
 * Cancels the failed upload and hides its sheet under the same equality rule as a retry.
 */
private fun cancelUpload(failed: StoryUpload.Failed, failedState: MutableState<StoryUpload.Failed?>) { failed.cancel(); clearFailed(failedState, failed) }

/**
 * The equality check leaves the sheet alone when the state already holds a different failure, so a
 * later failure is not cleared by an action taken on an older one.
 */
private fun clearFailed(failedState: MutableState<StoryUpload.Failed?>, failed: StoryUpload.Failed) { if (failedState.value == failed) failedState.value = null }

/**
 * Unknown covers a missing story, an unrecognised type, and image or video stories without a media
 * URL.
 */
private enum class StoryKind { Photo, Video, Text, Unknown }

@Composable
private fun StoriesBarContent(
    scroll: ScrollState,
    short: Boolean,
    myId: String,
    myName: String,
    myAvatar: String?,
    mineLabel: String,
    ring: StoryRing,
    uploadState: State<StoryUpload?>,
    mine: StoryGroup?,
    open: (StoryGroup) -> Unit,
    onAdd: () -> Unit,
    others: List<StoryGroup>,
    failedDialog: MutableState<StoryUpload.Failed?>,
) {
    // Delegated read. Inside the click lambda it reads uploadState each time the lambda runs, not
    // at the moment of composition.
    val upload by uploadState
    val myLabel = mineLabel
    val myRing = ring
    val compact = short
    // Only the row scrolls horizontally. The vertical padding shrinks from 10 dp to 6 dp in
    // compact mode.
    Row(
        Modifier
            .horizontalScroll(scroll)
            .padding(horizontal = 18.dp, vertical = if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Own bubble: a failed upload shows its dialog, a running upload ignores the tap,
        // otherwise the own stories open or, when there are none, a new story is added.
        val myOnClick = androidx.compose.runtime.remember(uploadState, mine, open, onAdd) {
            {
                // The when covers every upload case. Adding a new StoryUpload subtype makes this
                // branch list incomplete.
                when (val current = upload) {
                    is StoryUpload.Failed -> failedDialog.value = current
                    // Taps are ignored while an upload is being prepared or sent, so a second
                    // story cannot be started from here.
                    StoryUpload.Preparing,
                    StoryUpload.Uploading -> Unit
                    null -> {
                        // An own group with an empty story list counts as having no stories, so
                        // the tap starts a new story instead.
                        if (mine != null && mine.stories.isNotEmpty()) {
                            open(mine)
                        } else {
                            onAdd()
                        }
                    }
                }
            }
        }
        // The own bubble always comes first and uses a fixed test tag; the other bubbles use tags
        // built from usernames.
        StoryBubble(myId, myName, myAvatar, myLabel, myRing, myOnClick, "story.mine")
        // Other authors keep the order of the given list. Each bubble's click lambda is remembered
        // per group, so its callback stays stable across recompositions.
        others.forEach { g ->
            val onClick = androidx.compose.runtime.remember(open, g) { { open(g) } }
            // The label falls back to the username when the display name is blank; the ring
            // reflects only whether the group has unviewed stories.
            StoryBubble(
                g.user.id,
                g.user.displayName,
                g.user.avatar,
                g.user.displayName.ifBlank { g.user.username },
                if (g.hasUnviewed) StoryRing.Unviewed else StoryRing.Viewed,
                onClick,
                "story.bubble.${g.user.username}",
            )
        }
        // The add bubble always ends the row, after every other author.
        AddStoryBubble(onAdd)
    }
}

/** Full-screen viewer for one author's stories. */
@Composable
fun StoryViewer(
    app: AppContainer, group: StoryGroup, myId: String, onClose: () -> Unit,
) {
    val cm = Falcon.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    val isMine = group.user.id == myId
    // The story list and the position reset when another group is shown.
    val stories = remember(group) { mutableStateOf(group.stories) }
    // The index restarts at 0 whenever another group is shown, because it is remembered with the
    // group as its key.
    var index by remember(group) { mutableIntStateOf(0) }
    // Progress is not keyed to the group. The timer effect resets it to 0 each time the story
    // changes.
    var progress by remember { mutableFloatStateOf(0f) }
    var pressed by remember { mutableStateOf(false) }
    var pickingEmoji by remember { mutableStateOf(false) }
    var keyboardOpen by remember { mutableStateOf(false) }
    val viewersOpenState = remember { mutableStateOf(false) }
    var viewersOpen by viewersOpenState
    // More-options menu: open flag and the bounds of the button it is anchored to.
    val moreOpenState = remember { mutableStateOf(false) }
    var moreOpen by moreOpenState
    var menuRect by remember { mutableStateOf<Rect?>(null) }
    val anchors = remember { StoryMenuAnchors() }
    var speed by remember { mutableStateOf(StorySpeed.Normal) }
    val reportOpenState = remember { mutableStateOf(false) }
    var reportOpen by reportOpenState
    val blockOpenState = remember { mutableStateOf(false) }
    var blockOpen by blockOpenState
    val closeFriendsOpenState = remember { mutableStateOf(false) }
    var closeFriendsOpen by closeFriendsOpenState
    val deleteOpenState = remember { mutableStateOf(false) }
    var deleteOpen by deleteOpenState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val drag = remember { Animatable(0f) } // swipe-down-to-close offset
    // Passed to the drag handler as its dragging flag, so a drag in progress pauses the timer and
    // the video.
    val tapDownLockedState = remember { mutableStateOf(false) }
    var tapDownLocked by tapDownLockedState

    val reply = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    val haptics = rememberHaptics()

    val me by app.me.collectAsState()
    // The State object itself is kept so handleMenuAction can read the loaded abilities when an
    // action runs, not when the menu was built.
    val cfgStateState = StoriesConfigStore.state.collectAsState()
    val cfgState by cfgStateState

    // Next story, or close after the last one.
    fun forward() {
        // At the last index it closes instead of wrapping. For example, with three stories,
        // forward at index 2 calls onClose.
        if (index < stories.value.lastIndex) index++ else onClose()
    }

    // Opens the more-options menu at its button.
    fun openMenu() {
        // Clearing focus first hides the reply keyboard before the menu appears.
        fm.clearFocus()
        // Menu bounds are the button's box in the root's coordinates. If either node has not been
        // laid out yet, the rect stays null.
        menuRect = anchors.root?.let { root -> anchors.button?.let { root.localBoundingBoxOf(it) } }
        moreOpen = true
        // The config is reloaded on each menu open, but only once the signed-in user has loaded.
        if (me != null) scope.launch { StoriesConfigStore.load(app) }
    }

    // Loads the stories config once when the viewer enters composition; the key never changes, so
    // it does not repeat.
    LaunchedEffect(Unit) { StoriesConfigStore.load(app) }
    DarkBackdropSystemBars()
    val uiVisible by app.uiVisible.collectAsState()
    val call by app.calls.state.collectAsState()
    // Visible = app UI shown, no call in progress and the lifecycle at least STARTED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The lifecycle state is observed as Compose state, so moving to the background recomputes
    // screenVisible and pauses playback.
    val resumed by lifecycle.currentStateAsState()
    val screenVisible = uiVisible && call is CallState.Idle &&
        resumed.isAtLeast(Lifecycle.State.STARTED)

    // getOrNull yields null while the index is briefly past the end after a removal, until the
    // size effect below clamps it.
    val current: Story? = stories.value.getOrNull(index)
    val kind = storyKind(current)
    // Set when the current story's media fails to play; reset when the story changes.
    val mediaFailed = remember(current?.id) { mutableStateOf(false) }
    // The timer stops while anything is open over the story or the screen is hidden.
    val paused = pressed || pickingEmoji || keyboardOpen || viewersOpen ||
        moreOpen || deleteOpen || reportOpen || blockOpen || closeFriendsOpen ||
        tapDownLocked || !screenVisible
    // The timer loop restarts only when the story or its failure flag changes. It reads the pause
    // through this updated state, so pausing and resuming do not throw away progress already made.
    val pausedLatest by rememberUpdatedState(paused)
    // Blocks screenshots while a story that forbids them is shown.
    SecureWindow(current != null && !current.screenshotsAllowed, app)

    // Keep the index in range when stories are removed; close when none are left.
    LaunchedEffect(stories.value.size) {
        // For example, three stories with index 2, after the last one is deleted, give a size of 2
        // and lastIndex 1, so the index moves to 1.
        if (stories.value.isEmpty()) onClose()
        else if (index > stories.value.lastIndex) index = stories.value.lastIndex
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // Mark viewed: only others' stories, once each, and only while the screen is visible.
    val viewedIds = remember { mutableSetOf<String>() }
    // The effect reruns when screenVisible turns true, so a story that arrived while hidden is
    // reported once it is actually shown.
    LaunchedEffect(current?.id, screenVisible) {
        val s = current ?: return@LaunchedEffect
        // Set.add returns false for an id already present, so each story is reported at most once
        // during this viewer's lifetime. Own stories are never reported.
        if (screenVisible && !isMine && viewedIds.add(s.id)) StoryUpdates.viewed(app, s.id)
    }

    // Per-story auto-advance timer. A playing video reports its own progress;
    // a video that failed falls back to the timer.
    LaunchedEffect(current?.id, mediaFailed.value) {
        // Progress restarts at 0 for each story and after a media failure, so a failed video gets
        // the full timer.
        progress = 0f
        // A playing video drives progress itself through onProgress and advances through onEnded,
        // so the timer stays out.
        if (kind == StoryKind.Video && !mediaFailed.value) return@LaunchedEffect
        // Each unpaused 50 ms tick adds 0.01, so a story lasts 100 ticks, about five seconds of
        // unpaused time.
        val step = 0.01f
        while (progress < 1f) {
            delay(50)
            // While paused, the loop keeps waking but does not advance, so a held story resumes
            // where it stopped.
            if (!pausedLatest) progress += step
        }
        // Reached only when progress hits 1; a story change cancels this coroutine before it can
        // run.
        forward()
    }

    // The root's layout coordinates are stored for openMenu, which measures the button relative to
    // them.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onGloballyPositioned { anchors.root = it },
    ) {
        // The whole story surface moves down with the dismiss swipe.
        Box(
            Modifier.fillMaxSize().offset { IntOffset(0, drag.value.coerceAtLeast(0f).roundToInt()) },
        ) {
            // Media/content
            if (current != null) {
                // Callbacks write progress, advance, or flag a media failure. The flag swaps the
                // media for a placeholder and restarts the timer effect.
                StoryContent(
                    app, current, kind, mediaFailed.value, paused, speed.rate,
                    { progress = it }, { forward() }, { mediaFailed.value = true },
                )
                // Media stories show their text as a bottom caption, hidden once the media failed.
                val caption = current.content?.takeIf { it.isNotBlank() }
                // A text story with media is classed as Photo by storyKind, so its text shows here
                // as the caption.
                if (kind != StoryKind.Text && caption != null && !mediaFailed.value) {
                    StoryCaption(caption, if (isMine) 96.dp else 104.dp, Modifier.align(Alignment.BottomCenter))
                }
            }

            // Gestures over the whole story: drag to dismiss, tap zones and press-to-hold.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(group.user.id, stories.value.size, isMine) {
                        // The first detector handles vertical drags. Its keys restart it when the
                        // author, the story count or ownership changes.
                        with(StoryViewerDragHandler(density, tapDownLockedState, drag, scope, onClose, isMine, reply, viewersOpenState)) { invoke() }
                    }
                    .pointerInput(group.user.id, stories.value.size) {
                        // The second detector handles presses and taps. A press sets pressed until
                        // release, which pauses the timer while the finger is down.
                        detectTapGestures(
                            onLongPress = { },
                            onPress = {
                                pressed = true
                                tryAwaitRelease()
                                pressed = false
                            },
                            onTap = { offset ->
                                if (offset.x < size.width / 2f) {
                                    // Tapping the left half at the first story only restarts its
                                    // progress, because the index cannot go below 0.
                                    if (index > 0) index--
                                    progress = 0f
                                } else {
                                    // The right half advances, or closes after the last story.
                                    forward()
                                }
                            },
                        )
                    }
                    .testTag("story.canvas"),
            )

            // Top bar: segmented progress above the header row.
            Column(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp),
            ) {
                // The format arguments are one-based, so the second of five stories passes 2 and
                // 5.
                val progressLabel = stringResource(R.string.storyview_progress, index + 1, stories.value.size)
                Row(
                    Modifier
                        .padding(top = 8.dp)
                        .semantics(mergeDescendants = true) { contentDescription = progressLabel },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // One segment per story. With the index at 1 of 3, the segments show 1, the
                    // live progress, and 0.
                    stories.value.forEachIndexed { i, _ ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    i < index -> 1f
                                    i == index -> progress
                                    else -> 0f
                                }
                            },
                            modifier = Modifier.weight(1f).height(2.5.dp),
                            color = Color.White, trackColor = Color.White.copy(alpha = 0.3f),
                        )
                    }
                }
                // The button modifier always records anchors.button. Only one of the header's menu
                // button and StoryOwnRow is composed for a given story, so the anchor holds
                // whichever is visible.
                StoryHeader(
                    group, current, onClose,
                    // The header's more-options button is shown on others' stories.
                    if (!isMine && current != null) {
                        { openMenu() }
                    } else null,
                    Modifier.onGloballyPositioned { anchors.button = it },
                    Modifier.padding(start = 2.dp, top = 10.dp, end = 2.dp),
                )
            }

            // Own-story bar (viewers + more) / reply row on others' stories
            if (current != null) {
                if (isMine) {
                    // Own stories get the viewers and menu row, which opens the viewers sheet or
                    // the same menu as the header button.
                    StoryOwnRow(
                        current, cfgState.reactions,
                        { viewersOpen = true },
                        { openMenu() },
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 24.dp),
                        Modifier.onGloballyPositioned { anchors.button = it },
                    )
                } else {
                    // The keyboard and emoji-picker callbacks feed the paused flag, so typing a
                    // reply or choosing an emoji holds the story.
                    StoryReplyRow(
                        app, group.user.id, current, cfgState.reactions, current.myReaction,
                        { emoji -> reactToStory(current, scope, stories, app, ctx, noticeState, emoji) },
                        { keyboardOpen = it }, { pickingEmoji = it }, { notice = it }, reply,
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().imePadding(),
                    )
                }
            }
        }

        // More-options menu, anchored at the measured button bounds.
        if (current != null) {
            // Reads the rect once into a local, so a single composition of the menu uses one
            // consistent value.
            val rect = menuRect
            StoryMenuLayer(
                app, group, current, isMine,
                kind == StoryKind.Video && !mediaFailed.value,
                moreOpen, rect, speed, me, cfgState.profile,
                // Close friends are managed here only for a close-friends story with a loaded config.
                current.audience == "close" && cfgState.config != null,
                { speed = it; moreOpen = false },
                { notice = it },
                { action ->
                    handleMenuAction(
                        current, ctx, group, haptics, scope, moreOpenState, viewersOpenState, blockOpenState,
                        reportOpenState, deleteOpenState, cfgStateState, closeFriendsOpenState, noticeState, app, stories, action,
                    )
                },
                { moreOpen = false },
            )
        }

        // The close-friends editor reports its messages through the same notice line as the rest
        // of the viewer.
        if (closeFriendsOpen) {
            StoryCloseFriendsEditor(
                app, { closeFriendsOpen = false }, { notice = it },
            )
        }

        // The notice is drawn last inside the root box, so it sits above the story, the rows and
        // the menu.
        notice?.let { StoryNotice(it, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 70.dp)) }
    }
    // The notice hides itself after two seconds.
    LaunchedEffect(notice) { if (notice != null) { delay(2000); notice = null } }

    // The viewers sheet is tied to the current story and is not shown while there is none.
    if (viewersOpen && current != null) {
        StoryViewersSheet(
            app, current, cfgState.reactions, { viewersOpen = false },
        )
    }
    // The author name falls back to the username. The report subject embeds the story id and is
    // empty when no story is shown.
    if (reportOpen) {
        val authorName = group.user.displayName.ifBlank { group.user.username }
        ReportSheet(
            app, group.user.id, authorName,
            subject = current?.id?.let { "История $it" }.orEmpty(),
            onDismiss = { reportOpen = false }, onSent = {},
        )
    }
    // The block confirmation follows the same pattern as delete below: the sheet closes before the
    // request is made.
    if (blockOpen) {
        val name = group.user.displayName.ifBlank { group.user.username }
        val destr = ConfirmAction(
            stringResource(R.string.profile_block), true,
            {
                blockOpen = false
                // Success gives confirm haptics and closes the viewer. A failure shows the
                // exception message, and a null message leaves no notice.
                scope.launch {
                    runCatching { app.api.block(group.user.id) }
                        .onSuccess {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            onClose()
                        }
                        .onFailure { notice = it.message }
                }
            },
        )
        FalconConfirmSheet(
            actions = listOf(destr), onDismiss = { blockOpen = false },
            title = stringResource(R.string.profile_block_title, name),
            message = stringResource(R.string.profile_block_message),
        )
    }
    // Delete confirmation for the current story.
    if (deleteOpen && current != null) {
        // The delete confirmation captures the story that was current when it was composed.
        val destr = ConfirmAction(
            stringResource(R.string.action_delete), true,
            {
                deleteOpen = false
                scope.launch {
                    // Only after the server removal succeeds is the story dropped locally.
                    runCatching { StoryUpdates.remove(app, current.id) }
                        .onSuccess {
                            // Shrinking the list triggers the size effect, which clamps the index
                            // or closes the viewer when nothing is left.
                            stories.value = stories.value.filterNot { it.id == current.id }
                            notice = ctx.getString(R.string.storyview_delete_ok)
                        }
                        .onFailure { notice = it.message }
                }
            },
        )
        FalconConfirmSheet(
            actions = listOf(destr), onDismiss = { deleteOpen = false },
            title = stringResource(R.string.storyview_delete_q),
        )
    }
}

/**
 * These one-line functions read or write a state's value, so the non-composable helpers below can
 * work on state objects passed in as parameters. The two-argument forms store the given Boolean.
 */
internal fun storyViewerLambda1(state: MutableState<List<Story>>) = state.value

private fun storyViewerLambda4(state: MutableIntState) = state.intValue

private fun storyViewerLambda7(state: MutableFloatState) = state.floatValue

private fun storyViewerLambda10(state: MutableState<Boolean>) = state.value

internal fun storyViewerLambda11(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda13(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda14(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda16(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda17(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda19(state: MutableState<Boolean>) = state.value

internal fun storyViewerLambda20(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda22(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda23(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda25(state: MutableState<Rect>) = state.value

private fun storyViewerLambda29(state: MutableState<StorySpeed>) = state.value

private fun storyViewerLambda32(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda33(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda35(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda36(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda38(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda39(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda41(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda42(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda44(state: MutableState<String>) = state.value

private fun storyViewerLambda48(state: MutableState<Boolean>) = state.value

internal fun storyViewerLambda49(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

private fun storyViewerLambda58(state: MutableState<Boolean>) = state.value

private fun storyViewerLambda59(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    val value = z
    state.value = value
}

/**
 * Follows the same rule as the local forward but works on state passed in, for
 * StoryViewerTapHandler.
 */
internal fun storyViewerForward(
    onEnd: () -> Unit,
    state: MutableIntState,
    stories: MutableState<List<Story>>,
) {
    if (storyViewerLambda4(state) < storyViewerLambda1(stories).lastIndex) setViewerIntValue(state, storyViewerLambda4(state) + 1) else onEnd()
}

internal fun storyViewerBack(
    state: MutableIntState,
    progress: MutableFloatState,
) {
    // At the first story it only resets progress; otherwise it steps back without touching
    // progress.
    if (storyViewerLambda4(state) > 0) setViewerIntValue(state, storyViewerLambda4(state) - 1) else setViewerFloatValue(progress, 0f)
}

/**
 * Works like the local openMenu but takes the bounds from anchors.rect(). It refreshes the
 * signed-in user instead of the config when that user is missing.
 */
private fun storyViewerOpenMenu(
    manager: FocusManager,
    anchors: StoryMenuAnchors,
    scope: CoroutineScope,
    state: MutableState<Rect?>,
    state1: MutableState<Boolean>,
    state2: State<User?>,
    container: AppContainer,
) {
    manager.clearFocus()
    setViewerRect(state, anchors.rect())
    storyViewerLambda23(state1, true)
    // The refresh runs only when no user is loaded yet; the menu still opens at once.
    if (viewerUser(state2) == null) scope.launch { container.refreshMe() }
}

/**
 * For example, with the index at 2, i = 0 gives 1, i = 2 gives the live progress, and i = 4 gives
 * 0.
 */
private fun storyProgressFraction(
    i: Int,
    state: MutableIntState,
    state1: MutableFloatState,
) = if (i < storyViewerLambda4(state)) 1f else if (i == storyViewerLambda4(state)) storyViewerLambda7(state1) else 0f

private fun reactToStory(
    story: Story,
    scope: CoroutineScope,
    state: MutableState<List<Story>>,
    container: AppContainer,
    context: Context,
    state1: MutableState<String?>,
    s: String?,
) {
    // The old reaction is kept before the list is changed, so a failed request can restore it.
    val myReaction = story.myReaction
    // Optimistic update: the reaction shows at once, before the server answers.
    setViewerStories(
        state,
        storyViewerLambda1(state).replacing(
            story.id,
        ) {
            it.copy(
                myReaction = s,
            )
        },
    )
    // The suspend overload either confirms the reaction with the server's value or rolls it back.
    scope.launch { reactToStory(container, story, s, state, context, myReaction, state1) }
}

private fun handleMenuAction(
    story: Story,
    context: Context,
    group: StoryGroup,
    feedback: HapticFeedback,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    state3: MutableState<Boolean>,
    state4: MutableState<Boolean>,
    state5: State<StoriesConfigStore.Abilities>,
    state6: MutableState<Boolean>,
    state7: MutableState<String?>,
    container: AppContainer,
    state8: MutableState<List<Story>>,
    action: StoryMenuAction,
) {
    // The menu is closed first, whatever the action. Speed and HideViews change nothing else here.
    storyViewerLambda23(state, false)
    when (action) {
        StoryMenuAction.Speed -> Unit
        StoryMenuAction.Views -> storyViewerLambda20(state1, true)
        StoryMenuAction.HideViews -> Unit
        StoryMenuAction.Block -> storyViewerLambda36(state2, true)
        StoryMenuAction.Report -> storyViewerLambda33(state3, true)
        StoryMenuAction.Delete -> storyViewerLambda42(state4, true)
        // Applies the same rule as the flag passed to StoryMenuLayer: only close-friends stories
        // with a loaded config open the editor.
        StoryMenuAction.Privacy ->
            if (story.audience == "close" && viewerAbilities(state5)?.config != null) {
                storyViewerLambda39(
                    state6,
                    true,
                )
            } else {
                setViewerString(state7, context.getString(R.string.storyview_menu_audience_fixed))
            }
        StoryMenuAction.CopyLink -> {
            // The copied link points to the author's profile built from the username, not to the
            // single story.
            val s = storyProfileLink(group.user.username)
            // getSystemService can return null, in which case the safe call skips setting the
            // clip.
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("link", s))
            FalconHaptics.success(feedback)
            setViewerString(state7, context.getString(R.string.storyview_menu_link_copied))
        }
        // Saving runs in the viewer's scope, and its result message becomes the notice.
        StoryMenuAction.Save -> scope.launch { saveStory(context, container, story, state7) }
        StoryMenuAction.KeepOnProfile, StoryMenuAction.RemoveFromProfile -> {
            // One branch serves both profile actions; the Boolean is true only for KeepOnProfile.
            val z = action == StoryMenuAction.KeepOnProfile
            scope.launch {
                setKeepOnProfile(
                    container,
                    story,
                    z,
                    state8,
                    context,
                    state7,
                )
            }
        }
    }
}

private fun blockStoryUser(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    container: AppContainer,
    group: StoryGroup,
    feedback: HapticFeedback,
    context: Context,
    onDone: () -> Unit,
    state1: MutableState<String>,
) {
    // Closes the confirmation first, then blocks in a coroutine through the suspend overload.
    storyViewerLambda36(state, false)
    scope.launch { blockStoryUser(container, group, feedback, context, onDone, state1) }
}

/**
 * Closes the delete confirmation first, then deletes in a coroutine through deleteStoryFromViewer.
 */
private fun deleteStoryAction(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    container: AppContainer,
    story: Story,
    state1: MutableState<String>,
    context: Context,
    state2: MutableState<List<Story>>,
) {
    storyViewerLambda42(state, false)
    scope.launch { deleteStoryFromViewer(container, story, state2, context, state1) }
}

/** Returns a copy of the list with the story of the given id replaced by [change]'s result. */
internal fun List<Story>.replacing(
    id: String,
    change: (Story) -> Story,
): List<Story> = map { if (it.id == id) change(it) else it }

@Composable
private fun StoryHeader(
    group: StoryGroup,
    story: Story?,
    onClose: () -> Unit,
    onMore: (() -> Unit)?,
    moreModifier: Modifier,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The age text is recomputed only when the story or its creation time changes. A null story
    // passes a null time.
    val age = remember(story?.id, story?.createdAt) { storyAge(context, story?.createdAt) }
    // Delegates to the overload that takes a ready subtitle, passing the modifiers in that
    // overload's order.
    CapFontScale(1.24f) {
        StoryHeader(group, age, onClose, modifier, moreModifier, onMore)
    }
}

// The story header: author avatar, name and subtitle, the optional menu button and the close button.
@Composable
private fun StoryHeader(
    group: StoryGroup,
    subtitle: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    menuModifier: Modifier = Modifier,
    onMenuClick: (() -> Unit)? = null,
) {
    // The name column takes the remaining width, so long names are ellipsized before the buttons.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(group.user.id, group.user.displayName, group.user.avatar, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                group.user.displayName.ifBlank { group.user.username },
                color = Color.White,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // An empty subtitle leaves a single-line header.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.7f),
                    style = TextStyle(fontSize = 12.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // There is no menu button at all when onMenuClick is null.
        if (onMenuClick != null) {
            val moreDescription = stringResource(R.string.storyview_more)
            // pointerInput(Unit) never restarts, so the updated state lets its tap call the latest
            // callback.
            val currentOnMenuClick by rememberUpdatedState(onMenuClick)
            val viewModifier = menuModifier
                .size(44.dp)
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { currentOnMenuClick() })
                }
                .semantics {
                    contentDescription = moreDescription
                    // Exposes the same action to accessibility services. Returning true reports it
                    // as handled.
                    onClick(label = moreDescription) {
                        currentOnMenuClick()
                        true
                    }
                }
                .testTag("story.otherMenu")
            // A 44 dp touch area around a 32 dp visible circle.
            Box(viewModifier, contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.MoreHoriz, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
        // The close button uses the same 44 dp target around a 32 dp circle.
        Box(
            Modifier
                .size(44.dp)
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { onClose() })
                }
                .testTag("story.close"),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.a11y_close), modifier = Modifier.size(15.dp), tint = Color.White)
            }
        }
    }
}

/**
 * A gradient from transparent to 55% black sits behind the caption. The bottom padding is added
 * after the navigation bar inset.
 */
@Composable
private fun StoryCaption(text: String, bottom: Dp, modifier: Modifier = Modifier) {
    CapFontScale(1.24f) {
        Text(
            text,
            modifier = modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))))
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottom),
            color = Color.White, textAlign = TextAlign.Center, style = TextStyle(fontSize = 16.sp),
        )
    }
}

@Composable
private fun StoryContent(
    container: AppContainer, story: Story, kind: StoryKind, failed: Boolean, held: Boolean,
    speed: Float, onProgress: (Float) -> Unit, onEnded: () -> Unit, onFailed: () -> Unit,
) {
    // MediaAccess.url may give null. A video or photo story then falls through to the unsupported
    // placeholder.
    val url = MediaAccess.url(story.mediaUrl)
    when {
        // A failed slide shows a placeholder message instead of its media.
        failed -> StoryPlaceholder(stringResource(if (kind == StoryKind.Video) R.string.stories_video_failed else R.string.stories_photo_failed))
        // Keying by the story id gives each story fresh remembered player state, even when two
        // stories share a URL.
        kind == StoryKind.Video && url != null -> key(story.id) {
            StoryVideo(container, url, held, speed, story.mediaDuration, onProgress, onEnded, onFailed)
        }
        // Photos scale to fit inside the screen, so their aspect ratio is kept.
        kind == StoryKind.Photo && url != null -> AsyncImage(
            model = url, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            // Load errors are reported to the caller.
            onError = remember(onFailed) { { onFailed() } },
        )
        // The gradient runs from the background color to 65% of its alpha. The text color is
        // chosen against the opaque color.
        kind == StoryKind.Text -> {
            // Falls back to the neutral color when the story has no usable background color.
            val bg = parseColor(story.bgColor) ?: NEUTRAL
            // The text is centered with 32 dp padding on every side.
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(bg, bg.copy(alpha = 0.65f)))), contentAlignment = Alignment.Center) {
                CapFontScale(1.24f) {
                    Text(
                        story.content.orEmpty(),
                        modifier = Modifier.padding(32.dp),
                        color = textOn(bg), textAlign = TextAlign.Center, style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        else -> StoryPlaceholder(stringResource(R.string.stories_unsupported))
    }
}


/** Accepts `#rgb` / `#rrggbb`; anything else gives null rather than an exception. */
internal fun parseColor(hex: String?): Color? {
    // Null input returns null. Surrounding whitespace and one leading hash are removed.
    val h = hex?.trim()?.removePrefix("#") ?: return null
    // Three digits double each one, so "0f8" becomes "00ff88"; any length other than 3 or 6 gives
    // null.
    val expanded = when (h.length) { 3 -> h.map { "$it$it" }.joinToString("") ; 6 -> h; else -> return null }
    // A non-hex character makes toLongOrNull return null.
    val value = expanded.toLongOrNull(16) ?: return null
    // Alpha is forced fully opaque, so "#0f8" becomes 0xFF00FF88.
    return Color(0xFF000000L or value)
}

private fun storyKind(s: Story?): StoryKind {
    if (s == null) return StoryKind.Unknown
    // A blank URL counts as no media.
    val hasMedia = !s.mediaUrl.isNullOrBlank()
    // A text story with media is shown as a photo. Its text then appears as the caption in
    // StoryViewer.
    return when (s.type) {
        "image" -> if (hasMedia) StoryKind.Photo else StoryKind.Unknown
        "video" -> if (hasMedia) StoryKind.Video else StoryKind.Unknown
        "text" -> if (hasMedia) StoryKind.Photo else StoryKind.Text
        else -> StoryKind.Unknown
    }
}

// Dark text on light backgrounds, white text otherwise.
private fun textOn(bg: Color): Color {
    // Weighted sum of the 0..1 color channels. White gives 1.0 and pure blue gives 0.114.
    val luminance = 0.299f * bg.red + 0.587f * bg.green + 0.114f * bg.blue
    // Above 0.55 the text is dark. White therefore gets dark text, and pure blue gets white.
    return if (luminance > 0.55f) Color(0xFF131315) else Color.White
}


/**
 * Full-screen message used for failed or unsupported media.
 */
@Composable
private fun StoryPlaceholder(text: String) {
    Box(
        Modifier.fillMaxSize().background(NEUTRAL),
        contentAlignment = Alignment.Center,
    ) {
        CapFontScale(1.24f) {
            Text(
                text,
                style = TextStyle(fontSize = 17.sp),
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(32.dp),
            )
        }
    }
}

/**
 * Plays one story video and reports its progress, its end and its failure through the latest
 * callbacks.
 */
@Composable
private fun StoryVideo(
    app: AppContainer,
    url: String,
    held: Boolean,
    speed: Float,
    knownSeconds: Double?,
    onProgress: (Float) -> Unit,
    onEnded: () -> Unit,
    onFailed: () -> Unit,
) {
    val context = LocalContext.current
    // Player-level callbacks are attached once, so route them through the latest story state.
    val currentHeld = rememberUpdatedState(held)
    val currentOnProgress = rememberUpdatedState(onProgress)
    val currentOnEnded = rememberUpdatedState(onEnded)
    val currentOnFailed = rememberUpdatedState(onFailed)

    // The player is remembered per URL. A new URL builds a new one, and the DisposableEffect
    // releases the old one.
    val player = remember(url) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(OkHttpDataSource.Factory(app.mediaHttp)),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                // Starts playing only if the story is not held at creation.
                playWhenReady = !held
            }
    }

    // Keyed by the player, so each player gets exactly one listener and is released when it leaves
    // composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The end of playback advances to the next story through the latest onEnded.
                if (playbackState == Player.STATE_ENDED) currentOnEnded.value()
            }

            // Any playback error marks the media as failed, which replaces the video with a
            // placeholder.
            override fun onPlayerError(error: PlaybackException) = currentOnFailed.value()
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Holding pauses the player and releasing resumes it, without recreating the player.
    LaunchedEffect(held) { player.playWhenReady = !held }
    // The speed applies again on each change and to each new player.
    LaunchedEffect(player, speed) {
        player.setPlaybackSpeed(speed)
    }

    // Polls every 100 ms for the player's lifetime.
    LaunchedEffect(player) {
        var lastPosition = -1L
        var stalledFor = 0L
        while (true) {
            delay(100)
            // ExoPlayer reports an unknown duration as a negative value, so only a positive one is
            // trusted.
            val real = player.duration
            // For example, a known length of 12.5 seconds gives 12500 ms. A position of 3000 ms
            // then reports 0.24.
            val duration = if (real > 0L) real else
                knownSeconds?.let { (it * 1000.0).toLong() } ?: 0L
            val position = player.currentPosition
            if (duration > 0L) {
                // With no duration known, progress is not reported and the bar stays where it was.
                currentOnProgress.value((position.toFloat() / duration).coerceIn(0f, 1f))
            }
            // A held, paused or suppressed player resets the stall count, so a pause never counts
            // toward a stall.
            if (currentHeld.value || !player.playWhenReady || player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                stalledFor = 0L
                continue
            }
            // Ten seconds of playing without the position moving counts as the end of the video.
            stalledFor = if (position == lastPosition) stalledFor + 100L else 0L
            // Reached after 100 polls at the same position, that is ten seconds. The loop then
            // ends, so onEnded fires only once from here.
            if (stalledFor >= 10_000L) {
                currentOnEnded.value()
                break
            }
            lastPosition = position
        }
    }

    // Draws the player's video surface over the whole area.
    ContentFrame(player = player, modifier = Modifier.fillMaxSize())
}

/**
 * The setters and accessors from here down assign or return a state's value. They let helpers that
 * take State parameters read and write without delegation.
 */
private fun setViewerStories(state: MutableState<List<Story>>, stories: List<Story>) {

    state.value = stories

}

private fun setViewerIntValue(state: MutableIntState, value: Int) {

    state.intValue = value

}

private fun setViewerFloatValue(state: MutableFloatState, value: Float) {

    state.floatValue = value

}

private fun setViewerRect(state: MutableState<Rect?>, rect: Rect?) {

    state.value = rect

}

private fun setViewerSpeed(state: MutableState<StorySpeed>, speed: StorySpeed) {

    state.value = speed

}

private fun setViewerString(state: MutableState<String?>, value: String) {

    state.value = value

}

private fun headerCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun setBarFailedUpload(state: MutableState<StoryUpload.Failed?>, failed: StoryUpload.Failed) {

    state.value = failed

}

private fun barUpload(state: State<StoryUpload?>): StoryUpload? = state.value

private fun videoFlag(state: State<Boolean>): Boolean = state.value

private fun videoFloatCallback(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

private fun videoFirstCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun videoSecondCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun viewerUser(state: State<User?>): User? = state.value

private fun viewerAbilities(state: State<StoriesConfigStore.Abilities?>): StoriesConfigStore.Abilities? = state.value

private fun viewerCallState(state: State<CallState>): CallState = state.value

private fun viewerFlag(state: State<Boolean>): Boolean = state.value

private fun viewerLifecycleState(state: State<Lifecycle.State>): Lifecycle.State = state.value

private fun viewerSecondFlag(state: State<Boolean>): Boolean = state.value

private suspend fun reactToStory(
    application: AppContainer,
    story: Story,
    emoji: String?,
    stories: MutableState<List<Story>>,
    context: Context,
    previous: String?,
    notice: MutableState<String?>,
) {
    // The server's answer, not the requested emoji, becomes the stored reaction.
    runCatching { application.api.reactToStory(story.id, emoji) }
        .onSuccess { reacted -> stories.value = stories.value.replacing(story.id) { it.copy(myReaction = reacted) } }
        .onFailure { e ->
            stories.value = stories.value.replacing(story.id) { it.copy(myReaction = previous) }
            // Rolls back to the reaction held before the optimistic update and shows an explained
            // error. The lookup by id keeps any other changes made to the list meanwhile.
            notice.value = e.explain(context, R.string.storyview_react_failed)
        }
}

private suspend fun setKeepOnProfile(
    application: AppContainer,
    current: Story,
    keep: Boolean,
    stories: MutableState<List<Story>>,
    context: Context,
    notice: MutableState<String?>,
) {
    // Not optimistic: the flag changes locally only after the server confirms it.
    runCatching { application.api.setStoryKeepOnProfile(current.id, keep) }
        .onSuccess {
            stories.value = stories.value.replacing(current.id) { it.copy(keepOnProfile = keep) }
        }
        .onFailure { e ->
            notice.value = e.explain(context, R.string.storyview_profile_failed)
        }
}

private suspend fun saveStory(
    context: Context,
    application: AppContainer,
    current: Story,
    notice: MutableState<String?>,
) {
    // saveStoryToPhotos returns a string resource id, which becomes the notice whether the save
    // succeeded or not.
    notice.value = context.getString(saveStoryToPhotos(context, application, current))
}

/** Swipe: down closes, up opens the viewers sheet (own) / reply (others). */
private class StoryViewerDragHandler(
    private val density: Density,
    private val dragging: MutableState<Boolean>,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val coroutineScope: CoroutineScope,
    private val onClose: () -> Unit,
    private val mine: Boolean,
    private val replyFocus: FocusRequester,
    private val viewersOpen: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Builds the drag gesture for one pointer-input session. The keys in StoryViewer restart it.
     */
    override suspend fun PointerInputScope.invoke() {
        // The threshold is converted inside the handler with the density it was given.
        val threshold = with(this@StoryViewerDragHandler.density) { DRAG_THRESHOLD.toPx() }
        // Starting a drag sets the dragging flag, which pauses the story until the drag ends or is
        // cancelled.
        detectVerticalDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = {
                val y = drag.value
                dragging.value = false
                coroutineScope.launch { drag.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow)) }
                when {
                    // The offset is read before the spring-back starts. With a threshold of 360
                    // px, a drag ending at 400 px down closes the viewer.
                    y > threshold -> onClose()
                    // An upward drag past the threshold opens the viewers sheet on own stories and
                    // focuses the reply field on others'. Smaller drags only spring back.
                    y < -threshold -> if (mine) viewersOpen.value = true else replyFocus.requestFocus()
                }
            },
            onDragCancel = {
                dragging.value = false
                coroutineScope.launch { drag.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow)) }
            },
            onVerticalDrag = { change, amount ->
                coroutineScope.launch { drag.snapTo(drag.value + amount) }
                change.consume()
            },
        )
    }
}

/**
 * Tap handling as a reusable handler: a press is forwarded to handleStoryPress, and taps step
 * through stories with storyViewerBack and storyViewerForward.
 */
private class StoryViewerTapHandler(
    private val pressed: MutableState<Boolean>,
    private val index: MutableIntState,
    private val progress: MutableFloatState,
    private val onClose: () -> Unit,
    private val stories: MutableState<List<Story>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Long presses do nothing on their own; holding is handled through onPress.
        detectTapGestures(
            onLongPress = { },
            onPress = { offset -> handleStoryPress(pressed, offset) },
            onTap = { off ->
                // Left third of the screen goes back, the rest goes forward.
                if (off.x < size.width / 3f) {
                    // On a 1080 px wide screen, taps left of x = 360 go back.
                    storyViewerBack(index, progress)
                } else {
                    storyViewerForward(onClose, index, stories)
                }
            },
        )
    }
}
