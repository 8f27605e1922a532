/*
 * Calls app.refreshMe without catching errors, so failures reach the caller.
 */
package org.lorvavex.app

import org.lorvavex.app.data.AppContainer

private suspend fun refreshAccount(app: AppContainer) {
    app.refreshMe()
}
