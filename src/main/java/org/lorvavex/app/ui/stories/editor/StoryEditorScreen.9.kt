package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import org.lorvavex.app.media.StoryPhotoComposer
import org.lorvavex.app.ui.stories.camera.StoryDark

// Draws a horizontal row of selectable background colour swatches, where tapping
// a swatch plays a haptic tick and reports the chosen colour.
@Composable
private fun BackgroundRow(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    val haptics = rememberHaptics()
    // The label is read here because the semantics block cannot call stringResource.
    val bgLabel = stringResource(R.string.stories_editor_background)
    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is an exact string match, so selected must use the same spelling and case as
        // the entries in StoryDark.backgrounds; if nothing matches, no swatch shows a ring.
        StoryDark.backgrounds.forEach { hex ->
            val isSel = hex == selected
            // The outer 34dp circle holds the 2.5dp selection ring, and the inner 24dp swatch
            // leaves a 5dp gap per side ((34 - 24) / 2), so the ring never covers the colour.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .then(
                        if (isSel) Modifier.border(2.5.dp, StoryDark.goldStrong, CircleShape) else Modifier,
                    )
                    .pointerInput(hex) {
                        // The gesture block is keyed on hex, so each swatch's tap handler is tied
                        // to its own colour and restarts only if that colour changes.
                        detectTapGestures(onTap = {
                            FalconHaptics.tap(haptics)
                            onSelect(hex)
                        })
                    }
                    .semantics { contentDescription = bgLabel },
            ) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(StoryPhotoComposer.parseColor(hex)))
                        .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
                )
            }
        }
    }
}
