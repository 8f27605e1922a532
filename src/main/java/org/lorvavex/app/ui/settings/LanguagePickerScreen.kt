/*
 * Lists the system language option and the app's own languages, and marks the one stored in
 * preferences. Tapping a row moves the mark at once and launches applyLanguage with the app, the
 * option, the context and the context as an Activity when it is one.
 */
package org.lorvavex.app.ui.settings

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.Language
import org.lorvavex.app.ui.common.SettingsGroup

/** App language: the system's or one of the app's own; a pick is applied at once ([applyLanguage]). */
@Composable
fun LanguagePickerScreen(container: AppContainer, onBack: () -> Unit) {
    val app = container
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once from preferences when the screen first composes. After that, only taps change it.
    val selected = remember { mutableStateOf(app.preferences.languageNow()) }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.settings_language), onBack = onBack)
        SettingsGroup {
            Language.entries.forEachIndexed { i, option ->
                ChoiceRow(
                    title = stringResource(option.titleRes),
                    selected = option == selected.value,
                    modifier = Modifier.testTag("language.${option.id}"),
                    showDivider = i < Language.entries.lastIndex,
                ) {
                    selected.value = option
                    // The Activity argument is null when the composition's context is not an
                    // Activity.
                    scope.launch { applyLanguage(app, option, context, context as? Activity) }
                }
            }
        }
    }
}
