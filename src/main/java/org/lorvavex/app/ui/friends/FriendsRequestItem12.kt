/*
 * Renders one friend request row of a lazy list from its index. The item is cast to FriendRequest.
 * Its user is taken from user, or from friend when user is null. FriendRow then gets that user, a
 * remembered open-profile callback, and a details block built from the theme colors, coroutine
 * scope, store, context and note state.
 */
package org.lorvavex.app.ui.friends

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.FriendRequest
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.Falcon

class FriendsRequestItem12(
    private val items: List<Any?>,
    private val onOpenProfile: (UserPresence) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val store: FriendsStore,
    private val context: Context,
    private val noteDelegate: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
                val item = items[index]
                // Throws ClassCastException if the item at this index is not a FriendRequest.
                val friend = item as FriendRequest
                // Requests without any user attached render nothing
                val user = friend.user ?: friend.friend ?: return
                // Keyed on onOpenProfile and user, so the same callback object is kept across
                // recompositions until either changes.
                val openFriend = remember(onOpenProfile, user) {
                    FriendOpenProfile(onOpenProfile, user)
                }
                FriendRow(
                    friend = user,
                    onClick = openFriend,
                    content = FriendRowDetails(Falcon.colors, coroutineScope, store, context, friend, noteDelegate),
                )
    }
}
