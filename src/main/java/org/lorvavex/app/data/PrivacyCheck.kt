package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Result of a privacy check: whether the action is allowed. */
@Serializable
data class PrivacyCheck(val allowed: Boolean = false)
