/*
 * Draws the in-place editor for a story's text layer and the ink swatch row it shares.
 * StoryTextEditor keeps the draft text in local state and reports it only through onDone, which
 * fires on a backdrop tap or on the Done label. Ink index and style belong to the caller:
 * StoryInkRow and StyleButton only report a requested change through onInk and onStyle, and the
 * editor takes the new value from its parameters on the next recomposition. Text and background
 * colors are worked out again from ink and style on every recomposition.
 */
package org.lorvavex.app.ui.stories.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.StoryInks
import org.lorvavex.app.media.StoryTextStyle
import org.lorvavex.app.ui.stories.camera.StoryDark

/** Row of ink swatches; the selected one gets a gold ring. */
@Composable
fun StoryInkRow(
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The haptics handle is passed to FalconHaptics.tap on every swatch tap.
    val haptics = rememberHaptics()
    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // StoryInks.names is read by the same index as colors, so it needs at least as many
        // entries as colors; a shorter names would throw an index error here.
        StoryInks.colors.forEachIndexed { index, inkColor ->
            val label = stringResource(StoryInks.names[index])
            // The outer 34dp circle is the touch target and carries the selection ring; the inner
            // 24dp swatch leaves (34 - 24) / 2 = 5dp on each side for the 2.5dp ring.
            Box(
                modifier =
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .then(
                            if (index == selected) {
                                // Only the swatch whose index equals selected gets the ring; if
                                // selected matches no index, no swatch is ringed.
                                Modifier.border(2.5.dp, StoryDark.goldStrong, CircleShape)
                            } else {
                                // An empty Modifier leaves the chain unchanged for unselected
                                // swatches.
                                Modifier
                            },
                        )
                        .pointerInput(index) {
                            // A tap plays the haptic, then reports the index; the ring moves only
                            // after the caller passes the new index back as selected.
                            detectTapGestures(
                                onTap = {
                                    FalconHaptics.tap(haptics)
                                    onSelect(index)
                                },
                            )
                        }
                        .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                // The white border outlines every swatch, whatever its ink color.
                Box(
                    modifier =
                        Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(inkColor)
                            .border(1.5.dp, Color.White.copy(alpha = 0.9f), CircleShape),
                )
            }
        }
    }
}

/**
 * In-place text layer editor: dimmed backdrop, auto-focus, tap-away to commit.
 * Ink row right above the keyboard; Done and style toggle in the top bar.
 */
