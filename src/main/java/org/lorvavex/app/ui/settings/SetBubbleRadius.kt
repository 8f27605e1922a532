/*
 * Stores a bubble radius, then navigates back.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

suspend fun setBubbleRadius(app: AppContainer, radius: Float, onBack: () -> Unit) {
    // The fraction is truncated toward zero, so 12.9 becomes 12.
    app.preferences.setBubbleRadius(radius.toInt())
    onBack()
}
