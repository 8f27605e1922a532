/*
 * Fetches a user's profile data concurrently and publishes each result into the supplied Compose
 * states. Four loads start together with async and a friends load is launched without awaiting;
 * results are then awaited in order, so a slow user fetch delays every later state update.
 */
package org.lorvavex.app.ui.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.User
import org.lorvavex.app.data.isMuted
import org.lorvavex.app.ui.common.explain

internal suspend fun CoroutineScope.loadUserProfile(
    me: String?,
    app: AppContainer,
    userId: String,
    chatId: String,
    context: Context,
    onBot: (() -> Unit)?,
    personState: MutableState<User?>,
    failedState: MutableState<String?>,
    profileStoriesState: MutableState<List<Story>>,
    blockedState: MutableState<Boolean>,
    chatState: MutableState<Chat?>,
    mutedState: MutableState<Boolean>,
) {
    val user = async { app.loadUser(userId) }
    val stories = async { app.loadStories(userId) }
    val blocked = async { app.loadBlockList() }
    // A findChat failure becomes a null chat rather than an error, and an absent me is passed as
    // an empty string.
    val chat = async { runCatching { app.findChat(chatId, userId, me.orEmpty()) }.getOrNull() }

    // Its result and any error are discarded, and nothing here awaits it.
    launch { runCatching { app.loadFriends(context) } }

    user.await()
        .onSuccess { person ->
            personState.value = person
            if (person.accountKind == "bot" && onBot != null) {
                onBot()
            }
        }
        .onFailure { error ->
            // Only show the failure when nothing has been loaded yet
            if (personState.value == null) {
                failedState.value = error.explain(context, R.string.profile_load_failed)
            }
        }

    profileStoriesState.value = stories.await().getOrDefault(emptyList())

    // If the block list fails to load, blockedState keeps its previous value.
    blocked.await()
        .getOrNull()
        ?.let { users ->
            blockedState.value = users.any { it.id == userId }
        }

    chatState.value = chat.await()
    val chatData = chatState.value
    // Muted is false whenever me or the loaded chat is null.
    val muted = me != null && chatData != null && chatData.isMuted(me)
    mutedState.value = muted
}
