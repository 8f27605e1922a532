package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.PhoneMatch

/**
 * Debounced people search.
 *
 * The query is whatever the user typed. Results are [Person]s. When the query looks like a
 * phone number it is matched through [Api.matchContacts] instead of a user search — see
 * [restart].
 */
class PeopleSearch(
    private val api: Api,
    private val scope: CoroutineScope,
    /** Region used when hashing a typed phone number for matching. */
    private val region: String,
) {
    var query by mutableStateOf("")
        private set
    var results by mutableStateOf<List<Person>>(emptyList())
        private set
    var isSearching by mutableStateOf(false)
        private set
    var error by mutableStateOf<Throwable?>(null)

    val trimmed: String get() = query.trim()

    private var job: Job? = null

    fun onQueryChange(value: String) {
        // An unchanged value returns early, so an in-flight search is not cancelled and its
        // debounce is not restarted.
        if (value == query) return
        query = value
        restart()
    }

    fun clear() {
        onQueryChange("")
    }

    private fun restart() {
        // Cancelling first keeps an older, slower search from overwriting results for the newer
        // query.
        job?.cancel()
        val q = trimmed
        // Trimmed length counts, so " a " is one character and never reaches the server.
        if (q.length < MIN_QUERY) {
            results = emptyList()
            isSearching = false
            return
        }
        isSearching = true
        job = scope.launch {
            try {
                // Debounce: the user may still be typing.
                delay(DEBOUNCE_MS)
                ensureActive()
                // Phone-looking input goes to contact matching; anything else is a user search.
                val found = resolveByPhone(q) ?: api.searchUsers(q).map { it.toPerson() }
                // A second check after the network call drops results that arrive after a newer
                // query has cancelled this job.
                ensureActive()
                results = found
                isSearching = false
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than caught below, so a superseded search is not
                // reported as an error.
                throw e
            } catch (e: Exception) {
                error = e
                results = emptyList()
                isSearching = false
            }
        }
    }

    /**
     * If [query] looks like a phone number, hash it and match it server-side. Returns `null`
     * for non-phone input so the caller falls back to a user search. Phone-shaped input that
     * cannot be hashed returns an empty list rather than falling through to a user search.
     */
    private suspend fun resolveByPhone(query: String): List<Person>? {
        if (!PhoneMatch.looksLikePhone(query)) return null
        val hash = PhoneMatch.hashOfTyped(query, region) ?: return emptyList()
        val matched = api.matchContacts(listOf(hash))
        return matched.map { it.toPerson() }
    }

    private companion object {
        const val MIN_QUERY = 2
        const val DEBOUNCE_MS = 350L
    }
}
