/*
 * Carries one serializable boolean flag, which decodes to false when the field is absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class GrantedAnswer(val granted: Boolean = false)
