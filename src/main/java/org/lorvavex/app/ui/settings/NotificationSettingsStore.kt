package org.lorvavex.app.ui.settings

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PreferenceConflict
import org.lorvavex.app.push.NotificationChannels
import org.lorvavex.app.push.NotificationSettingsCache

/**
 * The notification settings (`notifications` preference: four flat flags plus three groups of
 * show/preview/sound). Read-modify-write only, so keys this build doesn't know survive every write.
 */
class NotificationSettingsStore(private val app: AppContainer) {

    private val context: Context get() = app.appContext

    // Seeded from the shared cache so the last-known values are available right after process death,
    // without waiting for the network.
    private val _state = MutableStateFlow(NotificationSettingsCache.cached(context))
    val state: StateFlow<NotificationSettings> = _state.asStateFlow()

    /** Synchronous read of the current settings. */
    fun cached(): NotificationSettings = _state.value

    /** The raw JSON object, kept verbatim so merges preserve any server-side key this build's schema
     *  predates. */
    private var raw: JsonObject = JsonObject(emptyMap())

    /** The `notifications` preference version from the last load or write. Sent back on every write,
     *  so a write by another client in between comes back as a [PreferenceConflict] carrying the
     *  current value instead of being silently overwritten. `null` until the first load. */
    private var version: Int? = null

    /** Uid of the account whose settings are held — the cache namespace. Empty while signed out;
     *  [save] treats that as no account. */
    private var owner: String = ""

    /** The uid [start] last ran for. Guards against repeated calls loading twice. */
    private var started: String = ""

    /**
     * First load for a signed-in session, per account. Seeds [_state] from the uid-keyed cache, syncs
     * the notification channels, then fetches the settings. Idempotent per [userId]; a newly signed-in
     * account loads its own settings rather than inheriting the previous one's. A failed [load] is not
     * fatal and stays retryable.
     */
    suspend fun start(userId: String) {
        // A blank uid never loads. A repeat call for the same uid is a no-op until stop() clears
        // started.
        if (userId.isBlank() || started == userId) return
        started = userId
        owner = userId
        NotificationSettingsCache.value(context, userId)?.let {
            raw = it
            version = NotificationSettingsCache.version(context, userId)
            _state.value = parse(it)
        }
        // Sync channels from the cached settings right away, before the network answers.
        NotificationChannels.sync(context, _state.value)
        load()
    }

    /** Clears the in-memory state on sign-out so a later sign-in never shows the previous account's
     *  settings before its own load finishes. */
    fun stop() {
        // Cleared so a later start() for the same uid loads again.
        started = ""
        // Drop the owner with the raw it names, so an update racing sign-out saves to no account's cache.
        owner = ""
        raw = JsonObject(emptyMap())
        version = null
        _state.value = NotificationSettings()
    }

    /** Loads (or reloads) the server value. Returns false on network failure, leaving the last-known
     *  settings in place. */
    suspend fun load(): Boolean {
        // The cache owner is the account of the current token.
        owner = app.tokens.currentUserId().orEmpty()
        // Re-seed from this account's cache before fetching, so a failed fetch still leaves its
        // last-known settings in place.
        if (owner.isNotBlank()) {
            NotificationSettingsCache.value(context, owner)?.let {
                raw = it
                version = NotificationSettingsCache.version(context, owner)
                _state.value = parse(it)
            }
        }
        return runCatching { app.api.preferences()[NotificationSettingsStore.KEY] }
            .fold(
                onSuccess = {
                    raw = it?.value ?: JsonObject(emptyMap())
                    version = it?.version
                    _state.value = parse(raw)
                    save()
                    true
                },
                // Offline: keep the seeded cache rather than an empty object.
                onFailure = { false },
            )
    }

    /** Applies a remote change of the `notifications` preference; other keys are ignored. [version]
     *  gates updates so an older frame can't overwrite a newer read. */
    fun onRemote(key: String, value: JsonObject?, version: Int) {
        if (key != NotificationSettingsStore.KEY) return
        // A null value means the preference was deleted, so the version check is skipped.
        if (value == null) {
            // Deleted: reset to defaults and clear `version` too, so any later remote value is accepted.
            raw = JsonObject(emptyMap())
            this.version = null
            _state.value = NotificationSettings()
        } else {
            // With no version held, NO_VERSION (-1) lets any frame through. Otherwise only a
            // strictly newer one applies: holding 5, a frame at 5 or 4 is dropped and 6 is taken.
            if (version <= this.version ?: NO_VERSION) return
            raw = value
            this.version = version
            _state.value = parse(value)
        }
        save()
        // Re-sync so edits made on other devices reach this device's channels.
        NotificationChannels.sync(context, _state.value)
    }

    /** Keeps the uid-keyed cache coherent with the in-memory settings — on load, write-through, and
     *  remote updates — so they survive both a same-session account switch and process death.
     *  A no-op while signed out: an edit racing sign-out must not be attributed to whatever account
     *  signs in next. */
    private fun save() {
        // An empty owner means signed out, so nothing is cached.
        if (owner.isBlank()) return
        NotificationSettingsCache.remember(context, owner, raw, version)
    }

