package org.lorvavex.app.security

import android.Manifest
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.lorvavex.app.Shell
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

/** Job 134, the app lock, from MainActivity with the device's screen lock on Robolectric's shadows. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLockJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val lock get() = Shell.app.container.lock
    private fun text(id: Int) = Shell.app.getString(id)

    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Shadow.extract<ShadowBiometricManager>(Shell.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Shell.signIn(Shell.name("lock"))
    }

    @After fun end() {
        runBlocking { lock.setEnabled(false); lock.setDelay(LockDelay.HalfMinute) }
        Shell.stop()
    }

    /** Waits for [check], letting the main thread run (the prompt's answers and the sign-out post to it). */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    /** The app leaves the screen for [seconds] and comes back, to the lock ([locks]) or not. */
    private fun away(app: ActivityScenario<MainActivity>, seconds: Long, locks: Boolean = true) {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        app.moveToState(Lifecycle.State.CREATED)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        app.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        if (!locks) return assertFalse(lock.locked.value)
        until("locked") { lock.locked.value }
        compose.waitUntilAtLeastOneExists(hasText(text(R.string.lock_title)), 10_000)
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
    }

    /** Turned on in Settings, the lock closes the app after its delay away, and the screen lock opens it. */
    @Test fun enableLockOnReturnAndUnlock() {
        Shell.launch().use { app ->
            Shell.online()
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.tab_settings)), 30_000)
            compose.onNodeWithText(text(R.string.tab_settings)).performClick()
            val row = hasText(text(R.string.settings_app_lock))
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(row)
            // The row's switch: the toggle level with its title.
            val y = compose.onAllNodes(row).onFirst().fetchSemanticsNode().boundsInRoot.center.y
            val toggles = compose.onAllNodes(isToggleable())
            val i = toggles.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }
            toggles[i].performClick()
            compose.onNode(hasText(text(R.string.action_turn_on))).performClick()
            until("enabled") { runBlocking { lock.isEnabled() } }
            // The switch's coroutine finishes (the lock's own copy of the setting is set after the write).
            compose.waitForIdle()

            // Half a minute is the delay at first: a shorter absence leaves the app open.
            away(app, 20, locks = false)
            away(app, 31)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            until("unlocked") { !lock.locked.value }
            compose.waitUntilDoesNotExist(hasText(text(R.string.lock_title)), 5_000)
        }
    }

    /** A failed unlock shows its error and the way out: signing out turns the lock off and leaves the session. */
    @Test fun signOutFromTheLock() {
        runBlocking { lock.setEnabled(true); lock.setDelay(LockDelay.Immediately) }
        Shell.launch().use { app ->
            Shell.online()
            away(app, 1)
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
            compose.waitUntilAtLeastOneExists(hasText("Too many attempts"), 5_000)
            compose.onNode(hasTestTag("lock.logout")).performClick()
            compose.onNode(hasText(text(R.string.settings_logout_confirm)) and hasAnyAncestor(isDialog())).performClick()
            until("signed out") { Shell.app.container.loggedOut.value }
            assertFalse(runBlocking { lock.isEnabled() })
            assertNull(runBlocking { Shell.app.container.tokens.current() })
        }
    }
}
