/*
 * Shows the signed-in user's kept-on-profile stories as a grid. The list is loaded when the screen
 * first appears and again each time the story viewer closes. All screen state lives in remembered
 * values: the loaded list, a load error, the story picked for removal and the position the viewer
 * opens at. Long-press opens a confirm sheet whose destructive action calls the API and drops that
 * story locally. Tapping sets the viewer index, which overlays a viewer starting at that story.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.profile.ProfileStoriesEmpty
import org.lorvavex.app.ui.profile.ProfileStoriesGrid
import org.lorvavex.app.ui.stories.StoryViewer

/**
 * Manage stories kept on the current user's profile. "Remove" turns off keep-on-profile for a
 * story and drops it from the grid; tapping a story opens the viewer from that position.
 */
@Composable
fun ProfileStoriesScreen(app: AppContainer, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val palette = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means nothing has loaded yet, which is different from an empty list; the when-branches
    // below rely on this to choose between the spinner and the empty state.
    val stories = remember { mutableStateOf<List<Story>?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val removeTarget = remember { mutableStateOf<Story?>(null) }
    val viewerIndex = remember { mutableStateOf<Int?>(null) }
    val me by app.me.collectAsState()

    suspend fun load() {
        val myId = app.tokens.currentUserId()
        // With no current user id the list becomes empty instead of staying null, so the screen
        // shows the empty state rather than loading forever.
        if (myId == null) {
            stories.value = emptyList()
            return
        }
        // An error is stored only while nothing has loaded, so a failed reload after the viewer
        // closes keeps the old grid and shows no error. A success clears any earlier error.
        runCatching { app.api.profileStories(myId) }
            .onSuccess {
                stories.value = it
                failure.value = null
            }
            .onFailure { if (stories.value == null) failure.value = it.explain(context.getString(R.string.error_load)) }
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(title = stringResource(R.string.settings_profile_stories), onBack = onBack)

        val loaded = stories.value
        when {
            // The error block appears only before any list has loaded, and its retry runs the same
            // load.
            loaded == null && failure.value != null -> ErrorBlock(
                text = failure.value!!,
                onRetry = { load() },
            )
            loaded == null -> LoadingCenter()
            loaded.isEmpty() -> ProfileStoriesEmpty()
            else -> {
                SettingsHeaderText(
                    stringResource(R.string.profile_stories_header),
                    modifier = Modifier.padding(top = 12.dp),
                )
                ProfileStoriesGrid(
                    stories = loaded,
                    mine = true,
                    onOpen = { p -> viewerIndex.value = p },
                    onLongPress = { s -> removeTarget.value = s },
                )
            }
        }
    }

    // The sheet stays open while a target is set. Clearing the target first closes it before the
    // network call finishes.
    removeTarget.value?.let { story ->
        val errorMessage = stringResource(R.string.common_failed_check_connection)
        FalconConfirmSheet(
            title = stringResource(R.string.profile_stories_remove_q),
            actions = listOf(
                ConfirmAction(title = stringResource(R.string.profile_stories_remove), destructive = true) {
                    removeTarget.value = null
                    scope.launch {
                        // On success the story is filtered out by id without a refetch. On failure
                        // the list is left unchanged and a notice shows the explained error,
                        // falling back to the message above.
                        runCatching { app.api.setStoryKeepOnProfile(story.id, keepOnProfile = false) }
                            .onSuccess { stories.value = stories.value?.filterNot { it.id == story.id } }
                            .onFailure { Notices.show(it.explain(errorMessage)) }
                    }
                },
            ),
            onDismiss = { removeTarget.value = null },
        )
    }

    val myUser = me
    val openAt = viewerIndex.value
    val loaded = stories.value
    // The viewer waits for the user profile and a valid index. An index left over after removals
    // can pass the list's end: index 4 with four stories left (lastIndex 3) shows nothing.
    if (openAt != null && loaded != null && myUser != null && openAt <= loaded.lastIndex) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Only stories from the tapped one onward are passed in. Tapping position 2 of five
            // gives items 2 to 4, so earlier ones are not reachable in the viewer. Closing clears
            // the index and reloads the list.
            StoryViewer(
                app = app,
                group = StoryGroup(
                    user = UserBasic(
                        id = myUser.id,
                        username = myUser.username,
                        displayName = myUser.displayName,
                        avatar = myUser.avatar,
                    ),
                    stories = loaded.subList(openAt, loaded.size),
                    hasUnviewed = false,
                ),
                myId = myUser.id,
                onClose = { viewerIndex.value = null; scope.launch { load() } },
            )
        }
    }
}
