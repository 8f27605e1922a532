/*
 * Keeps one shared lambda per header so the lazy list reuses the same instance; each passes a
 * string resource, resolved during composition, to NewCallSection.
 */
package org.lorvavex.app.ui.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R

/** Section headers for the new-call sheet's list. */
internal object ComposableSingletonsNewCallSheet {
    val recentSection: @Composable LazyItemScope.() -> Unit = {
        NewCallSection(stringResource(R.string.newcall_recent))
    }

    val friendsSection: @Composable LazyItemScope.() -> Unit = {
        NewCallSection(stringResource(R.string.newcall_friends))
    }
}
