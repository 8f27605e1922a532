/*
 * Builds a poll in a modal bottom sheet and hands the question, the options and two flags to
 * onSend. Four remembered state values hold the draft. Each recomposition derives from them the
 * trimmed non-empty options, a duplicate flag and canSend, and these drive both the Send button
 * and the hint line. Option rows grow by one blank row as the rows fill, up to ten, and shrink
 * through per-row close buttons while more than two remain. Send calls onSend first and then
 * onDismiss.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

/**
 * Composer de enquete:
 *  - pergunta obrigatoria (<= 300 chars)
 *  - de 2 a 10 campos de opcao; opcoes vazias sao ignoradas e duplicadas bloqueiam o envio
 *  - votacao multipla e votos anonimos sao escolhidos por switches.
 * A lista fica dentro de um ModalBottomSheet rolavel.
 */
@Composable
fun PollComposerSheet(
    onDismiss: () -> Unit,
    onSend: (
        question: String,
        options: List<String>,
        allowMultiple: Boolean,
        anonymousVotes: Boolean,
    ) -> Unit,
) {
    val colors = Falcon.colors
    var question by remember { mutableStateOf("") }
    // Starts with two blank rows, the fewest the close buttons allow; further rows come only from
    // the auto-append in the option field's change handler.
    var options by remember { mutableStateOf(listOf("", "")) }
    var allowMultiple by remember { mutableStateOf(false) }
    // Anonymous voting starts on, so the explanatory text at the bottom opens on the anonymous
    // variant.
    var anonymousVotes by remember { mutableStateOf(true) }

    // Recomputed on every recomposition; blank or whitespace-only rows never reach onSend, so the
    // visible row count and the sent option count can differ.
    val cleanOptions = options.map { it.trim() }.filter { it.isNotEmpty() }
    // Compared after trimming and case-sensitively: ["Yes", "Yes ", ""] becomes ["Yes", "Yes"], a
    // set of size 1 against a list of size 2, so sending is blocked, while "Yes" and "yes" both
    // pass.
    val hasDuplicates = cleanOptions.size != cleanOptions.toSet().size
    // isNotBlank matches the trim applied on send, so a question made only of spaces cannot be
    // sent as an empty string.
    val canSend = question.isNotBlank() && cleanOptions.size >= 2 && !hasDuplicates

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
    ) {
        // Up to ten option fields plus the switches can exceed the sheet height, so the column
        // scrolls to keep every control reachable.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.chat_poll),
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary,
                )
                // onSend gets the already filtered cleanOptions and the trimmed question, not the
                // raw row texts; onDismiss runs only after the callback returns.
                TextButton(
                    onClick = {
                        onSend(question.trim(), cleanOptions, allowMultiple, anonymousVotes)
                        onDismiss()
                    },
                    enabled = canSend,
                ) { Text(stringResource(R.string.action_send)) }
            }

            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = question,
                onValueChange = { question = it.take(300) },
                label = { Text(stringResource(R.string.poll_question)) },
                singleLine = false,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.poll_options),
                fontSize = 13.sp,
                color = colors.textSecondary,
            )
            Spacer(Modifier.height(6.dp))
            options.forEachIndexed { index, value ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = value,
                        onValueChange = { newValue ->
                            val next = options.toMutableList()
                            next[index] = newValue.take(120)
                            // Auto-acrescenta uma linha vazia quando nenhuma sobra, ate 10.
                            options = next
                            val emptyCount = options.count { it.isBlank() }
                            if (emptyCount == 0 && options.size < 10) options = options + ""
                        },
                        label = {
                            Text(stringResource(R.string.poll_option_n, index + 1))
                        },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Remove buttons disappear at two rows, so the list never drops below two
                    // entries, though both may still be blank.
                    if (options.size > 2) {
                        IconButton(onClick = {
                            val next = options.toMutableList()
                            next.removeAt(index)
                            options = next
                        }) {
                            Icon(
                                Icons.Filled.Close,
                                stringResource(R.string.poll_remove_option),
                                tint = colors.textSecondary,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
            }

            val hint = when {
                hasDuplicates -> stringResource(R.string.poll_error_duplicates)
                // Duplicates take priority over the size message; since rows are only appended
                // below ten, this branch fires at exactly ten rows, even when some are blank.
                options.size >= 10 -> stringResource(R.string.poll_error_max)
                else -> stringResource(R.string.poll_hint_two)
            }
            Text(
                hint,
                fontSize = 12.sp,
                color = if (hasDuplicates) colors.danger else colors.textSecondary,
            )

            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.poll_multiple),
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    color = colors.textPrimary,
                )
                Switch(checked = allowMultiple, onCheckedChange = { allowMultiple = it })
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.poll_anonymous_switch),
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    color = colors.textPrimary,
                )
                Switch(checked = anonymousVotes, onCheckedChange = { anonymousVotes = it })
            }
            // The text follows the anonymity switch directly and changes as soon as the toggle
            // flips.
            Text(
                if (anonymousVotes) {
                    stringResource(R.string.poll_anonymous_body)
                } else {
                    stringResource(R.string.poll_public_body)
                },
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 12.sp,
                color = colors.textSecondary,
            )
        }
    }
}
