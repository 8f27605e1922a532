package org.lorvavex.app.ui.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.Story
import org.lorvavex.app.design.CapFontScale

private val NEUTRAL = Color(0xFF1C1A16)

@Composable
private fun StoryCaption(text: String, bottom: Dp, modifier: Modifier = Modifier) {
    CapFontScale(1.24f) {
        Text(
            text,
            modifier = modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))))
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottom),
            color = Color.White, textAlign = TextAlign.Center, style = TextStyle(fontSize = 16.sp),
        )
    }
}

@Composable
private fun StoryContent(
    container: AppContainer, story: Story, kind: StoryKind, failed: Boolean, held: Boolean,
    speed: Float, onProgress: (Float) -> Unit, onEnded: () -> Unit, onFailed: () -> Unit,
) {
    // A null URL makes Video and Photo fall through to the unsupported placeholder.
    val url = MediaAccess.url(story.mediaUrl)
    when {
        // A failed slide shows a placeholder message instead of its media.
        failed -> StoryPlaceholder(stringResource(if (kind == StoryKind.Video) R.string.stories_video_failed else R.string.stories_photo_failed))
        // Keying on the story id discards the previous slide's video state when the story changes,
        // instead of reusing it.
        kind == StoryKind.Video && url != null -> key(story.id) {
            StoryVideo(container, url, held, speed, story.mediaDuration, onProgress, onEnded, onFailed)
        }
        kind == StoryKind.Photo && url != null -> AsyncImage(
            model = url, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
            // Load errors are reported to the caller.
            onError = remember(onFailed) { { onFailed() } },
        )
        kind == StoryKind.Text -> {
            // Falls back to the neutral color when the story has no usable background color.
            val bg = parseColor(story.bgColor) ?: NEUTRAL
            // The gradient runs from the full colour to 65% alpha of the same colour.
            Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(bg, bg.copy(alpha = 0.65f)))), contentAlignment = Alignment.Center) {
                CapFontScale(1.24f) {
                    Text(
                        story.content.orEmpty(),
                        modifier = Modifier.padding(32.dp),
                        color = textOn(bg), textAlign = TextAlign.Center, style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
        else -> StoryPlaceholder(stringResource(R.string.stories_unsupported))
    }
}

/** Picks a readable text color for the given background. */
private fun textOn(background: Color): Color =
    if (background.luminance() > 0.5f) Color(0xFF111111) else Color.White

/** Accepts `#rgb` / `#rrggbb`; anything else gives null rather than an exception. */
internal fun parseColor(hex: String?): Color? {
    val h = hex?.trim()?.removePrefix("#") ?: return null
    // A three-digit form doubles each digit, so "f0a" becomes "ff00aa" before parsing.
    val expanded = when (h.length) { 3 -> h.map { "$it$it" }.joinToString("") ; 6 -> h; else -> return null }
    val value = expanded.toLongOrNull(16) ?: return null
    // The alpha byte is always forced to opaque, so "336699" gives 0xFF336699.
    return Color(0xFF000000L or value)
}
