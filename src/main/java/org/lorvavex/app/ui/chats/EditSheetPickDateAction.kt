/*
 * Wraps the sheet's date picking as a no-argument function object that holds the invite limits,
 * current expiry, context and two states until it is invoked.
 */
package org.lorvavex.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.Instant

import org.lorvavex.app.data.InvitesConfig

/** Calls the sheet's date picking with the current limits and expiry. */
private class EditSheetPickDateAction(
    private val limits: InvitesConfig,
    private val expiresAt: Instant,
    private val context: Context,
    private val expire: MutableState<ExpireChoice>,
    private val expireTouched: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders are passed, not their values, so the callee sees and can change
        // their contents as they are at call time.
        editSheetContentPickDate(limits, expiresAt, context, expire, expireTouched)
    }

}
