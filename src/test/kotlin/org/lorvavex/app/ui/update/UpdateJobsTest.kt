package org.lorvavex.app.ui.update

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import org.lorvavex.app.MainActivity
import org.lorvavex.app.R
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.lorvavex.app.Shell
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 135, the update check at start through Api.appVersion against the server replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdateJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val link = "https://updates.example.org/falcon.apk"
    private fun text(id: Int) = Shell.app.getString(id)

    /** What the server answers for the app's version (a test-only call of the server replacement). */
    private fun serverVersion(url: String?, latest: Int, minimum: Int) {
        ClassLoader.getSystemClassLoader().loadClass("org.lorvavex.stubs.server.StubServer")
            .getMethod("setAppVersion", String::class.java, Int::class.java, Int::class.java).invoke(null, url, latest, minimum)
    }

    @Before fun start() {
        Shell.pointAtServer()
        shadowOf(Shell.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Shell.signIn(Shell.name("upd"))
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    /** The app comes to the front more than three hours after any earlier check, so it asks the server. */
    private fun open(): ActivityScenario<MainActivity> {
        ShadowSystemClock.advanceBy(Duration.ofHours(3).plusMinutes(1))
        return Shell.launch().also { Shell.online() }
    }

    @After fun end() {
        serverVersion(null, 24, 1)
        Shell.stop()
    }

    /** A newer build is offered in a banner, which "not now" puts away. */
    @Test fun aNewerBuildIsOffered() {
        serverVersion(link, 30, 1)
        open().use {
            val title = hasText(text(R.string.update_available_title))
            compose.waitUntilAtLeastOneExists(title, 15_000)
            // The banner's own "not now", tapped through its click action (a gesture lost under load left the banner up).
            compose.onNode(hasContentDescription(text(R.string.action_not_now)) and hasAnySibling(title))
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            assertEquals(AppUpdate.State.Current, Shell.app.updates.state.value)
            compose.waitUntilDoesNotExist(title, 10_000)
        }
    }

    /** Below the minimum build, the required screen covers the app; Update opens the link. */
    @Test fun anOldBuildMustUpdate() {
        serverVersion(link, 30, 25)
        open().use {
            compose.waitUntilAtLeastOneExists(hasText(text(R.string.update_required_title)), 15_000)
            compose.onNode(hasText(text(R.string.update_action))).performClick()
            val opened = shadowOf(Shell.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to link, opened.action to opened.dataString)
        }
    }
}
