/*
 * Serializable reply wrapping preference items; a missing items field decodes to an empty list.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PreferencesReply(val items: List<PreferenceItem> = emptyList())
