/*
 * Serializable single-flag state; isPinned has no default, so decoding requires it.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PinState(val isPinned: Boolean)
