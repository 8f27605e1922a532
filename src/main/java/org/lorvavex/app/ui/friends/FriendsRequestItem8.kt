/*
 * Renders one friend request row for a lazy list index. The item is cast to FriendRequest. When
 * its user is set, FriendRow gets that user, a remembered open-profile callback, and details built
 * from the injected colors, scope, store, context and note state.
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
import org.lorvavex.app.design.FalconColors

class FriendsRequestItem8(
    private val items: List<Any?>,
    private val onOpenProfile: (UserPresence) -> Unit,
    private val colors: FalconColors,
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
                // The cast throws if the list holds anything other than a FriendRequest at this
                // index.
                val friend = item as FriendRequest
                // Requests without a user render nothing
                val user = friend.user ?: return
                FriendRow(
                    friend = user,
                    onClick = remember(onOpenProfile, user) { FriendOpenProfile(onOpenProfile, user) },
                    content = FriendRowDetails(colors, coroutineScope, store, context, friend, noteDelegate),
                )
    }
}
