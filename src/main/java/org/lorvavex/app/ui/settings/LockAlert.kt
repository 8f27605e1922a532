package org.lorvavex.app.ui.settings

/** The alerts that can be shown about the lock. */
internal enum class LockAlert {
    Unavailable,
    Explain,
}
