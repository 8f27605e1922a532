/*
 * Shows the appearance settings as one three-column lazy grid. Full-width items hold the app
 * colour choice, the chat text size slider, rows that open night mode, chat background, bubble
 * corners and app icon, and the chat theme header. Built-in background tiles and the user's custom
 * theme tiles then fill single cells, followed by a create-theme row and a footer. Values come
 * from preference flows collected as state, and changes are written back in a coroutine scope tied
 * to the screen. The editing and deleting states, handed to the tiles, open the theme editor and a
 * delete confirmation sheet drawn after the grid.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material.icons.outlined.RoundedCorner
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.NightMode
import org.lorvavex.app.ui.chat.chatTextSizes
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow as KitRow

/**
 * Appearance: the app theme (system, dark, light), the chat text size, and the ways on to
 * night mode, bubble corners and the app icon.
 */
@Composable
fun AppearanceScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenNightMode: () -> Unit,
    onOpenBubbleStyle: () -> Unit,
    onOpenAppIcon: () -> Unit,
) {
    val app = container
    val colors = Falcon.colors
    val scope = rememberCoroutineScope()
    // Null until the flow emits, so no app colour row shows as picked on the first frame.
    val appearance by app.preferences.appearance.collectAsState(initial = null)
    // Null until loaded; the size shown below then falls back to 16.
    val textSize by app.preferences.chatTextSize.collectAsState(initial = null)
    val nightMode by app.preferences.nightMode.collectAsState(initial = NightMode.Off)
    val context = LocalContext.current
    val tab = org.lorvavex.app.ui.common.LocalTabContext.current
    val haptics = LocalHapticFeedback.current
    // Also null until loaded; the custom list is then empty and only the built-in tiles show.
    val themes by app.preferences.themeSettings.collectAsState(initial = null)
    val customThemes: List<CustomTheme> = themes?.customThemes.orEmpty()
    // The tile that shows as picked: my own theme when one is set, else the built-in background.
    val selected = themes?.let { s -> s.customThemeId?.let { "c:$it" } ?: "b:${s.chatBackground.id}" }.orEmpty()
    val tileShape = remember { RoundedCornerShape(14.dp) }
    val chatDelegate = remember { mutableStateOf("") }
    // menuFor, editing and deleting are handed to every custom tile, so one tile's action can open
    // its menu, the editor or the delete sheet below.
    val menuFor = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Pair<CustomTheme, Boolean>?>(null) }
    val deleting = remember { mutableStateOf<CustomTheme?>(null) }
    // The slider follows the finger; the size is stored when it is let go.
    var dragging by remember { mutableFloatStateOf(Float.NaN) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.appearance_title), onBack = onBack)
        // The grid has three columns. Items spanning maxLineSpan take a whole row, and each theme
        // tile takes one cell.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(bottom = 24.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
          item(span = { GridItemSpan(maxLineSpan) }) { Column {
            SettingsGroup(header = stringResource(R.string.appearance_section_app_colors), footer = stringResource(R.string.appearance_app_colors_footer)) {
                // Only the last option has no divider: with n entries, index n−1 lacks one. A tap
                // saves through setAppearance, and the checkmark moves only when the flow emits
                // the new value.
                Appearance.entries.forEachIndexed { i, option ->
                    ChoiceRow(
                        title = stringResource(option.titleRes),
                        selected = option == appearance,
                        modifier = Modifier.testTag("appearance.theme.${option.id}"),
                        showDivider = i < Appearance.entries.lastIndex,
                    ) { scope.launch { setAppearance(app, option) } }
                }
            }
            SettingsGroup(header = stringResource(R.string.appearance_section_text)) {
                // NaN means no drag is under way, so the stored size shows, or 16 before it loads.
                // During a drag the finger's value shows, and the label's own font size follows it
                // live.
                val size = if (dragging.isNaN()) textSize ?: 16f else dragging
                Text(
                    stringResource(R.string.appearance_text_size_mark, size.toInt()),
                    Modifier.padding(start = 16.dp, top = 12.dp),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = size.sp),
                )
                // onValueChangeFinished reads the dragged value before resetting it to NaN, and
                // saves only when a value was dragged. The step count is the span minus one, so
                // every whole size is a stop: a range of 12 to 24 gives 11 steps and 13 stops.
                Slider(
                    value = size,
                    onValueChange = { dragging = it },
                    onValueChangeFinished = {
                        val picked = dragging
                        dragging = Float.NaN
                        if (!picked.isNaN()) scope.launch { setChatTextSize(app, picked) }
                    },
                    valueRange = chatTextSizes,
                    steps = (chatTextSizes.endInclusive - chatTextSizes.start).toInt() - 1,
                    modifier = Modifier.padding(horizontal = 16.dp).testTag("appearance.textSize"),
                )
            }
            SettingsGroup {
                // The value shows the current night mode's title, which is Off until the flow
                // emits.
                KitRow(
                    title = stringResource(R.string.appearance_night),
                    icon = Icons.Outlined.DarkMode,
                    tint = colors.accent,
                    value = stringResource(nightMode.titleRes),
                    modifier = Modifier.testTag("appearance.nightMode"),
                    onClick = onOpenNightMode,
                )
                KitRow(
                    title = stringResource(R.string.settings_chat_background),
                    icon = Icons.Outlined.Wallpaper,
                    tint = colors.accent,
                    modifier = Modifier.testTag("appearance.background"),
                    // Not in the tab's own table: it opens on the app's graph.
                    onClick = { tab.navigate("chat-background") },
                )
                KitRow(
                    title = stringResource(R.string.appearance_corners),
                    icon = Icons.Outlined.RoundedCorner,
                    tint = colors.accent,
                    modifier = Modifier.testTag("appearance.corners"),
                    onClick = onOpenBubbleStyle,
                )
                KitRow(
                    title = stringResource(R.string.appicon_title),
                    icon = Icons.Outlined.Apps,
                    tint = colors.accent,
                    modifier = Modifier.testTag("appearance.appIcon"),
                    onClick = onOpenAppIcon,
                    showDivider = false,
                )
            }
            // The chat theme header belongs to the first full-width item, so it sits directly
            // above the tile cells.
            Text(
                stringResource(R.string.appearance_section_chat_theme).uppercase(),
                Modifier.padding(start = 32.dp, top = 24.dp, bottom = 4.dp),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp),
            )
          } }
            // Built-in backgrounds, then my own themes; a tap applies one to every chat, a long
            // press on my own opens its menu.
            val builtins: List<Any?> = ChatBackground.entries
            // ChatThemeTileItem returns a composable that takes the item scope and index, and it
            // is called at once for tile i. Picks apply to ThemeTarget.All.
            items(builtins.size) { i ->
                Column(Modifier.padding(horizontal = 4.dp)) {
                    ChatThemeTileItem(builtins, selected, tileShape, haptics, ThemeTarget.All, app, chatDelegate, { })(this@items, i)
                }
            }
            // Custom themes follow the built-ins. A tap goes to pickChatTheme for every chat, with
            // a no-op callback and a fresh state holder on each call.
            items(customThemes.size) { i ->
                Column(Modifier.padding(horizontal = 4.dp)) {
                    ChatThemeGridItemContent(
                        customThemes, i, selected, tileShape, haptics, chatDelegate,
                        { ref -> pickChatTheme(haptics, ThemeTarget.All, app, { }, mutableStateOf(null), ref) },
                        menuFor, context, editing, deleting,
                    )
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                SettingsGroup {
                    // Opens the editor on a new theme named from the default string, paired with
                    // false.
                    KitRow(
                        title = stringResource(R.string.appearance_create_theme),
                        icon = Icons.Outlined.Palette,
                        tint = colors.accent,
                        modifier = Modifier.testTag("appearance.createTheme"),
                        onClick = { editing.value = CustomTheme.fresh(context.getString(R.string.appearance_my_theme_default)) to false },
                        showDivider = false,
                    )
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    stringResource(R.string.appearance_chat_theme_footer),
                    Modifier.padding(horizontal = 32.dp),
                    color = colors.textSecondary,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
        }
    }

    // The editor shows while editing holds a theme, and closing it clears that state.
    editing.value?.let { (theme, _) ->
        ThemeEditor(app, theme, haptics, onClose = { editing.value = null })
    }

    deleting.value?.let { theme ->
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(stringResource(R.string.action_delete), destructive = true) {
                    // Cleared first so the sheet closes at once while the deletion runs in the
                    // screen's scope.
                    deleting.value = null
                    scope.launch { app.preferences.deleteCustomTheme(theme.id) }
                },
            ),
            onDismiss = { deleting.value = null },
            title = stringResource(R.string.themes_delete_title),
            message = stringResource(R.string.themes_delete_message, theme.name),
        )
    }
}
