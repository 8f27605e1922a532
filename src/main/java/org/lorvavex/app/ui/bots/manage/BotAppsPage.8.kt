package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.settings.SettingsTopBar

@Composable
fun BotAppMissing(title: String, state: BotAppsState, app: AppContainer, onBack: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Load once when nothing has been fetched yet
    androidx.compose.runtime.LaunchedEffect(state) { if (state.answer == null) state.load(app, context) }
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        SettingsTopBar(title = title, onBack = onBack)
        when {
            // Must precede the loading branch, since both match a null answer; a failure is shown
            // only while no answer exists.
            state.answer == null && state.failure != null ->
                ErrorBlock(text = state.failure!!, onRetry = { state.load(app, context) })
            state.answer == null -> LoadingCenter()
            else -> ErrorBlock(
                text = stringResource(R.string.miniapp_err_app_not_found),
                onRetry = { state.load(app, context) },
            )
        }
    }
}
