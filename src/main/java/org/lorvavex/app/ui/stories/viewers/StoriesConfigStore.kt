package org.lorvavex.app.ui.stories.viewers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StoriesConfig

/**
 * Reactive cache for the capabilities the server advertises.
 *
 * State is in-memory only. A fresh process refetches it, and mutable values are
 * cleared whenever account ownership changes.
 */
object StoriesConfigStore {
    data class Abilities(
        /** A successful config load has established this state. */
        val known: Boolean = false,
        val config: StoriesConfig? = null,
    ) {
        /**
         * Without a config every capability reads as off and every list as empty.
         */
        val reactions: Boolean get() = config?.reactions ?: false
        val profile: Boolean get() = config?.profile ?: false
        val closeFriends: List<String> get() = config?.closeFriends ?: emptyList()

        /**
         * True only once the state is known and carries no config. Absent
         * data means "not known yet" and must not be treated as legacy.
         */
        val legacy: Boolean get() = known && config == null
        val audiences: List<String> get() = config?.audiences ?: emptyList()
        val durations: List<Int> get() = config?.durations ?: emptyList()
    }

    private val _state = MutableStateFlow(Abilities())
    val state: StateFlow<Abilities> = _state.asStateFlow()

    /**
     * Serializes discovery so concurrent loads cannot install an earlier
     * result after a later one.
     */
    private val lock = Mutex()

    /** Account currently represented by the mutable cache. */
    private var owner: String? = null

    /** Fetch capabilities unless already known. Network failures are ignored. */
    suspend fun load(app: AppContainer, force: Boolean = false) {
        // Read before taking the lock; the owner check below compares against this value while
        // holding the lock.
        val userId = app.tokens.currentUserId()
        lock.withLock {
            // An account change, including sign-out to null, drops the previous account's state so
            // it is never shown for another user.
            if (owner != userId) {
                owner = userId
                _state.value = Abilities()
            }
            // With no signed-in user the state stays unknown and nothing is fetched.
            if (userId == null) return
            if (_state.value.known && !force) return
            // On failure the state is left as it is: still unknown, so legacy stays false, or the
            // previous known value on a forced reload.
            runCatching {
                app.api.storiesConfig()
            }.onSuccess { config ->
                _state.value = Abilities(known = true, config = config)
            }
        }
    }

    /** Record a successful close-friends update. */
    fun closeFriendsChanged(ids: List<String>) {
        _state.update { current ->
            // Nothing is recorded while no config is loaded.
            val config = current.config ?: return@update current
            current.copy(
                config = config.copy(closeFriends = ids),
            )
        }
    }

    /**
     * Replace the close-friends set on the server, then update the cache.
     * Returns the server-confirmed value.
     */
    suspend fun saveCloseFriends(app: AppContainer, ids: List<String>): Result<List<String>> =
        runCatching { app.api.setCloseFriends(ids) }.onSuccess(::closeFriendsChanged)
}
