package org.lorvavex.app.design

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * The current theme as screens read it: the palette [FalconTheme] provides, its Material
 * typography, and the brand tokens. Readable only in composition.
 */
object Falcon {

    /** The active palette (dark outside [FalconTheme]). */
    val colors: FalconColors
        @Composable @ReadOnlyComposable get() = LocalFalconColors.current

    /** The Material type scale [FalconTheme] builds from [FalconType]. */
    val typography: Typography
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography

    /** The brand colour: the palette's accent. */
    val brand: Color
        @Composable @ReadOnlyComposable get() = colors.accent

    /** Content drawn on [brand]. */
    val onBrand: Color
        @Composable @ReadOnlyComposable get() = colors.onAccent

    /** The capsule shape of pills and chips. */
    val pill: Shape get() = CircleShape
}
