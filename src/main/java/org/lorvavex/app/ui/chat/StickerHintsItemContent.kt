package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.Sticker
import org.lorvavex.app.design.FalconColors

/**
 * One sticker hint: a 60dp rounded tile showing the sticker, animated when [animate] is set.
 * The sticker's emoji is its content description, falling back to a generic label.
 * Tapping it hands the sticker to [onPick].
 */
@Composable
private fun StickerHintsItemContent(
    items: List<Sticker>,
    animate: Boolean,
    colors: FalconColors,
    onPick: (Sticker) -> Unit,
    scope: LazyItemScope,
    index: Int,
) {
    // The index must lie within items, or this throws.
    val hint = items[index]
    // An empty emoji falls back to the localized label, so the tile always has a content
    // description. Clipping before the tint rounds it. The tap covers the whole 60dp tile. The id
    // in the test tag lets a test target one sticker. Fit keeps the whole sticker visible.
    AsyncImage(
        model = rememberMotionModel(MediaAccess.url(hint.url), animate),
        contentDescription = hint.emoji.ifEmpty { stringResource(R.string.chat_sticker) },
        modifier =
            Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.surfaceTertiary.copy(alpha = 0.4f))
                .clickable { onPick(hint) }
                .testTag("composer.sticker.${hint.id}"),
        contentScale = ContentScale.Fit,
    )
}
