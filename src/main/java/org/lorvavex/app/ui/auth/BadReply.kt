package org.lorvavex.app.ui.auth

/**
 * A reply that neither asks for a code nor carries both a token and a user,
 * so there is nothing to sign in with.
 */
internal object BadReply : Exception()
