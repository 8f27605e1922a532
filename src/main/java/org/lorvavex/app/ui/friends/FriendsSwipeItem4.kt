/*
 * Renders one friend as a swipe-to-reveal row inside a lazy list. The item at the given index is
 * cast to UserPresence. Swiping exposes a remove action in the danger color whose click handler is
 * a RemoveFriendAction built from removingDelegate and that friend. The row body is drawn by
 * FriendRowContent, which gets the open-profile and open-chat callbacks, the coroutine scope, the
 * app container, the context and the shared opening and note state.
 */
package org.lorvavex.app.ui.friends

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow

class FriendsSwipeItem4(
    private val items: List<Any?>,
    private val colors: FalconColors,
    private val removingDelegate: MutableState<UserPresence?>,
    private val onOpenProfile: ((String) -> Unit)?,
    private val onOpenChat: ((String) -> Unit)?,
    private val coroutineScope: CoroutineScope,
    private val app: AppContainer,
    private val context: Context,
    private val openingDelegate: MutableState<Boolean>,
    private val noteDelegate: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
                val item = items[index]
                // Throws ClassCastException when the item at this index is not a UserPresence.
                val friend = item as UserPresence
                // The actions list holds a single entry, so revealing the row shows only the
                // remove button.
                SwipeRevealRow(
                    actions = listOf(
                        SwipeAction(
                            title = stringResource(R.string.friends_remove_confirm),
                            icon = Icons.Filled.PersonRemove,
                            color = colors.danger,
                            onClick = remember(friend) {
                                RemoveFriendAction(removingDelegate, friend)
                            },
                        ),
                    ),
                    shape = RoundedCornerShape(10.dp),
                    // Called directly: a class of a composable function type has no plain Function2 invoke.
                    content = {
                        FriendRowContent(
                            friend,
                            onOpenProfile,
                            onOpenChat,
                            colors,
                            coroutineScope,
                            app,
                            context,
                            openingDelegate,
                            noteDelegate,
                        )()
                    },
                )
    }
}
