package org.lorvavex.app.ui.stories

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.User
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.stories.viewers.StoryMenuAction
import org.lorvavex.app.ui.stories.viewers.StoryMenuAnchors
import org.lorvavex.app.ui.stories.viewers.StorySpeed
import org.lorvavex.app.ui.stories.viewers.storyAge
import org.lorvavex.app.ui.stories.viewers.storyProfileLink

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

internal fun storyViewerForward(
    onEnd: () -> Unit,
    state: MutableIntState,
    stories: MutableState<List<Story>>,
) {
    // The list end is checked against lastIndex, so an empty list (lastIndex -1) goes straight to
    // onEnd. With 3 stories, index 2 is the last, and a forward tap there calls onEnd instead of
    // passing 3.
    if (storyViewerLambda4(state) < storyViewerLambda1(stories).lastIndex) storyViewerLambda5(state, storyViewerLambda4(state) + 1) else onEnd()
}

internal fun storyViewerBack(
    state: MutableIntState,
    progress: MutableFloatState,
) {
    // On the first story there is nothing earlier to step to, so a back tap only resets the
    // progress to 0f and the same story restarts.
    if (storyViewerLambda4(state) > 0) storyViewerLambda5(state, storyViewerLambda4(state) - 1) else storyViewerLambda8(progress, 0f)
}

private fun storyViewerOpenMenu(
    manager: FocusManager,
    anchors: StoryMenuAnchors,
    scope: CoroutineScope,
    state: MutableState<Rect>,
    state1: MutableState<Boolean>,
    state2: State<User?>,
    container: AppContainer,
) {
    // Focus is cleared first so an open text field does not keep the keyboard over the menu.
    manager.clearFocus()
    storyViewerLambda26(state, anchors.rect())
    storyViewerLambda23(state1, true)
    // If the current user is not loaded yet, a refresh is started without waiting, and the menu
    // opens anyway.
    if (storyViewerLambda51(state2) == null) scope.launch { container.refreshMe() }
}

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
    state1: MutableState<String>,
    s: String,
) {
    // The earlier reaction is read before the list is rewritten, because the copy below replaces
    // it and storyReaction still receives it.
    val myReaction = story.myReaction
    // The list is updated before the request is launched, so the new reaction shows without
    // waiting for the network.
    storyViewerLambda2(
        state,
        storyViewerLambda1(state).replacing(
            story.id,
        ) {
            it.copy(
                myReaction = s,
            )
        },
    )
    scope.launch { storyReaction(container, story, s, state, context, myReaction, state1) }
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
    state7: MutableState<String>,
    container: AppContainer,
    state8: MutableState<Boolean>,
    action: StoryMenuAction,
) {
    // The menu is closed first for every action, including Speed and HideViews, which do nothing
    // else here.
    storyViewerLambda23(state, false)
    when (action) {
        StoryMenuAction.Speed -> Unit
        StoryMenuAction.Views -> storyViewerLambda20(state1, true)
        StoryMenuAction.HideViews -> Unit
        StoryMenuAction.Block -> storyViewerLambda36(state2, true)
        StoryMenuAction.Report -> storyViewerLambda33(state3, true)
        StoryMenuAction.Delete -> storyViewerLambda42(state4, true)
        StoryMenuAction.Privacy ->
            if (story.audience == "close" && storyViewerLambda52(state5).config != null) {
                storyViewerLambda39(
                    state6,
                    true,
                )
            } else {
                storyViewerLambda45(state7, context.getString(R.string.storyview_menu_audience_fixed))
            }
        StoryMenuAction.CopyLink -> {
            val s = storyProfileLink(group.user.username)
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // getSystemService can return null. The copy is then skipped, but the haptic and the
            // "copied" message still run.
            clipboard?.setPrimaryClip(ClipData.newPlainText("link", s))
            FalconHaptics.success(feedback)
            storyViewerLambda45(state7, context.getString(R.string.storyview_menu_link_copied))
        }
        StoryMenuAction.Save -> scope.launch { saveStory(context, container, story, state7) }
        StoryMenuAction.KeepOnProfile, StoryMenuAction.RemoveFromProfile -> {
            // Both profile actions share one path, and this flag is true only for KeepOnProfile.
            val z = action == StoryMenuAction.KeepOnProfile
            scope.launch {
                profileVisibility(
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
    // The confirmation dialog closes before the block request is launched, so it never waits on
    // the network.
    storyViewerLambda36(state, false)
    scope.launch { blockUser(container, group, feedback, context, onDone, state1) }
}

private fun deleteStoryAction(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    container: AppContainer,
    story: Story,
    state1: MutableState<String>,
    context: Context,
    state2: MutableState<Boolean>,
) {
    // The confirmation dialog closes before the delete request is launched.
    storyViewerLambda42(state, false)
    scope.launch { deleteStory(container, story, state1, context, state2) }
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
    onMore: () -> Unit,
    moreModifier: Modifier,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The age text is recomputed only when the story id or its creation time changes. A null story
    // passes null through.
    val age = remember(story?.id, story?.createdAt) { storyAge(context, story?.createdAt) }
    CapFontScale(1.24f) {
        storyHeaderLambda1(modifier, group, onMore, moreModifier, onClose, age)
    }
}
