/*
 * Sets up the app's colour theme: two positional FalconColors palettes (dark and light), a
 * Material typography mapping, and a deterministic avatar gradient chosen per contact id.
 * FalconTheme picks a palette from the Appearance setting, builds a Material colour scheme from
 * it, and provides both through LocalFalconColors and MaterialTheme. It also sets the system bar
 * icon appearance to match the scheme. DarkBackdropSystemBars temporarily overrides the status-bar
 * icon appearance and restores it on disposal; both reach the window through findActivity.
 */
package org.lorvavex.app.design

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.collections.listOf
import kotlin.text.encodeToByteArray

// Dark palette (also the default for LocalFalconColors).
private val Dark = FalconColors(
    Color(0xFF131315), Color(0xFF1E1D20), Color(0xFF2A2822),
    Color(0xFF35322A), Color(0xFFC9A227),
    Color(0xFFE8C87A), Color(0xFF8C6D1F),
    Color(0xFF0A0906),
    Color.White.copy(alpha = 0.09f),
    Color(0xFFC9A227).copy(alpha = 0.22f),
    Color(0xFFF5F3EE), Color(0xFFA8A296),
    Color(0xFF736E63), Color(0xFF3FBF6A),
    Color(0xFFE05252), Color(0xFFFCA5A5),
    Color(0xFF0D0D0F), Color(0xFF171719),
    Color(0xFF1F1F22), Color(0xFFF5F5F7), Color(0xFF929298),
    Color(0xFFD5AF37), Color(0xFFE0BA45),
    Color.White.copy(alpha = 0.07f),
    Color(0xFFFF4D57), Color(0xFFD5AF37),
    Color(0xFF121214), Color(0xFF08090B), Color(0xFF111214),
    Color(0xFF8F9097), Color(0xFFD5AF37),
    Color(0xFFE2BD4A),
    Color(0xFFD5AF37).copy(alpha = 0.18f),
    Color.White.copy(alpha = 0.09f),
    Color(0xFF1E1E20).copy(alpha = 0.94f),
    Color.White.copy(alpha = 0.12f),
    Color(0xFF0D0D0F),
    Color.Black.copy(alpha = 0.35f),
    Color(0xFFD5AF37), Color(0xFFF5F5F7),
    Color(0xFF8C6D1F), Color(0xFFE8C87A),
    Color(0xFFC9A227),
)

// Light palette.
private val Light = FalconColors(
    Color(0xFFFAF8F4), Color(0xFFFFFFFF), Color(0xFFF1EDE4),
    Color(0xFFE6E0D3), Color(0xFFA8851C),
    Color(0xFFC9A227), Color(0xFF6E5514),
    Color(0xFF1A1508),
    Color.Black.copy(alpha = 0.08f),
    Color(0xFFA8851C).copy(alpha = 0.28f),
    Color(0xFF17150F), Color(0xFF5A554A),
    Color(0xFF8B857A), Color(0xFF2E9E56),
    Color(0xFFC33A3A), Color(0xFFA32323),
    Color(0xFFFAF8F4), Color(0xFFFFFFFF),
    Color(0xFFF1EDE4), Color(0xFF17150F),
    Color(0xFF5A554A), Color(0xFFA8851C),
    Color(0xFFC9A227),
    Color.Black.copy(alpha = 0.07f),
    Color(0xFFC62F3A), Color(0xFF7A5E12),
    Color(0xFFF6F3EC), Color(0xFFFAF8F4), Color(0xFFFFFFFF),
    Color(0xFF5A554A), Color(0xFFA8851C),
    Color(0xFFC9A227), Color.Transparent,
    Color.Black.copy(alpha = 0.08f),
    Color(0xFFFFFFFF).copy(alpha = 0.94f),
    Color.Black.copy(alpha = 0.08f),
    Color(0xFFEDE8DD),
    Color.Black.copy(alpha = 0.1f),
    Color(0xFFA8851C), Color(0xFF17150F),
    Color(0xFFD3A92E), Color(0xFFF3DC93),
    Color(0xFFCFA52A), false,
)

// Avatar gradient pairs; one is picked per contact id by [stableIndex].
private val avatarColors: List<Pair<Color, Color>> = listOf(
    Color(0xFFB08C25) to Color(0xFF8C6D1F),
    Color(0xFF4A6FA5) to Color(0xFF2F4A73),
    Color(0xFF3F8F6B) to Color(0xFF2A6B4E),
    Color(0xFFC0763A) to Color(0xFF94512A),
    Color(0xFFA85068) to Color(0xFF7C3549),
    Color(0xFF6B5BA5) to Color(0xFF4A3D78),
    Color(0xFF4F8A8B) to Color(0xFF356364),
)

/** Stable djb2-style hash of [id] modulo [upperBound], so a given id always maps to the same index. */
fun stableIndex(id: String, upperBound: Int): Int {
    // The ULong arithmetic wraps modulo 2^64 on overflow, so long ids still give a fixed result.
    var hash = 5381UL
    // The string is encoded as UTF-8, so the hash works on bytes rather than chars. Non-ASCII ids
    // therefore feed several bytes each.
    for (b in id.encodeToByteArray()) {
        // toUByte keeps each byte in 0..255 instead of sign-extending negative bytes. Worked
        // example for id "a": 5381*33+97 = 177670.
        hash = (hash * 33UL) + b.toUByte().toULong()
    }
    // Continuing the example, 177670 % 7 = 3, so "a" gets the fourth avatar pair. An upperBound of
    // 0 makes the remainder throw ArithmeticException.
    return (hash % upperBound.toULong()).toInt()
}

