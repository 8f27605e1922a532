/*
 * Renders one built-in chat background as a selectable theme tile in a lazy grid. The grid calls
 * invoke once per index. The tile shows as selected when its key equals the selected string, and a
 * tap plays haptic feedback before passing that key to pickChatTheme with the target and
 * container.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.LookBackground
import org.lorvavex.app.design.ThemeLook
import org.lorvavex.app.ui.chat.ThemeTile

internal class ChatThemeTileItem(
    private val items: List<Any?>,
    private val selected: String?,
    private val tileShape: RoundedCornerShape,
    private val haptics: HapticFeedback,
    private val target: ThemeTarget,
    private val app: AppContainer,
    private val chatState: MutableState<String>,
    private val onPickChat: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every index routed here must hold a ChatBackground, because any other item type fails
        // this cast with a ClassCastException.
        val back = items[index] as ChatBackground
        // For example, id "sand" gives "b:sand". The same string is compared with selected and
        // handed to pickChatTheme.
        val key = "b:${back.id}"
        ThemeTile(
            look = ThemeLook(background = LookBackground.Builtin(back)),
            title = stringResource(back.titleRes),
            selected = selected == key,
            modifier = Modifier
                .clip(tileShape)
                .clickable(role = Role.RadioButton) {
                    // Feedback fires before the pick. The callback given to pickChatTheme forwards
                    // only non-null picks to onPickChat.
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // The target decides where the theme applies: the app, a category or this chat.
                    pickChatTheme(haptics, target, app, { picked -> if (picked != null) onPickChat(picked) }, androidx.compose.runtime.mutableStateOf(null), key)
                }
                .testTag("themes.${back.id}"),
        )
    }
}
