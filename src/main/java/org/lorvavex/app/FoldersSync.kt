/*
 * Runs a folder sync and swallows any thrown error.
 */
package org.lorvavex.app

import org.lorvavex.app.data.AppContainer

private suspend fun syncFolders(app: AppContainer) {
    try { app.folders.sync() } catch (e: Throwable) {}
}
