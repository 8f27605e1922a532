/*
 * Forwards a request from settings to turn on the lock to the app container.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

suspend fun requestLockEnableFromSettings(app: AppContainer) {
    app.requestLockEnable()
}
