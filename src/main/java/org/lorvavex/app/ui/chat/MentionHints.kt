package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.Avatar

/**
 * The `@` mention hints above the composer: a row of chips, one for each person of [items]; a tap
 * hands the person to [onPick].
 */
@Composable
internal fun MentionHints(items: List<UserPresence>, onPick: (UserPresence) -> Unit) {
    val colors = Falcon.colors
    LazyRow(
        Modifier.fillMaxWidth().testTag("composer.mentions"),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(
            items.size,
            key = MentionHintsKeyLookup({ it.id }, items),
            contentType = MentionHintsContentTypeLookup(MentionHintsNullContentType, items),
        ) { index -> MentionHintsItemContent(items, colors, onPick, this, index) }
    }
}

/**
 * One `@` mention hint: a rounded chip with the person's avatar and display name.
 * Tapping it hands the person to [onPick].
 */
@Composable
private fun MentionHintsItemContent(
    items: List<UserPresence>,
    colors: FalconColors,
    onPick: (UserPresence) -> Unit,
    scope: LazyItemScope,
    index: Int,
) {
    // The index must lie within items, or this throws. Reading the person once means a tap hands
    // over the same person that was drawn.
    val hint = items[index]
    // Modifier order matters here. Clipping before the background makes the tint circular, and the
    // tap target then covers the padding as well as the content.
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(colors.surfaceTertiary)
                .clickable(onClick = MentionHintPick(onPick, hint))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            id = hint.id,
            name = hint.displayName,
            path = hint.avatar,
            size = 24.dp,
        )
        // One line keeps a long display name from making the chip taller than its neighbours.
        Text(
            text = hint.displayName,
            color = colors.textPrimary,
            maxLines = 1,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/** Binds [person] into a no-argument click callback that hands it to [onPick]. */
@Suppress("FunctionName")
private fun MentionHintPick(
    onPick: (UserPresence) -> Unit,
    person: UserPresence,
): () -> Unit = { onPick(person) }

/** `items`-bound key lookup of `@` mention hints. */
@Suppress("FunctionName")
private fun MentionHintsKeyLookup(key: (UserPresence) -> Any, items: List<UserPresence>): (Int) -> Any =
    { key(items[it]) }

/** `items`-bound content-type lookup of `@` mention hints. */
@Suppress("FunctionName")
private fun MentionHintsContentTypeLookup(
    contentType: (UserPresence) -> Any?,
    items: List<UserPresence>,
): (Int) -> Any? = { contentType(items[it]) }

/** `null` content-type of `@` mention hints. */
private val MentionHintsNullContentType: (Any?) -> Any? = { null }
