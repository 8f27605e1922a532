package org.lorvavex.app.ui.contacts

import java.time.Instant

/**
 * Presence of a contact.
 */
sealed interface ContactStatus {
    /** Currently online. */
    data object Online : ContactStatus

    /** Seen recently, without an exact time. */
    data object Recently : ContactStatus

    /** Last seen at a known time. */
    data class Seen(val at: Instant) : ContactStatus

}
