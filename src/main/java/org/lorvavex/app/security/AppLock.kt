package org.lorvavex.app.security

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.lorvavex.app.R
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * App-lock lifecycle and biometric prompts.
 */
class AppLock(private val context: Context) {
    /**
     * These key names are what is stored on disk. Renaming them loses saved settings.
     */
    private val enabledKey = booleanPreferencesKey("enabled")
    private val delayKey = intPreferencesKey("delaySeconds")

    /**
     * No stored value means the lock is off.
     */
    val enabled: Flow<Boolean> = context.lockStore.data.map { it[enabledKey] ?: false }

    val delay: Flow<LockDelay> = context.lockStore.data.map { LockDelay.of(it[delayKey]) }

    // Mirrors of enabled/delay for the synchronous lifecycle handlers. Reloaded by
    // restore() and updated on every write.
    @Volatile
    private var enabledNow = false

    @Volatile
    private var delayMs = LockDelay.HalfMinute.seconds * 1000L

    @Volatile
    private var backgroundSince = 0L

    @Volatile
    private var promptingSince = 0L

    /**
     * True while a biometric prompt is up or might still be (beyond [PROMPT_MAX_MS]
     * a prompt is treated as gone).
     */
    private fun prompting(): Boolean {
        val since = promptingSince
        // elapsedRealtime keeps counting through deep sleep, and 0 means no prompt. Example:
        // stamped at 10_000, the prompt counts as up until 130_000, where the difference reaches
        // PROMPT_MAX_MS.
        return since != 0L && SystemClock.elapsedRealtime() - since < PROMPT_MAX_MS
    }

    /**
     * Overlay state. In-memory only.
     */
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    /**
     * Bumps every time the prompt is (re)wanted: on lock, on return when a prompt
     * is due, or after a dismissed prompt while the lock is up.
     */
    private val _promptRequests = MutableStateFlow(0)
    val promptRequests: StateFlow<Int> = _promptRequests.asStateFlow()

    /**
     * Last prompt request already served, so each request auto-prompts only once.
     */
    private var servedRequest = -1

    /**
     * Check and set happen under one lock, so two callers cannot both take the same request.
     */
    @Synchronized
    fun takeAutoPrompt(request: Int): Boolean {
        // servedRequest starts at -1, so the first call returns true even for the initial 0.
        // Repeating 3 then gives true, false, and a bump to 4 gives true again.
        if (request == servedRequest) return false
        servedRequest = request
        return true
    }

    /**
     * Last authentication error, and how many have happened since the last reset.
     */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()
    private val _failures = MutableStateFlow(0)
    val failures: StateFlow<Int> = _failures.asStateFlow()

    /**
     * The live BiometricPrompt, if one is up. Tracked so [cancelPrompt] can dismiss it
     * and callbacks from older prompts are not taken as the live one's.
     */
    private var current: BiometricPrompt? = null

    /**
     * One-shot marker raised when a return to the app released the lock (see [lockOnReturn]).
     */
    private val _released = MutableStateFlow(false)
    val released: StateFlow<Boolean> = _released.asStateFlow()

    /** Clears the just-released marker. Idempotent; any screen may call it once seen. */
    fun releaseNoticeShown() {
        _released.value = false
    }

    /** Current enabled setting from DataStore. */
    suspend fun isEnabled(): Boolean = enabled.first()

    suspend fun setDelay(value: LockDelay) {
        context.lockStore.edit { it[delayKey] = value.seconds.toInt() }
        // The mirror changes only after edit returns. If the write throws, the old delay stays in
        // force. Example: 30 s becomes 30_000 ms, in Long arithmetic.
        delayMs = value.seconds * 1000L
    }

    suspend fun setEnabled(value: Boolean) {
        context.lockStore.edit { it[enabledKey] = value }
        enabledNow = value
        // Disabling drops the overlay at once. Enabling does not lock until restore or a later
        // return.
        if (!value) _locked.value = false
    }

    /** Reloads enabled/delay from DataStore and locks immediately when appropriate. */
    suspend fun restore() {
        enabledNow = isEnabled()
        delayMs = delay.first().seconds * 1000L
        // Locks only when canAuthenticate reports success, so no overlay goes up that no prompt
        // could dismiss.
        if (enabledNow && available()) {
            lock()
        }
    }

    /** App left the foreground; auto-lock after the configured delay. Main thread. */
    fun onBackground() {
        // The biometric dialog can background this process; don't restart the lock
        // clock while a prompt is up.
        if (prompting()) return
        backgroundSince = SystemClock.elapsedRealtime()
    }

    /** App is visible again; decides whether to lock, ask, or release. */
    fun onForeground() {
        // Read once and cleared, so each background period is measured once. A 0 (never
        // backgrounded, or cleared by unlocked) becomes away = null.
        val since = backgroundSince
        backgroundSince = 0L
        // The decision itself is made by the pure lockOnReturn().
        val fired =
            lockOnReturn(
                enabled = enabledNow,
                locked = _locked.value,
                canConfirm = enabledNow && available(),
                awayMs = if (since != 0L) SystemClock.elapsedRealtime() - since else null,
                delayMs = delayMs,
            )
        when (fired) {
            LockOnReturn.Nothing -> {}

            // Release the lock and raise the one-shot released marker.
            LockOnReturn.Release -> {
                unlocked()
                _released.value = true
            }

            // Ask for the overlay prompt.
            LockOnReturn.Ask -> {
                _promptRequests.value += 1
            }

            // Lock and request a prompt.
            LockOnReturn.Lock -> {
                lock()
            }
        }
    }

