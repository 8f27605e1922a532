package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.StoryItem
import org.lorvavex.app.media.StoryItemKind
import org.lorvavex.app.ui.stories.camera.StoryDark

private fun onCaptionCommitted(
    state: StoryEditorState,
    editing: MutableState<StoryItem?>,
    captionFocused: MutableState<Boolean>,
    value: String,
) {
    // Whitespace-only input counts as empty, so it never creates or keeps a blank text item.
    val t = value.trim()
    val existing = editing.value
    when {
        // A caption emptied by editing deletes its item; an empty caption with no item being
        // edited adds nothing, since no branch matches.
        t.isEmpty() && existing != null -> state.remove(existing.id)
        t.isNotEmpty() -> if (existing != null) {
            // The edited item takes the editor's current ink and text style, not the ones it had
            // before.
            state.replace(existing.copy(text = t, ink = state.ink, textStyle = state.textStyle))
        } else {
            state.add(
                StoryItem(
                    id = state.newId(), kind = StoryItemKind.Text, text = t,
                    ink = state.ink, textStyle = state.textStyle,
                )
            )
        }
    }
    // Runs after every outcome, including the no-op one, so editing state and caption focus are
    // always reset.
    setEditingItem(editing, null); setCaptionFocused(captionFocused, false)
}

private fun onCaptionDismissed(onDismiss: () -> Unit, visible: MutableState<Boolean>) {
    // The panel is hidden before the caller's dismiss callback runs.
    setPanelVisible(visible, false); onDismiss()
}

@Composable
private fun CaptionField(
    value: String, width: Dp, onChange: (String) -> Unit, onFocus: (Boolean) -> Unit,
) {
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.width(width).clip(RoundedCornerShape(18.dp))
            .background(Color.Black.copy(alpha = 0.42f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .onFocusChangedCompat(onFocus),
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        cursorBrush = SolidColor(StoryDark.gold), maxLines = 3,
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The hint appears only while the value is empty; inner() still draws so the
                // cursor stays visible.
                Text(
                    stringResource(org.lorvavex.app.R.string.stories_editor_caption_hint),
                    style = TextStyle(color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp),
                )
            }
            inner()
        },
    )
}

private fun Modifier.onFocusChangedCompat(onFocus: (Boolean) -> Unit): Modifier =
    this.onFocusChanged { onFocus(it.isFocused) }

@Composable
private fun CanvasRoundButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    // The 44dp outer box gives a larger tap target than the 40dp visible circle.
    Box(
        modifier = Modifier.size(44.dp)
            .pointerInput(Unit) { detectTapGestures(onTap = { FalconHaptics.tap(haptics); onClick() }) }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.42f))
                .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // No description here because the outer Box's semantics already carry it; a second one
            // would be announced twice.
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        }
    }
}
