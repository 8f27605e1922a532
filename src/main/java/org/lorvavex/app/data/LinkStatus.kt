/*
 * Models a link's single status line as a closed set of seven cases, so a `when` over them can
 * cover every case; some carry a count or a time.
 */
package org.lorvavex.app.data

import java.time.Instant

/**
 * A link's one line of status.
 */
sealed interface LinkStatus {
    data object Orphaned : LinkStatus

    data class Revoked(val at: Instant?) : LinkStatus

    data object NoSpots : LinkStatus

    data class TotalJoins(val count: Int) : LinkStatus

    data class SpotsLeft(val count: Int) : LinkStatus

    /**
     * Unlike Until, the time here is nullable, so a status can exist without a known moment.
     */
    data class Expired(val at: Instant?) : LinkStatus

    data class Until(val at: Instant) : LinkStatus
}
