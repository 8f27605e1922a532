/*
 * Serializable holder of one count; a missing count decodes as zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangedCount(val count: Int = 0)