    /**
     * Read-modify-write: loads the server copy if you haven't, applies [change], writes the whole
     * object back, and on a conflict adopts the server's copy and reapplies [change] once. Returns
     * false when the write failed (offline or second consecutive conflict), reverting to the value
     * before the change.
     */
    suspend fun update(change: (NotificationSettings) -> NotificationSettings): Boolean {
        // Load first if start() hasn't converged (e.g. offline at launch): writing a toggle back into
        // the defaults placeholder would silently erase every flag stored server-side.
        if (version == null && raw.isEmpty()) runCatching { load() }
        val original = _state.value
        val newValue = change(original)
        // An unchanged result skips the network write, the cache save and the channel sync, and
        // still counts as success.
        if (newValue == original) return true
        // Shown optimistically before the write; reset to original if the write fails.
        _state.value = newValue
        val succeeded = try {
            write(newValue)
            true
        } catch (conflict: PreferenceConflict) {
            // Another client wrote in between. Adopt the server's copy — it carries that write —
            // and re-apply just this change on top, once.
            val current = conflict.current
            // A conflict with no current value keeps the local raw, and version becomes null, so
            // the retry is sent with no version.
            raw = current?.value ?: raw
            version = current?.version
            // The change is reapplied to the server's copy, not to newValue, so the other client's
            // edits survive. There is only one retry: a second conflict or failure is caught by
            // runCatching and yields false.
            val retried = change(parse(raw))
            _state.value = retried
            runCatching { write(retried) }.isSuccess
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (!succeeded) {
            _state.value = original
            return false
        }
        // Only a successful write reaches the cache, so a reverted edit is never persisted.
        save()
        // Re-sync so the edit takes effect on the notification channels.
        NotificationChannels.sync(context, _state.value)
        return true
    }

    /** One CAS write: merge onto the server's object, send the version we read. */
    private suspend fun write(newValue: NotificationSettings) {
        val merged = merge(raw, newValue)
        // The version returned by the put becomes the base for the next write.
        version = app.api.putPreference(NotificationSettingsStore.KEY, merged, version)
        // raw is replaced only after the put returns, so a thrown conflict or network error leaves
        // raw as the server copy we last read.
        raw = merged
    }

    companion object {
        /** The preference key. */
        const val KEY = "notifications"

        /** Sound tokens: the system default or no sound at all. */
        const val SOUND_DEFAULT = "default"
        const val SOUND_NONE = "none"

        /**
         * Parses a `notifications` value into the app model, defaulting only fields that are absent or
         * unreadable: `show`/`preview` true and `sound` [SOUND_DEFAULT].
         */
        fun parse(value: JsonObject): NotificationSettings {
            fun kind(name: String): NotificationKind {
                val o = objectAt(value, name) ?: return NotificationKind()
                // A wrong-typed value falls back to the default instead of rejecting the whole object.
                val sound = runCatching { o["sound"]?.jsonPrimitive?.content }.getOrNull()
                return NotificationKind(
                    show = o.flag("show"),
                    preview = o.flag("preview"),
                    // Absent or blank ⇒ the system default; any other stored value is kept as is.
                    sound = if (sound.isNullOrBlank()) SOUND_DEFAULT else sound,
                )
            }
            return NotificationSettings(
                personal = kind("personal"),
                groups = kind("groups"),
                channels = kind("channels"),
                badgeMuted = value.flag("badgeMuted"),
                inAppSound = value.flag("inAppSound"),
                inAppVibrate = value.flag("inAppVibrate"),
                inAppBanner = value.flag("inAppBanner"),
            )
        }

        /** True unless the field is explicitly `false`; absent or unreadable values default to true. */
        private fun JsonObject.flag(name: String): Boolean =
            runCatching { this[name]?.jsonPrimitive?.booleanOrNull }.getOrNull() != false

        private fun objectAt(value: JsonObject, name: String): JsonObject? =
            (value[name] ?: return null).let { runCatching { it.jsonObject }.getOrNull() }

        /**
         * Overlays [value] onto [raw]: keys we manage are overwritten, every other key — any future
         * sibling this build's model predates — rides through untouched.
         */
        fun merge(raw: JsonObject, value: NotificationSettings): JsonObject =
            JsonObject(
                raw + mapOf(
                    "personal" to mergeKind(raw, "personal", value.personal),
                    "groups" to mergeKind(raw, "groups", value.groups),
                    "channels" to mergeKind(raw, "channels", value.channels),
                    "badgeMuted" to JsonPrimitive(value.badgeMuted),
                    "inAppSound" to JsonPrimitive(value.inAppSound),
                    "inAppVibrate" to JsonPrimitive(value.inAppVibrate),
                    "inAppBanner" to JsonPrimitive(value.inAppBanner),
                ),
            )

        private fun mergeKind(
            raw: JsonObject,
            name: String,
            value: NotificationKind,
        ): JsonObject {
            // A missing or non-object group starts empty; unknown keys inside an existing group
            // are kept.
            val kind = objectAt(raw, name) ?: JsonObject(emptyMap())
            return JsonObject(
                kind + mapOf(
                    "show" to JsonPrimitive(value.show),
                    "preview" to JsonPrimitive(value.preview),
                    "sound" to JsonPrimitive(value.sound),
                ),
            )
        }

        /** "No version known yet". */
        private const val NO_VERSION = -1
    }
}
