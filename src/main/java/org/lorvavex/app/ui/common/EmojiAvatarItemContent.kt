/*
 * Draws one cell of an emoji grid: the item at index i is shown in a square, rounded, clickable
 * box that tints gold while it equals the shared emoji state, and a click writes that emoji back
 * into the state, so every cell compares against the new selection.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics

/**
 * items must cover every index passed to get; an index outside it throws from the list lookup.
 */
private class EmojiAvatarItemContent(private val items: List<String>, private val colors: FalconColors, private val haptics: HapticFeedback, private val emoji: MutableState<String>) {
    @Composable
    fun get(i: Int) {
        val s = items[i]
        // Selection is by string equality, so duplicate entries in items are all highlighted and
        // marked selected together; the text size is 28dp converted to sp, so it stays the same
        // whatever the user's font scale.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .padding(2.dp)
                .clip(RoundedCornerShape(10.dp))
                .then(if (s == emoji.value) Modifier.background(colors.chatsGold.copy(alpha = 0.22f)) else Modifier)
                .clickable(role = Role.Button) {
                    FalconHaptics.tick(haptics)
                    emoji.value = s
                }
                .semantics { selected = s == emoji.value }
                .testTag("avatar.emoji.cell.$i"),
            contentAlignment = Alignment.Center,
        ) { Text(text = s, style = TextStyle(fontSize = with(LocalDensity.current) { 28.dp.toSp() })) }
    }
}
