package org.lorvavex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Runs its pause block on each lifecycle pause and when leaving composition.
 */
@Composable
internal fun NotificationKindScreenPauseEffect() {
    LifecycleResumeEffect(Unit) {
        onPauseOrDispose {
            // Nothing to release on pause or dispose.
        }
    }
}
