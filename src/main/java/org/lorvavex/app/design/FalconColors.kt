package org.lorvavex.app.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Immutable palette. Sections:
 *
 * - **App shell** — neutral surfaces + brand accent + status.
 * - **Chats** — the chats-screen palette.
 * - **Chat screen** — chat bar colors.
 * - **Tab bar** — bottom navigation.
 */
data class FalconColors(
    // App shell
    val surface: Color,
    val surfaceSecondary: Color,
    val surfaceTertiary: Color,
    val surfaceHover: Color,

    val accent: Color,
    val accentLight: Color,
    val accentDark: Color,
    val onAccent: Color,

    val border: Color,
    val borderLight: Color,

    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,

    val online: Color,
    val danger: Color,
    val dangerText: Color,

    // Chats
    val chatsBackground: Color,
    val chatsCard: Color,
    val chatsElevated: Color,
    val chatsText: Color,
    val chatsTextSecondary: Color,
    val chatsGold: Color,
    val chatsGoldStrong: Color,
    val chatsDivider: Color,
    val chatsMissed: Color,
    val chatsGoldText: Color,
    val chatsModal: Color,

    // Chat screen
    val chatBarBackground: Color,
    val chatBarSurface: Color,
    val chatBarSecondary: Color,
    val chatBarGold: Color,
    val chatBarGoldStrong: Color,
    val chatBarGlow: Color,
    val chatBarFieldBorder: Color,

    // Bottom tab bar
    val tabBarFill: Color,
    val tabBarBorder: Color,
    val tabBarPill: Color,
    val tabBarShadow: Color,
    val tabSelected: Color,
    val tabUnselected: Color,

    // Brand gradient
    private val gradientLow: Color,
    private val gradientHigh: Color,
    private val gradientEnd: Color,

    val isDark: Boolean = true,
) {
    /** Text and glyphs drawn at full strength ([textPrimary]). */
    val ink: Color get() = textPrimary

    /** Secondary text ([textSecondary]). */
    val inkSubSoft: Color get() = textSecondary

    /** Faint text and chevrons ([textTertiary]). */
    val inkSubtle: Color get() = textTertiary

    /** Placeholders and idle icons ([textTertiary]). */
    val muted: Color get() = textTertiary

    /** Hairlines between rows ([chatsDivider]). */
    val divider: Color get() = chatsDivider

    /** The diagonal brand gradient. */
    val accentGradient: Brush
        get() = Brush.linearGradient(
            colors = listOf(gradientLow, gradientHigh, gradientEnd),
            start = Offset.Zero,
            end = Offset.Infinite,
        )

    /** Vertical gold ring gradient. */
    val ringGradient: Brush
        get() = Brush.verticalGradient(
            colors = listOf(
                chatBarGoldStrong.copy(alpha = 0.8f),
                chatBarGold.copy(alpha = 0.35f),
            ),
        )

    /** Subtle top-to-center white sheen. */
    val sheen: Brush
        get() = Brush.verticalGradient(
            colorStops = arrayOf(
                0f to Color.White.copy(alpha = 0.06f),
                0.5f to Color.Transparent,
            ),
        )

    /** Gold tinted fill. */
    val tintedGold: Brush
        get() = Brush.verticalGradient(
            colors = listOf(
                chatsGold.copy(alpha = 0.20f),
                chatsGold.copy(alpha = 0.06f),
            ),
        )

    /** Active segment fill. */
    val activeSegment: Brush
        get() = Brush.verticalGradient(
            colors = listOf(
                chatsGold.copy(alpha = 0.22f),
                chatsGold.copy(alpha = 0.07f),
            ),
        )

    /** Action-card border ring (gold → divider → divider). */
    val actionCardEdge: Brush
        get() = Brush.linearGradient(
            colors = listOf(
                chatsGold.copy(alpha = 0.28f),
                chatsDivider,
                chatsDivider,
            ),
            start = Offset.Zero,
            end = Offset.Infinite,
        )
}
