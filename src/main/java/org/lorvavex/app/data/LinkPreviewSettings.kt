package org.lorvavex.app.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Per-user link-preview preference (`linkPreviews`), kept inside the JSON preference record at `data`.
 * Every write is a shallow merge ([merge]), so the other keys of the same record survive.
 *
 * [enabled] is the fetch allowance: `null` while the account's value is loading or unavailable, which
 * [allowsFetch] treats as not allowed. [shown] is the value for display and is never `null`.
 *
 * Every network call captures a connection generation first; [start], [offline] and [stop] bump it, so a
 * late load does not publish into a newer session.
 */
internal class LinkPreviewSettings(
    private val fetch: suspend () -> PreferenceItem?,
    private val put: suspend (JsonObject, Int?) -> Int,
    private val disk: Disk? = null,
    private val log: (String) -> Unit = {},
) {
    private val _enabled = MutableStateFlow<Boolean?>(null)

    /** The fetch allowance for the signed-in account. `null` means *not known yet*. */
    val enabled: StateFlow<Boolean?> = _enabled.asStateFlow()

    /** Whether link preview cards are displayed; follows the published value and is `false` until one is known. */
    private val _cards = MutableStateFlow(false)
    val cards: StateFlow<Boolean> = _cards.asStateFlow()

    /** The fetch allowance, for the synchronous fetch gates: `true` only once the account's value allows it. */
    val allowsFetch: Boolean get() = _enabled.value == true

    /**
     * The last value known for the signed-in user, for DISPLAY: the published value, else the device's own
     * persisted choice, else [DEFAULT]. Readable offline and never `null`.
     */
    fun shown(): Boolean = synchronized(this) {
        // With no owner, the disk is not consulted and [DEFAULT] is used.
        _enabled.value ?: owner.takeIf { it.isNotBlank() }?.let { disk?.read(it) } ?: DEFAULT
    }
    // In-memory state is guarded by this instance's monitor; suspending network work is serialized by
    // `network` below.

    /** Called whenever the signed-in user is known/changes: clear account state and load the account's pref. */
    suspend fun start(userId: String) {
        val generation = synchronized(this) {
            // This returns from [start] itself, so a blank user changes nothing.
            if (userId.isBlank()) return
            if (owner != userId) {
                owner = userId
                raw = null
                version = null
                loaded = false
                // Display is cleared only when the user changes. Restarting the same user keeps
                // the last shown cards.
                _cards.value = false
            }
            online = true
            connection++
            // Spinner, not a guess: a stale ON/OFF must never paint while the authoritative value loads.
            _enabled.value = null
            connection
        }
        network.withLock {
            // A newer [start], [offline] or [stop] may have run while this call waited for the
            // mutex. In that case the stale load is skipped.
            if (synchronized(this) { connection == generation }) load(userId, generation)
        }
    }

    /** Connection lost: withdraw the allowance until the next [start]. */
    fun offline() {
        synchronized(this) {
            online = false
            connection++
            _enabled.value = null
        }
    }

    /** Re-reads the account's value when it is still unknown for [userId] while online; unlike [start], resets nothing. */
    suspend fun refresh(userId: String) {
        val generation = synchronized(this) {
            // Nothing to do unless this user is current and online and the value is still unknown.
            // A concurrent load may already have published it.
            if (userId.isBlank() || owner != userId || !online || _enabled.value != null) return
            connection
        }
        network.withLock {
            // This is checked again under the mutex, since a load queued ahead may have published
            // a value already.
            if (synchronized(this) { connection == generation && _enabled.value == null }) {
                load(userId, generation)
            }
        }
    }

    /** Session ended: clear the signed-in session values and mutation capability synchronously. */
    fun stop() {
        synchronized(this) {
            owner = ""
            raw = null
            version = null
            loaded = false
            online = false
            connection++
            _enabled.value = null
            _cards.value = false
        }
    }

    /**
     * A pushed update of the preference record at [KEY]. Ignored when nobody is signed in or when [version]
     * is not newer than the one held; a `null` value forgets the record. The value is published only while
     * online, and always persisted to [disk].
     */
    fun onRemote(key: String, value: JsonObject?, version: Int) {
        if (key != KEY) return
        val (receiptOwner, snapshot) = synchronized(this) {
            if (owner.isBlank()) return
            if (value == null) {
                raw = null
                this.version = null
            } else {
                // With no version held, [NO_VERSION] lets any version of 0 or more through. If 4
                // is held, a push of 4 is ignored and a push of 5 is taken.
                if (version <= (this.version ?: NO_VERSION)) return
                raw = value
                this.version = version
            }
            loaded = true
            // Counts applied pushes. [load] and [rollback] compare it against a snapshot to tell
            // whether a push arrived meanwhile.
            heard++
            val semantic = parse(value)
            if (online) {
                publish(semantic)
            }
            owner to semantic
        }
        // The disk write happens outside the monitor and still runs while offline.
        disk?.write(receiptOwner, snapshot)
    }

    /**
     * Sets `linkPreviews`, publishing [want] right away and rolling back if the write does not land.
     * Returns `false` when nothing was committed, so the caller can show an error; on success the value is
     * also persisted to [disk].
     */
    suspend fun set(want: Boolean): Boolean {
        return network.withLock {
            val (who, generation) = synchronized(this) { owner to connection }
            if (who.isBlank()) return false
            // The held record must be loaded before writing. Otherwise [merge] starts from an
            // empty object and the write carries only `linkPreviews`.
            if (!synchronized(this) { loaded } && !load(who, generation)) {
                return false
            }
            val before: Before
            synchronized(this) {
                if (owner != who) return false
                // The display state is captured together with the connection and push counters, so
                // [rollback] can tell if anything changed since.
                before = Before(_enabled.value, _cards.value, connection, heard)
                publish(want)
            }
            var committed = false
            try {
                write(who, want)
                committed = true
            } catch (e: PreferenceConflict) {
                // The record changed on the server: rebase onto its current value and try once more.
                synchronized(this) {
                    // The base and version are rebased onto the server's current record, or
                    // cleared when it has none. The retry then merges onto it.
                    raw = e.current?.value
                    this.version = e.current?.version
                }
                val retry = runCatching { write(who, want) }
                val failure = retry.exceptionOrNull()
                // `runCatching` also catches cancellation, so it is rethrown here rather than
                // treated as a failed retry.
                if (failure is CancellationException) throw failure
                committed = retry.isSuccess
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("превью ссылок не записали: ${e.message}")
            } finally {
                // This also runs when the write is cancelled, so a cancelled [set] rolls back too.
                if (!committed) rollback(before, who)
            }
            if (committed) {
                disk?.write(who, want)
            }
            committed
        }
    }

    private fun rollback(before: Before, who: String) = synchronized(this) {
        // The optimistic value is undone only if nothing newer has replaced it. A push, [offline],
        // [stop] or [start] since the publish leaves the newer state in place.
        if (owner == who &&
            connection == before.connection &&
            heard == before.heard
        ) {
            _enabled.value = before.enabled
            _cards.value = before.cards
        }
    }

    private fun publish(semantic: Boolean) {
        _enabled.value = semantic
        _cards.value = semantic
    }

    /**
     * Fetches the account's value and publishes it if the generation still matches. Returns `false` on
     * failure or when the owner changed meanwhile.
     */
    private suspend fun load(who: String, generation: Int): Boolean {
        val snapshot = synchronized(this) { heard }
        val item = try {
            fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("превью ссылок не забрали: ${e.message}")
            return false
        }
        val semantic = synchronized(this) {
            if (owner != who) return false
            // A push landed while the fetch was in flight. The push is kept when the fetch found
            // no record, when no version is held, or when the fetched version is older. Equal
            // versions let the fetch replace it, so a held 7 loses to a fetched 7 but not to a
            // fetched 6.
            if (heard != snapshot) {
                // A push arrived meanwhile; keep it unless the fetched record is at least as new.
                val known = version
                if (item == null || known == null || item.version < known) return true
            }
            raw = item?.value
            version = item?.version
            loaded = true
            val semantic = parse(item?.value)
            // Publish only if no offline/stop/start happened since this load began.
            if (online && connection == generation) publish(semantic)
            semantic
        }
        disk?.write(who, semantic)
        return true
    }

    /** Writes [value] merged onto the held record; failures propagate. */
    private suspend fun write(who: String, value: Boolean) {
        val (base, token) = synchronized(this) { raw to version }
        val merged = merge(base, value)
        val newVersion = put(merged, token)
        synchronized(this) {
            // If the user changed during `put`, the new version is not recorded against the new
            // owner.
            if (owner != who) return
            raw = merged
            version = newVersion
            loaded = true
        }
    }

    private var owner = ""
    private var raw: JsonObject? = null
    private var version: Int? = null
    private var loaded = false
    private var online = false
    private var connection = 0
    private var heard = 0
    private val network = Mutex()

    interface Disk {
        fun read(owner: String): Boolean?
        fun write(owner: String, value: Boolean)
    }

    private class Before(val enabled: Boolean?, val cards: Boolean, val connection: Int, val heard: Int)

    companion object {
        const val KEY = "data"
        const val FIELD = "linkPreviews"
        private const val NO_VERSION = -1

        /** Used when the account has no boolean `linkPreviews`. */
        const val DEFAULT = true

        /** This account's `linkPreviews` in [raw], [DEFAULT] when absent or not a boolean. Pure. Never throws. */
        fun parse(raw: JsonObject?): Boolean =
            runCatching { raw?.get(FIELD)?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: DEFAULT

        /**
         * [raw] with `linkPreviews` set to [value], EVERY other key preserved.
         * Pure and side-effect free so it is unit-testable without a network.
         */
        fun merge(raw: JsonObject?, value: Boolean): JsonObject =
            JsonObject((raw ?: JsonObject(emptyMap())) + (FIELD to JsonPrimitive(value)))

        /** Persists the device's last-known value per user so the next launch does not spin first. */
        fun disk(context: Context): Disk {
            val prefs = context.applicationContext
                .getSharedPreferences("link_previews", Context.MODE_PRIVATE)
            return object : Disk {
                override fun read(owner: String): Boolean? =
                    prefs.takeIf { it.contains(owner) }?.getBoolean(owner, DEFAULT)
                override fun write(owner: String, value: Boolean) {
                    prefs.edit().putBoolean(owner, value).apply()
                }
            }
        }
    }
}
