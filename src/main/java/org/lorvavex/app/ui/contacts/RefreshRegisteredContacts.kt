package org.lorvavex.app.ui.contacts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts scope.refresh into a plain () -> Unit, always passing the same refreshing state, data and
 * access.
 */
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
