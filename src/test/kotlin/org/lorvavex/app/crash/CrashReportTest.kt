package org.lorvavex.app.crash

import android.os.Looper
import android.os.SystemClock
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.Shell
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

/** Job 136: a crash is caught and kept, then sent to the server when the app starts again. */
@RunWith(AndroidJUnit4::class)
class CrashReportTest {
    private val app get() = Shell.app
    private val before = Thread.getDefaultUncaughtExceptionHandler()

    private fun received(): List<*> = ClassLoader.getSystemClassLoader().loadClass("org.lorvavex.stubs.server.StubServer")
        .getMethod("crashReports").invoke(null) as List<*>

    @After fun end() = Thread.setDefaultUncaughtExceptionHandler(before)

    private fun crash(what: String) = Thread({ error(what) }, "worker").run { start(); join() }

    @Test fun aCrashIsKeptAndSentOnTheNextStart() {
        Shell.pointAtServer()
        // Android's own handler, which the app's hands the crash on to (here it lets the process live).
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        ShadowProcess.setStartElapsedRealtime(SystemClock.elapsedRealtime())
        CrashReporter.install(app)
        // Past the first half minute a crash is only kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        val what = "boom ${Shell.name("crash")}"
        crash(what)
        assertTrue(CrashReporter.file(app).exists())
        assertFalse(received().any { "$it".contains(what) })
        // What the next start does once it is ready.
        runBlocking { CrashReporter.sendPending(app, app.container.api) }
        assertEquals(1, received().count { "$it".contains(what) && "$it".contains("worker") })
        assertFalse(CrashReporter.file(app).exists())
    }
}
