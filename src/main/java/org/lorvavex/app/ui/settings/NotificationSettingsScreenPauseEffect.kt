package org.lorvavex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Its pause block runs on every pause and on disposal.
 */
@Composable
internal fun NotificationSettingsScreenPauseEffect() {
    LifecycleResumeEffect(Unit) {
        onPauseOrDispose {
            // Nothing to release on pause or dispose.
        }
    }
}
