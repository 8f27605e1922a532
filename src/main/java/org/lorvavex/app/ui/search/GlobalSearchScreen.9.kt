package org.lorvavex.app.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.design.Falcon

/**
 * Emits the found-apps section header, one state row or the app rows, then a footer spacer.
 */
private fun LazyListScope.foundApps(
    state: GlobalSearchState,
    onRetry: () -> Unit,
    onOpen: (MiniAppCard) -> Unit,
    onProfile: (MiniAppCard) -> Unit,
    onShare: (MiniAppCard) -> Unit,
    onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    section("foundApps", R.string.p4_section_found_apps)
    val list = state.foundApps
    // Order matters: a null list shows the spinner only while loading, otherwise the retry line.
    // An empty list that is still loading falls to else and emits no rows.
    when {
        // Keys are prefixed with "found-" so they stay distinct from other item keys in the same
        // list.
        list == null && state.foundLoading -> item(key = "found-loading") { LoadingLine() }
        list == null -> item(key = "found-failed") {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                FailedLine(onRetry)
            }
        }
        list.isEmpty() && !state.foundLoading -> item(key = "found-empty") {
            EmptyState("ফাউন্ড অ্যাপস")
        }
        else -> items(list, key = { "found-${it.id}" }) { card ->
            AppRow(
                m = card,
                accent = false,
                canModerate = true,
                onOpen = onOpen,
                onProfile = onProfile,
                onShare = onShare,
                onReport = onReport,
                onUninstall = onRemove,
            )
        }
    }
    // Added in every state, so the section always ends with 24dp of space.
    item(key = "apps-footer") { Spacer(Modifier.height(24.dp)) }
}

@Composable
private fun LoadingLine() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Falcon.colors.accent,
            strokeWidth = 2.dp,
        )
    }
}
