/*
 * Holds three composable lambdas, each created once as an object property and reused: a white
 * serif "Aa" label for the text tool, a white undo icon and a dual-camera glyph.
 */
package org.lorvavex.app.ui.stories.camera

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the story camera screen. */
object StoryCameraIcons {
    /**
     * Font size 19.sp roughly matches the 19.dp undo icon next to it.
     */
    internal val textToolLabel: @Composable () -> Unit = {
        Text(text = "Aa", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif, color = Color.White)
    }
    internal val undoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Undo, contentDescription = null, tint = Color.White, modifier = Modifier.size(19.dp))
    }
    internal val dualCameraIcon: @Composable () -> Unit = {
        StoryDualCameraGlyph()
    }
}
