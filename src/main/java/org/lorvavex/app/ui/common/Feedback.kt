/*
 * Shared Compose feedback blocks: a preset-driven empty-state column, an error block with a retry
 * button, a centered spinner and a placeholder screen. EmptyState derives icon size, spacing,
 * padding and colors from an EmptyPreset, then stacks icon, heading title, optional text and
 * optional action. ErrorBlock reuses EmptyState with the Contacts preset and passes a retry pill
 * as the action, guarded by a busy flag so onRetry runs never overlap. LoadingCenter and
 * SoonScreen fill the space they are given and center their content, with colors taken from
 * Falcon.colors.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType

/**
 * Draws a full-width, horizontally centered column whose whole look follows preset; the secondary
 * text and the action appear only when they are non-null.
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    preset: EmptyPreset,
    modifier: Modifier = Modifier,
    text: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val colors: FalconColors = Falcon.colors

    // These four are declared without values and assigned in the exhaustive when below, so a new
    // preset entry that misses any of them fails to compile.
    val iconSize: Dp
    val spacing: Dp
    val padding: PaddingValues
    val iconTint: Color
    // Only Plain uses textSecondary; every other preset shares chatsText for the title.
    val titleColor: Color = when (preset) {
        EmptyPreset.Plain -> colors.textSecondary
        else -> colors.chatsText
    }
    val titleStyle = when (preset) {
        EmptyPreset.Calls -> FalconType.body.copy(fontWeight = FontWeight.SemiBold)
        EmptyPreset.Chats -> FalconType.headline
        EmptyPreset.Contacts -> FalconType.headline
        EmptyPreset.Plain -> FalconType.subheadline
    }
    when (preset) {
        EmptyPreset.Chats -> {
            // Chats gives a 44dp icon, a 14dp gap between each child and 32dp padding on every
            // side.
            iconSize = 44.dp; spacing = 14.dp
            padding = PaddingValues(32.dp)
            iconTint = colors.chatsTextSecondary
        }
        EmptyPreset.Calls -> {
            iconSize = 40.dp; spacing = 10.dp
            padding = PaddingValues(horizontal = 40.dp, vertical = 24.dp)
            iconTint = colors.chatsGold.copy(alpha = 0.8f)
        }
        EmptyPreset.Contacts -> {
            iconSize = 34.dp; spacing = 12.dp
            // Contacts pads 36dp on top but only 24dp at the bottom, leaving the block's lower
            // edge tighter than the upper one.
            padding = PaddingValues(start = 36.dp, top = 36.dp, end = 36.dp, bottom = 24.dp)
            iconTint = colors.chatBarGold
        }
        EmptyPreset.Plain -> {
            iconSize = 40.dp; spacing = 10.dp
            padding = PaddingValues(24.dp)
            iconTint = colors.textTertiary
        }
    }
    CapFontScale(1.94f) {
        // The caller's modifier comes first, so anything it adds sits outside the preset padding.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative (null description); the title carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(iconSize),
            )
            // Marked as a heading so accessibility services can jump to it.
            Text(
                text = title,
                style = titleStyle,
                color = titleColor,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            if (text != null) {
                // Calls uses footnote and the rest use subheadline; for color, Contacts takes
                // chatBarSecondary and the others chatsTextSecondary, so a Contacts block pairs a
                // chatsText title with a chatBarSecondary body.
                val textStyle = when (preset) {
                    EmptyPreset.Calls -> FalconType.footnote
                    else -> FalconType.subheadline
                }
                val textColor = when (preset) {
                    EmptyPreset.Contacts -> colors.chatBarSecondary
                    else -> colors.chatsTextSecondary
                }
                Text(
                    text = text,
                    style = textStyle,
                    color = textColor,
                    textAlign = TextAlign.Center,
                )
            }
            // Invoked inside the column so the action gets the same spacing and centering as the
            // icon and text.
            action?.invoke()
        }
    }
}
@Composable
fun ErrorBlock(
    text: String,
    onRetry: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Пока идёт onRetry, повторный тап игнорируется, а кнопка показывает «загрузка».
    val busy = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so leaving the screen cancels a running onRetry.
    val scope = rememberCoroutineScope()
    EmptyState(
        icon = Icons.Filled.WifiOff,
        title = stringResource(R.string.error_load),
        text = text,
        preset = EmptyPreset.Contacts,
        modifier = modifier,
        action = {
            val s = stringResource(R.string.action_retry)
            val onClick = remember(scope, onRetry) {
                {
                    // The click lambda is remembered against scope and onRetry only, since busy is
                    // read at click time; busy is set before launch, so a second tap arriving
                    // before the coroutine starts is already rejected.
                    if (!busy.value) {
                        busy.value = true
                        scope.launch {
                            try {
                                onRetry()
                            } finally {
                                // Resetting in finally re-enables the button even when onRetry
                                // throws or is cancelled.
                                busy.value = false
                            }
                        }
                    }
                }
            }
            GoldPillButton(
                text = s,
                onClick = onClick,
                busy = busy.value,
                busyText = stringResource(R.string.state_loading),
                style = PillStyle.Filled,
            )
        },
    )
}

/**
 * Shows a 20dp gold spinner with a 2dp stroke in the middle of all available space.
 */
@Composable
fun LoadingCenter(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            color = Falcon.colors.chatsGold,
            strokeWidth = 2.dp,
            modifier = Modifier.size(20.dp),
        )
    }
}

/** Placeholder for not-yet-implemented sections. */
@Composable
fun SoonScreen(title: String, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Places the title, marked as a heading, above the fixed soon_text string with an 8dp gap,
        // centered in the full area.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = title,
                style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                color = colors.chatsText,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(R.string.soon_text),
                style = FalconType.subheadline,
                color = colors.chatsTextSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}
