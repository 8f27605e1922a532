package org.lorvavex.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/** Section header — small uppercase, muted. */
@Composable
private fun SearchSectionTitle(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale, so titles upper-case the same everywhere.
    // The heading semantics let screen readers jump between sections.
    Text(
        text.uppercase(),
        modifier = modifier
            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 6.dp)
            .semantics { heading() },
        color = Falcon.colors.chatsTextSecondary,
        style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Empty/failed/spinner state as a single list item. */
private fun LazyListScope.emptyOrFailed(
    state: GlobalSearchState,
    noResults: Int,
    onRetry: () -> Unit,
) {
    // One fixed key lets spinner, failure and no-results swap inside the same list item. No other
    // item in this list may use "empty", since Compose rejects duplicate lazy-list keys.
    item(key = "empty") {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is checked before failed, so a retry started after a failure shows the
            // spinner, not the stale failure line. Either loading flag is enough to show it.
            when {
                state.loading || state.appsLoading -> CircularProgressIndicator(
                    Modifier.size(24.dp),
                    color = Falcon.colors.accent,
                    strokeWidth = 2.dp,
                )
                // Retrying is left to the caller. This row only reports the tap.
                state.failed -> FailedLine(onRetry)
                else -> Text(
                    stringResource(noResults),
                    modifier = Modifier.testTag("gsearch.empty"),
                    color = Falcon.colors.chatsTextSecondary,
                    style = FalconType.subheadline,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun FailedLine(onRetry: () -> Unit) {
    val colors = Falcon.colors
    // The search failed: say so and let a tap on the row retry.
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onRetry)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("gsearch.failed"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.gsearch_failed),
            color = colors.chatsTextSecondary,
            style = FalconType.subheadline,
        )
        Text(
            " · ",
            color = colors.chatsTextSecondary,
            style = FalconType.subheadline,
        )
        // The retry word alone takes the gold colour to mark the tap target, but the whole row is
        // clickable.
        Text(
            stringResource(R.string.gsearch_retry),
            color = colors.chatsGoldText,
            style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
