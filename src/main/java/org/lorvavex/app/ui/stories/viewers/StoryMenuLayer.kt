/*
 * Composables for a story viewer's overflow menu and a full-screen close-friends editor.
 * StoryMenuLayer turns the story, its group and the current user into a StoryMenuInput, derives
 * the menu groups and save permission from it, and hands them to StoryActionMenu.
 * StoryCloseFriendsEditor loads friends when needed, seeds its selection from StoriesConfigStore
 * and saves back through that store.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.Instant
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.User
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.stories.publish.StoryFriendPicker
import org.lorvavex.app.ui.stories.publish.StoryPickerKind

/**
 * Speed and hide-views are handled here, while every other menu choice leaves through onAction;
 * open and anchor decide whether and where the menu appears.
 */
@Composable
internal fun StoryMenuLayer(
    app: AppContainer,
    group: StoryGroup,
    story: Story,
    mine: Boolean,
    video: Boolean,
    open: Boolean,
    anchor: Rect?,
    speed: StorySpeed,
    me: User?,
    profileSupported: Boolean,
    closeEditable: Boolean,
    onSpeed: (StorySpeed) -> Unit,
    onNotice: (String) -> Unit,
    onAction: (StoryMenuAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed only when expiresAt changes, so a story that expires while the menu stays
    // composed keeps its old flag; a null or unparsable date gives false.
    val expired = remember(story.expiresAt) {
        Dates.parse(story.expiresAt)?.toInstant()?.isBefore(Instant.now()) == true
    }
    // hideViewsKnown is true only once the current user is loaded, because the hide-views value
    // lives on that user.
    val input = StoryMenuInput(
        mine = mine,
        video = video,
        hasMedia = !story.mediaUrl.isNullOrBlank(),
        saveAllowed = story.screenshotsAllowed,
        username = group.user.username,
        profileSupported = profileSupported,
        kept = story.keepOnProfile == true,
        expired = expired,
        hideViewsKnown = me != null,
    )
    val groups = storyMenuGroups(input)
    StoryActionMenu(
        open = open,
        anchor = anchor,
        groups = groups,
        speed = speed,
        hideViews = me?.hideStoryViews == true,
        saveForbidden = storySaveForbidden(input),
        privacyCaption = when (story.audience) {
            "close" -> stringResource(R.string.storyview_seen_close, story.excludedCount ?: 0)
            "selected" -> stringResource(R.string.storyview_seen_selected, story.allowedCount ?: 0)
            else -> if ((story.excludedCount ?: 0) > 0) {
                // For the default audience, excludedCount 3 picks the "except" caption, while 0 or
                // null falls to the "all" caption below.
                stringResource(R.string.storyview_seen_except, story.excludedCount ?: 0)
            } else {
                stringResource(R.string.storyview_seen_all, story.excludedCount ?: 0)
            }
        },
        privacyEditable = closeEditable,
        viewCount = story.viewCount,
        onSpeed = onSpeed,
        onHideViews = { value ->
            val current = me ?: return@StoryActionMenu
            app.updateMe(current.copy(hideStoryViews = value))
            scope.launch {
                // The local user was already updated before this request; on success the user
                // returned by the server replaces it, and on failure the snapshot taken before the
                // change is restored.
                runCatching {
                    app.api.updateSettings(hideStoryViews = value)
                }.onSuccess { app.updateMe(it) }.onFailure {
                    app.updateMe(current)
                    // explain builds the notice from the error, with storyview_profile_failed
                    // passed in as a fallback string.
                    onNotice(it.explain(context, R.string.storyview_profile_failed))
                }
            }
        },
        onAction = onAction,
        onDismiss = onDismiss,
    )
}

@Composable
internal fun StoryCloseFriendsEditor(
    app: AppContainer,
    onClose: () -> Unit,
    onNotice: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val friendState by app.friends.state.collectAsState()
    // Runs once when the editor enters composition and loads only if the friends store has never
    // finished a load.
    LaunchedEffect(Unit) { if (!friendState.loadedOnce) app.friends.load(context) }
    val abilities by StoriesConfigStore.state.collectAsState()
    // Seeded once from the store's current close friends, so later store updates do not overwrite
    // edits in progress.
    var selected by remember { mutableStateOf(abilities.closeFriends.toSet()) }
    var saving by remember { mutableStateOf(false) }
    // Back is ignored while a save runs, so the screen cannot close mid-request.
    BackHandler(onBack = { if (!saving) onClose() })
    // The empty pointerInput makes the overlay hit-testable, so taps do not fall through to the
    // viewer beneath.
    Box(
        Modifier
            .fillMaxSize()
            .background(Falcon.colors.chatsModal)
            .pointerInput(Unit) {}
            .statusBarsPadding(),
    ) {
        StoryFriendPicker(
            kind = StoryPickerKind.Close,
            friends = friendState.friends,
            loading = friendState.loading,
            checked = selected,
            onToggle = { id -> selected = if (id in selected) selected - id else selected + id },
            onBack = { if (!saving) onClose() },
            onSave = {
                saving = true
                scope.launch {
                    StoriesConfigStore.saveCloseFriends(app, selected.toList())
                        .onSuccess {
                            saving = false
                            onNotice(context.getString(R.string.storyview_menu_close_saved))
                            // The editor closes only after success; on failure it stays open with
                            // the selection intact, so the user can retry.
                            onClose()
                        }
                        .onFailure {
                            saving = false
                            onNotice(context.getString(R.string.storyview_menu_close_failed))
                        }
                }
            },
            saving = saving,
        )
    }
}
