/*
 * Keeps one CallsState flow that every action changes through copy. init fills in the user id,
 * favourites and missed-seen mark. load fills the call list. Picking the Missed filter or loading
 * while it is active moves the stored missed-seen mark forward. Each search edit cancels the
 * pending phone lookup and starts a new delayed one whose result replaces byPhone. Deletions and
 * clearing go to the server first and change the local list only on success.
 */
package org.lorvavex.app.ui.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.CallFavorites
import org.lorvavex.app.data.ContactCard
import org.lorvavex.app.data.ContactCardsStore
import org.lorvavex.app.data.PhoneMatch
import org.lorvavex.app.data.UserPresence

/**
 * Drives the Calls tab: the call history, its filter and search, favourites
 * and the missed-call count.
 */
class CallsViewModel(private val app: AppContainer) : ViewModel() {

    /**
     * The one phone lookup in flight, kept so the next search edit can cancel it before starting
     * another.
     */
    private var phoneTask: Job? = null

    private val favorites: CallFavorites = app.callFavorites

    private val cards: ContactCardsStore = app.contactCards

    /** The contact cards, for resolving peer ids. */
    val cardNames: StateFlow<Map<String, ContactCard>> = cards.cards

    private val _state = MutableStateFlow(CallsState())
    val state: StateFlow<CallsState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // With no current user this is empty, and toggleFavorite then ignores every toggle
            // until meId is set.
            val meId = app.tokens.currentUserId().orEmpty()
            _state.update {
                it.copy(
                    meId = meId,
                    favorites = favorites.load(meId),
                    missedSeenAt = favorites.missedSeenAt(meId),
                )
            }
            // Load the contact cards if none are loaded yet.
            if (cards.cards.value.isEmpty()) cards.load()
        }
    }

    fun cardName(userId: String): String? =
        cards.name(userId)

    fun cardAvatar(userId: String): String? =
        cards.avatar(userId)

    // Fetches the call history. With [pull], the state shows refreshing
    // while it loads.
    fun load(pull: Boolean = false) {
        viewModelScope.launch {
            // Falls back to the token store when load runs before init has stored meId.
            val meId = _state.value.meId.ifEmpty { app.tokens.currentUserId().orEmpty() }
            if (pull) _state.update { it.copy(meId = meId, refreshing = true) }
            runCatching { app.api.callHistory() }
                .onSuccess { records ->
                    val list = records.map { it.toItem(meId) }

                    _state.update {
                        it.copy(meId = meId, calls = list, loading = false, loadFailed = false,
                            refreshing = false)
                    }
                    // Reads the state after the update, so when the Missed filter is showing,
                    // newly loaded missed calls are marked seen at once.
                    if (_state.value.filter == CallFilter.Missed) markMissedSeen()
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    // With calls already shown, the old list stays and the error is reported; with
                    // none, loadFailed is set and no error message is given.
                    _state.update {
                        it.copy(loading = false, loadFailed = it.calls.isEmpty(),
                            error = if (it.calls.isEmpty()) null else e.explainCall(app),
                            refreshing = false)
                    }
                }
        }
    }

    fun setFilter(filter: CallFilter) {
        // Reselecting the current filter does nothing, so markMissedSeen is not run again.
        if (_state.value.filter == filter) return
        _state.update { it.copy(filter = filter) }
        if (filter == CallFilter.Missed) markMissedSeen()
    }

    fun setSearch(text: String) {
        // Unchanged text starts no new lookup and does not clear the current matches.
        if (_state.value.search == text) return
        _state.update { it.copy(search = text) }
        lookUpPhone(text)
    }

    fun toggleFavorite(peerId: String) {
        val meId = _state.value.meId
        if (meId.isEmpty() || peerId.isEmpty()) return
        // The store returns the updated set, which replaces the favourites in the state.
        val updated = favorites.toggle(peerId, meId)
        _state.update { it.copy(favorites = updated) }
    }

    /** Delete every call of the group, then drop them from the list. */
    fun remove(group: CallGroup) {
        viewModelScope.launch {
            // Deletes run one at a time, so a failure partway leaves the earlier calls deleted on
            // the server.
            runCatching { group.calls.forEach { app.api.deleteCall(it.id) } }
                .onSuccess {
                    // Only ids whose delete calls all succeeded are dropped from the list.
                    val removed = group.calls.map { it.id }.toSet()
                    _state.update { s -> s.copy(calls = s.calls.filterNot { it.id in removed }) }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    // After the error is set, the next onFailure reloads the history so the list
                    // matches the server again.
                    _state.update { it.copy(error = e.explainCall(app)) }
                }
                .onFailure { load() }
        }
    }

    /** Clear the whole call history (server-side), then empty the list. */
    fun clearHistory(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            runCatching { app.api.clearCallHistory() }
                .onSuccess {
                    _state.update { it.copy(calls = emptyList()) }
                    onDone()
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    _state.update { it.copy(error = e.explainCall(app)) }
                }
        }
    }

    /**
     * Called once the error has been shown, so it is not shown again.
     */
    fun errorShown() = _state.update { it.copy(error = null) }

    // The peers of the recent calls in the loaded history.
    fun recentPeers(): List<UserPresence> =
        recentCallPeers(_state.value.calls)

    fun missedCount(nowMillis: Long): Int {
        val s = _state.value
        return missedCallsCount(s.calls, s.missedSeenAt, nowMillis)
    }

    /** Record "seen" at the newest missed call. */
    private fun markMissedSeen() {
        val s = _state.value
        // No missed call means there is nothing to record.
        val newest = newestMissed(s.calls) ?: return
        // The mark only moves forward; an older or equal timestamp is ignored.
        if (newest <= s.missedSeenAt) return
        favorites.setMissedSeenAt(s.meId, newest)
        // The state takes the value read back from the store, the same source init loads it from.
        val value = favorites.missedSeenAt(s.meId)
        _state.update { it.copy(missedSeenAt = value) }
    }

    /** Resolve a typed number to registered peers, debounced + stale-guarded. */
    private fun lookUpPhone(text: String) {
        phoneTask?.cancel()
        // Old matches are cleared at once so they never sit beside newer search text.
        if (_state.value.byPhone.isNotEmpty()) _state.update { it.copy(byPhone = emptySet()) }

        val query = text.trim()
        // Text that does not look like a phone number ends any lookup without a request.
        if (!PhoneMatch.looksLikePhone(query)) {
            if (_state.value.lookingUpPhone) _state.update { it.copy(lookingUpPhone = false) }
            return
        }
        _state.update { it.copy(lookingUpPhone = true) }
        phoneTask = viewModelScope.launch {
            try {
                // An edit within 350 ms cancels this job during the delay, so only the last pause
                // in typing sends a request.
                delay(SEARCH_DELAY_MS)
                val hash = PhoneMatch.hashOfTyped(query, PhoneMatch.region(app.appContext))
                // A null hash or a failed request both give an empty match list.
                val matches = hash?.let { runCatching { app.api.matchContacts(listOf(it)) }.getOrElse { emptyList() } }.orEmpty()
                _state.update { it.copy(byPhone = matches.map { m -> m.id }.toSet()) }
            } finally {
                // A cancelled lookup leaves `lookingUpPhone` to the newer
                // lookUpPhone call; only a job still active clears it.
                if (isActive) _state.update { it.copy(lookingUpPhone = false) }
            }
        }
    }

    private companion object {
        /**
         * Wait in milliseconds after the last search edit before a phone lookup is sent.
         */
        const val SEARCH_DELAY_MS = 350L
    }
}
