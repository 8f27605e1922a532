/*
 * Carries one serializable integer count, which decodes to zero when the field is missing.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HiddenCount(val hidden: Int = 0)
