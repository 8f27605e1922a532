/*
 * Serializable record holding an optional error and code; either may be absent, defaulting to
 * null.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SoftRefusal(val error: String? = null, val code: String? = null)
