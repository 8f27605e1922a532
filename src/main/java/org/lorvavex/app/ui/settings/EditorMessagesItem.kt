/*
 * Renders one theme preset as a clickable tile in the theme editor's lazy list, previewed with the
 * preset's own look. The title comes from a string resource when CustomTheme.presetTitleRes
 * returns one for the preset id, and otherwise from the preset's stored name. The tile is never
 * shown as selected, and it carries a test tag built from the preset id.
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
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.ThemeLook
import org.lorvavex.app.ui.chat.ThemeTile

@Composable
internal fun LazyItemScope.EditorMessagesItem(
    items: List<CustomTheme>,
    haptics: HapticFeedback,
    update: (CustomTheme) -> Unit,
    draft: CustomTheme,
    index: Int,
) {
    val preset = items[index]
    ThemeTile(
        look = preset.look,
        title = CustomTheme.presetTitleRes(preset.id)?.let { stringResource(it) }
            ?: preset.name,
        selected = false,
        modifier = Modifier.width(66.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(
                role = Role.Button,
                onClick = remember(haptics, update, preset, draft) {
                    // Tapping plays a tap haptic and hands update the preset with the draft's id
                    // and name. The handler is remembered on all four inputs, so a new one is
                    // built only when one of them changes.
                    EditorPresetSelect(haptics, update, preset, draft)
                },
            )
            .testTag("editor.preset.${preset.id}"),
        height = 74.dp,
    )
}
