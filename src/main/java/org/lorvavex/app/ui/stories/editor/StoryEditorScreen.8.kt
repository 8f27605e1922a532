package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.StoryInks
import org.lorvavex.app.ui.stories.camera.StoryDark

// Brush size picker: a row of circular buttons, one per brush size, where the
// selected one is highlighted and tapping one reports its index.
@Composable
private fun BrushPicker(selected: Int, onSelect: (Int) -> Unit) {
    val haptics = rememberHaptics()
    val labels = listOf(
        R.string.stories_brush_thin,
        R.string.stories_brush_medium,
        R.string.stories_brush_thick,
    )
    // Diameters for thin, medium and thick, all smaller than the 38.dp button so each dot sits
    // inside its circle.
    val dots = listOf(6.dp, 11.dp, 17.dp)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each index here selects both a dot size and a label, so dots and labels must stay the
        // same length and order; an extra dot would index past the end of labels.
        dots.forEachIndexed { index, dot ->
            val label = stringResource(labels[index])
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (index == selected) StoryDark.Elevated else Color.Transparent)
                    .then(
                        if (index == selected) {
                            Modifier.border(1.5.dp, StoryDark.Gold, CircleShape)
                        } else {
                            // Unselected buttons get an empty modifier, so only the selected one
                            // shows the gold ring.
                            Modifier
                        },
                    )
                    .pointerInput(index) {
                        // The haptic tap fires before onSelect, even when the tapped size is
                        // already selected.
                        detectTapGestures { FalconHaptics.tap(haptics); onSelect(index) }
                    }
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(dot)
                        .clip(CircleShape)
                        .background(StoryInks.color(selected)),
                )
            }
        }
    }
}
