/*
 * Computes the cache size in bytes on the IO dispatcher, then writes the result into the given
 * Compose state.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.AppContainer

internal suspend fun loadCacheSize(
    app: AppContainer,
    cacheSize: MutableLongState,
) {
    cacheSize.longValue = withContext(Dispatchers.IO) { cacheSizeBytes(app) }
}
