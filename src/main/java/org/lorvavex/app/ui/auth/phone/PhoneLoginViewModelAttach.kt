/*
 * Signs in to an existing account and then links the verified phone number to it. When the server
 * asks for a second factor, the response stores a ticket in state, and the next call sends only
 * the one-time code against that ticket. The number is attached only after sign-in succeeds, and
 * either outcome is shown as a notice.
 */
package org.lorvavex.app.ui.auth.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.phoneAttach
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.ui.auth.completeSignIn
import org.lorvavex.app.ui.common.Notices

/** Signs in to an existing account, then attaches the verified number to it. */
internal suspend fun PhoneLoginViewModel.attachPhoneLogin(
  scope: CoroutineScope,
  now: PhoneLoginState,
  ticket: String,
) {
  scope.launch {
    val result = runCatching {
      // A stored ticket means the password round already passed, so this call verifies the code
      // instead of logging in again.
      val ticketHandle = now.attachTicket
      if (ticketHandle != null) {
        app.api.verifyTwoFactor(ticketHandle, now.attachCode)
      } else {
        app.api.login(now.attachUsername, now.attachPassword)
      }
    }
    val err = result.exceptionOrNull()
    if (err != null) {
      // A 401 during code verification drops the ticket, so the next call goes back to username
      // and password; other errors keep the ticket.
      val wrongOtp = now.attachTicket != null && err is ApiException && err.status == 401
      _state.update {
        it.copy(
          busy = false,
          problem = PhoneProblem.of(err),
          attachCode = "",
          attachTicket = if (wrongOtp) null else it.attachTicket,
        )
      }
      return@launch
    }
    val resp = result.getOrThrow()
    val jwt = resp.token
    val account = resp.user
    if (jwt == null || account == null) {
      // A response with no token but with a ticket switches the next call to the code-verification
      // path.
      if (resp.needsTwoFactor && resp.ticket != null) {
        _state.update it@{
          it.copy(busy = false, attachTicket = resp.ticket, attachCode = "")
        }
      } else {
        _state.update { it.copy(busy = false, problem = PhoneProblem()) }
      }
      return@launch
    }

    app.completeSignIn(jwt, account)
    val locale = AppLocale.appContext() ?: app.appContext
    // The account is signed in before this call, so an attach failure only produces a notice and
    // signedIn is still set below.
    val fill = runCatching { app.api.phoneAttach(ticket, now.attachPassword) }
    val filled = fill.exceptionOrNull()
    if (fill.isSuccess) {
      fill.getOrThrow().user?.let { app.updateMe(it) }
      Notices.show(locale.getString(R.string.phone1_attach_done))
    }
    if (filled != null) {
      Notices.show(locale.getString(
        R.string.phone1_attach_failed,
        PhoneProblem.of(filled).describe(locale),
      ))
    }
    _state.update {
      it.copy(
        busy = false,
        attachPassword = "",
        attachCode = "",
      )
    }
    signedIn.value = true
  }
}
