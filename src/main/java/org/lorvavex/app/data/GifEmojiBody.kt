/*
 * Serializable module-internal body holding one emoji string, which may be null.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class GifEmojiBody(val emoji: String?)
