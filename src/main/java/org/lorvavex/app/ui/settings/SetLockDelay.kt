/*
 * Stores the chosen LockDelay option through the app lock's setDelay.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.security.LockDelay

internal suspend fun setLockDelay(app: AppContainer, option: LockDelay) =
    app.lock.setDelay(option)
