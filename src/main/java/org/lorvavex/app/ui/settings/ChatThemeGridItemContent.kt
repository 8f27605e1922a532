/*
 * Renders one custom chat theme in a lazy grid as a selectable tile with its own context menu. A
 * tap writes the theme's key into the shared chat delegate and also passes it to onPickChat. A
 * long press stores the theme id in menuFor, and the menu is shown while menuFor holds this id.
 * The menu actions then work through the shared menuFor, editing and deleting states.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.ui.chat.ThemeTile
import org.lorvavex.app.ui.common.FalconMenu

@Composable
fun LazyGridItemScope.ChatThemeGridItemContent(
    items: List<CustomTheme>,
    index: Int,
    selected: String,
    tileShape: RoundedCornerShape,
    haptics: HapticFeedback,
    chatDelegate: MutableState<String>,
    onPickChat: (String) -> Unit,
    menuFor: MutableState<String?>,
    context: Context,
    editing: MutableState<Pair<CustomTheme, Boolean>?>,
    deleting: MutableState<CustomTheme?>
) {
    // The index must lie within items, or the lookup throws.
    val theme = items[index]
    // Selection key of a custom theme.
    val key = "c:" + theme.id
    Box {
        // The tile shows as selected when selected equals the key. For example, theme id "7" gives
        // the key "c:7".
        ThemeTile(
            theme.look,
            theme.name,
            selected == key,
            Modifier
                .clip(tileShape)
                .combinedClickable(
                    role = Role.RadioButton,
                    onLongClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuFor.value = theme.id
                    },
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        chatDelegate.value = key
                        onPickChat(key)
                    }
                )
                .testTag("themes.custom." + theme.id)
        )
        // Dismissing the menu clears menuFor, which hides the menu on the next composition.
        FalconMenu(menuFor.value == theme.id, { menuFor.value = null }) {
            ChatThemeMenuContent(theme, context, menuFor, editing, deleting)
        }
    }
}
