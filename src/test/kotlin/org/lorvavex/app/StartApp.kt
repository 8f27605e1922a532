package org.lorvavex.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The start command of the README, `mvn -B test -Dtest=StartApp`: starts FalconApp, then MainActivity,
 * under Robolectric against the server replacement, and prints the text of the Compose tree.
 * `-Dstart.user=NAME` registers NAME on the server and signs in first, so the tabs show.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Shell.pointAtServer()
        System.getProperty("start.user")?.takeIf { it.isNotBlank() }?.let { Shell.signIn(Shell.name(it)) }
        Shell.launch().use {
            compose.waitUntil(30_000) { Shell.screenText(compose).isNotEmpty() }
            compose.waitForIdle()
            println("── screen ──\n" + Shell.screenText(compose).joinToString("\n") + "\n────────────")
        }
    }
}
