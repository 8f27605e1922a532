/*
 * Decoded closed count; a missing field decodes as zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosedCount(val closed: Int = 0)
