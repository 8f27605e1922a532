/*
 * Shows a full-screen dialog for editing a custom chat theme, held as a draft copy of the starting
 * theme. Every edit replaces that draft, whether it is a typed name, a palette preset or a
 * background, and the preview tile at the top redraws from it. The save action is enabled only
 * while the draft reports itself valid. Saving stores the draft in a coroutine and closes the
 * dialog only after the store returns. Dismissing the dialog or going back closes it without
 * storing anything.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.LookBackground
import org.lorvavex.app.design.ThemeLook
import org.lorvavex.app.ui.chat.ThemeTile
import org.lorvavex.app.ui.common.SettingsGroup

/**
 * The editor of my own chat theme: its name, a preset palette ([EditorMessagesItem]) and the
 * background pattern ([EditorBackgroundItem]). Save stores it ([saveCustomTheme]) and applies it.
 */
@Composable
internal fun ThemeEditor(
    app: AppContainer,
    start: CustomTheme,
    haptics: HapticFeedback,
    onClose: () -> Unit,
) {
    val colors = Falcon.colors
    val scope = rememberCoroutineScope()
    // Keyed on start: a different starting theme resets the draft and drops the edits, while the
    // same start keeps them across recompositions.
    val draft = remember(start) { mutableStateOf(start) }
    // The one setter handed to both picker rows, so each item replaces the whole draft instead of
    // touching a single field.
    val update: (CustomTheme) -> Unit = { draft.value = it }
    // Turning off the platform default width lets the dialog cover the whole screen rather than
    // the narrower standard dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.surface)) {
            SettingsTopBar(stringResource(R.string.appearance_create_theme), onBack = onClose) {
                SettingsBarAction(stringResource(R.string.action_save), enabled = draft.value.isValid) {
                    // onClose runs in the same coroutine after saveCustomTheme returns, so the
                    // editor stays open while the theme is stored. If the save throws, the
                    // coroutine ends before onClose is reached.
                    scope.launch {
                        saveCustomTheme(app, draft.value)
                        onClose()
                    }
                }
            }
            Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
                // The preview uses the draft's own wallpaper when it has one, and otherwise the
                // built-in background of its base theme. The tile is never drawn as selected.
                ThemeTile(
                    ThemeLook(
                        draft.value.wallpaper?.let { LookBackground.Custom(it) } ?: LookBackground.Builtin(draft.value.baseTheme),
                        draft.value,
                    ),
                    draft.value.name,
                    selected = false,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    height = 160.dp,
                )
                SettingsGroup {
                    // Each keystroke copies the draft with the new name and leaves every other
                    // field as it was.
                    SettingsField(
                        value = draft.value.name,
                        onValueChange = { draft.value = draft.value.copy(name = it) },
                        placeholder = stringResource(R.string.appearance_theme_name),
                        modifier = Modifier.testTag("editor.name"),
                        showDivider = false,
                    )
                }
                Text(
                    stringResource(R.string.appearance_theme_colors).uppercase(),
                    Modifier.padding(start = 32.dp, top = 24.dp, bottom = 7.dp),
                    color = colors.textSecondary,
                    style = TextStyle(fontSize = 13.sp),
                )
                val presets = CustomTheme.presets
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are built by index (0 until presets.size). Each one receives the whole
                    // preset list, the shared setter, the current draft and its own index.
                    items(presets.size) { i -> EditorMessagesItem(presets, haptics, update, draft.value, i) }
                }
                Text(
                    stringResource(R.string.background_presets_a11y).uppercase(),
                    Modifier.padding(start = 32.dp, top = 24.dp, bottom = 7.dp),
                    color = colors.textSecondary,
                    style = TextStyle(fontSize = 13.sp),
                )
                val backgrounds = ChatBackground.entries
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Lists every built-in ChatBackground entry in declaration order, built by
                    // index in the same way as the palette row.
                    items(backgrounds.size) { i -> EditorBackgroundItem(backgrounds, draft.value, update, i) }
                }
            }
        }
    }
}
