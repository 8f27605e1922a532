/*
 * Toggles the hidden flag of the app held in latest, reading the state when called so the newest
 * value is the one negated.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.runtime.State
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppSaved
import org.lorvavex.app.data.setBotAppHidden
import org.lorvavex.app.ui.common.Notices

/** Flips an app's hidden flag and hands the echo to [onSaved]. */
internal suspend fun saveBotAppHidden(
    onSaved: (OwnerAppSaved) -> Unit, app: AppContainer,
    card: BotCard, context: Context, latest: State<OwnerApp>,
) {
    // There is no catch here, so a failing call throws to the caller, and neither onSaved nor the
    // notice runs.
    onSaved(app.api.setBotAppHidden(card.id, latest.value.id, !latest.value.isHidden))
    Notices.show(context.getString(R.string.botapp_saved))
}
