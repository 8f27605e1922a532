/*
 * Two full-screen overlays for the story editor: a bottom sheet with a place row and a grid of
 * emoji stickers, and a centered dialog where a place label is typed. Neither overlay keeps editor
 * state; each reports choices only through its callbacks, so the caller decides when to show or
 * hide it. Both dim the screen with a backdrop whose tap calls onDismiss. An empty tap detector on
 * each panel consumes taps on the content, so they do not reach that backdrop. Every confirming
 * tap plays a haptic tap before calling its callback.
 */
package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.stories.camera.StoryDark

/**
 * Bottom sheet with a location sticker entry and a grid of emoji stickers
 * in the dark palette. The emoji list is a fixed local list.
 */
private val STICKERS = listOf(
    "❤️", "🔥", "😂", "😍", "😎", "🥳", "👏", "🙌", "✨", "⭐️",
    "🎉", "💯", "👍", "🤝", "🌸", "🌊", "☀️", "🌙", "⚡️", "🍀",
    "🎵", "📍", "🏆", "🎁", "😭", "🤔", "😴", "🤍", "💛", "🖤",
    "🕊", "🦅",
)

/**
 * Renders the sheet; onPick gets the tapped emoji string exactly as listed in STICKERS, onPlace
 * fires from the place row, and onDismiss fires from a backdrop tap. The sheet never hides itself,
 * so the caller must remove it after a pick if that is wanted.
 */
@Composable
fun StoryStickerSheet(
    onPick: (String) -> Unit,
    onPlace: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One haptics handle, remembered across recompositions, is shared by the place row and every
    // emoji cell.
    val haptics = rememberHaptics()
    Box(
        Modifier
            .fillMaxSize()
            // dimmed backdrop; a tap outside the sheet dismisses it
            .background(Color.Black.copy(alpha = 0.55f))
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
    ) {
        // The height cap of 380dp keeps the sheet from covering the screen, and the grid scrolls
        // inside it. The panel is clipped before its background and tap detector are applied.
        // navigationBarsPadding comes after the background, so the card color extends behind the
        // navigation bar.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = 380.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(StoryDark.card)
                .pointerInput(Unit) { detectTapGestures { /* swallow content tap */ } }
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        ) {
            // This is only a visual handle bar; no drag gesture is attached, so the sheet closes
            // only by a backdrop tap or by the caller.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(StoryDark.divider),
            )
            // Location sticker. It stays above the emojis.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .pointerInput(Unit) {
                        // The tap passes no value; onPlace only signals that the user wants to add
                        // a place.
                        detectTapGestures { FalconHaptics.tap(haptics); onPlace() }
                    }
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.LocationOn, null,
                    Modifier.size(18.dp), tint = StoryDark.goldStrong,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    stringResource(R.string.stories_editor_place_add),
                    color = StoryDark.text, style = FalconType.body.copy(fontWeight = FontWeight.Medium),
                )
            }
            // Adaptive(56.dp) fits as many columns as allow at least 56dp each. For example, a
            // 360dp-wide sheet minus 24dp of horizontal content padding leaves 336dp, which gives
            // 6 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(56.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // pointerInput is keyed on the emoji, so a reused cell restarts its tap handler
                // when it shows a different sticker.
                items(STICKERS) { emoji ->
                    Box(
                        Modifier
                            .padding(4.dp)
                            .size(52.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .pointerInput(emoji) {
                                detectTapGestures {
                                    FalconHaptics.tap(haptics)
                                    onPick(emoji)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The glyph is drawn as plain text, so its look depends on the device's
                        // emoji font.
                        Text(emoji, fontSize = 28.sp)
                    }
                }
            }
        }
    }
}

/**
 * Place picker: a typed label such as a city or venue, up to 40 characters,
 * in a dark modal matching the sheet.
 */
@Composable
fun StoryPlaceDialog(
    onAdd: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The haptics handle is used only by the confirm button.
    val feedback = rememberHaptics()
    // The typed label is plain remember state. It starts empty each time the dialog enters
    // composition and is not kept across configuration changes.
    var value by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Focus is requested once, on first composition, to put the cursor in the field. requestFocus
    // throws if the requester is not yet attached, and runCatching swallows that, so the field
    // just stays unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier
            .fillMaxSize()
            // dimmed backdrop; a tap outside the card dismisses it
            .background(Color.Black.copy(alpha = 0.62f))
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.Center,
    ) {
        // The card is 86% of the screen width. Its empty tap detector keeps taps inside the card
        // from dismissing the dialog.
        Column(
            Modifier
                .fillMaxWidth(0.86f)
                .clip(RoundedCornerShape(18.dp))
                .background(StoryDark.card)
                .border(1.dp, StoryDark.divider, RoundedCornerShape(18.dp))
                .pointerInput(Unit) { detectTapGestures { /* swallow */ } }
                .padding(18.dp),
        ) {
            Text(
                stringResource(R.string.stories_editor_place_add),
                color = StoryDark.text, style = FalconType.headline,
            )
            Spacer(Modifier.height(12.dp))
            // The 40-character check runs on the incoming text before newlines are stripped. A
            // 41-character edit or paste is rejected whole rather than cut, and the field keeps
            // its old text. length counts UTF-16 units, so many emoji use two.
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= 40) value = it.replace("\n", "") },
                singleLine = true,
                textStyle = TextStyle(color = StoryDark.text, fontSize = 17.sp),
                cursorBrush = SolidColor(StoryDark.gold),
                decorationBox = { inner ->
                    if (value.isEmpty()) {
                        // The hint is shown only while the text is empty. inner() is drawn after
                        // it, so the cursor sits over the hint.
                        Text(
                            stringResource(R.string.stories_editor_place_hint),
                            style = TextStyle(color = StoryDark.textSecondary, fontSize = 17.sp),
                        )
                    }
                    inner()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(StoryDark.elevated)
                    .padding(horizontal = 12.dp, vertical = 12.dp)
                    .focusRequester(focus),
            )
            Spacer(Modifier.height(14.dp))
            // A blank label, including one made only of spaces, gives the flat elevated look.
            // Otherwise the base is transparent and the accent gradient is painted on top.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (value.isBlank()) StoryDark.elevated else Color.Transparent,
                    )
                    .then(
                        if (value.isBlank()) Modifier else
                            Modifier.background(StoryDark.accentGradient)
                    )
                    .pointerInput(value) {
                        // pointerInput is keyed on value, so the tap handler restarts each time
                        // the text changes.
                        detectTapGestures {
                            // Taps on a blank label do nothing, not even a haptic.
                            if (value.isBlank()) return@detectTapGestures
                            FalconHaptics.tap(feedback)
                            // The label is trimmed before it is handed over; for example, "
                            // Lisbon " becomes "Lisbon". The dialog does not close itself.
                            onAdd(value.trim())
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label color uses the same blank test as the button background, so the text
                // looks disabled exactly when taps are ignored.
                Text(
                    stringResource(R.string.stories_editor_place_ok),
                    color = if (value.isBlank()) StoryDark.textSecondary else StoryDark.onAccent,
                    style = FalconType.headline,
                )
            }
        }
    }
}
