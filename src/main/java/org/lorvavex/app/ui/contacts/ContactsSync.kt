/*
 * Adapts the contacts sync into a suspend lambda, passing whether the current access allows
 * reading.
 */
package org.lorvavex.app.ui.contacts

import androidx.compose.runtime.MutableState

private class ContactsSync(
    private val data: ContactsData,
    private val access: MutableState<ContactsAccess>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        data.sync(access.value.canRead)
    }
}
