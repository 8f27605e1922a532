package org.lorvavex.app

import android.app.Application
import android.os.PowerManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil.ImageLoader
import coil.ImageLoaderFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.lorvavex.app.calls.CallConnectionService
import org.lorvavex.app.calls.CallNotifications
import org.lorvavex.app.calls.CallSocketRules
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.calls.TelecomCallUi
import org.lorvavex.app.crash.CrashReporter
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.data.PhoneMock
import org.lorvavex.app.data.UploadsInFlight
import org.lorvavex.app.design.AppIcons
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.push.BackgroundMessages
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.ui.update.AppUpdate

/**
 * Application entry point. Installs crash reporting, builds the dependency
 * container, and hooks the "app closed → socket closes" policy via process
 * foreground/background transitions.
 */
class FalconApp : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    /** The app update checker, created on first use. */
    val updates by lazy { AppUpdate(this, container.api) }

    /** True from the first visible activity until the final one stops. */
    @Volatile var inForeground = false
        private set

    /** Completes once [container] exists and config and lock state have been
     *  restored (or failed to). */
    val ready = CompletableDeferred<Unit>()

    // Counts how many times the socket has RE-connected. First connect is
    // excluded; only drops/recoveries count.
    private val _reconnects = MutableStateFlow(0)
    val reconnects: StateFlow<Int> = _reconnects.asStateFlow()

    /**
     * Reads container, so it must not be called before onCreate has assigned it.
     */
    override fun newImageLoader(): ImageLoader = container.imageLoader

    /** Waits for [ready], giving up silently after [timeoutMs]. */
    suspend fun awaitReady(timeoutMs: Long = 3000) {
        // Returns normally after the timeout, so callers continue without knowing whether startup
        // finished.
        withTimeoutOrNull(timeoutMs) { ready.await() }
    }

    override fun onCreate() {
        super.onCreate()
        AppLocale.remember(this)
        // Installed before the container is built so it is already active for the rest of startup.
        CrashReporter.install(this)
        container = AppContainer(this)
        PhoneMock.restore(this)

        PhoneFeature.prime(this)

        // Load config and restore the lock before reporting ready; a failure in
        // either does not block startup.
        container.scope.launch(Dispatchers.IO) {
            runCatching { AppConfig.load(this@FalconApp) }
            runCatching { container.lock.restore() }
            // Ready completes even if config or lock restore failed, and before the slower network
            // work below.
            ready.complete(Unit)
            // Send any crash report a previous run left behind.
            CrashReporter.sendPending(this@FalconApp, container.api)
            // Finish any pending push-token release.
            runCatching { container.pushTokens.finishPendingRelease() }
            // Restore the chosen launcher icon if needed.
            runCatching { AppIcons.heal(this@FalconApp) }
        }

        Notifications.createChannels(this)
        runCatching { CallNotifications.ensureChannels(this) }
        container.calls.attach()
        // Telecom is the system call UI.
        CallConnectionService.register(this)
        container.calls.systemUi = TelecomCallUi(this)
        watchReconnects()
        BackgroundMessages.watch(this)

        // Close the socket only after a call has definitely ended and the app is hidden.
        container.scope.launch {
            var wasInCall = false
            container.calls.state.collect { s ->
                val inCall = s !is CallState.Idle
                // wasInCall starts false, so the initial Idle value schedules nothing; only an
                // in-call to idle change does.
                if (!inCall && wasInCall && !inForeground) scheduleSleep(CALL_END_GRACE_MS)
                wasInCall = inCall
            }
        }
        container.scope.launch {
            var groupWasInCall = false
            container.groupCalls.state.collect { s ->
                val holdsSocket = CallSocketRules.groupHoldsSocket(s)
                if (!holdsSocket && groupWasInCall && !inForeground) scheduleSleep(CALL_END_GRACE_MS)
                groupWasInCall = holdsSocket
            }
        }
        // When the socket connects while backgrounded, start the sleep window
        // unless a call holds the socket or one is already running.
        container.scope.launch {
            // A wake() while sending can reconnect the socket; this makes sure a close is
            // scheduled for that connection too.
            container.socket.connected.collect { c ->
                if (c && !inForeground && !callKeepsSocket()) sleepIfNotScheduled()
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Set before cancelling so a sleep loop that is still running exits at its next
                // check.
                inForeground = true
                cancelSleep(); container.lock.onForeground()
                container.socket.setForeground(true)
                container.scope.launch {
                    ready.await()
                    val f = container.tokens.current()
                    // Without a stored token no connect is made, but push-token registration below
                    // still runs.
                    if (f != null) withContext(Dispatchers.Main) {
                        // No foreground-reconnect after a sign-out/lock snuck in
                        // during the ready wait.
                        if (inForeground && !container.isSigningOut) container.socket.connect(f)
                    }
                    // Keep this device's push token registered.
                    container.pushTokens.registerIfPossible()
                }
                container.scope.launch { ready.await(); updates.check() }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Cleared before scheduleSleep so its loop condition holds from the start.
                inForeground = false
                container.socket.setForeground(false)
                container.lock.onBackground()
                scheduleSleep()
                // Apply pending app-icon changes once the app is in the background.
                container.scope.launch(Dispatchers.IO) {
                    runCatching { AppIcons.applyPending(this@FalconApp) }
                }
            }
        })
    }

    private var sleepJob: Job? = null

    private companion object {
        const val SLEEP_DELAY_MS = 15_000L
        const val ASLEEP_CHECK_MS = 20_000L
        // Extra delay before sleeping after a call ends.
        const val CALL_END_GRACE_MS = 12_000L

        const val SEND_WAIT_MS = 5_000L
    }

    /** Disconnect the socket after a delay, unless a call holds it or work is
     *  still being sent; keeps rechecking until the app is foregrounded. */
    @Synchronized
    fun scheduleSleep(minDelayMs: Long = 0L) {
        // Only one sleep loop may run; @Synchronized keeps sleepJob consistent across callers on
        // different threads.
        sleepJob?.cancel()
        // With the screen on, wait at least SLEEP_DELAY_MS before the first close;
        // a missing PowerManager counts as screen on.
        val screenOn = getSystemService(PowerManager::class.java)
            ?.isInteractive != false
        sleepJob = container.scope.launch(Dispatchers.Main) {
            // Example: screen on after a call ends, max(15000, 12000) waits 15 s; screen off, only
            // the 12 s grace applies.
            delay(maxOf(if (screenOn) SLEEP_DELAY_MS else 0L, minDelayMs))
            var first = true
            while (!inForeground) {
                // Leaving the loop ends this sleep job; a later call end schedules a new one
                // through the call-state collectors.
                if (callKeepsSocket()) break
                if (busySending()) {
                    if (!container.socket.connected.value) wake()  // only reconnect if actually dropped
                    // Resetting first makes the next check come after 5 s and forces a close once
                    // sending finishes.
                    first = true                    // check again soon
                } else if (first || container.socket.connected.value) {
                    // The first pass always disconnects; later passes disconnect only if something
                    // reconnected the socket in the meantime.
                    container.socket.disconnect(); first = false
                }  // closed and nothing started since → stay closed; nothing to do
                // Poll quickly while a close is still pending, slowly once closed.
                delay(if (first) ASLEEP_CHECK_MS / 4 else ASLEEP_CHECK_MS)
            }
        }
    }

    /** Whether an active one-to-one or group call needs the socket kept open. */
    fun callKeepsSocket(): Boolean =
        CallSocketRules.keepsSocket(
            container.calls.state.value is CallState.Idle,
            container.groupCalls.state.value)

    /** Start the background sleep window without restarting an active one. */
    @Synchronized
    fun sleepIfNotScheduled() {
        val job = sleepJob
        // A job is inactive after cancelSleep or once its loop has exited, so a new window starts
        // in either case.
        if (job == null || !job.isActive) scheduleSleep()
    }

    /** True while an upload is in flight or the socket has pending frames. */
    private fun busySending(): Boolean =
        UploadsInFlight.active ||
            container.socket.hasPending()

    /** Reconnects the socket while backgrounded. No-op without a stored token,
     *  while foregrounded, or once signing out. */
    suspend fun wake() {
        // No stored token means there is nothing to connect with.
        val t = container.tokens.current() ?: return
        if (!inForeground && !container.isSigningOut) container.socket.connect(t)
    }

    @Synchronized
    private fun cancelSleep() { sleepJob?.cancel(); sleepJob = null }

    /** Distinguish the first successful connection from a later drop/recovery,
     *  which this signals so screens can resync. `false → true` only after a
     *  `true` — i.e. a recovery, not launch. */
    private fun watchReconnects() {
        container.scope.launch {
            var prev = false
            var everUp = false
            container.socket.connected.collect { up ->
                if (up && !prev && everUp) _reconnects.value = _reconnects.value + 1
                if (up) everUp = true
                prev = up
            }
        }
    }
}