    private fun lock() {
        _locked.value = true
        _promptRequests.value += 1
        forgetFailures()
    }

    /** Successful unlock: clear the overlay. Main thread. */
    fun unlocked() {
        _locked.value = false
        // Cleared so a foreground without a new background measures no away time.
        backgroundSince = 0L
        forgetFailures()
    }

    // Starts a new attempt with no failures or error shown.
    private fun forgetFailures() {
        _failures.value = 0
        _lastError.value = null
    }

    fun available(): Boolean {
        // Any other status, such as nothing enrolled or no hardware, counts as unavailable.
        val result = BiometricManager.from(context).canAuthenticate(authenticators())
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Below API 30 the library does not accept BIOMETRIC_STRONG combined with DEVICE_CREDENTIAL,
     * so the weak class is paired with the credential there.
     */
    private fun authenticators(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    } else {
        BIOMETRIC_WEAK or DEVICE_CREDENTIAL
    }

    fun prompt(
        activity: FragmentActivity,
        subtitle: Int = R.string.lock_prompt_subtitle,
        onSuccess: () -> Unit,
        onCancel: () -> Unit,
    ) {
        // Held so the callbacks can tell whether this dialog is still the live one.
        lateinit var prompt: BiometricPrompt
        // Assigned before authenticate runs, so no callback can read it uninitialized.
        prompt =
            BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(context),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        promptingSince = 0L
                        // Identity check: a newer prompt may already have replaced current, and it
                        // must stay tracked.
                        if (current === prompt) current = null
                        forgetFailures()
                        onSuccess()
                    }

                    override fun onAuthenticationError(code: Int, message: CharSequence) {
                        promptingSince = 0L
                        // Only the live prompt's errors count as failures; cancelPrompt
                        // clears current first, so its own cancel is not reported.
                        if (current === prompt) {
                            current = null
                            fail(message.toString())
                        }
                        // Runs for stale prompts too, so callers always hear back.
                        onCancel()
                    }
                },
            )
        val info =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Falcon Black")
                .setSubtitle(context.getString(subtitle))
                .setAllowedAuthenticators(authenticators())
                .build()
        // Stamped before authenticate(): the dialog may background this process right
        // away, and onBackground must see the prompt as already started.
        promptingSince = SystemClock.elapsedRealtime()
        // Replaces any previous prompt; only the newest one counts as live.
        current = prompt
        // Hides the previous message for the new attempt, but the failure count is kept.
        _lastError.value = null
        // authenticate may throw. This path mirrors the error callback: stamp cleared, one failure
        // if still live, then onCancel.
        runCatching { prompt.authenticate(info) }
            .onFailure {
                // authenticate() failed; report a generic error.
                promptingSince = 0L
                if (current === prompt) {
                    current = null
                    fail(context.getString(R.string.lock_error_generic))
                }
                onCancel()
            }
    }

    private fun fail(message: String) {
        _failures.value = _failures.value + 1
        // A blank or whitespace-only message falls back to the generic error text.
        _lastError.value = message.trim().ifBlank { context.getString(R.string.lock_error_generic) }
    }

    /**
     * Dismisses the live prompt, if any, and asks again while the lock is up.
     */
    fun cancelPrompt() {
        val prompt = current
        if (prompt != null) {
            // Cleared before cancelAuthentication so the error callback that follows sees itself
            // as stale and records no failure.
            current = null
            runCatching { prompt.cancelAuthentication() }
            // A dismissed prompt must not leave the overlay stuck: if the lock is up,
            // ask again.
            if (_locked.value) _promptRequests.value += 1
        }
    }

    private companion object {
        /**
         * Upper bound on a biometric prompt being on screen; after that it is treated as gone.
         */
        const val PROMPT_MAX_MS = 120_000L
    }
}

/** Хранилище настроек блокировки. */
internal val Context.lockStore: DataStore<Preferences> by preferencesDataStore("lock")

/** Время ожидания на экране блокировки, после которого виден выход. */
const val LOCK_ESCAPE_AFTER_MS = 15_000L

/**
 * Что сделать, когда приложение снова на экране: спросить ключ устройства,
 * снять блокировку или заблокировать после долгого отсутствия.
 *
 * Если ключа устройства нет, спросить нечем, и блокировка снимается.
 */
fun lockOnReturn(
    enabled: Boolean,
    locked: Boolean,
    canConfirm: Boolean,
    awayMs: Long?,
    delayMs: Long,
): LockOnReturn = when {
    !enabled -> LockOnReturn.Nothing
    // Checked before canConfirm, so a lock already on with no device credential to ask for is
    // released rather than left standing.
    locked -> if (canConfirm) LockOnReturn.Ask else LockOnReturn.Release
    !canConfirm -> LockOnReturn.Nothing
    // A null awayMs never locks. The bound is inclusive, so with delayMs 0, even awayMs 0 locks.
    awayMs != null && awayMs >= delayMs -> LockOnReturn.Lock
    else -> LockOnReturn.Nothing
}

/** Виден ли выход с экрана блокировки: после неудачной попытки или после ожидания. */
fun lockEscapeVisible(failures: Int, waited: Boolean): Boolean =
    failures > 0 || waited
