/*
 * Renders one tappable card per birthday in the list and draws nothing at all when the list is
 * empty. Each card plays a tap haptic and then calls onOpen with its person. Press feedback comes
 * from pressAlpha reading the card's own interaction source, not from a ripple. The card's label
 * uses the display name, falling back to the username, and includes the age when turns is known.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.Birthday
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

/** Rows for today's birthdays; tapping one calls [onOpen] with that person. */
@Composable
fun BirthdayBar(people: List<Birthday>, onOpen: (Birthday) -> Unit, modifier: Modifier = Modifier) {
    // Returning before any layout means an empty list leaves no padding or spacing behind.
    if (people.isEmpty()) return
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    // Font scaling inside the bar is capped at 1.94×.
    CapFontScale(1.94f) {
        Column(modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            people.forEach { b ->
                val src = remember(b.id) { MutableInteractionSource() }
                // ifBlank also treats whitespace-only names as missing, so a display name of "  "
                // shows the username instead.
                val name = b.displayName.ifBlank { b.username }
                // When turns is null the label is the bare name; otherwise the name and turns are
                // passed as arguments to the formatted resource string.
                val label = b.turns?.let { stringResource(R.string.birthday_name_age, name, it) } ?: name
                // With indication set to null, the only visual press response is pressAlpha, which
                // observes the same src given to clickable.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(interactionSource = src, indication = null, role = Role.Button) { FalconHaptics.tap(haptics); onOpen(b) }
                        .pressAlpha(src)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surfaceSecondary)
                        .border(1.dp, colors.borderLight, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        // Merge the row's texts into one announced element.
                        .semantics(mergeDescendants = true) {},
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🎂", style = FalconType.title3)
                    androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // A single line with ellipsis keeps each text to one row, even at the
                        // capped font scale.
                        Text(stringResource(R.string.birthday_today), style = FalconType.caption1, color = colors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(label, style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold), color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The weighted spacer pushes the congratulate pill to the end of the row, and
                    // widthIn keeps at least 8dp between the pill and the texts.
                    Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
                    // The pill has no click handler of its own, so a tap on it reaches the row's
                    // clickable.
                    Text(
                        stringResource(R.string.birthday_congratulate),
                        style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.onAccent,
                        maxLines = 1,
                        modifier = Modifier.clip(CircleShape).background(colors.accentGradient).padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
    }
}
