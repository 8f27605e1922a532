package org.lorvavex.app.ui.auth

import org.lorvavex.app.ui.common.Failure

/**
 * The defaults are login mode with empty fields, so canSubmit starts false.
 */
data class AuthState(
    val register: Boolean = false,
    val username: String = "",
    val password: String = "",
    val passwordRepeat: String = "",
    val displayName: String = "",
    val busy: Boolean = false,
    val error: Failure? = null,
    /** Не null, когда нужен код подтверждения. */
    val ticket: String? = null,
    val code: String = "",
    /** Условия приняты; обязательны только при регистрации. */
    val acceptedTerms: Boolean = false,
) {
    /** Ждём код подтверждения. */
    val needsCode get() = ticket != null

    /** При регистрации повтор пароля должен быть непустым и совпадать с паролем. */
    val passwordsMatch get() = !register || (passwordRepeat.isNotEmpty() && passwordRepeat == password)

    /** При регистрации условия должны быть приняты. */
    val termsOk get() = !register || acceptedTerms

    /**
     * Only emptiness is checked, so whitespace passes. Outside registration, passwordsMatch and
     * termsOk are always true.
     */
    val canSubmit get() = !busy && username.isNotEmpty() && password.isNotEmpty() && passwordsMatch && termsOk
}
