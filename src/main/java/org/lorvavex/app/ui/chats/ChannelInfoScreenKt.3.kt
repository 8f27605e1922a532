package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.PillStyle

@Composable
private fun ChannelHeaderRow(
    onBack: () -> Unit,
    showEdit: Boolean,
    editing: Boolean,
    onEdit: () -> Unit,
    onEditMenu: () -> Unit,
    c: FalconColors,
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
        // Takes the free width so the edit pill sits at the far end while the back button stays at
        // the start.
        Spacer(Modifier.weight(1f))
        if (showEdit) {
            GoldPillButton(
                label = stringResource(R.string.chinfo_edit),
                onClick = if (usesChannelEditPage(editing)) onEdit else onEditMenu,
                height = 42.dp,
                contentPadding = PaddingValues(horizontal = 16.dp),
                iconStart = ImageVector.vectorResource(R.drawable.ic_edit_square),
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
    // Keyed on chatId only, so switching chats resets the state, and its first value is listed, so
    // a known type shows on the first frame.
    val t = remember(chatId) { mutableStateOf(listed) }
    LaunchedEffect(chatId, listed) {
        if (listed != null) {
            t.value = listed
            return@LaunchedEffect
        }
        // Keeps an already resolved type when listed turns null for the same chat, so no second
        // lookup runs.
        if (t.value != null) return@LaunchedEffect
        // A cache read failure counts as a miss and falls through to the API instead of ending the
        // effect.
        val local = runCatching { app.cache.loadChats() }.getOrNull()
            ?.firstOrNull { it.id == chatId }?.type
        if (local != null) {
            t.value = local
            return@LaunchedEffect
        }
        // A failed API call or a null type becomes "group", so the result is null only until this
        // lookup finishes.
        t.value = runCatching { app.api.chat(chatId).type }.getOrNull() ?: "group"
    }
    return t.value
}
