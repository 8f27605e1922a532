/*
 * Wraps accepting one friend request as a no-argument callback, so a click handler needs none of
 * the store, context, scope or note state.
 */
package org.lorvavex.app.ui.friends

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.FriendRequest

internal class AcceptRequestAction(
    private val store: FriendsStore,
    private val context: Context,
    private val request: FriendRequest,
    private val scope: CoroutineScope,
    private val note: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The accept call is passed to act together with the scope and the note state.
        act(scope, note) { store.accept(context, request) }
    }
}
