package org.lorvavex.app.crypto

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.testing.FakeKeyStore
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SecureSessionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun anUnreadableEnvelopeLeavesTheOneTimeKeyForTheGenuineOne() {
        FakeKeyStore.install()
        // This device writes to itself, through its own bundle with its one one-time key.
        val json = SecureKeys.publicBundle(context, 1)
        val bundle = SecureSession.Bundle.from(json.put("oneTimeKey", json.getJSONArray("oneTimeKeys").getJSONObject(0)))
        val sealed = SecureSession.seal(context, "hello", bundle)
        // A copy that arrives without its ciphertext fails first; the genuine one still opens.
        assertThrows(SecureSession.Unreadable::class.java) {
            SecureSession.open(context, sealed.copy(ciphertext = ""), bundle.deviceId)
        }
        assertEquals("hello", SecureSession.open(context, sealed, bundle.deviceId))
        assertEquals(0, SecureKeys.oneTimeRemaining(context))
    }
}
