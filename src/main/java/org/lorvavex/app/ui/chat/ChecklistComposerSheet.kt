/*
 * Shows a modal bottom sheet for writing a new checklist: a title field, a growing column of item
 * fields, and two switches for whether others may add and tick items. All input lives in local
 * state until the send button hands the trimmed title, the trimmed non-blank items and both switch
 * values to onSend, then calls onDismiss. Once every item field holds text, a trailing empty field
 * is added, up to MAX_CHECKLIST_ITEMS fields.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

/**
 * The checklist composer: a title and items (a new empty field appears while there is room),
 * and whether others may add and tick items. Blank items are dropped; a title and one item are
 * needed to send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChecklistComposerSheet(
    onDismiss: () -> Unit,
    onSend: (title: String, items: List<String>, othersCanAdd: Boolean, othersCanCheck: Boolean) -> Unit,
) {
    val colors = Falcon.colors
    var title by remember { mutableStateOf("") }
    // Starts with one empty field. This list keeps raw input, blanks included, while clean holds
    // what is actually sent.
    var items by remember { mutableStateOf(listOf("")) }
    var othersCanAdd by remember { mutableStateOf(true) }
    var othersCanCheck by remember { mutableStateOf(true) }
    // Recomputed on every recomposition, e.g. ["a ", "", " b"] becomes ["a", "b"]. It both enables
    // the send button and is what onSend receives, so blank fields never reach the caller.
    val clean = items.map { it.trim() }.filter { it.isNotEmpty() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.chat_checklist),
                    Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary,
                )
                // onSend runs before onDismiss, so the caller has the values before the sheet asks
                // to close. Sending needs a non-blank title and at least one non-blank item.
                TextButton(
                    onClick = {
                        onSend(title.trim(), clean, othersCanAdd, othersCanCheck)
                        onDismiss()
                    },
                    enabled = title.isNotBlank() && clean.isNotEmpty(),
                    modifier = Modifier.testTag("checklist.send"),
                ) { Text(stringResource(R.string.action_send)) }
            }
            // Input is cut to 120 characters on every change, so pasting longer text keeps only
            // the first 120. Trimming happens only at send.
            OutlinedTextField(
                title,
                { title = it.take(120) },
                Modifier.fillMaxWidth().testTag("checklist.title"),
                label = { Text(stringResource(R.string.checklist_title)) },
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            // Fields are addressed by index, so the label number and test tag follow the position,
            // not the text.
            items.forEachIndexed { index, value ->
                OutlinedTextField(
                    value,
                    { text ->
                        val next = items.toMutableList().also { it[index] = text.take(120) }
                        // Each item is also cut to 120 characters. A fresh empty field is appended
                        // only when no field is blank and fewer than MAX_CHECKLIST_ITEMS exist,
                        // e.g. typing "x" into [""] gives ["x", ""]. Once 30 fields are filled,
                        // none is appended. Clearing a field never removes it, so a blank field in
                        // the middle stays until send drops it.
                        items = if (next.none { it.isBlank() } && next.size < MAX_CHECKLIST_ITEMS) next + "" else next
                    },
                    Modifier.fillMaxWidth().testTag("checklist.item.$index"),
                    label = { Text(stringResource(R.string.poll_option_n, index + 1)) },
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.checklist_others_add), Modifier.weight(1f), color = colors.textPrimary)
                // Both switches start on, so others may add and tick unless the user turns them
                // off.
                Switch(othersCanAdd, { othersCanAdd = it })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.checklist_others_check), Modifier.weight(1f), color = colors.textPrimary)
                Switch(othersCanCheck, { othersCanCheck = it })
            }
        }
    }
}

/** Most items a new checklist may hold. */
private const val MAX_CHECKLIST_ITEMS = 30
