package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

/**
 * Turns the app lock off through the lock's setEnabled(false).
 */
internal suspend fun disableLock(app: AppContainer) = app.lock.setEnabled(false)
