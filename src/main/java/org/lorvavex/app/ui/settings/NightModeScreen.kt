/*
 * Sets night mode, off or on a schedule, and for a schedule the start and end times and the chat
 * background used at night. Mode, times and background are collected from preferences, and every
 * change is written back through a helper in the screen's coroutine scope. The schedule groups
 * appear only in Schedule mode. Times are minutes since midnight, shown as HH:mm. A single time
 * dialog edits either end, depending on choosingStart.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.AppPreferences
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.NightMode
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow as KitRow

/**
 * Night mode: off, or on a daily schedule (from, to) during which the night chat background
 * replaces the day one.
 */
@Composable
fun NightModeScreen(container: AppContainer, onBack: () -> Unit) {
    val app = container
    val colors = Falcon.colors
    val scope = rememberCoroutineScope()
    // Starts as Off until preferences emit, so the schedule groups are hidden until the stored
    // mode arrives.
    val mode by app.preferences.nightMode.collectAsState(initial = NightMode.Off)
    // Kept as State objects rather than plain values because saveNightWindow receives them as they
    // are. Both hold minutes since midnight, and the defaults come from AppPreferences.
    val from: State<Int> = app.preferences.nightFrom.collectAsState(initial = AppPreferences.DEFAULT_NIGHT_FROM)
    val to: State<Int> = app.preferences.nightTo.collectAsState(initial = AppPreferences.DEFAULT_NIGHT_TO)
    // Null until preferences emit. In that case no night background row is marked.
    val nightBackground by app.preferences.nightBackground.collectAsState(initial = null)
    // Which end of the window the time picker is choosing: true = start, false = end, null = closed.
    val choosingStart = remember { mutableStateOf<Boolean?>(null) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.appearance_night), onBack = onBack)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SettingsGroup(
                footer = stringResource(
                    if (mode == NightMode.Off) R.string.appearance_night_footer_off else R.string.appearance_night_footer_schedule,
                ),
            ) {
                NightMode.entries.forEachIndexed { i, option ->
                    ChoiceRow(
                        title = stringResource(option.titleRes),
                        selected = option == mode,
                        modifier = Modifier.testTag("nightMode.${option.id}"),
                        showDivider = i < NightMode.entries.lastIndex,
                    ) { scope.launch { setNightMode(app, option) } }
                }
            }
            // The time rows and the night background list are composed only while the Schedule
            // mode is selected.
            if (mode == NightMode.Schedule) {
                SettingsGroup(header = stringResource(R.string.appearance_night_schedule_header)) {
                    // hhmm turns a stored minute count into text: 1350 shows as 22:30.
                    KitRow(
                        title = stringResource(R.string.appearance_night_from),
                        icon = Icons.Outlined.Bedtime,
                        tint = colors.accent,
                        value = hhmm(from.value),
                        modifier = Modifier.testTag("nightMode.from"),
                        onClick = { choosingStart.value = true },
                    )
                    KitRow(
                        title = stringResource(R.string.appearance_night_to),
                        icon = Icons.Outlined.WbSunny,
                        tint = colors.accent,
                        value = hhmm(to.value),
                        modifier = Modifier.testTag("nightMode.to"),
                        onClick = { choosingStart.value = false },
                        showDivider = false,
                    )
                }
                SettingsGroup(
                    header = stringResource(R.string.appearance_night_theme_header),
                    footer = stringResource(R.string.appearance_night_theme_footer),
                ) {
                    ChatBackground.entries.forEachIndexed { i, bg ->
                        ChoiceRow(
                            title = stringResource(bg.titleRes),
                            selected = bg == nightBackground,
                            modifier = Modifier.testTag("nightMode.bg.${bg.id}"),
                            showDivider = i < ChatBackground.entries.lastIndex,
                        ) { scope.launch { setNightBackground(app, bg) } }
                    }
                }
            }
        }
    }

    // The dialog exists only while choosingStart is non-null, and it reads the current minute of
    // whichever end is being edited. Closing sets it to null, so the block leaves composition and
    // the picker state is made fresh the next time it opens.
    choosingStart.value?.let { start ->
        val minute = if (start) from.value else to.value
        // Splits the stored minute count for the picker: 1350 gives hour 22 and minute 30, on a
        // 24-hour dial.
        val state = rememberTimePickerState(initialHour = minute / 60, initialMinute = minute % 60, is24Hour = true)
        // Save turns the picked time back into minutes, so 07:15 becomes 435. That value goes to
        // saveNightWindow with the chosen end and both State objects. Dismissing saves nothing.
        TimePickerDialog(
            onDismissRequest = { choosingStart.value = null },
            confirmButton = {
                TextButton(onClick = {
                    choosingStart.value = null
                    scope.launch { saveNightWindow(start, app, state.hour * 60 + state.minute, to, from) }
                }) { Text(stringResource(R.string.action_save)) }
            },
            title = {
                Text(stringResource(if (start) R.string.appearance_night_from else R.string.appearance_night_to))
            },
        ) { TimePicker(state) }
    }
}

/** A minute of the day as HH:mm. */
private fun hhmm(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
