/*
 * Settings screen that fetches the birthday list through app.api and shows it as a spinner, an
 * error with a retry button, an empty notice or a scrolling list. The four state holders are
 * shared between one LaunchedEffect, which writes them, and the when block, which reads them to
 * pick the view. Pressing retry bumps a counter that restarts the fetch. whenText maps a day count
 * to the localized label for a birthday row.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Birthday
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.CenteredScroll
import org.lorvavex.app.ui.common.explain

/** Settings screen listing birthdays. */
@Composable
fun BirthdaysScreen(app: AppContainer, onBack: () -> Unit, onOpenProfile: (String) -> Unit) {
    val colors = Falcon.colors
    val ctx = LocalContext.current
    // Holds the last successful result; a failed reload only sets failed and leaves this list in
    // place.
    var list by remember { mutableStateOf<List<Birthday>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Key for the LaunchedEffect: each increment, for example from 0 to 1, restarts the fetch.
    var retry by remember { mutableIntStateOf(0) }

    LaunchedEffect(retry) {
        // Loading is set before the call and cleared in finally, so the spinner ends whether the
        // fetch returns or throws.
        loading = true
        try {
            list = app.api.birthdays()
            failed = null
        } catch (t: Throwable) {
            // The message comes from explain on the caught error, given the localized generic
            // load-error text.
            failed = t.explain(ctx.getString(R.string.error_load))
        } finally { loading = false }
    }

    Column(
        Modifier.fillMaxSize().background(colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(stringResource(R.string.birthdays_title), onBack = onBack)
        // Branch order matters. Loading is checked first, so a reload always shows the spinner.
        // The error view needs both a message and no data. For example, failed set with three
        // cached items falls through to else and shows those items. The empty notice appears only
        // once loading is done with no error and an empty list.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent)
            }
            failed != null && list.isEmpty() -> CenteredScroll(Modifier.fillMaxSize().padding(horizontal = 32.dp)) {
                Text(failed.orEmpty(), color = colors.textSecondary, style = TextStyle(fontSize = 16.sp))
                Spacer(Modifier.height(8.dp))
                // Incrementing retry changes the effect key, which reruns the fetch.
                TextButton(onClick = { retry++ }) { Text(stringResource(R.string.action_retry), color = colors.accent) }
            }
            list.isEmpty() -> CenteredScroll(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 32.dp, vertical = 16.dp)) {
                Icon(Icons.Default.Cake, null, Modifier.size(44.dp), tint = colors.textTertiary)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.birthdays_empty_title), color = colors.textSecondary, style = TextStyle(fontSize = 16.sp))
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.birthdays_empty_text), color = colors.textTertiary, style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp))
            }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = WindowInsets.navigationBars.asPaddingValues(),
            ) {
                // Rows are keyed by id, so each row's state follows its birthday across reloads.
                // Compose requires these keys to be unique within the list.
                items(list, key = { it.id }) { item -> BirthdayItem(item, onOpenProfile, colors) }
            }
        }
    }
}

/** Text for the number of days until a birthday: today, tomorrow, or a plural "in N days". */
@Composable
internal fun whenText(days: Int): String = when (days) {
    // 0 and 1 get fixed strings. Any other value, for example 5, is passed as both the plural
    // quantity and the format argument.
    0 -> stringResource(R.string.birthdays_today)
    1 -> stringResource(R.string.birthdays_tomorrow)
    else -> pluralStringResource(R.plurals.birthdays_in_days, days, days)
}
