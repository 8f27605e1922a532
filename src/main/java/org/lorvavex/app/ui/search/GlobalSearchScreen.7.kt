package org.lorvavex.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/** Channel row: title, optional @publicName and the subscriber count as the subtitle. */
@Composable
private fun ChannelRow(
    id: String, title: String, avatar: String, verified: Boolean,
    publicName: String?, subscribers: Int, tag: String?, onClick: () -> Unit,
) {
    val subs = pluralStringResource(R.plurals.plural_subscribers, subscribers, subscribers)
    // A blank publicName is dropped, leaving the subscriber count as the whole subtitle.
    val handle = publicName?.takeIf { it.isNotBlank() }?.let { "@$it" }
    val subtitle = listOfNotNull(handle, subs).joinToString(" · ")
    SearchRow(id, title, subtitle, avatar, verified, tag, onClick)
}

/** Apps scope: "Used apps" (filtered by the query, collapsible with Show more/Show less)
 *  + "All apps" (filtered by the query, paged with "More"). */
private fun LazyListScope.appsScope(
    state: GlobalSearchState,
    onToggleUsed: () -> Unit,
    onMore: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (MiniAppCard) -> Unit,
    onProfile: (MiniAppCard) -> Unit,
    onShare: (MiniAppCard) -> Unit,
    onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    val q = state.query
    // ── Used apps: `usedApps` is the whole verdict. null = the read failed
    // → error + retry; emptiness is decided only on a successful []. ──
    val used = state.usedApps?.filter { SearchScopes.matchesApp(it, q) }
    // A failed read is sliced as empty so the header row still renders; the branch below shows the
    // error instead of this slice.
    val slice = SearchScopes.usedSlice(used ?: emptyList(), state.usedExpanded)
    item("used-head") {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The section title takes the remaining width (weight) so the
            // Show more toggle stays at the row's end.
            SearchSectionTitle(
                stringResource(R.string.gsearch_section_used_apps),
                Modifier.weight(1f).testTag("gsearch.section.usedApps"),
            )
            if (slice.showMore || slice.showLess) {
                Text(
                    stringResource(
                        if (slice.showMore) R.string.gsearch_show_more
                        else R.string.gsearch_show_less,
                    ),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onToggleUsed)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("gsearch.apps.more"),
                    color = Falcon.colors.chatsGoldText,
                    style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
    when {
        // Loading is checked before failure, so a pending read with no data yet shows a spinner,
        // not an error.
        state.usedApps == null && state.appsLoading ->
            item("used-loading") { GsLoading() }
        state.usedApps == null -> item("used-failed") {
            GsError { onRetry() }
        }
        // This is never true for null, which the branches above already handle; only a successful
        // read that filters to nothing counts as empty.
        used?.isEmpty() == true -> item("used-empty") {
            // A blank query means there are no used apps at all; otherwise the query filtered them
            // all out.
            GsEmpty(if (q.isBlank()) R.string.gsearch_apps_used_empty else R.string.gsearch_empty_hint)
        }
        else -> items(
            slice.shown, key = { it.botId },
        ) { c ->
            AppRow(c, tile = true, onOpen = onOpen, onProfile = onProfile,
                onShare = onShare, onReport = onReport, onRemove = onRemove)
        }
    }

    // ── Found apps — their own section ──
    if (state.foundFor != null) {
        // Found results replace the All apps section, and the return also skips the apps footer.
        foundApps(state, onRetry, onOpen, onProfile, onShare, onReport, onRemove)
        return
    }

    // ── All apps (paged) ──
    val all = state.allApps.filter { SearchScopes.matchesApp(it, q) }
    section("allApps", R.string.gsearch_section_all_apps)
    when {
        !state.appsLoaded && state.appsLoading ->
            item("all-loading") { GsLoading() }
        !state.appsLoaded -> item("all-failed") { GsError { onRetry() } }
        // This is empty only when there is no further page. A filtered-empty page with more to
        // fetch leaves only the More item below.
        all.isEmpty() && state.appsNext == null ->
            item("all-empty") {
                GsEmpty(if (q.isBlank()) R.string.gsearch_apps_all_empty else R.string.gsearch_empty_hint)
            }
        else -> items(
            all, key = { it.botId },
        ) { c ->
            AppRow(c, tile = false, onOpen = onOpen, onProfile = onProfile,
                onShare = onShare, onReport = onReport, onRemove = onRemove)
        }
    }
    // More is offered only after the first load succeeded, so a failed load shows retry alone.
    if (state.appsLoaded && state.appsNext != null) {
        item("all-next") {
            // The spinner replaces the button while the next page loads, so onMore cannot be fired
            // twice.
            if (state.appsNextLoading) GsLoading() else GsMore { onMore() }
        }
    }
    item("apps-footer") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 21.dp),
        ) {
            Text(stringResource(R.string.gsearch_apps_footnote), style = FalconType.claimVerdict)
        }
    }
}
