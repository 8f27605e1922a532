package org.lorvavex.app.ui.friends

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.FriendRequest
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.ui.common.explain

/** What the friends screens show: friends and the pending requests both ways. */
data class FriendsState(
    val friends: List<UserPresence> = emptyList(),
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
    val loading: Boolean = false,
    /** Set after the first load ended, whether it worked or not. */
    val loadedOnce: Boolean = false,
    val friendsLoadFailed: Boolean = false,
    /** Why the last load failed, for the screen to show. */
    val error: String? = null,
) {
    /** Incoming requests waiting for an answer. */
    val pendingCount: Int get() = incoming.size
}

/**
 * Friends of the signed-in user and their requests, one per [AppContainer].
 * Every change goes to the server first and is then reloaded from it.
 */
class FriendsStore(private val app: AppContainer) {
    private val _state = MutableStateFlow(FriendsState())
    val state: StateFlow<FriendsState> = _state.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true }

    /** Loads friends, incoming and outgoing requests; a failed friends list keeps the old one. */
    suspend fun load(context: Context) {
        _state.update { it.copy(loading = true) }
        val api = app.api
        coroutineScope {
            val friends = async { runCatching { api.friends() } }
            val incoming = async { runCatching { api.friendRequests() } }
            val outgoing = async {
                runCatching {
                    json.decodeFromString(
                        ListSerializer(FriendRequest.serializer()),
                        api.raw("GET", "/friends/requests/outgoing"),
                    )
                }
            }
            val f = friends.await()
            val inc = incoming.await()
            val out = outgoing.await()
            _state.update { s ->
                s.copy(
                    friends = f.getOrDefault(s.friends),
                    incoming = inc.getOrDefault(s.incoming),
                    outgoing = out.getOrDefault(s.outgoing),
                    loading = false,
                    loadedOnce = true,
                    friendsLoadFailed = f.isFailure,
                    error = f.exceptionOrNull()?.explain(context, R.string.contacts_load_failed),
                )
            }
        }
    }

    /** Sends a friend request to [userId]. */
    suspend fun send(context: Context, userId: String) {
        app.api.raw("POST", "/friends/requests", """{"userId":${Json.encodeToString(userId)}}""")
        load(context)
    }

    suspend fun accept(context: Context, request: FriendRequest) {
        app.api.raw("POST", "/friends/requests/${request.id}/accept")
        load(context)
    }

    /** Declines an incoming request or withdraws an outgoing one. */
    suspend fun decline(context: Context, request: FriendRequest) {
        app.api.raw("POST", "/friends/requests/${request.id}/decline")
        load(context)
    }

    suspend fun remove(context: Context, userId: String) {
        app.api.raw("DELETE", "/friends/$userId")
        load(context)
    }

    /** Forgets everything, e.g. when another account signs in. */
    fun reset() {
        _state.value = FriendsState()
    }
}
