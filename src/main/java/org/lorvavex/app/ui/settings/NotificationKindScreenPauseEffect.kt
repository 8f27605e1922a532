package org.lorvavex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumePauseEffect

/**
 * Runs its pause block on each lifecycle pause and when leaving composition.
 */
@Composable
internal fun NotificationKindScreenPauseEffect() {
    LifecycleResumePauseEffect {
        onPauseOrDispose {
            // Nothing to release on pause or dispose.
        }
    }
}
