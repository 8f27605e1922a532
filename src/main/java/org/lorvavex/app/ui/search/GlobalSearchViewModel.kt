/*
 * Holds the state of a global search screen that switches between the Channels, Apps, Chats and
 * Media scopes, and persists the chosen scope in shared preferences. setQuery, setScope and retry
 * update the state flow and then call load, which branches on the scope, cancels the previous
 * scope job, and waits 350 ms before the request unless the call is immediate. Each finished
 * request writes into the state only if the query and scope it was made for still match, so late
 * answers from older requests are dropped. Apps use three more jobs, and paged Media uses a
 * separate job for the next page.
 */
package org.lorvavex.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.SearchScope
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.data.miniAppGrants
import org.lorvavex.app.data.miniAppList
import org.lorvavex.app.data.miniAppRevoke
import org.lorvavex.app.data.miniAppSearch
import org.lorvavex.app.data.searchPublicChannels
import org.lorvavex.app.miniapp.MiniAppUsage

class GlobalSearchViewModel(
    private val app: AppContainer,
) : ViewModel() {
    /**
     * Mode 0 is Context.MODE_PRIVATE; the file only stores the key of the last chosen scope.
     */
    private val prefs = app.appContext.getSharedPreferences(PREFS, 0)

    /**
     * A failed preference read passes null to restore, and the scope is chosen from those
     * available under the current miniapps flag.
     */
    private val _state =
        MutableStateFlow(
            GlobalSearchState(
                scope =
                    SearchScopes.restore(
                        prefs.runCatching { getString("search.scope", null) }.getOrNull(),
                        SearchScopes.available(BotsSupport.miniapps.value),
                    ),
            ),
        )
    val state: StateFlow<GlobalSearchState> = _state.asStateFlow()

    /**
     * Runs the current Channels, Chats or Media request; load cancels only this job, so the app
     * list, app search and next media page jobs below live on independently.
     */
    private var job: Job? = null
    private var appsJob: Job? = null
    private var foundJob: Job? = null
    private var mediaMoreJob: Job? = null

    /**
     * The restored scope is searched at once, and every mini app opened anywhere is moved up in
     * usedApps for as long as this view model lives.
     */
    init {
        load(immediate = true)
        viewModelScope.launch {
            MiniAppUsage.opened.collect { card ->
                _state.update { it.copy(usedApps = SearchScopes.bumpUsed(it.usedApps, card)) }
            }
        }
    }

    fun setQuery(text: String) {
        // Same text returns early, so a pending debounced request is not cancelled and restarted.
        if (text == _state.value.query) return
        _state.update { it.copy(query = text) }
        // Typing is debounced: each keystroke cancels the previous job in load, and only the last
        // text within 350 ms reaches the server.
        load(immediate = false)
    }

    fun setScope(scope: SearchScope) {
        if (scope == _state.value.scope) return
        // A failed write is ignored and the scope still changes for this session.
        runCatching { prefs.edit().putString("search.scope", scope.key).apply() }
        // Clears an error left by the previous scope before its results load.
        _state.update { it.copy(scope = scope, failed = false) }
        load(immediate = true)
    }

    fun retry() {
        _state.update { it.copy(failed = false) }
        // Apps retry reloads the list from the first page and searches again; load would skip the
        // list once appsAsked is already set.
        if (_state.value.scope == SearchScope.Apps) {
            loadApps(true)
            searchApps(true)
        } else {
            load(true)
        }
    }

    fun toggleUsed() {
        _state.update { it.copy(usedExpanded = !it.usedExpanded) }
    }

    fun moreApps() {
        loadApps(false)
    }

    // Loads the next media page; ignored while a page load is still running.
    fun moreMedia() {
        val cur = _state.value
        // Next media page needs a cursor, paged mode and no page load already running.
        val next = cur.mediaNext ?: return
        if (!cur.mediaPaged) return
        if (mediaMoreJob?.isActive == true) return
        _state.update { it.copy(mediaMoreLoading = true) }
        mediaMoreJob =
            viewModelScope.launch {
                val r = runCatching { app.api.mediaPage(next) }
                _state.update { s ->
                    if (!s.mediaPaged || s.scope != SearchScope.Media) {
                        s.copy(mediaMoreLoading = false)
                    } else {
                        // On failure media and mediaNext stay as they were, so the next moreMedia
                        // call retries the same cursor.
                        val page = r.getOrNull()
                        s.copy(
                            media =
                                page?.let { SearchScopes.mergeMedia(s.media ?: emptyList(), it.items) } ?: s.media,
                            mediaNext = if (page != null) page.next else s.mediaNext,
                            mediaMoreLoading = false,
                        )
                    }
                }
            }
    }

    fun removeUsed(
        card: MiniAppCard,
        onFailed: () -> Unit,
    ) {
        viewModelScope.launch {
            // Only the "basic" grant is revoked; the card leaves usedApps only on success, and
            // onFailed runs on failure.
            val r = runCatching { app.api.miniAppRevoke(card.id, "basic") }
            if (r.isSuccess) {
                _state.update { it.copy(usedApps = it.usedApps?.filterNot { u -> u.id == card.id }) }
            }
            if (r.isFailure) onFailed()
        }
    }

    private fun load(immediate: Boolean) {
        // Cancelling here stops a delayed or running request from an older query or scope before
        // it can write results.
        job?.cancel()
        val cur = _state.value
        when (cur.scope) {
            SearchScope.Channels -> {
                val q = SearchScopes.channelQuery(cur.query, ChannelsFeature.names1.value)
                // Null means there is nothing to search, so results are cleared without a request.
                if (q == null) {
                    _state.update { it.copy(channels = emptyList(), loading = false, failed = false) }
                    return
                }
                _state.update { it.copy(loading = true) }
                job =
                    viewModelScope.launch {
                        if (!immediate) delay(350)
                        val channels = runCatching { app.api.searchPublicChannels(q) }
                        _state.update {
                            // Results are written only while the trimmed query still equals q and
                            // the scope is still Channels; otherwise the state is returned
                            // unchanged.
                            if (it.query.trim() != q || it.scope != SearchScope.Channels) {
                                it
                            } else {
                                it.copy(
                                    channels = channels.getOrDefault(emptyList()),
                                    loading = false,
                                    failed = channels.isFailure,
                                )
                            }
                        }
                    }
            }

            SearchScope.Apps -> {
                // Apps show progress through appsLoading and foundLoading, so the shared loading
                // flag is turned off.
                _state.update { it.copy(loading = false) }
                // The app list is fetched only the first time Apps is opened; the server search
                // runs on every load.
                if (!cur.appsAsked) loadApps(true)
                searchApps(immediate)
            }

            SearchScope.Chats -> {
                val serverQuery = SearchScopes.serverQuery(cur.query)
                if (serverQuery == null) {
                    _state.update {
                        it.copy(messages = emptyList(), people = emptyList(), loading = false, failed = false)
                    }
                    return
                }
                _state.update { it.copy(loading = true) }
                job =
                    viewModelScope.launch {
                        if (!immediate) delay(350)
                        // People and messages are fetched at the same time, and failed is set only
                        // when both fail, so one working search still shows partial results.
                        val people = async { runCatching { app.api.searchUsers(serverQuery) } }
                        val messages = runCatching { app.api.searchMessages(serverQuery) }
                        val peopleResult = people.await()
                        _state.update {
                            if (it.query.trim() != serverQuery || it.scope != SearchScope.Chats) {
                                it
                            } else {
                                it.copy(
                                    messages = messages.getOrDefault(emptyList()),
                                    people = peopleResult.getOrDefault(emptyList()),
                                    loading = false,
                                    failed = messages.isFailure && peopleResult.isFailure,
                                )
                            }
                        }
                    }
            }

            SearchScope.Media -> {
                // With a paged query the first media page is fetched by cursor; otherwise media is
                // found by a message search with filter "media".
                if (SearchScopes.mediaPaged(cur.query, ChannelsFeature.media2.value)) {
                    loadMediaPage(immediate)
                    return
                }
                val q = SearchScopes.mediaQuery(cur.query)
                _state.update { it.copy(loading = true) }
                job =
                    viewModelScope.launch {
                        if (!immediate) delay(350)
                        val media = runCatching { app.api.searchMessages(q, filter = "media") }
                        _state.update {
                            if (SearchScopes.mediaQuery(it.query) != q || it.scope != SearchScope.Media) {
                                it
                            } else {
                                it.copy(
                                    media = media.getOrElse { _ -> it.media },
                                    loading = false,
                                    failed = media.isFailure,
                                    mediaNext = null,
                                    mediaPaged = false,
                                )
                            }
                        }
                    }
            }
        }
    }

    // Server-side search for mini apps matching the current query.
    private fun searchApps(immediate: Boolean) {
        foundJob?.cancel()
        // Null means no server search for this query, so found results and their query are
        // cleared.
        val q = SearchScopes.serverAppQuery(_state.value.query, BotsSupport.apps2.value)
        if (q == null) {
            _state.update { it.copy(foundApps = null, foundFor = null, foundLoading = false) }
            return
        }
        // foundFor records the query the pending results are for, before they arrive.
        _state.update { it.copy(foundFor = q, foundLoading = true) }
        foundJob =
            viewModelScope.launch {
                if (!immediate) delay(350)
                val r = runCatching { app.api.miniAppSearch(q) }
                _state.update {
                    // Staleness check: the current query is mapped again and compared with q, and
                    // the results are dropped once the query or scope has changed.
                    if (SearchScopes.serverAppQuery(it.query, true) != q || it.scope != SearchScope.Apps) {
                        it
                    } else {
                        // On failure foundApps becomes null, and the error goes into the same
                        // failed flag that the app list uses.
                        it.copy(failed = r.isFailure, foundApps = r.getOrNull(), foundFor = q, foundLoading = false)
                    }
                }
            }
    }

    // Loads the first media page, replacing the current results.
    private fun loadMediaPage(immediate: Boolean) {
        // Cancels any running next-page load so an older page can't be appended onto this fresh
        // first page. Its mediaMoreLoading flag is cleared here because the cancelled job never clears
        // it.
        mediaMoreJob?.cancel()
        _state.update { it.copy(loading = true, mediaMoreLoading = false) }
        job =
            viewModelScope.launch {
                if (!immediate) delay(350)
                val page = runCatching { app.api.mediaPage(null) }
                _state.update { s ->
                    if (!SearchScopes.mediaPaged(s.query, ChannelsFeature.media2.value) || s.scope != SearchScope.Media) {
                        s
                    } else {
                        val loaded = page.getOrNull()
                        s.copy(
                            media = loaded?.items?.distinctBy { it.id } ?: s.media,
                            loading = false,
                            failed = page.isFailure,
                            mediaNext = if (loaded != null) loaded.next else s.mediaNext,
                            mediaPaged = true,
                        )
                    }
                }
            }
    }

    // Loads one page of the app list; on reset the grants are fetched concurrently to rebuild the used apps.
    private fun loadApps(reset: Boolean) {
        // Only one page load runs at a time; a reset asked for while a page loads is ignored.
        if (appsJob?.isActive == true) return
        val cur = _state.value
        // A next page needs a cursor and a first page that has loaded at least once.
        if (!reset && (cur.appsNext == null || !cur.appsLoaded)) return
        _state.update { it.copy(appsLoading = true, appsAsked = true, failed = false) }
        appsJob =
            viewModelScope.launch {
                // Grants are fetched only on reset, alongside the list request.
                val info = if (reset) async { runCatching { app.api.miniAppGrants() } } else null
                // cur.appsNext was read before launch, so the page asked for is the one that was
                // current when loadApps was called.
                val all = runCatching { app.api.miniAppList(if (reset) null else cur.appsNext) }
                val playables = all.getOrNull()
                val grants = info?.await()
                _state.update { s ->
                    s.copy(
                        usedApps = grants?.getOrNull()?.let { SearchScopes.usedApps(it) } ?: s.usedApps,
                        allApps =
                            when {
                                playables == null -> s.allApps
                                // Appending keeps the first copy of each id: existing a, b plus
                                // page b, c gives a, b, c.
                                reset -> playables.apps.filter { it.valid }.distinctBy { it.id }
                                else -> (s.allApps + playables.apps.filter { it.valid }).distinctBy { it.id }
                            },
                        appsNext = if (playables != null) playables.next else s.appsNext,
                        appsLoaded = s.appsLoaded || playables != null,
                        appsLoading = false,
                        failed = all.isFailure && (grants == null || grants.isFailure),
                    )
                }
            }
    }

    companion object {
        private const val PREFS = "global_search"

        /**
         * Builds this view model with the given container, whatever class is asked for; the cast
         * is unchecked.
         */
        fun factory(app: AppContainer) =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = GlobalSearchViewModel(app) as T
            }
    }
}
