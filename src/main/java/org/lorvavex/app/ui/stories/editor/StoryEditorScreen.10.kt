package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.media.StoryAdjust
import org.lorvavex.app.ui.stories.camera.StoryDark

// Card with brightness, contrast and saturation sliders; each change reports a
// copy of the adjustment via `onChange`.
@Composable
private fun AdjustCard(
    adjust: StoryAdjust,
    onChange: (StoryAdjust) -> Unit,
    modifier: Modifier
) {
    // Clipping comes before the background so the fill gets the rounded corners. The border
    // repeats the 16 dp shape so its outline matches.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(StoryDark.card.copy(alpha = 0.92f))
            .border(width = 1.dp, color = StoryDark.divider, shape = RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each copy starts from the adjustment passed in, so a slider changes only its own field.
        // The slider shows the caller's value, so it moves only after the caller passes the new
        // adjustment back.
        with(adjust) {
            // The brightness range is centred on 0. The contrast and saturation ranges are centred
            // on 1.
            AdjustSlider(
                label = stringResource(R.string.stories_editor_brightness),
                value = brightness,
                range = -0.3f..0.3f,
                onChange = { onChange(adjust.copy(brightness = it)) }
            )
            AdjustSlider(
                label = stringResource(R.string.stories_editor_contrast),
                value = contrast,
                range = 0.7f..1.3f,
                onChange = { onChange(adjust.copy(contrast = it)) }
            )
            AdjustSlider(
                label = stringResource(R.string.stories_editor_saturation),
                value = saturation,
                range = 0f..2f,
                onChange = { onChange(adjust.copy(saturation = it)) }
            )
        }
    }
}

// Labelled slider row used by AdjustCard.
@Composable
private fun AdjustSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit
) {
    Column {
        Text(
            text = label,
            style = FalconType.footnote.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
            color = StoryDark.textSecondary
        )
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            modifier = Modifier
                .height(28.dp)
                .semantics {
                    // This gives the slider its label text for accessibility services, because the
                    // Text above is a separate node.
                    contentDescription = label
                },
            colors = SliderDefaults.colors(
                thumbColor = StoryDark.gold,
                activeTrackColor = StoryDark.gold,
                inactiveTrackColor = StoryDark.divider
            )
        )
    }
}
