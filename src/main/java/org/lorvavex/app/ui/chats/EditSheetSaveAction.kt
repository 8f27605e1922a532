/*
 * Packages the edit sheet's save step as a no-argument function object. The constructor captures
 * the ready flag, scope, draft states, changed and touched markers and the callbacks. Invoking it
 * hands them all, in one call, to editSheetContentSave.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkRequestsToggle

/**
 * Plain values such as ready, maxUses, nameChanged and requestsTouched are fixed when the object
 * is built, while the MutableState fields are read when it runs, so a kept instance pairs old
 * flags with current states.
 */
private class EditSheetSaveAction(
    private val ready: Boolean,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val requestsToggle: LinkRequestsToggle,
    private val expire: MutableState<ExpireChoice>,
    private val ownRequests: MutableState<Boolean>,
    private val editing: InviteLink,
    private val app: AppContainer,
    private val chatId: String,
    private val maxUses: Int?,
    private val nameChanged: Boolean,
    private val requestsTouched: Boolean,
    private val name: MutableState<String>,
    private val expireTouched: MutableState<Boolean>,
    private val limitTouched: MutableState<Boolean>,
    private val haptics: HapticFeedback,
    private val onSaved: (InviteLink) -> Unit,
    private val context: Context,
    private val kind: InviteChatKind,
) : () -> Unit {
    override fun invoke() {
        // The argument order must match editSheetContentSave's parameters, and several neighbours
        // share a type, so a swap would still compile.
        editSheetContentSave(ready, scope, saving, failure, requestsToggle, expire, ownRequests, editing, app, chatId, maxUses, nameChanged, requestsTouched, name, expireTouched, limitTouched, haptics, onSaved, context, kind)
    }

}
