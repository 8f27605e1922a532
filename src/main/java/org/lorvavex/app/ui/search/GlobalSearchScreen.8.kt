package org.lorvavex.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

// Item contents and keys for the mini-app sections of the global search list.

@Composable
fun usedAppsFailedItem(
    retry: () -> Unit,
    missionScope: androidx.compose.foundation.lazy.LazyItemScope,
) {
    with(missionScope) {
        Box(
            Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            FailedLine(retry)
        }
    }
}

@Composable
fun usedAppsEmptyText(query: String, missionScope: androidx.compose.foundation.lazy.LazyItemScope) {
    with(missionScope) {
        // A blank or whitespace-only query shows the section's own empty text. Any other query
        // shows the shared gsearch_nothing text.
        Text(
            text = stringResource(if (query.isBlank()) R.string.miniapp_empty else R.string.gsearch_nothing),
            color = Falcon.colors.chatsTextSecondary,
            style = FalconType.subheadline,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }
}

/**
 * The "used-" prefix keeps this key apart from allAppKey for the same app id. An app can sit in
 * both sections, and a key used twice in one lazy list throws.
 */
fun usedAppKey(app: MiniAppCard) = "used-${app.id}"

@Composable
fun allAppsFailedItem(
    retry: () -> Unit,
    missionScope: androidx.compose.foundation.lazy.LazyItemScope,
) {
    with(missionScope) {
        Box(
            Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            FailedLine(retry)
        }
    }
}

@Composable
fun allAppsEmptyText(query: String, missionScope: androidx.compose.foundation.lazy.LazyItemScope) {
    with(missionScope) {
        // Same rule as usedAppsEmptyText, but a blank query shows miniapp_list_empty.
        Text(
            text = stringResource(if (query.isBlank()) R.string.miniapp_list_empty else R.string.gsearch_nothing),
            color = Falcon.colors.chatsTextSecondary,
            style = FalconType.subheadline,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }
}

/**
 * This prefix must stay different from "used-" so the two sections never share a key.
 */
fun allAppKey(app: MiniAppCard) = "all-${app.id}"

// Shows a loading line while the next page of apps loads, otherwise a "next" link.
@Composable
fun appsNextItem(state: GlobalSearchState, onNext: () -> Unit, missionScope: androidx.compose.foundation.lazy.LazyItemScope) {
    with(missionScope) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The loading line replaces the link, so onNext cannot fire again while a page loads.
            // Clip comes before clickable to keep the ripple inside the rounded shape, and padding
            // after it widens the tap area.
            if (state.appsLoading) LoadingLine()
            else Text(
                text = stringResource(R.string.gsearch_next),
                color = Falcon.colors.chatsGoldText,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onNext)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("gsearch.apps.next")
            )
        }
    }
}
