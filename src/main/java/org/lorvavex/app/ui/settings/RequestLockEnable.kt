/*
 * Passes the lock-enable request straight to the app container's requestLockEnable.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

internal suspend fun requestLockEnable(app: AppContainer) =
    app.requestLockEnable()
