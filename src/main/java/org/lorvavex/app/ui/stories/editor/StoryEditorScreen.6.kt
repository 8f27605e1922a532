package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.stories.camera.StoryDark

@Composable
private fun ToolButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // The alpha comes before the clip and background, so the disabled state dims the whole circle,
    // including its fill and border.
    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(StoryDark.elevated)
            .border(1.dp, StoryDark.divider, CircleShape)
            .pointerInput(enabled) {
                // The gesture block restarts whenever enabled changes, so this check always reads
                // the current value. A disabled button still takes the tap but gives no haptic and
                // no click.
                detectTapGestures(onTap = {
                    if (enabled) { FalconHaptics.tap(haptics); onClick() }
                })
            }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The Box already carries the description, so the icon gives none and TalkBack reads the
        // label once.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = StoryDark.text)
    }
}

@Composable
private fun NextButton(busy: Boolean, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    val label = stringResource(R.string.stories_editor_next)
    // The gradient is drawn outside the alpha layer, so while busy only the label and trailing
    // icon dim. Taps are detected before the padding, so the whole pill is tappable.
    Row(
        modifier = Modifier
            .height(46.dp)
            .clip(CircleShape)
            .background(StoryDark.accentGradient)
            .alpha(if (busy) 0.7f else 1f)
            .pointerInput(busy) {
                detectTapGestures(onTap = {
                    if (!busy) { FalconHaptics.tap(haptics); onClick() }
                })
            }
            .padding(horizontal = 16.dp)
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = FalconType.headline, fontSize = shrink(17.sp, 0.8f), color = StoryDark.onAccent, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        // The spinner and chevron are both 13dp, so the button width doesn't change when busy
        // toggles.
        if (busy) CircularProgressIndicator(
            modifier = Modifier.size(13.dp), color = StoryDark.onAccent, strokeWidth = 2.dp,
        ) else Icon(
            Icons.Filled.ChevronRight, contentDescription = null,
            modifier = Modifier.size(13.dp), tint = StoryDark.onAccent,
        )
    }
}
