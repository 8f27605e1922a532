package org.lorvavex.app.ui.settings

/** Which sign-out confirmation is being shown. */
private enum class Confirm { SignOut, Everywhere }
