/*
 * Supplies two fixed composable lambdas for the story viewer bars: a faded reply hint and a white
 * overflow icon.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.lorvavex.app.R

internal object StoryViewerBarsContent {
    /**
     * The text comes from a string resource, so it follows the app's locale, and white at 0.6
     * alpha makes it look faded.
     */
    val replyHint: @Composable () -> Unit = {
        Text(text = stringResource(R.string.stories_reply_hint), color = Color.White.copy(alpha = 0.6f))
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
