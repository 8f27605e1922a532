/*
 * Decodes an ok flag and an optional User, defaulting to false and null.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyPhoneVerified(val ok: Boolean = false, val user: User? = null)
