/*
 * Calls StoryUpdates.changed() when the DisposableEffect returning this object is disposed.
 */
package org.lorvavex.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult

class StoryViewerDisposable : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        StoryUpdates.changed()
    }
}
