package org.lorvavex.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AppConfigTest {
    @Test fun normalizeKeepsSchemesAndPicksHttpOnlyForLocalAddresses() {
        // Blank input falls back to the default https address rather than giving an empty URL.
        assertEquals("https://api.example", AppConfig.normalize("   "))
        assertEquals("http://127.0.0.1:8080", AppConfig.normalize(" http://127.0.0.1:8080/ "))
        assertEquals("http://localhost:8080", AppConfig.normalize("localhost:8080"))
        assertEquals("http://192.168.1.5", AppConfig.normalize("192.168.1.5/"))
        assertEquals("https://chat.example.org", AppConfig.normalize("chat.example.org"))
    }

    @Test fun setAppliesAtOnceAndSurvivesReload() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppConfig.set(context, "localhost:9000")
        assertEquals("http://localhost:9000", AppConfig.serverUrl)
        // Reading the setting again through load must still give the value that set wrote.
        AppConfig.load(context)
        assertEquals("http://localhost:9000", AppConfig.serverUrl)
    }
}
