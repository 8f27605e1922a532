/*
 * Exposes vm's suspending retry as a callable object.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.ui.newchat.NewChatViewModel

/** Retries loading through [vm]. */
internal class NewChatRetry(private val vm: NewChatViewModel) {
    suspend operator fun invoke() {
        vm.retry()
    }
}
