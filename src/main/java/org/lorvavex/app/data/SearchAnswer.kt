/*
 * Serializable wrapper whose apps list decodes as empty when the input omits it.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SearchAnswer(val apps: List<MiniAppCard> = emptyList())
