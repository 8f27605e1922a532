/*
 * Loads the chat and the current user id once per chat id. It hands the tabbed media list
 * callbacks that record which item to open, and overlays a viewer for each of the three open
 * states that is set. Protection for each item is worked out from the loaded chat and user id at
 * the moment the list asks.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ContentProtection
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconTopBar
import org.lorvavex.app.ui.media.FileOpenScreen
import org.lorvavex.app.ui.media.ImageViewer
import org.lorvavex.app.ui.media.VideoPlayerScreen
import org.lorvavex.app.ui.profile.ProfileMediaTabs

/**
 * The media, files and links sent in [chatId], opened in their viewers under the chat's content
 * protection.
 */
@Composable
fun SharedMediaScreen(container: AppContainer, chatId: String, onBack: () -> Unit, onOpenMessage: (String) -> Unit) {
    val colors = Falcon.colors
    // Stays null until the chat loads, and for good if the request fails. Protection is then asked
    // with a null chat.
    var chat by remember { mutableStateOf<Chat?>(null) }
    var myId by remember { mutableStateOf<String?>(null) }
    // Each non-null state shows its viewer over the list. The three states are independent, so
    // more than one can be set, and later ones draw on top.
    var imagesOpen by remember { mutableStateOf<ImagesOpen?>(null) }
    var videoOpen by remember { mutableStateOf<MediaOpen?>(null) }
    var fileOpen by remember { mutableStateOf<MediaOpen?>(null) }
    LaunchedEffect(chatId) {
        myId = container.tokens.currentUserId()
        // A failed chat request is swallowed and only leaves chat null.
        chat = runCatching { container.api.chat(chatId) }.getOrNull()
    }
    // A Box, so the viewers below fill the screen over the column instead of stacking under it.
    Box(Modifier.fillMaxSize().background(colors.surface).testTag("shared.screen")) {
        Column(Modifier.fillMaxSize()) {
            FalconTopBar(onBack = onBack, title = {
                Text(
                    stringResource(R.string.chat_shared_media),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
            })
            ProfileMediaTabs(
                container,
                chatId,
                onOpenImage = { items, index, guard -> imagesOpen = ImagesOpen(items, index, guard) },
                onOpenVideo = { item, protectedIn -> videoOpen = MediaOpen(item, protectedIn) },
                onOpenFile = { item, protectedIn -> fileOpen = MediaOpen(item, protectedIn) },
                protectionOf = { m -> ContentProtection.protectedIn(m, chat, myId) },
            )
        }
        imagesOpen?.let { open -> ImageViewer(open.list, open.index, { imagesOpen = null }, open.guard) }
        // The player learns only whether the item is protected, while the file screen gets the
        // protection value itself.
        videoOpen?.let { open -> VideoPlayerScreen(open.item, container.files, { videoOpen = null }, open.protectedIn != null) }
        // Each viewer's close callback clears its own state, which removes that viewer from
        // composition.
        fileOpen?.let { open -> FileOpenScreen(open.item, container.files, { fileOpen = null }, open.protectedIn) }
    }
}
