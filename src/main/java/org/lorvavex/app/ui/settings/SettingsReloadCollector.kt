package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User

// Reloads the settings data when the signal fires while the account or the
// friend count is still missing.
private class SettingsReloadCollector(
    private val me: State<User?>,
    private val friendCount: MutableState<Int?>,
    private val app: AppContainer,
    private val loading: MutableState<Boolean>,
    private val pendingCount: MutableState<Int>,
    private val cacheSize: MutableLongState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false signal is ignored and never triggers a reload.
        if (!value) return
        // This reloads only while either value is still missing, so repeated signals after a
        // complete load do nothing.
        if (me.value == null || friendCount.value == null) reload(app, loading, friendCount, pendingCount, cacheSize)
    }
}

/** Loads the friend and request counts and the cache size for the settings list. */
private suspend fun reload(
    app: AppContainer,
    loading: MutableState<Boolean>,
    friendCount: MutableState<Int?>,
    pendingCount: MutableState<Int>,
    cacheSize: MutableLongState,
) {
    loading.value = true
    app.api.listFriends().getOrNull()?.let { friendCount.value = it.size }
    app.api.incomingFriendRequests().getOrNull()?.let { pendingCount.value = it.size }
    loadCacheSize(app, cacheSize)
    loading.value = false
}
