package org.lorvavex.app.ui.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.Story
import org.lorvavex.app.design.CapFontScale

/**
 * A "text" story that carries media is shown as a photo; "image" or "video" without media, a null
 * story and any other type all fall back to Unknown.
 */
private fun storyKind(s: Story?): StoryKind {
    if (s == null) return StoryKind.Unknown
    // A blank URL counts as having no media.
    val hasMedia = !s.mediaUrl.isNullOrBlank()
    return when (s.type) {
        "image" -> if (hasMedia) StoryKind.Photo else StoryKind.Unknown
        "video" -> if (hasMedia) StoryKind.Video else StoryKind.Unknown
        "text" -> if (hasMedia) StoryKind.Photo else StoryKind.Text
        else -> StoryKind.Unknown
    }
}

// Dark text on light backgrounds, white text otherwise.
private fun textOn(bg: Color): Color {
    // The weights sum to 1, so this stays in 0..1. Yellow (1, 1, 0) gives 0.886 and gets dark
    // text; mid grey at 0.5 stays white.
    val luminance = 0.299f * bg.red + 0.587f * bg.green + 0.114f * bg.blue
    return if (luminance > 0.55f) Color(0xFF131315) else Color.White
}

/** Neutral fill behind the story placeholder. */
private val NEUTRAL = Color(0xFF1C1A16)

@Composable
private fun StoryPlaceholder(text: String) {
    Box(
        Modifier.fillMaxSize().background(NEUTRAL),
        contentAlignment = Alignment.Center,
    ) {
        CapFontScale(1.24f) {
            Text(
                text,
                style = TextStyle(fontSize = 17.sp),
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(32.dp),
            )
        }
    }
}
