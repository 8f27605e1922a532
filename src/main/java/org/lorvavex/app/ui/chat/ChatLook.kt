package org.lorvavex.app.ui.chat

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

/**
 * The chat text size and bubble radius, held in snapshot state so the bubble
 * composables read them live.
 */
object ChatLook {
    private val radius = mutableStateOf(baseBubbleRadius)
    private val size = mutableFloatStateOf(baseChatTextSize)

    val bubbleRadius: Dp get() = radius.value
    val textSize: Float get() = size.floatValue

    /**
     * A null argument leaves that setting unchanged.
     */
    fun set(radiusDp: Int? = null, textSize: Float? = null) {
        radiusDp?.let { radius.value = snapRadius(it) }
        // Out-of-range sizes are clamped to the nearest end of chatTextSizes.
        textSize?.let { size.floatValue = it.coerceIn(chatTextSizes) }
    }

    /** Nearest entry of [bubbleRadiusChoices] to [dp], or the base radius if there are none. */
    fun snapRadius(dp: Int): Dp =
        bubbleRadiusChoices.minByOrNull { abs(it.value - dp) } ?: baseBubbleRadius

}
