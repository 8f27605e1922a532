/*
 * Sends one message over a live SocketClient connection to the test server. It checks that the
 * NewMessage echo carries the same clientId as the sent message and that the outgoing queue then
 * empties. A newly registered user's token is saved in TokenStore, and both Api and the socket use
 * it: Api to fetch the favorites chat, the socket to connect. The socket runs on its own
 * supervisor scope, and that scope is cancelled together with the disconnect in finally.
 */
package org.lorvavex.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.testing.FakeKeyStore
import org.lorvavex.app.testing.TestServer
import org.robolectric.annotation.Config

/** A message sent through [SocketClient] is confirmed by the server's echo of its clientId. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SocketSendTest {
    @Test fun sentMessageIsConfirmedByItsEcho(): Unit = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        FakeKeyStore.install()
        AppConfig.set(context, TestServer.url)
        val (token, id) = TestServer.register("socketsend1")
        val tokens = TokenStore(context).apply { save(token, id) }
        val chat = Api(tokens, {}, {}).favorites()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val socket = SocketClient(tokens, scope)
        try {
            socket.connect(token)
            // Waits up to ten seconds for connected to report true before anything is sent.
            withTimeout(10_000) { socket.connected.first { it } }
            // The echo collector starts before sendMessage, so it is already listening when the
            // echo can arrive.
            val echo = scope.async { socket.events.filterIsInstance<SocketEvent.NewMessage>().first() }
            val sent = socket.sendMessage(chat.id, "hello")
            assertEquals(sent.clientId, withTimeout(10_000) { echo.await() }.message.clientId)
            // An empty queue afterwards shows the confirmed message has left it.
            withTimeout(10_000) { socket.queue.first { it.isEmpty() } }
        } finally {
            // Cleanup runs even when an assertion or a timeout fails, so neither the connection
            // nor the scope outlives the test.
            socket.disconnect()
            scope.cancel()
        }
    }
}
