package org.lorvavex.app.ui.stories

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.lorvavex.app.data.StoryGroup

@Composable
private fun StoriesBar(vm : MainViewModel, open: (StoryGroup?) -> Unit ) {
    // The State object is kept, not only its value, so the click lambda below can be remembered
    // with a stable key and still read the upload state current at tap time.
    val uploadState = vm.storyUploadState.collectAsStateWithLifecycle()
    val upload by uploadState
    // Holds the exact Failed instance that was tapped, so retry or cancel acts on that upload even
    // if the upload state changes while the dialog is open.
    val failedDialog = remember { mutableStateOf<StoryUpload.Failed?>(null) }
    var showList by remember { mutableStateOf(false) }
    // The picker caps the selection at 8 items; cancelling returns an empty list, which posts
    // nothing.
    val pick = rememberLauncherForActivityResult(PickMultipleVisualMedia(8)) { uris ->
        if (uris.isNotEmpty()) vm.postStory(uris)
    }
    if (showList) {
        MyStoriesDialog(
            stories = vm.myStories,
            hiddenMe = vm.hiddenMeSet(),
            vm = vm,
            onDismiss = { showList = false },
        )
    }
    failedDialog.value?.let { fail ->
        AlertDialog(
            onDismissRequest = { failedDialog.value = null },
            confirmButton = { TextButton(onClick = { failedDialog.value = null; fail.retry() }) { Text(tr("story.retry")) } },
            dismissButton = { TextButton(onClick = { failedDialog.value = null; fail.cancel() }) { Text(tr("story.cancel")) } },
            title = { Text(tr("story.failed")) },
        )
    }
    val mine = vm.storyGroups.firstOrNull { it.user.id == vm.mySnap().userId }
    // The own group is kept out of this list, so it never shows twice; the own bubble shows even
    // without a group.
    val others = vm.storyGroups.filter { it.user.id != vm.mySnap().userId }
    val onAdd = { pick.launch(PickVisualMediaRequest(PickVisualMedia.ImageAndVideo)) }
    val myId = vm.mySnap().userId
    val myName = vm.mySnap().displayName
    val myAvatar = vm.mySnap().avatarUrl
    val myLabel = tr("story.mine")
    val myRing = StoryRing.Mine
    val scroll = rememberScrollState()
    val compact = soft()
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
                when (val current = upload) {
                    is StoryUpload.Failed -> failedDialog.value = current
                    StoryUpload.Preparing,
                    StoryUpload.Uploading -> Unit
                    null -> {
                        if (mine != null && mine.stories.isNotEmpty()) {
                            open(mine)
                        } else {
                            onAdd()
                        }
                    }
                }
            }
        }
        StoryBubble(myId, myName, myAvatar, myLabel, myRing, myOnClick, "story.mine")
        others.forEach { g ->
            val onClick = androidx.compose.runtime.remember(open, g) { { open(g) } }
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
        AddStoryBubble(onAdd)
    }
}
