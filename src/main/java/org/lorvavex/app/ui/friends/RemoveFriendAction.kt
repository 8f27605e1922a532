/*
 * Only records the chosen friend in the shared removing state; nothing is removed here, and a
 * later call replaces the earlier choice.
 */
package org.lorvavex.app.ui.friends

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.UserPresence

/** Отмечает друга как выбранного для удаления. */
internal class RemoveFriendAction(
    private val removing: MutableState<UserPresence?>,
    private val friend: UserPresence,
) : () -> Unit {
    override fun invoke() {
        removing.value = friend
    }
}
