package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import org.lorvavex.app.data.MediaAccess

/**
 * A sticker or pack cover from the server, animated unless [animated] is false. While it loads,
 * [placeholderColor] fills its place; [shape] clips it and [backgroundColor] lies behind it.
 */
@Composable
fun StickerImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    contentDescription: String? = null,
    animated: Boolean = true,
    placeholderColor: Color? = null,
    shape: Shape? = null,
    backgroundColor: Color = Color.Transparent,
) {
    AsyncImage(
        model = rememberMotionModel(MediaAccess.url(url), animated),
        contentDescription = contentDescription,
        placeholder = placeholderColor?.let { ColorPainter(it) },
        modifier = modifier
            .then(if (shape != null) Modifier.clip(shape) else Modifier)
            .background(backgroundColor),
        contentScale = contentScale,
    )
}
