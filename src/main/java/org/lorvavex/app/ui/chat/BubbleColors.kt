package org.lorvavex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors

/**
 * The message-bubble colour theme.
 *
 * Chat surfaces read it through [LocalBubbleColors]; when nothing is provided
 * it resolves to [standard], the app's own defaults.
 */
data class BubbleColors(
    /** Cache key, a stable tag for the theme. */
    val token: String,
    /** Outgoing-bubble fill stops; null or empty → the accent gradient. */
    val outgoing: List<Color>?,
    val outgoingText: Color,
    val incoming: Color,
    val incomingText: Color,
    val incomingSecondary: Color,
    val replyBackground: Color,
    val incomingCall: Color,
    val outgoingChecks: Color,
    val accent: Color,
    val link: Color,
    val meta: Color,
) {
    /** Fill for own (outgoing) bubbles. */
    fun outgoingFill(colors: FalconColors): Brush {
        // Null and empty both fall back to the accent, so a preset can leave outgoing unset.
        if (outgoing.isNullOrEmpty()) return colors.accentGradient
        if (outgoing.size == 1) {
            // A gradient needs two stops; repeat the single colour.
            val c = outgoing[0]
            // A two-stop gradient of one colour paints as a flat fill.
            return Brush.linearGradient(listOf(c, c))
        }
        // Offset.Infinite resolves to the drawn bounds' far corner, so the stops run top-left to
        // bottom-right at any bubble size.
        return Brush.linearGradient(
            outgoing,
            start = Offset.Zero,
            end = Offset.Infinite,
        )
    }

    companion object {
        /** The uncoloured baseline: no preset, exactly the app defaults. */
        @Composable
        fun standard(): BubbleColors {
            val c = Falcon.colors
            // The token differs between dark and light, so anything cached by it never reuses the
            // other scheme's colours.
            return BubbleColors(
                token = if (c.isDark) "std-d" else "std-l",
                outgoing = null,
                outgoingText = c.onAccent,
                incoming = c.surfaceTertiary,
                incomingText = c.textPrimary,
                incomingSecondary = c.textSecondary,
                replyBackground = Color.White.copy(alpha = 0.05f),
                incomingCall = c.surfaceSecondary,
                outgoingChecks = Color.White,
                accent = c.accent,
                link = c.accentLight,
                meta = c.textTertiary,
            )
        }
    }
}
