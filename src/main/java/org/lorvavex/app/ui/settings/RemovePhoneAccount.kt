/*
 * Unlinks the user's phone number through the API, then updates the settings screen's Compose
 * state. On success, removePhoneAccount sets unlinkAsk to false, clears the phone fields on the
 * cached user, shows a notice and starts a reload of the number. On failure it stores the error in
 * unlinkProblem. The private load helper launches its own coroutine in the given scope, so
 * removePhoneAccount returns before the number is fetched again.
 */
package org.lorvavex.app.ui.settings

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MyPhone
import org.lorvavex.app.data.myPhone
import org.lorvavex.app.data.myPhoneRemove
import org.lorvavex.app.ui.auth.phone.PhoneProblem
import org.lorvavex.app.ui.common.Notices

internal suspend fun removePhoneAccount(
    container: AppContainer,
    needsPassword: Boolean,
    unlinkPassword: androidx.compose.runtime.MutableState<String>,
    context: Context,
    unlinkAsk: androidx.compose.runtime.MutableState<Boolean>,
    scope: CoroutineScope,
    info: androidx.compose.runtime.MutableState<MyPhone?>,
    loadProblem: androidx.compose.runtime.MutableState<PhoneProblem?>,
    unlinkProblem: androidx.compose.runtime.MutableState<PhoneProblem?>,
    unlinkBusy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        // The typed password is sent only when needsPassword is true, and null is sent otherwise.
        container.api.myPhoneRemove(if (needsPassword) unlinkPassword.value else null)
    }
        .onSuccess {
            unlinkAsk.value = false
            val me = container.me.value
            if (me != null) {
                container.updateMe(me.copy(phone = null, phoneVerifiedAt = null))
            }
            Notices.show(context.getString(R.string.phone1_settings_removed))
            // load launches and does not suspend, so info can still hold the removed number until
            // that fetch finishes.
            load(scope, container, info, loadProblem)
        }
        .onFailure { e ->
            unlinkProblem.value = PhoneProblem.of(e)
        }
    // This line is reached after a failed call too, because runCatching captures the error rather
    // than letting it propagate.
    unlinkBusy.value = false
}

/** Reloads the number; a failure keeps the shown one and only sets [loadProblem]. */
private fun load(
    scope: CoroutineScope,
    container: AppContainer,
    info: androidx.compose.runtime.MutableState<MyPhone?>,
    loadProblem: androidx.compose.runtime.MutableState<PhoneProblem?>,
) {
    scope.launch {
        runCatching { container.api.myPhone() }
            .onSuccess {
                info.value = it
                loadProblem.value = null
            }
            .onFailure { loadProblem.value = PhoneProblem.of(it) }
    }
}
