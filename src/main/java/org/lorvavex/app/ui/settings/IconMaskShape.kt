package org.lorvavex.app.ui.settings

import android.graphics.Matrix
import android.graphics.Path
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A [Shape] that draws a supplied vector [Path] as the icon outline. The path is
 * authored in a `0..MASK_SIZE` coordinate space and scaled to fill the bounds.
 */
internal class IconMaskShape(private val mask: Path) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Transform works on a copy so the shared mask keeps its 0..100 coordinates across
        // repeated outline calls.
        val scaled = Path(mask)
        // Each axis scales on its own: 200×100 bounds give x×2, y×1, so non-square bounds stretch
        // the mask.
        val matrix = Matrix().apply { setScale(size.width / MASK_SIZE, size.height / MASK_SIZE) }
        scaled.transform(matrix)
        return Outline.Generic(scaled.asComposePath())
    }

    private companion object {
        const val MASK_SIZE = 100f
    }
}
