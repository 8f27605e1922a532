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

private const val TICK_MS = 50L

private const val STILL_MS = 5_000

internal val DRAG_THRESHOLD = 120.dp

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
    val scroll = rememberScrollState()
    // Collected as state so the ring and label recompose whenever the upload changes.
    val uploadState = StoryUpdates.upload.collectAsState()
    val failedState = remember { mutableStateOf<StoryUpload.Failed?>(null) }

    val upload = uploadState.value
    // Order sets precedence: a failed upload outranks one in progress, which outranks an existing
    // story of the user's own. With no own story and no upload, the ring shows Viewed.
    val ring = when {
        upload is StoryUpload.Failed -> StoryRing.Failed
        upload != null -> StoryRing.Uploading
        mine != null -> StoryRing.Unviewed
        else -> StoryRing.Viewed
    }
    // Unviewed and Viewed share the plain label; only an active or failed upload changes the text.
    val mineLabel = when (ring) {
        StoryRing.Failed -> stringResource(R.string.stories_not_sent)
        StoryRing.Uploading -> stringResource(R.string.stories_uploading)
        else -> stringResource(R.string.stories_mine)
    }
    val short = isShortWindow()
    val height = if (short) scaledDp(108.dp, 128.dp) else scaledDp(132.dp, 154.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        CapFontScale(1.24f) {
            CompositionLocalProvider(
                LocalStoryBubble provides if (short) 56.dp else storyBubbleSize,
            ) {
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
            subtitle = failed.reason,
        )
    }
}

/**
 * The action runs before the sheet is dismissed.
 */
private fun retryUpload(failed: StoryUpload.Failed, failedState: MutableState<StoryUpload.Failed?>) { failed.retry(); clearFailed(failedState, failed) }

private fun cancelUpload(failed: StoryUpload.Failed, failedState: MutableState<StoryUpload.Failed?>) { failed.cancel(); clearFailed(failedState, failed) }

/**
 * Clears only if the sheet still shows this same failure, so a newer failure placed there in the
 * meantime stays visible.
 */
private fun clearFailed(failedState: MutableState<StoryUpload.Failed?>, failed: StoryUpload.Failed) { if (failedState.value == failed) failedState.value = null }