@Composable
fun StoryTextEditor(
    initial: String,
    ink: Int,
    style: StoryTextStyle,
    onInk: (Int) -> Unit,
    onStyle: (StoryTextStyle) -> Unit,
    onDone: (String) -> Unit,
) {
    // The draft text is seeded from initial once; remember has no key, so later changes to initial
    // are ignored while the editor stays composed.
    val haptics = rememberHaptics()
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once on entry and focuses the field; runCatching swallows the
    // exception requestFocus throws if the requester is not attached yet, so focus is simply
    // skipped.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // The ink index is turned into the actual color once and reused for both the text and the
    // background.
    val inkColor = StoryInks.color(ink)
    val textColor =
        when (style) {
            // In Filled the text sits on the ink itself, so a light ink gets near-black text and
            // any other ink gets white text.
            StoryTextStyle.Filled -> if (StoryInks.isLight(ink)) Color(0xFF0B0B0C) else Color.White
            else -> inkColor
        }
    // The background depends on style: the ink itself for Filled, nothing for Plain, and for
    // Translucent a plate that contrasts with the ink.
    val bgColor =
        when (style) {
            StoryTextStyle.Filled -> inkColor
            StoryTextStyle.Plain -> Color.Transparent
            // In Translucent the text keeps the ink color, so a light ink gets a 45% black plate
            // and a dark ink gets a 75% white plate.
            StoryTextStyle.Translucent ->
                if (StoryInks.isLight(ink)) Color.Black.copy(alpha = 0.45f)
                else Color.White.copy(alpha = 0.75f)
        }

    // The dimmed layer fills the screen; its tap detector is keyed on text, so it restarts after
    // each edit and onDone always receives the latest draft, not the text captured when the
    // detector started.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.62f))
            .pointerInput(text) {
                // Tap anywhere outside the text commits.
                detectTapGestures(onTap = { onDone(text) })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Top bar, Done + style cycle.
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 16.dp, top = 10.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The next style in the cycle is sent to onStyle; for example, with style Plain the
            // tap requests Filled, and the button changes only once the caller passes Filled back.
            StyleButton(style = style, onClick = {
                FalconHaptics.tap(haptics)
                onStyle(when (style) {
                    StoryTextStyle.Filled -> StoryTextStyle.Translucent
                    StoryTextStyle.Plain -> StoryTextStyle.Filled
                    StoryTextStyle.Translucent -> StoryTextStyle.Plain
                })
            })
            // The weighted spacer takes all free width, pushing Done to the end of the bar.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.stories_editor_done),
                color = StoryDark.goldStrong,
                style = FalconType.headline,
                modifier = Modifier
                    .clip(CircleShape)
                    .pointerInput(text) {
                        // Done commits the same way as a backdrop tap, and is also keyed on text
                        // so it sends the current draft.
                        detectTapGestures(onTap = { onDone(text) })
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }

        // The layer itself, 86% of the width, up to 8 lines.
        Box(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.86f),
            contentAlignment = Alignment.Center,
        ) {
            // The field is centered and takes 86% of the width; its colors come from textColor and
            // bgColor above.
            BasicTextField(
                value = text,
                onValueChange = { if (it.lines().size <= 8) text = it },
                textStyle = TextStyle(
                    color = textColor,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                ),
                cursorBrush = SolidColor(StoryDark.gold),
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(bgColor)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .focusRequester(focus),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // The hint shows only while the draft is empty, and it uses the same size
                        // and weight as the typed text.
                        if (text.isEmpty()) {
                            Text(
                                stringResource(R.string.stories_editor_text_hint),
                                style = TextStyle(
                                    color = Color.White.copy(alpha = 0.55f),
                                    fontSize = 30.sp,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                        }
                        // inner() draws the editable text and cursor; it is drawn after the hint,
                        // so the cursor appears over the hint.
                        inner()
                    }
                },
            )
        }

        // Ink row above the keyboard.
        StoryInkRow(
            selected = ink,
            onSelect = onInk,
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(bottom = 12.dp),
        )
    }
}

/**
 * A 44dp touch target holding a 32dp chip that previews the current style: solid white for Filled,
 * 35% white for Translucent, and a transparent outlined chip for Plain. Its content description
 * comes from a style-specific string. A tap calls onClick with no argument; choosing the next
 * style is left to the caller.
 */
@Composable
private fun StyleButton(style: StoryTextStyle, onClick: () -> Unit) {
    // One button cycling Filled -> Translucent -> Plain; a preview-ish label.
    val label = stringResource(
        when (style) {
            // The label names the current style, not the style the tap will request.
            StoryTextStyle.Filled -> R.string.stories_editor_style_filled
            StoryTextStyle.Plain -> R.string.stories_editor_style_plain
            StoryTextStyle.Translucent -> R.string.stories_editor_style_translucent
        },
    )
    Box(
        Modifier
            .size(44.dp)
            .pointerInput(style) { detectTapGestures(onTap = { onClick() }) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    when (style) {
                        StoryTextStyle.Filled -> Color.White
                        StoryTextStyle.Plain -> Color.Transparent
                        StoryTextStyle.Translucent -> Color.White.copy(alpha = 0.35f)
                    },
                )
                .then(
                    if (style == StoryTextStyle.Plain) {
                        // Plain has a transparent fill, so the outline is what keeps the chip
                        // visible.
                        Modifier.border(1.5.dp, Color.White, RoundedCornerShape(8.dp))
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The "A" is black only on the white Filled chip, and white on the other two.
            Text(
                "A",
                color = if (style == StoryTextStyle.Filled) Color.Black else Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
