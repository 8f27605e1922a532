package org.lorvavex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A column that centers while everything fits and scrolls once it doesn't: its minimum height is the
 * available height when that is bounded, so the centering only applies while the content fits.
 */
@Composable
fun CenteredScroll(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // BoxWithConstraints exposes the incoming height limits that this column needs.
    BoxWithConstraints(modifier) {
        // An unbounded parent reports an infinite maxHeight, which cannot serve as a minimum, so
        // this falls back to zero.
        val minH = if (constraints.hasBoundedHeight) maxHeight else 0.dp
        // heightIn follows verticalScroll, so it bounds the content. In 600dp, 400dp of content
        // stays centered and 900dp scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = minH),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}
