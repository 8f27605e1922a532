/*
 * Stores the chat text size as a Float, without rounding.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

suspend fun setChatTextSize(app: AppContainer, size: Float) {
    app.preferences.setChatTextSize(size)
}
