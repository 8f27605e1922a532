package org.lorvavex.app.ui.settings

/** Which sign-out confirmation is being shown. */
internal enum class Confirm { SignOut, Everywhere }
