package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.RoundedCorner
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.NightMode
import org.lorvavex.app.ui.chat.chatTextSizes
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
    val appearance by app.preferences.appearance.collectAsState(initial = null)
    val textSize by app.preferences.chatTextSize.collectAsState(initial = null)
    val nightMode by app.preferences.nightMode.collectAsState(initial = NightMode.Off)
    // The slider follows the finger; the size is stored when it is let go.
    var dragging by remember { mutableFloatStateOf(Float.NaN) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.appearance_title), onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            SettingsGroup(header = stringResource(R.string.appearance_section_app_colors), footer = stringResource(R.string.appearance_app_colors_footer)) {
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
                val size = if (dragging.isNaN()) textSize ?: 16f else dragging
                Text(
                    stringResource(R.string.appearance_text_size_mark, size.toInt()),
                    Modifier.padding(start = 16.dp, top = 12.dp),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = size.sp),
                )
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
                KitRow(
                    title = stringResource(R.string.appearance_night),
                    icon = Icons.Outlined.DarkMode,
                    tint = colors.accent,
                    value = stringResource(nightMode.titleRes),
                    modifier = Modifier.testTag("appearance.nightMode"),
                    onClick = onOpenNightMode,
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
        }
    }
}
