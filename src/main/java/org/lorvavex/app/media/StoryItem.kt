package org.lorvavex.app.media

import androidx.compose.ui.geometry.Offset

/** What a story overlay item is: a text, an emoji sticker or a place pin. */
enum class StoryItemKind { Text, Emoji, Place }

/**
 * One overlay item of a story. [center] is a fraction of the canvas size, [rotation] is in radians,
 * [ink] indexes [StoryInks].
 */
data class StoryItem(
    val id: Long,
    val kind: StoryItemKind,
    val text: String,
    val center: Offset = Offset(0.5f, 0.5f),
    val scale: Float = 1f,
    val rotation: Float = 0f,
    val ink: Int = 0,
    val style: StoryTextStyle = StoryTextStyle.Plain,
)
