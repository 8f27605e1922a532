/*
 * Serializable module-internal body with one required url, so decoding input without url fails.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class GifUrlBody(val url: String)
