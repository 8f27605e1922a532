package org.lorvavex.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.Story
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * The profile's stories grid: a 3-column collection. Each story gets a 9:16 tile (its custom bg colour over a
 * chromeless gradient, its media thumbnail when present); a protected (screenshot-off) story from another user shows
 * a hidden placeholder. Tapping a tile opens the viewer from that story (onOpen receives its index). Two layouts of
 * the SAME tiles — a fixed 3-col lazy grid (which scrolls its own content) and a plain Row-of-3 (which rides the
 * outer profile scroll).
 */
@Composable
fun ProfileStoriesGrid(
    stories: List<Story>,
    mine: Boolean,
    onOpen: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: ((Story) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
) {
    // This grid scrolls itself, so it needs a bounded height; inside an outer vertical scroll use
    // ProfileStoriesRows.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3), modifier = modifier.testTag("profile.stories"),
        contentPadding = contentPadding,
    ) {
        // Lazy keys must be unique, so two stories sharing an id throw at composition rather than
        // rendering twice.
        items(stories, key = { it.id }) { s ->
            val idx = stories.indexOfFirst { it.id == s.id }
            StoryTile(
                s, mine, { onOpen(idx) },
                onLongPress?.let { l -> { l(s) } },
            )
        }
    }
}

/** The stories as a plain Row-of-3 grid (no scroll of its own) — rides the outer profile column. */
@Composable
fun ProfileStoriesRows(
    stories: List<Story>,
    mine: Boolean,
    onOpen: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: ((Story) -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        stories.chunked(3).forEachIndexed { row, rowStories ->
            Row(Modifier.fillMaxWidth()) {
                rowStories.forEachIndexed { col, s ->
                    val idx = row * 3 + col
                    StoryTile(
                        s, mine, { onOpen(idx) }, onLongPress?.let { l -> { l(s) } }, Modifier.weight(1f),
                    )
                }
                // Pad a short last row so the tiles keep their 1/3 width.
                repeat(3 - rowStories.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** One story tile — bg colour + chromeless gradient, the media thumbnail, or the protected placeholder. */
@Composable
fun StoryTile(
    story: Story,
    mine: Boolean,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val url = MediaAccess.url(story.mediaUrl)
    val bg = parseTileColor(story.bgColor) ?: colors.chatsElevated
    // Only other users' stories can be protected; your own always show their media, colour and
    // video stamp.
    val protected = !mine && !story.screenshotsAllowed
    // Padding before clip leaves a gap outside the rounded corners, and clickable after clip keeps
    // the ripple inside them.
    Box(
        modifier = modifier
            .padding(1.5.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (protected) colors.chatsElevated else bg)
            .aspectRatio(9f / 16f)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .testTag("profile.story.${story.id}"),
        contentAlignment = Alignment.Center,
    ) {
        // A protected tile drops the story colour, media, caption and video badge, leaving only
        // the icon.
        if (protected) {
            Icon(
                Icons.Filled.VisibilityOff, stringResource(R.string.storyview_tile_protected), Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.7f),
            )
        } else if (!url.isNullOrBlank()) {
            // A 240px decode size keeps thumbnails small instead of loading the full media into
            // memory.
            val request = ImageRequest.Builder(context).data(url).size(240).build()
            AsyncImage(model = request, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // No media — a small chromeless gradient using the story colour, with the caption on it (if any).
            Box(
                Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(bg, bg.copy(alpha = 0.65f))),
                ),
                contentAlignment = Alignment.Center,
            ) {
                // A story with no content still gets the gradient, just with empty text.
                Text(
                    story.content ?: "", Modifier.padding(6.dp), color = Color.White,
                    style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                    maxLines = 4, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Video affordance: a centered play glyph + a bottom-left m:ss duration stamp.
        if (story.type == "video" && !protected) {
            Icon(
                Icons.Rounded.PlayArrow, null, Modifier.size(22.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
            // No duration, no stamp; the play glyph still shows.
            story.mediaDuration?.let { secs ->
                Text(
                    videoStamp(secs), Modifier.align(Alignment.BottomStart).padding(5.dp),
                    color = Color.White,
                    style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/** A duration as m:ss; fractional seconds are truncated. */
fun videoStamp(seconds: Double): String {
    // toInt truncates and NaN becomes 0; negatives are clamped, and minutes are not capped, so
    // 3725.9 gives "62:05".
    val total = seconds.toInt().coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60) // 65→1:05
}

private fun parseTileColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    val clean = hex.removePrefix("#")
    // Prepends an opaque alpha, so "#1a2b3c" becomes 0xff1a2b3c; non-hex text fails parsing and
    // yields null, and the caller falls back to chatsElevated.
    return try { Color(("ff$clean").toLong(16)) } catch (_: Throwable) { null }
}

/** The empty state when a profile has no active stories. */
@Composable
fun ProfileStoriesEmpty(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.profile_stories_empty),
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        color = Falcon.colors.textSecondary, style = FalconType.subheadline,
        textAlign = TextAlign.Center,
    )
}
