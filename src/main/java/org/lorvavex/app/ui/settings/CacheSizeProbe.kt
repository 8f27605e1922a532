/*
 * Reports the cache total as file disk size plus image cache size.
 */
package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.AppContainer

fun cacheSizeBytes(app: AppContainer): Long =
    app.files.diskSize() + app.imageCacheSize()