/** Deterministic avatar gradient per contact id. */
fun avatarGradient(id: String): Brush {
    // The modulus is the list size, so the index is always in range and adding pairs reshuffles
    // which ids get which pair.
    val (a, b) = avatarColors[stableIndex(id, avatarColors.size)]
    // Offset.Infinite as the end makes the gradient span the drawn bounds diagonally from the
    // top-left corner.
    return Brush.linearGradient(listOf(a, b), start = Offset.Zero, end = Offset.Infinite)
}

/**
 * Always returns the dark palette, whatever appearance is active.
 */
val FalconDarkColors: FalconColors
    get() = Dark

/**
 * With no provider above it, reads get the dark palette. A static local recomposes the whole
 * provided subtree when the value changes, instead of tracking individual reads.
 */
val LocalFalconColors: ProvidableCompositionLocal<FalconColors> = staticCompositionLocalOf { Dark }

/**
 * footnote backs both bodySmall and labelMedium. Material styles not listed keep the library
 * defaults.
 */
private val FalconTypography = Typography(
    displayLarge = FalconType.largeTitle,
    headlineLarge = FalconType.title1,
    titleLarge = FalconType.title2,
    titleMedium = FalconType.title3,
    titleSmall = FalconType.headline,
    bodyLarge = FalconType.body,
    bodyMedium = FalconType.subheadline,
    bodySmall = FalconType.footnote,
    labelLarge = FalconType.callout,
    labelMedium = FalconType.footnote,
    labelSmall = FalconType.caption1,
)

/** Wraps the content in the Falcon palette and Material theme. Defaults to the
 *  system appearance and matches the system bar icons to the active scheme. */
@Composable
fun FalconTheme(appearance: Appearance = Appearance.System, content: @Composable () -> Unit) {
    // System follows the device setting and recomputes when it changes. The other two values fix
    // the mode.
    val dark = when (appearance) {
        Appearance.System -> isSystemInDarkTheme()
        Appearance.Dark -> true
        Appearance.Light -> false
    }
    val falcon = if (dark) Dark else Light
    // Both branches take the same palette fields. Only the base differs, so Material roles not set
    // here fall back to the dark or light library defaults. Background and surface share one
    // colour.
    val cs = if (dark) darkColorScheme(
        primary = falcon.accent, onPrimary = falcon.onAccent,
        surface = falcon.surface, onSurface = falcon.textPrimary,
        background = falcon.surface, onBackground = falcon.textPrimary,
        surfaceVariant = falcon.surfaceTertiary,
        onSurfaceVariant = falcon.textSecondary, error = falcon.danger,
        outline = falcon.textTertiary,
    ) else lightColorScheme(
        primary = falcon.accent, onPrimary = falcon.onAccent,
        surface = falcon.surface, onSurface = falcon.textPrimary,
        background = falcon.surface, onBackground = falcon.textPrimary,
        surfaceVariant = falcon.surfaceTertiary,
        onSurfaceVariant = falcon.textSecondary, error = falcon.danger,
        outline = falcon.textTertiary,
    )

    // Match status/nav bar icon appearance to the active scheme.
    val view = LocalView.current
    // Edit mode (layout previews) is skipped, where there is no real Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar flags are re-applied
        // whenever dark changes.
        SideEffect {
            // If no Activity is found in the context chain, the bars are left unchanged.
            val window = view.context.findActivity()?.window ?: return@SideEffect
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // A "light appearance" flag asks for dark icons, so the flag is the inverse of dark.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
            // Below API 29 the navigation bar is tinted explicitly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Explicit ARGB colours with partial alpha are set here, translucent dark or
                // mostly opaque white.
                @Suppress("DEPRECATION")
                window.navigationBarColor = if (dark) android.graphics.Color.argb(128, 27, 27, 27)
                else android.graphics.Color.argb(230, 255, 255, 255)
            }
        }
    }

    // The palette is provided outside MaterialTheme so that content can read both the Falcon
    // colours and the Material scheme.
    CompositionLocalProvider(LocalFalconColors provides falcon) {
        MaterialTheme(colorScheme = cs, typography = FalconTypography, content = content)
    }
}

/**
 * Forces light status-bar icons while in composition (for content over a dark backdrop),
 * regardless of the active scheme. Restores the previous appearance when it leaves composition.
 */
@Composable
fun DarkBackdropSystemBars() {
    val view = LocalView.current
    // Returning early in edit mode means no effect is registered at all.
    if (view.isInEditMode) return
    // Keyed on view, so a new view disposes the old effect (restoring its state) before applying
    // the override again.
    DisposableEffect(view) {
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowInsetsControllerCompat(it, it.decorView) }
        // The current flag is captured before the override so onDispose can put it back. It is
        // null when there is no window.
        val wasLight = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = false
        // Restores only when a controller existed. Otherwise neither step touched the window.
        onDispose { if (controller != null && wasLight != null) controller.isAppearanceLightStatusBars = wasLight }
    }
}

// Unwraps ContextWrapper layers until the hosting Activity is found, or null if there is none.
private fun Context.findActivity(): Activity? {
    var ctx: Context = this
    // Each pass steps to baseContext. It returns null as soon as a context is not a ContextWrapper
    // or has a null base.
    while (ctx !is Activity) ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    return ctx
}
