package org.lorvavex.app.ui.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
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
    // The index resets with the group. `progress` is not keyed, but the timer effect sets it to
    // zero whenever the story changes.
    var index by remember(group) { mutableIntStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    var pressed by remember { mutableStateOf(false) }
    var pickingEmoji by remember { mutableStateOf(false) }
    var keyboardOpen by remember { mutableStateOf(false) }
    var viewersOpen by remember { mutableStateOf(false) }
    // More-options menu: open flag and the bounds of the button it is anchored to.
    var moreOpen by remember { mutableStateOf(false) }
    var menuRect by remember { mutableStateOf<Rect?>(null) }
    val anchors = remember { StoryMenuAnchors() }
    var speed by remember { mutableStateOf(StorySpeed.Normal) }
    var reportOpen by remember { mutableStateOf(false) }
    var blockOpen by remember { mutableStateOf(false) }
    var closeFriendsOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val drag = remember { Animatable(0f) } // swipe-down-to-close offset
    var tapDownLocked by remember { mutableStateOf(false) }

    val reply = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    val haptics = rememberHaptics()

    val me by app.me.collectAsState()
    val cfgState by StoriesConfigStore.state.collectAsState()

    // Next story, or close after the last one.
    fun forward() {
        // On the last story, forward closes the viewer instead of wrapping.
        if (index < stories.value.lastIndex) index++ else onClose()
    }

    // Opens the more-options menu at its button.
    fun openMenu() {
        fm.clearFocus()
        // Stays null until both the root and the button have been positioned. Otherwise it holds
        // the button's bounds in root coordinates, where the menu is drawn.
        menuRect = anchors.root?.let { root -> anchors.button?.let { root.localBoundingBoxOf(it) } }
        moreOpen = true
        // Refreshes the config each time the menu opens, but only once the current user is known.
        if (me != null) scope.launch { StoriesConfigStore.load(app) }
    }

    LaunchedEffect(Unit) { StoriesConfigStore.load(app) }
    DarkBackdropSystemBars()
    val uiVisible by app.uiVisible.collectAsState()
    val call by app.calls.state.collectAsState()
    // Visible = app UI shown, no call in progress and the lifecycle at least STARTED.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed by lifecycle.currentStateAsState()
    // Any of these turning false pauses the timer and stops marking views.
    val screenVisible = uiVisible && call is CallState.Idle &&
        resumed.isAtLeast(Lifecycle.State.STARTED)

    val current: Story? = stories.value.getOrNull(index)
    val kind = storyKind(current)
    // Set when the current story's media fails to play; reset when the story changes.
    val mediaFailed = remember(current?.id) { mutableStateOf(false) }
    // The timer stops while anything is open over the story or the screen is hidden.
    val paused = pressed || pickingEmoji || keyboardOpen || viewersOpen ||
        moreOpen || deleteOpen || reportOpen || blockOpen || closeFriendsOpen ||
        tapDownLocked || !screenVisible
    // The timer loop reads this instead of `paused`, so opening a sheet or pressing does not
    // restart the effect. A restart would reset progress to zero.
    val pausedLatest by rememberUpdatedState(paused)
    // Blocks screenshots while a story that forbids them is shown.
    SecureWindow(current != null && !current.screenshotsAllowed, app)

    // Keep the index in range when stories are removed; close when none are left.
    LaunchedEffect(stories.value.size) {
        // Keyed on the size, this runs after a delete shrinks the list. Deleting the last
        // remaining story closes the viewer; deleting the last item of several steps back one.
        if (stories.value.isEmpty()) onClose()
        else if (index > stories.value.lastIndex) index = stories.value.lastIndex
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // Mark viewed: only others' stories, once each, and only while the screen is visible.
    val viewedIds = remember { mutableSetOf<String>() }
    LaunchedEffect(current?.id, screenVisible) {
        val s = current ?: return@LaunchedEffect
        // `add` returns false for an id already in the set. Hiding and showing the screen again
        // therefore never reports the same story twice.
        if (screenVisible && !isMine && viewedIds.add(s.id)) StoryUpdates.viewed(app, s.id)
    }

    // Per-story auto-advance timer. A playing video reports its own progress;
    // a video that failed falls back to the timer.
    LaunchedEffect(current?.id, mediaFailed.value) {
        progress = 0f
        // A playing video drives `progress` through the StoryContent callback, so the timer stops
        // here. If `mediaFailed` flips, the effect key changes and the timer runs from zero.
        if (kind == StoryKind.Video && !mediaFailed.value) return@LaunchedEffect
        // Each tick adds 0.01 every 50 ms, so an unpaused story fills in 100 ticks, about 5
        // seconds. Paused ticks still wait but add nothing, so the bar holds its place and resumes
        // from there.
        val step = 0.01f
        while (progress < 1f) {
            delay(50)
            if (!pausedLatest) progress += step
        }
        forward()
    }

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
                // StoryContent reports video progress, asks to advance at the end, and sets
                // `mediaFailed` when the media cannot play.
                StoryContent(
                    app, current, kind, mediaFailed.value, paused, speed.rate,
                    { progress = it }, { forward() }, { mediaFailed.value = true },
                )
                // Media stories show their text as a bottom caption, hidden once the media failed.
                val caption = current.content?.takeIf { it.isNotBlank() }
                if (kind != StoryKind.Text && caption != null && !mediaFailed.value) {
                    // The caption sits higher above the reply row on others' stories (104 dp) than
                    // above the own-story bar (96 dp).
                    StoryCaption(caption, if (isMine) 96.dp else 104.dp, Modifier.align(Alignment.BottomCenter))
                }
            }

            // Gestures over the whole story: drag to dismiss, tap zones and press-to-hold.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(group.user.id, stories.value.size, isMine) {
                        storyDragGestures(density, drag, scope, onClose, isMine, reply,
                            { viewersOpen = it }) { tapDownLocked = it }
                    }
                    .pointerInput(group.user.id, stories.value.size) {
                        detectTapGestures(
                            onPress = {
                                pressed = true
                                tryAwaitRelease()
                                pressed = false
                            },
                            onTap = { offset ->
                                if (offset.x < size.width / 2f) {
                                    // On the first story the index does not change, so the timer
                                    // effect's key stays the same. Without this reset, a back tap
                                    // there would not restart the bar.
                                    if (index > 0) index--
                                    progress = 0f
                                } else {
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
                // The label is one-based: the third of five stories reads as 3 of 5.
                val progressLabel = stringResource(R.string.storyview_progress, index + 1, stories.value.size)
                Row(
                    Modifier
                        .padding(top = 8.dp)
                        .semantics(mergeDescendants = true) { contentDescription = progressLabel },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    stories.value.forEachIndexed { i, _ ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    // Earlier segments show full, the current one follows
                                    // `progress`, and later ones stay empty.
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
                    StoryOwnRow(
                        current, cfgState.reactions,
                        { viewersOpen = true },
                        { openMenu() },
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 24.dp),
                        Modifier.onGloballyPositioned { anchors.button = it },
                    )
                } else {
                    StoryReplyRow(
                        app, group.user.id, current, cfgState.reactions, current.myReaction,
                        { text -> storyReplySent(text, current, scope, stories, app, ctx) { notice = it } },
                        { keyboardOpen = it }, { pickingEmoji = it }, { notice = it }, reply,
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().imePadding(),
                    )
                }
            }
        }

        // More-options menu, anchored at the measured button bounds.
        if (current != null) {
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
                    storyMenuAction(
                        action, current, ctx, group, haptics, scope, app, stories, cfgState,
                        setMoreOpen = { moreOpen = it }, setViewersOpen = { viewersOpen = it },
                        setBlockOpen = { blockOpen = it }, setReportOpen = { reportOpen = it },
                        setDeleteOpen = { deleteOpen = it }, setCloseFriendsOpen = { closeFriendsOpen = it },
                        onNotice = { notice = it },
                    )
                },
                { moreOpen = false },
            )
        }

        if (closeFriendsOpen) {
            StoryCloseFriendsEditor(
                app, { closeFriendsOpen = false }, { notice = it },
            )
        }

        notice?.let { StoryNotice(it, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 70.dp)) }
    }
    // The notice hides itself after two seconds.
    LaunchedEffect(notice) { if (notice != null) { delay(2000); notice = null } }

    if (viewersOpen && current != null) {
        StoryViewersSheet(
            app, current, cfgState.reactions, { viewersOpen = false },
        )
    }
    if (reportOpen) {
        // A blank display name falls back to the username.
        val authorName = group.user.displayName.ifBlank { group.user.username }
        ReportSheet(
            app, group.user.id, authorName,
            allowMessages = true,
            subjectPreview = current?.id?.let { "История $it" },
            onDismiss = { reportOpen = false }, onNotice = {},
        )
    }
    if (blockOpen) {
        val name = group.user.displayName.ifBlank { group.user.username }
        val destr = ConfirmAction(
            stringResource(R.string.profile_block), true,
            {
                blockOpen = false
                scope.launch {
                    // A failure shows the exception's message as the notice. A success confirms
                    // with haptics and closes the viewer, because the author's stories are no
                    // longer shown.
                    runCatching { app.contacts.block(group.user.id) }
                        .onSuccess {
                            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
                            // Closing happens only after the block succeeds.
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
        // `current` is captured when the sheet composes, so the removal targets the story shown
        // when it opened.
        val destr = ConfirmAction(
            stringResource(R.string.action_delete), true,
            {
                // The sheet closes before the request starts, so it cannot be confirmed twice
                // while the request is in flight.
                deleteOpen = false
                scope.launch {
                    runCatching { StoryUpdates.remove(app, current.id) }
                        .onSuccess {
                            // The local list shrinks only after the removal succeeds. The
                            // size-keyed effect then clamps `index` or closes the viewer.
                            stories.value = stories.value.filterNot { it.id == current.id }
                            notice = ctx.getString(R.string.storyview_delete_ok)
                        }
                }
            },
        )
        FalconConfirmSheet(
            actions = listOf(destr), onDismiss = { deleteOpen = false },
            title = stringResource(R.string.storyview_delete_q),
        )
    }
}
