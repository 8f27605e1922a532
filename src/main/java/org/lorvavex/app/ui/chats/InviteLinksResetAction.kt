/*
 * Bundles everything needed to replace a chat's main invite link into a no-argument handler that
 * forwards to resetPrimary.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLinksOverview

/** Resets the primary invite link. */
internal class InviteLinksResetAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val app: AppContainer,
    private val chatId: String,
    private val haptics: HapticFeedback,
    private val context: Context,
    private val overview: MutableState<InviteLinksOverview?>,
    private val kind: InviteChatKind,
    private val loadFailed: MutableState<String?>,
    private val onBack: () -> Unit,
    private val closing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Returns at once. resetPrimary ignores the call while busy is true. Otherwise it sets busy,
     * launches the request in scope, reloads without touching the cache and then clears busy.
     */
    override fun invoke() = resetPrimary(
        scope, busy, app, chatId, haptics, context, overview, kind, loadFailed, onBack, closing
    )
}
