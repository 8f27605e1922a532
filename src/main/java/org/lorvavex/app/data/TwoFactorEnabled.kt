/*
 * Serializable result holding recovery codes; a missing field decodes as an empty list.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorEnabled(val recoveryCodes: List<String> = emptyList())
