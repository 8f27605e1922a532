package org.lorvavex.app.ui.auth

/**
 * Where a logout should send us: nothing while still logged in, wait until the
 * navigation graph is ready, stay when auth is already in the back stack, and
 * otherwise go to auth.
 */
fun logoutStep(loggedOut: Boolean, graphReady: Boolean, authInStack: Boolean): LogoutStep = when {
    // The order matters: the back stack is only consulted once the graph is ready.
    !loggedOut -> LogoutStep.None
    !graphReady -> LogoutStep.Wait
    authInStack -> LogoutStep.Stay
    else -> LogoutStep.GoToAuth
}
