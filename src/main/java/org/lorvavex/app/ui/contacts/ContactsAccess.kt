package org.lorvavex.app.ui.contacts

/**
 * Where the contacts feature is allowed to be.
 *
 * `Off` and `Denied` are distinct even though they both yield no reads.
 */
enum class ContactsAccess {
    /** Switched off in-app. */
    Off,
    /** On; the system permission hasn't been asked or answered yet. */
    NotAsked,
    /** Refused at the system level. */
    Denied,
    /** Can really read. */
    Full;

    /** Gates anything that touches the phone book. */
    val canRead: Boolean get() = this == Full
}
