/*
 * Wraps a user so that each invocation passes the whole user object, not an id, to onOpenPerson.
 */
package org.lorvavex.app.ui.search

import org.lorvavex.app.data.UserBasic

private class ChatsScopeOpenPerson(
    private val onOpenPerson: (UserBasic) -> Unit,
    private val user: UserBasic,
) : () -> Unit {
    override fun invoke() = onOpenPerson(user)
}
