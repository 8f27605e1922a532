package org.lorvavex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Feature-flag state for **Phone** sign-in, process-wide: `phone1` in the
 * account's `caps` ([applyCaps]) and/or the phone config fetch ([refresh]),
 * whichever lands. The choice is persisted so an offline cold start renders
 * the right state; `Unknown` means no information yet.
 */
object PhoneFeature {
    /** Account-capability key that enables the Phone entries. */
    const val CAP = "phone1"

    enum class State { Unknown, On, Off }

    private const val STORE = "phone_auth"
    private const val KEY_LAST = "phone1"

    /**
     * Written by prime and read from other threads; volatile makes the assigned store visible to
     * them.
     */
    @Volatile
    private var store: SharedPreferences? = null

    private val _state = MutableStateFlow(State.Unknown)
    val state: StateFlow<State> = _state.asStateFlow()

    val enabled: Boolean get() = _state.value == State.On

    @Volatile
    private var phoneConfig: PhoneConfig = PhoneConfig()

    val config: PhoneConfig get() = phoneConfig

    /** Whether the server config reports SMS delivery; true until told otherwise. */
    private val _sms = MutableStateFlow(true)
    val sms: StateFlow<Boolean> = _sms.asStateFlow()

    /** Seed from the persisted cache (no network). */
    fun prime(context: Context) {
        // Application context, so this process-wide object never holds an Activity.
        val sp = context.applicationContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
        store = sp
        // The cache only fills an Unknown state, so a value already set by applyCaps or refresh is
        // not overwritten; repeated calls are harmless.
        if (_state.value == State.Unknown && sp.contains(KEY_LAST)) {
            _state.value = if (sp.getBoolean(KEY_LAST, false)) State.On else State.Off
        }
    }

    /** One-shot fetch of the phone config ([applyCaps] supersedes it either way). */
    suspend fun refresh(api: Api) {
        // A thrown call changes nothing. A null config turns the feature off but keeps the
        // previous config and SMS flag.
        runCatching { api.phoneConfig() }.onSuccess { config ->
            set(config?.phone1 == true)       // null (absent/unreadable) treated as off
            if (config != null) {
                phoneConfig = config
                _sms.value = config.sms
            }
        }
        // Transport failure: keep whatever is cached.
    }

    /** Adopt the enabled capability set a server response just carried. */
    fun applyCaps(caps: Set<String>) = set(caps.contains(CAP))

    private fun set(on: Boolean) {
        _state.value = if (on) State.On else State.Off
        // Before prime the store is null, so the state changes in memory only; write failures are
        // ignored.
        runCatching { store?.edit()?.putBoolean(KEY_LAST, on)?.apply() }
    }

    /** Sign-out / wipe: return to [State.Unknown] and reset the config and
     *  SMS flag. The stored install id is kept. */
    fun forget() {
        _state.value = State.Unknown
        phoneConfig = PhoneConfig()
        _sms.value = true
        // Only the on/off entry is removed; the install id and card flag stay.
        runCatching { store?.edit()?.remove(KEY_LAST)?.apply() }
    }

    // ── Install identity ───────────────────────────────────────────────
    //
    // A random per-install UUID, kept in the same (unencrypted) store.

    private const val KEY_INSTALL = "installId"

    /** This install's id, minted once and persisted; null before [prime]
     *  or if the store can't be used. */
    fun installIdOrNull(): String? {
        return runCatching {
            // Non-local return: before prime this yields null and mints nothing.
            val sp = store ?: return null
            sp.getString(KEY_INSTALL, null) ?: UUID.randomUUID().toString()
                .also { sp.edit().putString(KEY_INSTALL, it).apply() }
        }.getOrNull()
    }

    fun installId(context: Context): String {
        val sp = context.applicationContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Same store and key as installIdOrNull, so both return one id once it is stored; this one
        // also works before prime.
        return sp.getString(KEY_INSTALL, null) ?: run {
            val fresh = UUID.randomUUID().toString()
            sp.edit().putString(KEY_INSTALL, fresh).apply()
            fresh
        }
    }

    // Whether the "Continue with Phone" card has already been shown.

    private const val KEY_CARD = "phoneCardShown"

    fun cardShown(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getBoolean(KEY_CARD, false)

    fun markCardShown(context: Context) {
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CARD, true).apply()
    }
}
