/*
 * Wraps the refresh in a no-argument callback bound to one scope, flag and data source.
 */
package org.lorvavex.app.ui.contacts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RefreshRegisteredContacts(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val data: ContactsData,
    private val access: MutableState<ContactsAccess>,
) : () -> Unit {
    override fun invoke() {
        scope.refresh(refreshing, data, access)
    }
}

/** Syncs the book again unless a sync started here is still running; [refreshing] is set meanwhile. */
private fun CoroutineScope.refresh(
    refreshing: MutableState<Boolean>,
    data: ContactsData,
    access: MutableState<ContactsAccess>,
) {
    // A call while the flag is true does nothing, so syncs from this path never overlap.
    if (refreshing.value) return
    refreshing.value = true
    launch {
        try {
            data.sync(access.value.canRead)
        } finally {
            // Cleared in finally, so a failed or cancelled sync still lets later refreshes start.
            refreshing.value = false
        }
    }
}
