/*
 * Creates a new account for the verified number, retrying the signup call while the nick is taken.
 * The loop runs until one call succeeds or an error is not retried. Each retry writes the
 * suggested nick into state before calling again. A success with a token and user goes to finish.
 */
package org.lorvavex.app.ui.auth.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.lorvavex.app.data.NickSuggest
import org.lorvavex.app.data.phoneSignup

/**
 * Create a new account behind the verified number. A taken nick is retried up to
 * twice with digits added; an explicit choice is never replaced.
 */
internal suspend fun PhoneLoginViewModel.createPhoneLogin(
  scope: CoroutineScope,
  now: PhoneLoginState,
  ticket: String,
) {
  scope.launch {
    // A blank nick is sent as null, and a null nick disables the retry.
    var nick: String? = now.nick.takeIf(String::isNotBlank)
    var attempts = 0
    while (true) {
      val made = runCatching {
        val display = now.name.trim()
        app.api.phoneSignup(ticket, display, nick, now.acceptedTerms)
      }
      val error = made.exceptionOrNull()
      if (error != null) {
        val problem = PhoneProblem.of(error)
        // Retries only a suggested nick the user never edited. attempts goes 0, 1, then 2, which
        // allows at most three signup calls.
        val retry = problem.code in PhoneLoginViewModel.NICK_TAKEN && !now.nickEdited && nick != null && attempts < 2
        if (retry) {
          attempts++
          val next = NickSuggest.withDigits(now.nick)
          nick = next
          _state.update { it.copy(nick = next) }
          continue
        }
        _state.update {
          when (problem.code) {
            "ticket_invalid" -> it.copy(
              step = PhoneStep.Number,
              busy = false,
              problem = problem,
              ticket = null,
            )
            in PhoneLoginViewModel.NICK_TAKEN -> it.copy(busy = false, problem = problem)
            else -> it.copy(busy = false, problem = problem)
          }
        }
        return@launch
      }
      val resp = made.getOrThrow()
      val jwt = resp.token
      val account = resp.user
      if (jwt == null || account == null) _state.update { it.copy(busy = false, problem = PhoneProblem()) }
      else finish(jwt, account, now.photo)
      return@launch
    }
  }
}
