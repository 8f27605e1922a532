/*
 * Supplies two basic controls: a rounded single-line text field with a placeholder overlaid while
 * it is empty, and a full-width capsule button that plays a tap haptic before its handler. The
 * caller owns the field's text through value and onValueChange, and both controls read colours
 * from the active palette.
 */
package org.lorvavex.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A single-line rounded text field with a [placeholder] and an optional [leading] icon. */
@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
) {
    val c = Falcon.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceSecondary)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading slot comes before the weighted box, so the field gets whatever width is left
        // after it and the 8dp gap.
        leading?.invoke()
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is a separate Text stacked beneath the field in the same box, shown
            // only while value is empty, so the first typed character hides it.
            if (value.isEmpty()) Text(placeholder, color = c.textTertiary, style = FalconType.body, maxLines = 1)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = FalconType.body.copy(color = c.textPrimary),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The screen's main action: a full-width accent capsule, dimmed and inert while not [enabled]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    testTag: String? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // Clip comes before background and clickable, so both the fill and the press ripple keep the
    // capsule shape. Padding comes last, so the whole capsule takes touches.
    Box(
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .clip(CircleShape)
            .background(if (enabled) c.accent else c.surfaceTertiary)
            .clickable(enabled = enabled, role = Role.Button) {
                // The haptic plays just before onClick and never while the button is disabled,
                // since clickable ignores taps then.
                FalconHaptics.tap(haptics)
                onClick()
            }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A single line keeps a long label from growing the button past its 50dp minimum height.
        Text(
            text,
            color = if (enabled) c.onAccent else c.textTertiary,
            style = FalconType.headline,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
