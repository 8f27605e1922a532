/*
 * Renders the picker that sets the sound for one notification kind. The current choice is read
 * from the settings store's state, and it is marked in two groups of rows built from the system
 * sound list and the own sound list. Tapping a row plays a preview. If the tapped sound differs
 * from the current one, the row's handler writes it back through the store in a coroutine and
 * shows a notice if that save fails. Lifecycle effects refresh the ringer hint on resume, reload
 * the settings once and stop any preview when the screen leaves the composition.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.push.NotificationSounds
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup

/**
 * The notification-sound picker for one notification kind.
 */
@Composable
fun NotificationSoundScreen(
    app: AppContainer,
    kindId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()

    val store = app.notificationSettings
    val settings by store.state.collectAsState()
    // The kind id is parsed again only when kindId changes, not on each recomposition.
    val id = remember(kindId) { NotificationKindId.of(kindId) }
    // This is derived from the collected state on every emission, so the checked row follows the
    // store after a load or a save without any local copy of the choice.
    val selected = settings.of(id).sound

    // Re-read the ringer state on every resume; `remember` alone reads it only once.
    var volumeOff by remember { mutableStateOf(NotificationSounds.volumeOff(context)) }
    LifecycleResumeEffect(Unit) {
        volumeOff = NotificationSounds.volumeOff(context)
        // There is nothing to undo on pause, but the effect block must end with this call.
        onPauseOrDispose { }
    }

    // Reload the settings when the screen is shown.
    LaunchedEffect(Unit) { store.load() }

    // Leaving the picker must never leave a sound playing.
    DisposableEffect(Unit) { onDispose { NotificationSounds.stop() } }

    // The haptic and the preview run on every tap, so tapping the current sound plays it again.
    // Only the store write is skipped when the choice is unchanged.
    fun pick(chosen: String) {
        FalconHaptics.tap(haptic)
        NotificationSounds.preview(context, chosen)
        if (chosen == selected) return
        scope.launch {
            // The transform copies just this kind's entry with the new sound, keeping its other
            // fields and every other kind. A false result from update is treated as a failed save.
            val saved = store.update { current -> current.with(id, current.of(id).copy(sound = chosen)) }
            if (!saved) {
                FalconHaptics.warning(haptic)
                Notices.show(context.getString(R.string.common_failed_check_connection))
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize().background(colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(title = stringResource(R.string.notif_sound_title), onBack = onBack)

        // The hint, the two sound sections and the trailing caption form one scrollable list.
        LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {
            // Shown only while the ringer is off; the rows stay enabled so a sound
            // can still be chosen.
            if (volumeOff) item(key = "volume") { NotificationVolumeOffHint() }

            item(key = "system") {
                SettingsGroup {
                    // Only the last row gets no divider. For three sounds, rows 0 and 1 draw one
                    // and row 2 does not.
                    NotificationSounds.SYSTEM.forEachIndexed { index, sound ->
                        SoundRow(
                            sound = sound,
                            selected = sound == selected,
                            showDivider = index < NotificationSounds.SYSTEM.lastIndex,
                            onPick = { pick(sound) },
                        )
                    }
                }
            }
            item(key = "own") {
                SettingsGroup(
                    header = stringResource(R.string.notif_sound_section_own),
                    footer = stringResource(R.string.notif_sound_footer),
                ) {
                    NotificationSounds.OWN.forEachIndexed { index, sound ->
                        SoundRow(
                            sound = sound,
                            selected = sound == selected,
                            showDivider = index < NotificationSounds.OWN.lastIndex,
                            onPick = { pick(sound) },
                        )
                    }
                }
            }
            // The trailing caption is plain text in the tertiary color, outside any group.
            item(key = "android") {
                SettingsFooterText(
                    text = stringResource(R.string.notif_sound_footer_android),
                    color = colors.textTertiary,
                )
            }
        }
    }
}

@Composable
private fun SoundRow(
    sound: String,
    selected: Boolean,
    showDivider: Boolean,
    onPick: () -> Unit,
) {
    // Each row is tagged "sound.<name>" so tests can find it, and its title comes from the label
    // resource for that sound.
    ChoiceRow(
        title = stringResource(NotificationSounds.label(sound)),
        selected = selected,
        onPick = onPick,
        showDivider = showDivider,
        modifier = Modifier.testTag("sound.$sound"),
    )
}
