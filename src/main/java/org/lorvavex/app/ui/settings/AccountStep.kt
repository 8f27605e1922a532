package org.lorvavex.app.ui.settings

/** Where the account screen stands. */
internal enum class AccountStep { Overview, Number, Code, Password, Confirm }
