/*
 * Draws one checklist message inside a chat bubble: the title, then each item as a checkbox row in
 * position order, struck through when done, and, when adding is allowed, a text field with an add
 * button. Ticking and adding only report through the callbacks. The checklist itself is never
 * changed here, so a tick shows only once the caller passes an updated checklist. The draft item
 * text is the one piece of local state.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Checklist

/**
 * A checklist: its title and items, ticked or unticked through [onToggle] when [canCheck], and a
 * field that adds an item through [onAdd] when [canAdd].
 */
@Composable
fun ChecklistBubble(
    checklist: Checklist,
    mine: Boolean,
    canCheck: Boolean,
    canAdd: Boolean,
    touch: BubbleTouch,
    onToggle: (String, Boolean) -> Unit,
    onAdd: (String) -> Unit,
) {
    // The same text colour is used for the title and every item, chosen by whether the message is
    // the user's own.
    val bc = bubbleColors()
    val text = if (mine) bc.outgoingText else bc.incomingText
    // Keyed on checklist.id, so the draft survives recomposition but resets to empty when the
    // bubble shows a different checklist.
    var adding by remember(checklist.id) { mutableStateOf("") }
    Column(Modifier.bubbleClickable(touch, enabled = touch.selecting) {}.testTag("chat.checklist")) {
        Text(checklist.title, color = text, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
        // A sorted copy is made on each recomposition, so the order of checklist.items does not
        // matter; sortedBy is stable, so items with equal position keep their list order.
        for (item in checklist.items.sortedBy { it.position }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The box only mirrors item.done. The new value goes to onToggle with the item id.
                // With canCheck false the box is disabled and cannot be toggled.
                Checkbox(
                    checked = item.done,
                    onCheckedChange = { onToggle(item.id, it) },
                    enabled = canCheck,
                    modifier = Modifier.testTag("chat.checklist.${item.id}"),
                )
                Text(
                    item.text,
                    color = text,
                    style = TextStyle(
                        fontSize = 15.sp,
                        textDecoration = if (item.done) TextDecoration.LineThrough else null,
                    ),
                )
            }
        }
        if (canAdd) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    adding,
                    { adding = it },
                    Modifier.weight(1f).testTag("chat.checklist.new"),
                    placeholder = { Text(stringResource(R.string.checklist_add_item)) },
                    singleLine = true,
                )
                // The draft is trimmed before sending, e.g. "  milk " goes out as "milk". An
                // all-space draft sends nothing, yet the field is cleared in both cases.
                IconButton(
                    onClick = {
                        val t = adding.trim()
                        if (t.isNotEmpty()) onAdd(t)
                        adding = ""
                    },
                    modifier = Modifier.testTag("chat.checklist.add"),
                ) { Icon(Icons.Filled.Add, stringResource(R.string.checklist_add_item), tint = bc.accent) }
            }
        }
    }
}
