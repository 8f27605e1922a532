/*
 * Edits the signed-in user's birthday and who may see it. The date lives in local state seeded
 * from app.me and is sent only when Save is pressed, through saveBirthday, which also receives the
 * note and busy holders. The visibility choices instead call updateProfile at once and pass the
 * answer to app.updateMe, so the checked row follows the profile rather than local state. A row at
 * the end opens the birthdays list.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.BirthdayVisibility
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.Notices

/**
 * My birthday: the date (saved by [saveBirthday]) and who sees it. A picked visibility is saved
 * at once. [onDone] runs after a successful save; [onOpenBirthdays] opens the friends' list.
 */
@Composable
fun BirthdayScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onOpenBirthdays: () -> Unit = {},
    onDone: () -> Unit = onBack,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by app.me.collectAsState()

    // Seeded once, on first composition. Later profile updates do not overwrite what has been
    // typed, and if me is still null the field starts empty.
    val birthday = remember { mutableStateOf(me?.birthday.orEmpty()) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Recomputed from me on each recomposition, so it changes only when the profile does.
    val visibility = BirthdayVisibility.of(me?.birthdayVisibility)

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.birthday_title), onBack = onBack) {
            // Disabled while busy so repeat taps do not start parallel saves; busy is set before
            // the coroutine starts.
            SettingsBarAction(stringResource(R.string.action_save), enabled = !busy.value) {
                busy.value = true
                scope.launch {
                    saveBirthday(app, birthday, context, note, busy)
                    // onDone runs only when the profile's birthday now equals the trimmed field,
                    // that is, when the save reached app.me. Otherwise the screen stays open with
                    // whatever note saveBirthday set.
                    if (app.me.value?.birthday.orEmpty() == birthday.value.trim()) onDone()
                }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing clears the note, so an old message does not stay beside new input.
                LabeledField(
                    stringResource(R.string.birthday_date),
                    birthday.value,
                    { birthday.value = it; note.value = "" },
                    stringResource(R.string.birthday_date_hint),
                )
                if (note.value.isNotEmpty()) {
                    Text(note.value, Modifier.testTag("birthday.note"), color = colors.textSecondary, style = TextStyle(fontSize = 13.sp))
                }
            }
            SettingsGroup(header = stringResource(R.string.birthday_who_sees), footer = stringResource(R.string.birthday_footer)) {
                BirthdayVisibility.entries.forEachIndexed { i, option ->
                    ChoiceRow(
                        title = stringResource(option.titleRes),
                        selected = option == visibility,
                        modifier = Modifier.testTag("birthday.visibility.${option.id}"),
                        showDivider = i < BirthdayVisibility.entries.lastIndex,
                    ) {
                        // Each tap sends its own request. On failure a notice shows and the
                        // checked row stays as it was, since only updateMe moves it.
                        scope.launch {
                            runCatching { app.api.updateProfile(birthdayVisibility = option.id) }
                                .onSuccess { app.updateMe(it) }
                                .onFailure { Notices.show(context.getString(R.string.common_failed_check_connection)) }
                        }
                    }
                }
            }
            SettingsGroup {
                org.lorvavex.app.ui.common.SettingsRow(
                    title = stringResource(R.string.birthdays_title),
                    icon = androidx.compose.material.icons.Icons.Outlined.Cake,
                    tint = colors.accent,
                    onClick = onOpenBirthdays,
                    showDivider = false,
                )
            }
        }
    }
}
