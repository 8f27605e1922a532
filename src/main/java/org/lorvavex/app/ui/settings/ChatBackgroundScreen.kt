/*
 * Lets the user choose the chat background: a built-in preset colour, or a gallery photo with
 * brightness and blur sliders. A photo goes through three steps: the picker returns a uri,
 * importPhotoWallpaper turns it into a file path in pending, and the Apply action hands that path
 * to savePhotoWallpaper. The screen's local states (importing, failed, pending, applied,
 * brightness, blur) are passed as state objects to these helpers, so the helpers and the UI share
 * them. The sliders and Apply appear only while pending holds a path. Presets and removal go
 * through their own helpers and never touch pending.
 */
package org.lorvavex.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow as KitRow

/**
 * Chat background: a built-in preset, or a photo from the gallery with its brightness and blur.
 * A picked photo is kept only once applied ([PhotoWallpaperDisposeEffect]).
 */
@Composable
fun ChatBackgroundScreen(container: AppContainer, onBack: () -> Unit, onOpenAppearance: () -> Unit = {}) {
    val app = container
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Starts as null until the preferences flow emits, so for that moment no preset row shows as
    // selected.
    val current by app.preferences.chatBackground.collectAsState(initial = null)

    // importing stops a second pick while one is running, and failed swaps the footer text.
    // pending holds the imported photo's path and controls whether Apply and the sliders are
    // shown. applied is handed to both the save and the dispose step.
    val importing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<String?>(null) }
    val applied = remember { mutableStateOf(false) }
    // Brightness starts at 100, the top of its slider's 20..100 range. Blur starts at 0, the
    // bottom of its 0..25 range.
    val brightness = remember { mutableIntStateOf(100) }
    val blur = remember { mutableIntStateOf(0) }
    // Runs once, when the screen leaves composition. It passes the applied and pending state
    // objects themselves, so the dispose step reads their values at that moment, not at first
    // composition.
    DisposableEffect(Unit) { onDispose { PhotoWallpaperDisposeEffect(context, applied, pending).dispose() } }

    // The picker returns a null uri when the user backs out, and in that case nothing is imported.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { importPhotoWallpaper(context, uri, importing, failed, pending) }
    }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        // The trailing slot adds the Apply action only when a photo is pending, and it captures
        // that path for the save.
        SettingsTopBar(stringResource(R.string.settings_chat_background), onBack = onBack) {
            val file = pending.value
            if (file != null) {
                SettingsBarAction(stringResource(R.string.background_apply)) {
                    // The brightness, blur and applied states and onBack are passed along, so the
                    // save step reads the current slider values and can mark the photo as applied.
                    scope.launch { savePhotoWallpaper(app, file, haptics, onBack, brightness, blur, applied) }
                }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            // The footer shows the failure text while failed is set, and the normal hint
            // otherwise.
            SettingsGroup(footer = stringResource(if (failed.value) R.string.wallpaper_failed else R.string.wallpaper_footer)) {
                // The title changes to the "pick another" wording once a photo is pending.
                KitRow(
                    title = stringResource(if (pending.value == null) R.string.wallpaper_pick else R.string.wallpaper_pick_other),
                    icon = Icons.Outlined.Image,
                    tint = colors.accent,
                    modifier = Modifier.testTag("background.photo"),
                    onClick = if (importing.value) null else ({
                        // While importing is true the row gets no click handler, so the picker can
                        // only be launched when no import is in progress. ImageOnly limits the
                        // system picker to images.
                        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }),
                )
                // Removal runs clearPhotoWallpaper directly and does not touch pending. Any
                // pending photo stays in local state until the screen is left.
                KitRow(
                    title = stringResource(R.string.wallpaper_remove),
                    icon = Icons.Outlined.Image,
                    tint = colors.danger,
                    destructive = true,
                    modifier = Modifier.testTag("background.removePhoto"),
                    onClick = { scope.launch { clearPhotoWallpaper(app, haptics, onBack) } },
                    showDivider = false,
                )
            }
            // The brightness and blur controls exist only while an imported photo waits to be
            // applied.
            if (pending.value != null) {
                SettingsGroup(footer = stringResource(R.string.wallpaper_dim_footer)) {
                    Text(stringResource(R.string.wallpaper_brightness), Modifier.padding(start = 16.dp, top = 12.dp), color = colors.textPrimary, style = TextStyle(fontSize = 15.sp))
                    // Slider values are floats and are stored with toInt, which truncates: a drag
                    // to 57.8 stores 57.
                    Slider(brightness.intValue.toFloat(), { brightness.intValue = it.toInt() }, Modifier.padding(horizontal = 16.dp), valueRange = 20f..100f)
                    Text(stringResource(R.string.wallpaper_blur), Modifier.padding(start = 16.dp), color = colors.textPrimary, style = TextStyle(fontSize = 15.sp))
                    // Blur uses the same float-to-int truncation, over 0..25.
                    Slider(blur.intValue.toFloat(), { blur.intValue = it.toInt() }, Modifier.padding(horizontal = 16.dp), valueRange = 0f..25f)
                }
            }
            // The row for the preset that equals the stored background is marked selected. Each
            // swatch shows the preset's dark or light colour to match the current theme.
            SettingsGroup(header = stringResource(R.string.background_presets_a11y)) {
                // The divider is dropped only after the last entry. With N presets, index N-1
                // equals lastIndex and gets none.
                ChatBackground.entries.forEachIndexed { i, bg ->
                    ChoiceRow(
                        title = stringResource(bg.titleRes),
                        selected = bg == current,
                        modifier = Modifier.testTag("background.preset.${bg.id}"),
                        leading = {
                            Box(
                                Modifier.size(22.dp).clip(RoundedCornerShape(6.dp))
                                    .background(Color(if (colors.isDark) bg.dark else bg.light)),
                            )
                        },
                        showDivider = i < ChatBackground.entries.lastIndex,
                    ) { scope.launch { pickBuiltinTheme(app, bg) } }
                }
            }
            // Leads on to the general appearance screen through the caller's callback.
            SettingsGroup {
                KitRow(
                    title = stringResource(R.string.appearance_title),
                    icon = Icons.Outlined.Palette,
                    tint = colors.accent,
                    onClick = onOpenAppearance,
                    showDivider = false,
                )
            }
        }
    }
}
