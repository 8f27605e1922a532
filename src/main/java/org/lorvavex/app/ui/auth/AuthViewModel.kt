/*
 * Holds the sign-in and registration form as one immutable AuthState and runs the exchange with
 * the API. The setters copy a single field into the state. submit sends a login or register
 * request. When the reply asks for a second factor, submit stores the ticket so that submitCode
 * can send the code. Both paths end in finish, which moves to the code step, signs in, or records
 * a Failure, and busy is cleared on each outcome.
 */
package org.lorvavex.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.AuthResponse
import org.lorvavex.app.ui.common.Failure

class AuthViewModel(private val app: AppContainer) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy to the latest value.
     */
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * The username is trimmed on each edit, so it is never stored with surrounding spaces. Editing
     * any text field clears the error that is shown.
     */
    fun setUsername(value: String) = _state.update { it.copy(username = value.trim(), error = null) }

    fun setPassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun setPasswordRepeat(value: String) = _state.update { it.copy(passwordRepeat = value, error = null) }

    fun setDisplayName(value: String) = _state.update { it.copy(displayName = value, error = null) }

    /**
     * Unlike the text setters, this leaves any shown error in place.
     */
    fun setAcceptedTerms(value: Boolean) = _state.update { it.copy(acceptedTerms = value) }

    /**
     * Switching mode empties the repeated password, so an old confirmation is not carried into the
     * other mode.
     */
    fun setRegister(value: Boolean) =
        _state.update { it.copy(register = value, passwordRepeat = "", error = null) }

    /**
     * Whitespace is removed, so "12 34" is stored as "1234".
     */
    fun setCode(value: String) =
        _state.update { it.copy(code = value.filterNot(Char::isWhitespace), error = null) }

    /** Drop back to the password step, keeping what was already typed. */
    fun cancelTwoFactor() =
        _state.update { it.copy(ticket = null, code = "", error = null) }

    fun submit(onDone: () -> Unit) {
        // This snapshot is taken before busy is set, and the request sends these values even if
        // fields change while it runs.
        val s = _state.value
        if (!s.canSubmit) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                // Register or log in, depending on the current mode.
                val reply = if (s.register) {
                    app.api.register(s.username, s.password, s.displayName.trim())
                } else {
                    app.api.login(s.username, s.password)
                }
                finish(reply, onDone)
            } catch (error: Exception) {
                _state.update { it.copy(busy = false, error = Failure(error, R.string.auth_error_network)) }
            }
        }
    }

    fun submitCode(onDone: () -> Unit) {
        val s = _state.value
        val ticket = s.ticket
        // Nothing is sent without a ticket, while a request is in flight, or with a blank code.
        if (ticket == null || s.busy || s.code.isBlank()) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                finish(app.api.verifyTwoFactor(ticket, s.code), onDone)
            } catch (error: ApiException) {
                // A 401 means the ticket is no longer valid; drop it so the
                // person starts over from the password.
                val expired = error.status == 401
                // The code is cleared either way. On a 401 the ticket becomes null, which returns
                // to the password step; otherwise the ticket is kept so the code can be tried
                // again.
                _state.update {
                    it.copy(
                        busy = false,
                        error = if (expired) Failure(CodeExpired, R.string.auth_error_code_expired)
                                else Failure(error, R.string.auth_error_network),
                        ticket = if (expired) null else it.ticket,
                        code = "",
                    )
                }
            } catch (error: Exception) {
                _state.update { it.copy(busy = false, error = Failure(error, R.string.auth_error_network)) }
            }
        }
    }

    /** Finish an exchange — or move on to the code, when one is still needed. */
    private suspend fun finish(reply: AuthResponse, onDone: () -> Unit) {
        // A reply that needs a code but has no ticket falls through. For example, needsTwoFactor
        // true with a null ticket and a null token ends in BadReply.
        if (reply.needsTwoFactor && reply.ticket != null) {
            _state.update { it.copy(busy = false, ticket = reply.ticket, error = null, code = "") }
            return
        }
        val token = reply.token
        val user = reply.user
        if (token == null || user == null) {
            _state.update { it.copy(busy = false, error = Failure(BadReply, R.string.auth_error_bad_reply)) }
            return
        }
        // Sign-in completes before the state reset and onDone. A throw here lands in the caller's
        // catch blocks.
        app.completeSignIn(token, user)
        _state.update { it.copy(busy = false, ticket = null, code = "") }
        onDone()
    }
}
