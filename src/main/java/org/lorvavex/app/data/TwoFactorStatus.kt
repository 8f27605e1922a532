/*
 * Serializable status flag; an absent field decodes as false.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorStatus(val enabled: Boolean = false)
