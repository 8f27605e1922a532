/*
 * Hands the person's id to the profile callback when invoked, and does nothing when that callback
 * is null.
 */
package org.lorvavex.app.ui.friends

import org.lorvavex.app.data.UserPresence

internal class OpenPersonProfileAction(
    private val onOpenProfile: ((String) -> Unit)?,
    private val person: UserPresence,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile?.invoke(person.id)
    }
}
