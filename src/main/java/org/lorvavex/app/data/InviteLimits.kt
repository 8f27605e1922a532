package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Limits for invite links, plus the number of links active now. */
@Serializable
data class InviteLimits(
    val active: Int = 30,
    val activeNow: Int = 0,
    val nameMax: Int = 32,
    val maxUses: Int = 99999,
    val maxDays: Int = 365,
)
