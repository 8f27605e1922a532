/*
 * Wraps the links screen's state holders into a function object so a chosen link action can be run
 * with only the link and the action.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.Pair

import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction

/** Runs the action picked for an invite link. */
internal class InviteLinksActionHandler(
    private val context: Context,
    private val kind: InviteChatKind,
    private val chatName: String,
    private val qr: MutableState<Pair<String, String>?>,
    private val editing: MutableState<EditTarget?>,
    private val ask: MutableState<LinkAsk?>,
) : (InviteLink, LinkAction) -> Unit {
    /**
     * Copy and Share act now; QR stores the link and its title, or an empty title; Edit opens the
     * editor; Reset and Revoke only set ask for confirmation.
     */
    override fun invoke(link: InviteLink, action: LinkAction) = act(
        context, kind, chatName, qr, editing, ask, link, action
    )
}
