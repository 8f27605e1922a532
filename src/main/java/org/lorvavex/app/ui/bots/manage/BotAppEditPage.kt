package org.lorvavex.app.ui.bots.manage

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard

/**
 * A null appId opens the editor for a new app. A non-null id that state cannot resolve shows the
 * missing-app view instead, so an unknown id never falls through to the create flow.
 */
@Composable
fun BotAppEditPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    appId: String?,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    onPreviews: () -> Unit,
    onCardUpdate: (BotCard) -> Unit,
    onDeleted: () -> Unit,
) {
    val existing = state.app(appId)
    if (appId != null && existing == null) {
        // The requested app no longer exists: show a missing-app message instead of the editor.
        val missing = stringResource(R.string.botapp_row_apps)
        BotAppMissing(missing, state, app, onBack)
        // Returning here keeps the editor out of composition whenever a requested id has no
        // record.
        return
    }
    // Key by the app id (or "new") so every entry resets the editor's edit fields to the saved
    // record.
    val key = existing?.id ?: "new"
    androidx.compose.runtime.key(key) {
        BotAppEditor(
            app = app,
            card = card,
            state = state,
            existing = existing,
            onBack = onBack,
            onCreated = onCreated,
            onPreviews = onPreviews,
            onCardUpdate = onCardUpdate,
            onDeleted = onDeleted,
        )
    }
}

private val ActionTint = Color(0xFFC9A24E)

private val LinkTint = Color(0xFF5FA88A)

private val MediaTint = Color(0xFF6E8FD6)
