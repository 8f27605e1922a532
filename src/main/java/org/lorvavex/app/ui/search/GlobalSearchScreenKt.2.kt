package org.lorvavex.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.SearchScope
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.glow

private val SCOPES_HEIGHT = 48.dp

@Composable
private fun ScopesCapsule(
    scopes: List<SearchScope>,
    selectedScope: SearchScope,
    onSelect: (SearchScope) -> Unit,
    state: ScrollState,
    colors: FalconColors,
    modifier: Modifier = Modifier,
) {
    val feedback = LocalHapticFeedback.current
    // Glow comes before clip so the shadow is drawn outside the circle instead of being cut off.
    // Border comes after background so it paints over the fill.
    Box(
        modifier = modifier
            .height(SCOPES_HEIGHT)
            .glow(CircleShape, colors.tabBarShadow, 16.dp, 4.dp)
            .clip(CircleShape)
            .background(colors.tabBarFill)
            .border(1.dp, colors.tabBarBorder, CircleShape)
            .testTag("gsearch.scopes"),
    ) {
        // The scroll sits inside the clipped capsule, so pills that scroll past the edge are cut
        // to the rounded shape.
        Row(
            modifier = Modifier
                .horizontalScroll(state)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is by equality. If selectedScope is not in scopes, no pill is highlighted.
            scopes.forEach { scope ->
                val selected = scope == selectedScope
                // Keyed so clickable gets the same lambda across recompositions. The haptic tap
                // always fires before onSelect.
                val onClick = remember(feedback, onSelect, scope) { { FalconHaptics.tap(feedback); onSelect(scope) } }
                // Rebuilt only when selection flips, so accessibility reports the tab's selected
                // state.
                val selectedProperties: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
                    { this.selected = selected }
                }
                // The Row's 4.dp padding leaves 48 - 8 = 40.dp of height, which this pill fills
                // exactly.
                Box(
                    modifier = Modifier
                        .height(SCOPES_HEIGHT - 8.dp)
                        .widthIn(min = 64.dp)
                        .clip(CircleShape)
                        .background(if (selected) colors.accent else Color.Transparent)
                        .clickable(role = Role.Tab, onClick = onClick)
                        .semantics(mergeDescendants = false, properties = selectedProperties)
                        .padding(horizontal = 14.dp)
                        .testTag("gsearch.scope.${scope.key}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Single line keeps long titles from overflowing the fixed pill height.
                    Text(
                        text = stringResource(scopeTitle(scope)),
                        color = if (selected) Color.Black else colors.chatsText,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Used as an expression with no else, so a new SearchScope fails to compile until it gets a title
 * here.
 */
private fun scopeTitle(scope: SearchScope): Int = when (scope) {
    SearchScope.Chats -> R.string.gsearch_scope_chats
    SearchScope.Channels -> R.string.gsearch_scope_channels
    SearchScope.Apps -> R.string.gsearch_scope_apps
    SearchScope.Media -> R.string.gsearch_scope_media
}

/**
 * Adds a result section header as an item of the enclosing lazy list.
 */
private fun LazyListScope.section(key: String, title: Int) {
    // The prefix keeps header keys apart from list keys that don't start with "section-". Lazy
    // list keys must be unique.
    item(key = "section-$key") {
        SearchSectionTitle(
            text = stringResource(title),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("gsearch.section.$key"),
        )
    }
}
