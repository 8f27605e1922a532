/*
 * Serializable holder for one integer limit; a missing max field decodes as zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LimitConfig(
    val max: Int = 0,
)
