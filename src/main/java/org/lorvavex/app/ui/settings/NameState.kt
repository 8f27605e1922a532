package org.lorvavex.app.ui.settings

/** The live state of a username being typed in the editor. */
internal enum class NameState {
    /** The username is unchanged. */
    Unchanged,

    /** A different username is being checked. */
    Checking,

    /** The checked username is free. */
    Free,

    /** The checked username is taken. */
    Taken,
}
