/*
 * Checks that TokenStore seals its token on disk so a new instance reads it back, and that clear
 * removes it for later instances. It also checks that a token whose keystore key is gone reads as
 * no session, with current and currentUserId returning null. The last test covers
 * isPermanentKeystoreFailure, which tells a key that is lost for good from a passing failure by
 * looking at the exception and its cause. FakeKeyStore.install runs before each store test.
 */
package org.lorvavex.app.data

import android.app.Application
import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.testing.FakeKeyStore
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TokenStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun sessionSurvivesANewStoreAndClears() = runBlocking {
        FakeKeyStore.install()
        TokenStore(context).save("tok-1", "u1")
        // A fresh instance reads the sealed token back from disk, as after a restart.
        val again = TokenStore(context)
        assertEquals("tok-1", again.current())
        assertTrue(again.isCurrent("tok-1"))
        // userId is a flow, and first() takes its value for the saved user.
        assertEquals("u1", again.userId.first())
        again.clear()
        assertNull(TokenStore(context).current())
        assertNull(TokenStore(context).currentUserId())
    }

    @Test fun aTokenWhoseKeyIsGoneMeansNoSession() = runBlocking {
        FakeKeyStore.install()
        TokenStore(context).save("tok-2", "u2")
        // Wiping the fake keystore leaves the sealed token on disk but takes away the key needed
        // to open it.
        FakeKeyStore.wipe()
        assertNull(TokenStore(context).current())
        assertNull(TokenStore(context).currentUserId())
    }

    @Test fun keystoreFailuresArePermanentOnlyForDeadKeys() {
        // The cause of an IOException is examined, so a wrapped KeyPermanentlyInvalidatedException
        // counts as permanent. A bad AEAD tag and an UnrecoverableKeyException without a cause
        // count too.
        assertTrue(isPermanentKeystoreFailure(IOException(KeyPermanentlyInvalidatedException())))
        assertTrue(isPermanentKeystoreFailure(AEADBadTagException()))
        assertTrue(isPermanentKeystoreFailure(UnrecoverableKeyException()))
        // An UnrecoverableKeyException with a cause is judged by that cause.
        assertFalse(isPermanentKeystoreFailure(UnrecoverableKeyException().apply { initCause(IOException("busy")) }))
        assertFalse(isPermanentKeystoreFailure(IOException("busy")))
    }
}
