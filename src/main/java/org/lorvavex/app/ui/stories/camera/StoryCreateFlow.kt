/*
 * Runs story creation in a single black full-screen box. While no shot exists the camera is shown.
 * A captured shot swaps in the editor, and a finished story from the editor opens the publish
 * sheet on top. The stories config is fetched once, and a failed fetch leaves it null for the
 * sheet. Leaving the editor deletes a captured photo or video file, and dismissing the sheet
 * deletes the overlay file.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PendingStory
import org.lorvavex.app.data.StoriesConfig
import org.lorvavex.app.media.StoryFiles
import org.lorvavex.app.ui.stories.editor.StoryEditorScreen
import org.lorvavex.app.ui.stories.publish.StoryPublishSheet

/**
 * Dark create flow: shoot → edit → publish. Нижняя шторка публикации лежит ПОВЕРХ
 * редактора.
 */
@Composable
fun StoryCreateFlow(app: AppContainer, onClose: () -> Unit) {
    var shot by remember { mutableStateOf<StoryShot?>(null) }
    var ready by remember { mutableStateOf<PendingStory?>(null) }
    var config by remember { mutableStateOf<StoriesConfig?>(null) }
    // runCatching turns any failure of the config request into null, so the flow keeps working
    // without config.
    LaunchedEffect(Unit) { config = runCatching { app.api.storiesConfig() }.getOrNull() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Copying the delegated state into a local val allows the smart casts below and gives the
        // callbacks a fixed shot.
        val current = shot
        if (current == null) {
            StoryCameraScreen(app, onShot = { shot = it }, onClose = onClose)
        } else {
            StoryEditorScreen(
                app = app,
                shot = current,
                startsWithText = current is StoryShot.Background,
                onBack = {
                    when (current) {
                        is StoryShot.Photo -> StoryFiles.remove(current.file.path)
                        is StoryShot.Video -> StoryFiles.remove(current.file.path)
                        is StoryShot.Background -> Unit
                    }
                    shot = null
                },
                onReady = { ready = it },
            )
        }
        // This is drawn after the editor in the same Box, so it sits on top. Since shot stays set,
        // dismissing the sheet returns to the editor.
        ready?.let { pending ->
            StoryPublishSheet(
                container = app,
                pending = pending,
                config = config,
                onDismiss = { StoryFiles.remove(pending.overlayPath); ready = null },
                onClose = onClose,
            )
        }
    }
}
