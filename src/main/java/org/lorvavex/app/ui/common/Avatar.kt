package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.isGifUrl
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.avatarGradient
import org.lorvavex.app.design.fixedSp

/** A colored-gradient circle carrying the user's initials, with optional presence. */
@Composable
fun Avatar(
    id: String,
    name: String,
    /** Profile photo path; null or blank = gradient + initials. */
    path: String?,
    size: Dp = 48.dp,
    isOnline: Boolean = false,
    showsPresence: Boolean = false,
    /** The Saved Messages bubble: an accent-gradient disc with a bookmark glyph. */
    isFavorites: Boolean = false,
    /**
     * The avatar wears a small gold dot on the bottom-trailing corner.
     */
    connectionDot: Boolean = false,
    /**
     * A phone-only contact: a neutral person silhouette on the sheet colour with
     * a hairline ring, instead of an initials gradient.
     */
    phoneOnly: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // BottomEnd alignment puts both status dots on the bottom-trailing corner; their 1.dp offset
    // nudges them slightly past the circle's edge.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.BottomEnd) {
        Box(
            modifier = Modifier.size(size).clip(CircleShape)
                .border(0.5.dp, colors.borderLight, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters: isFavorites wins over phoneOnly, and both win over any photo path.
            when {
                isFavorites -> Box(
                    modifier = Modifier.size(size).background(colors.accentGradient),
                    contentAlignment = Alignment.Center,
                ) { // Saved Messages: a bookmark glyph.
                    Icon(
                        Icons.Filled.Bookmark,
                        contentDescription = null,
                        tint = colors.onAccent,
                        modifier = Modifier.size(size * 0.42f),
                    )
                }
                phoneOnly -> Box(
                    modifier = Modifier.size(size)
                        .background(colors.chatBarSurface)
                        .border(1.dp, colors.chatsDivider, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { // A neutral silhouette on the sheet colour.
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        tint = colors.chatBarSecondary,
                        modifier = Modifier.size(size * 0.42f),
                    )
                }
                else -> {
                    Box(
                        modifier = Modifier.size(size)
                            .background(avatarGradient(id))
                            // The initials circle is the fallback under the photo; a screen reader
                            // must not treat it as a second, meaningless avatar.
                            .clearAndSetSemantics { },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Text size follows the avatar, so 48.dp gives 18.24 sp.
                        Text(
                            initials(name),
                            color = Color.White,
                            style = TextStyle(fontSize = fixedSp(size.value * 0.38f), fontWeight = FontWeight.SemiBold),
                        )
                    }
                    // The photo draws over the initials.
                    val url = MediaAccess.url(path)
                    val context = LocalContext.current
                    // Keyed on context and URL, so the GIF motion model is rebuilt only when
                    // either changes, not on every recomposition.
                    val model = remember(context, url) {
                        if (isGifUrl(url)) MediaAccess.motion(context, url, false) else url
                    }
                    // A null or blank URL draws no image, leaving the initials visible.
                    if (!url.isNullOrBlank()) AsyncImage(
                        model = model, contentDescription = null,
                        modifier = Modifier.size(size), contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // Both flags must be true. The dot scales with the avatar: at 48.dp it is 13.44.dp wide
        // with a 2.88.dp ring.
        if (showsPresence && isOnline) {
            Box(
                modifier = Modifier.offset(1.dp, 1.dp).size(size * 0.28f).clip(CircleShape)
                    .background(colors.online)
                    .border(size * 0.06f, colors.surfaceSecondary, CircleShape),
            )
        }
        // This dot stays 12.dp at any avatar size, and it draws over the presence dot when both
        // are shown.
        if (connectionDot) { // The gold dot on the trailing edge.
            Box(
                modifier = Modifier.offset(1.dp, 1.dp).size(12.dp).clip(CircleShape)
                    .background(colors.chatsGold)
                    .border(2.5.dp, colors.chatsBackground, CircleShape),
            )
        }
    }
}

fun initials(name: String): String {
    // Splitting a blank string yields one empty piece, which the filter drops; only the first two
    // words count, so "  jean  paul sartre " uses "jean" and "paul".
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
    // Slicing by code point keeps a surrogate pair such as an emoji whole instead of cutting it in
    // half. Uppercasing runs after the "?" fallback, so a blank name still gives "?", and "ada
    // lovelace" gives "AL".
    return parts.joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.ifEmpty { "?" }
        .uppercase()
}
