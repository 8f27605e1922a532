package org.lorvavex.app.ui.auth

/**
 * The two-factor ticket was rejected, so the person has to start over
 * from the password.
 */
internal object CodeExpired : Exception()
