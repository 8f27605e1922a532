package org.lorvavex.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.testing.FakeKeyStore
import org.lorvavex.app.testing.TestServer
import org.robolectric.annotation.Config

/** The session rules of [Api] against the server replacement: which 401 signs out and which doesn't. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ApiSessionTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun onlyA401OnTheCurrentTokenSignsOut(): Unit = runBlocking {
        FakeKeyStore.install()
        AppConfig.set(context, TestServer.url)
        val (token, id) = TestServer.register("apisession1")
        val tokens = TokenStore(context)
        tokens.save(token, id)
        var signedOut = 0
        val api = Api(tokens, { signedOut++ }, {})

        assertEquals(id, api.me().id)
        // Bad credentials on an open route are a refusal, not a sign-out.
        val refused = runCatching { api.login("apisession1", "wrong-password") }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).status)
        assertEquals(0, signedOut)

        tokens.save("not-a-token", id)
        // While a renewed token is being stored, an old token's 401 does not sign out.
        api.renewing.incrementAndGet()
        assertTrue(runCatching { api.chats() }.exceptionOrNull() is UnauthorizedException)
        assertEquals(0, signedOut)
        api.renewing.decrementAndGet()
        assertTrue(runCatching { api.chats() }.exceptionOrNull() is UnauthorizedException)
        assertEquals(1, signedOut)
        assertFalse(runCatching { api.me() }.isSuccess)
    }
}
