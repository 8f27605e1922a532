/*
 * Renders one built-in chat background as a tappable tile in the theme editor's lazy list,
 * previewed together with the current draft theme. Tapping sends update a copy of the draft with
 * the wallpaper cleared and the base set to this background's id.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.LookBackground
import org.lorvavex.app.design.ThemeLook
import org.lorvavex.app.ui.chat.ThemeTile

@Composable
internal fun LazyItemScope.EditorBackgroundItem(
    items: List<ChatBackground>,
    draft: CustomTheme,
    update: (CustomTheme) -> Unit,
    index: Int,
) {
    val bg = items[index]
    val title = stringResource(bg.titleRes)
    // A draft that still has a wallpaper leaves every built-in tile unselected, even when its base
    // matches. The click handler is remembered per update, draft and background, so it is rebuilt
    // whenever any of them changes.
    ThemeTile(
        look = ThemeLook(LookBackground.Builtin(bg), draft),
        title = title,
        selected = draft.wallpaper == null && draft.base == bg.id,
        modifier = Modifier.width(66.dp).clip(RoundedCornerShape(14.dp)).clickable(
            role = Role.RadioButton,
            onClick = remember(update, draft, bg) {
                { update(draft.copy(wallpaper = null, base = bg.id)) }
            },
        ),
        height = 74.dp,
    )
}
