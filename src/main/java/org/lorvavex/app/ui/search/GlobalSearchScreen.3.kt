package org.lorvavex.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.SearchScope
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.softTap

private fun RowScope.requestSearchFocus(requester: FocusRequester) {
    // A failed focus request is swallowed rather than thrown to the caller.
    runCatching { requester.requestFocus() }
}

@Composable
private fun ScopesCapsule(
    scopes: List<SearchScope>,
    selected: SearchScope,
    onSelect: (SearchScope) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val haptic = rememberHaptics()
    val scroll = rememberScrollState()

    CapFontScale(1.24f) {
        Row(
            modifier = modifier
                .horizontalScroll(scroll)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            scopes.forEach { scope ->
                val thisScope = scope
                // Highlighting depends on equality with selected, so equal scopes would all show
                // as on.
                val isOn = thisScope == selected
                val label = scopeLabel(scope)
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clip(Falcon.pill)
                        .background(if (isOn) colors.primary else colors.surfaceContainerHigh)
                        .clickable {
                            haptic.softTap()
                            onSelect(thisScope)
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        style = Falcon.type.labelMedium,
                        color = if (isOn) colors.onPrimary else colors.onSurface,
                    )
                }
            }
        }
    }

    // Scrolls the selected scope into view in proportion to its position in the list.
    LaunchedEffect(selected, scopes) {
        val index = scopes.indexOf(selected)
        // Skip if the selection isn't in the list (index -1) or if every pill already fits
        // (maxValue 0).
        if (index >= 0 && scroll.maxValue > 0) {
            // Scroll offset is proportional to the index, and multiplying before dividing keeps
            // the integer math from truncating to zero. For example, with 5 scopes, maxValue 400
            // and index 2, the offset is 400*2/4 = 200, and the last index lands exactly on
            // maxValue. coerceAtLeast(1) avoids division by zero when there is a single scope.
            scroll.animateScrollTo((scroll.maxValue * index / (scopes.size - 1).coerceAtLeast(1)))
        }
    }
}
