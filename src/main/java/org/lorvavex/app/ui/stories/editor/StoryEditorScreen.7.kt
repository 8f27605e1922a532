package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.stories.camera.StoryDark

/**
 * Pill button for the Done action. Accent gradient with
 * on-accent text.
 */
@Composable
private fun DoneButton(
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // Padding comes after pointerInput, so taps land anywhere on the pill, not only on the label.
    // Clip comes before background, so the gradient takes the rounded shape.
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(StoryDark.accentGradient)
            .pointerInput(Unit) {
                detectTapGestures(onTap = {
                    FalconHaptics.tap(haptics)
                    onClick()
                })
            }
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line keeps the label inside the fixed 44dp height.
        Text(
            text = stringResource(R.string.stories_editor_done),
            color = StoryDark.onAccent,
            maxLines = 1,
            style = FalconType.headline,
        )
    }
}

/**
 * Secondary pill button for the Reset action.
 * Solid [StoryDark.elevated] fill with subtle [StoryDark.divider] border,
 * inactive state dims to 45% opacity.
 */
@Composable
private fun ResetButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // The pointerInput key is enabled, so the tap handler restarts whenever the flag changes and
    // reads its current value. Alpha comes before clip, so fill, border and label dim together.
    Box(
        modifier = Modifier
            .height(44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(StoryDark.elevated)
            .border(1.dp, StoryDark.divider, CircleShape)
            .pointerInput(enabled) {
                // Taps while disabled are still detected, but they give no haptic and no callback.
                detectTapGestures(onTap = {
                    if (enabled) {
                        FalconHaptics.tap(haptics)
                        onClick()
                    }
                })
            }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.stories_editor_reset),
            color = StoryDark.text,
            maxLines = 1,
            style = FalconType.subheadline,
        )
    }
}
