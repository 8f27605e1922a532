package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Invite limits. Leave the limits out and you get the defaults. */
@Serializable
data class InvitesConfig(
    val nameMax: Int = 32,
    val activeMax: Int = 30,
    val maxUses: Int = 99_999,
    val maxDays: Int = 365,
)
