/*
 * Runs a message search scoped to one chat and shows the matches as a tappable list. Four pieces
 * of screen state (text, kind, sender id, day millis) key one LaunchedEffect. That effect waits
 * 300 ms, calls app.api.searchMessages, deduplicates by id, and writes the results, the searching
 * flag or a failure message. The body reads these to choose between a spinner, a hint and the
 * list. The sender menu is built only from senders present in the current results, and the day
 * comes from a bottom-sheet DatePicker whose UTC millis serverDay turns into a date string. Each
 * row goes through SearchResultRow, which uses highlight to pick out the first case-insensitive
 * match.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.chatListStamp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconTopBar
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SearchStyle
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll

/**
 * Search inside one chat: a glass search pill, narrowing chips (kind / sender / day), a live result
 * list (300 ms debounce) with the match highlighted, and a calendar sheet for the day filter. Tapping
 * a result calls [onOpen].
 */
@Composable
fun ChatSearchScreen(
    app: AppContainer,
    chatId: String,
    myId: String?,
    onBack: () -> Unit,
    onOpen: (Message) -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val feedback = rememberHaptics()

    // All screen state uses remember rather than rememberSaveable, so it resets whenever this
    // composition is recreated.
    var query by remember { mutableStateOf("") }
    var searchKind by remember { mutableStateOf(SearchKind.All) }
    var from by remember { mutableStateOf("") } // sender user id; empty when anyone
    // Holds the DatePicker's selectedDateMillis as given, which is why both serverDay and the chip
    // label read it in UTC.
    var onDay by remember { mutableStateOf<Long?>(null) } // start-of-day epoch ms
    // Replaced only by a successful search or by clearing everything, so a failed search leaves
    // the previous matches on screen.
    var results by remember { mutableStateOf<List<Message>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Non-null shows the FalconAlert at the bottom of this function; dismissing it sets this back
    // to null.
    var failure by remember { mutableStateOf<String?>(null) }
    var fromMenuOpen by remember { mutableStateOf(false) }
    var datePickerOpen by remember { mutableStateOf(false) }

    // Any non-text filter on so empty text can still run.
    val filtered = searchKind != SearchKind.All || from.isNotEmpty() || onDay != null

    // Distinct senders seen so far, offered as the "From" menu options.
    val senders = remember(results) {
        // Pairs of id and name, keeping the first pair per id and sorting names
        // case-insensitively; results with senders a "bob", b "Alice", a "bob" yield Alice then
        // bob. Messages without a sender are skipped.
        results.mapNotNull { msg -> msg.sender?.let { it.id to it.displayName } }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
    }

    // Debounced search reacts to every query / filter change.
    LaunchedEffect(query, searchKind, from, onDay) {
        // The trimmed text is used both for the empty check and for the request, so a query of
        // only spaces with no filter behaves like an empty one.
        val trimmed = query.trim()
        // Returning before the delay empties the list immediately when the text is cleared and no
        // filter is on; an open failure alert is left as it is.
        if (trimmed.isEmpty() && !filtered) {
            results = emptyList()
            searching = false
            return@LaunchedEffect
        }
        // Any change to a key cancels this coroutine while it waits here and starts a new one.
        // Typing "h", "he", "hel" less than 300 ms apart therefore sends only "hel".
        delay(300)
        // Set only after the debounce. The spinner appears only while results are empty, so older
        // matches stay visible during a new request.
        searching = true
        try {
            // With no day chosen this is an empty string, just as an empty sender id means anyone.
            val day = onDay?.let { serverDay(it) }.orEmpty()
            val list = app.api.searchMessages(trimmed, chatId, searchKind.id, from, day)
            // Deduplicating matters because the LazyColumn below keys items by id, and Compose
            // rejects duplicate keys.
            results = list.distinctBy { it.id }
        } catch (cancellation: CancellationException) {
            // Rethrown so that a restart of the effect or leaving the screen is not reported as a
            // search failure.
            throw cancellation
        } catch (error: Exception) {
            // Falls back to a generic localized message when the exception carries none.
            failure = error.message ?: context.getString(R.string.chat_load_failed)
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner cannot stay stuck
            // on.
            searching = false
        }
    }

    // imePadding keeps the result list above the on-screen keyboard.
    Column(modifier = Modifier.fillMaxSize().background(colors.surface).imePadding()) {
        FalconTopBar(onBack = onBack, title = {
            Text(
                stringResource(R.string.search_in_chat_title),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
        })

        // Each keystroke writes query, which re-keys the search effect. Only the debounce keeps
        // this from firing a request per character.
        SearchPill(
            value = query,
            onValueChange = { query = it },
            placeholder = stringResource(R.string.search_prompt),
            style = SearchStyle.Glass,
            testTag = "search.field",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        )

        // Narrowing chips: kind, sender, day.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per SearchKind entry in declaration order. Selecting one re-keys the search
            // effect and can make an empty text searchable, because it makes filtered true.
            for (kind in SearchKind.entries) {
                SearchChip(
                    text = stringResource(kind.title),
                    selected = searchKind == kind,
                    onClick = {
                        FalconHaptics.tap(feedback)
                        searchKind = kind
                    },
                    testTag = "search.kind.${kind.tag}",
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The box anchors the sender menu to its chip.
            Box {
                // Shows the sender's name when the chosen id appears in the current results. If it
                // does not, for example when the filtered search finds nothing, the label falls
                // back to a generic "picked" string rather than the name.
                val fromLabel = senders.firstOrNull { it.first == from }?.second
                    ?: if (from.isEmpty()) stringResource(R.string.search_from_anyone)
                    else stringResource(R.string.search_from_picked)
                SearchChip(
                    text = fromLabel,
                    selected = from.isNotEmpty(),
                    onClick = { fromMenuOpen = true },
                    icon = Icons.Outlined.Person,
                    testTag = "search.from",
                )
                // The first item resets the filter to anyone. The others list only the senders
                // derived from the current results, so narrowing to one sender shrinks this menu
                // to that sender.
                FalconMenu(
                    expanded = fromMenuOpen,
                    onDismiss = { fromMenuOpen = false },
                    content = {
                        FalconMenuItem(
                            title = stringResource(R.string.search_from_anyone),
                            icon = Icons.Outlined.Person,
                            onClick = {
                                fromMenuOpen = false
                                from = ""
                            },
                        )
                        for ((id, name) in senders) {
                            FalconMenuItem(
                                title = name,
                                icon = Icons.Outlined.Person,
                                onClick = {
                                    fromMenuOpen = false
                                    from = id
                                },
                            )
                        }
                    },
                )
            }

            // The chosen day, read in UTC like the picker's millis, is passed to the shared stamp
            // formatter as the ISO instant of its local midnight.
            val onLabel = onDay?.let {
                // Picker millis mark UTC midnight. Reading them in a zone west of UTC would land
                // on the previous evening and show the day before, so the date is taken in UTC and
                // then rebuilt at local midnight.
                val day = Instant.ofEpochMilli(it).atZone(ZoneId.of("UTC")).toLocalDate()
                chatListStamp(context, day.atStartOfDay(ZoneId.systemDefault()).toInstant().toString())
            }
                ?: stringResource(R.string.search_on_any)
            SearchChip(
                text = onLabel,
                selected = onDay != null,
                onClick = { datePickerOpen = true },
                icon = Icons.Outlined.CalendarMonth,
                testTag = "search.on",
            )
            // Appears only when a sender or a day is set. It clears those two, while the kind chip
            // keeps its selection.
            if (filtered && (from.isNotEmpty() || onDay != null)) {
                Icon(
                    Icons.Filled.Cancel,
                    contentDescription = stringResource(R.string.search_clear_filters),
                    tint = colors.textTertiary,
                    modifier = Modifier
                        .size(17.dp)
                        .clickable {
                            // Both writes happen in one click handler, so the search effect
                            // restarts once with both filters cleared.
                            from = ""
                            onDay = null
                        }
                        .testTag("search.clearFilters"),
                )
            }
        }
        HorizontalDivider(color = colors.border, thickness = 0.5.dp)

        Box(modifier = Modifier.fillMaxSize()) {
            // Order matters: the spinner wins only while a request runs with nothing to show, and
            // the hint covers every other empty state.
            when {
                searching && results.isEmpty() -> CircularProgressIndicator(
                    color = colors.accent,
                    modifier = Modifier.align(Alignment.Center),
                )
                // typed picks the "nothing found" text once text or a filter is present, and the
                // prompt to type otherwise.
                results.isEmpty() -> SearchHint(
                    typed = query.isNotBlank() || filtered,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().dismissKeyboardOnScroll(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    // Keying by id relies on the deduplication done when results are stored.
                    items(results, key = { it.id }) { message ->
                        SearchResultRow(
                            message = message,
                            myId = myId,
                            needle = query,
                            stamp = chatListStamp(context, message.createdAt),
                            onClick = { onOpen(message) },
                        )
                    }
                }
            }
        }
    }

    // The sheet, and with it a fresh picker state seeded from the current day, exists only while
    // this flag is true.
    if (datePickerOpen) {
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = onDay)
        ModalBottomSheet(
            onDismissRequest = { datePickerOpen = false },
            containerColor = colors.surface,
        ) {
            Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { datePickerOpen = false }) {
                        Text(stringResource(R.string.action_close), color = colors.accent)
                    }
                    Text(
                        stringResource(R.string.search_on_title),
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // Clears the day filter and closes the sheet in one step.
                    TextButton(onClick = {
                        onDay = null
                        datePickerOpen = false
                    }) {
                        Text(stringResource(R.string.search_on_any), color = colors.accent)
                    }
                }
                // Without title, headline or mode toggle, the sheet offers only the calendar grid.
                DatePicker(state = pickerState, title = null, headline = null, showModeToggle = false)
                // Picking a date applies its day and closes the sheet; "Any" clears the filter.
                LaunchedEffect(pickerState.selectedDateMillis) {
                    // This effect also runs when the sheet first opens, with the seeded selection.
                    val picked = pickerState.selectedDateMillis
                    // Comparing with onDay keeps the sheet from closing straight away when it
                    // opens on an already chosen day. Tapping that same day changes nothing, so
                    // the user leaves with Close.
                    if (picked != null && picked != onDay) {
                        onDay = picked
                        datePickerOpen = false
                    }
                }
            }
        }
    }

    // Stays on screen until dismissed. A later successful search does not clear it.
    failure?.let { message ->
        FalconAlert(title = stringResource(R.string.search_failed), message = message, onDismiss = { failure = null })
    }
}

// The day filter travels to the server as a `yyyy-MM-dd` day, read in UTC like the picker's millis.
private fun serverDay(millis: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd").format(Instant.ofEpochMilli(millis).atZone(ZoneId.of("UTC")))

// A narrowing chip; highlighted with the accent gradient when active.
@Composable
private fun SearchChip(
    text: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
) {
    val colors = Falcon.colors
    // Clipping to a circle before the background and click handling keeps both the fill and the
    // ripple inside the pill shape.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(colors.accentGradient)
                else Modifier.background(colors.surfaceSecondary)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = if (icon != null) 11.dp else 13.dp, vertical = if (icon != null) 6.dp else 7.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                tint = if (selected) colors.onAccent else colors.textSecondary,
                modifier = Modifier.size(12.dp),
            )
        }
        Text(
            text = text,
            color = if (selected) colors.onAccent else colors.textSecondary,
            style = if (icon != null) {
                TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium)
            } else {
                TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Fills the result area whenever results are empty and no request is running. typed chooses
 * between a "nothing found" line and a prompt to type.
 */
@Composable
private fun SearchHint(typed: Boolean, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(38.dp))
        Text(
            text = if (typed) stringResource(R.string.nothing_found) else stringResource(R.string.search_type_word),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 15.sp),
        )
    }
}

/**
 * Draws one match as avatar, sender line and snippet, followed by a divider. Because the divider
 * is emitted after the row, both belong to the same list item.
 */
@Composable
internal fun SearchResultRow(
    message: Message,
    myId: String?,
    needle: String,
    stamp: String,
    onClick: () -> Unit,
) {
    val colors = Falcon.colors
    // A null myId means no message counts as the user's own, so the sender's display name is
    // always shown.
    val isMine = myId != null && message.senderId == myId
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceSecondary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("search.result"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val sender = message.sender
        // When the message has no sender object, the avatar gets an empty name and no path, and
        // only the senderId.
        Avatar(id = message.senderId, name = sender?.displayName.orEmpty(), path = sender?.avatar, size = 38.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Sender name leads, the date trails.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isMine) stringResource(R.string.chat_you) else sender?.displayName.orEmpty(),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The stamp is formatted by the caller, so this row does no date handling.
                Text(stamp, color = colors.textTertiary, style = TextStyle(fontSize = 12.sp), maxLines = 1)
            }
            // The snippet with the first occurrence of the query picked out in the accent colour.
            Text(
                text = highlight(messageSummary(message, myId), needle),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 14.sp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    HorizontalDivider(color = colors.border, thickness = 0.5.dp)
}

/** The first occurrence of [needle] in [text], in the accent colour with a semibold weight. */
@Composable
private fun highlight(text: String, needle: String): AnnotatedString {
    // The colour is read outside remember and included in its keys, so a theme change rebuilds the
    // cached string.
    val accent = Falcon.colors.accentLight
    return remember(text, needle, accent) {
        buildAnnotatedString {
            // An empty needle is treated as no match, since indexOf would otherwise report a hit
            // at index 0 and style nothing.
            val start = if (needle.isEmpty()) -1 else text.indexOf(needle, ignoreCase = true)
            if (start < 0) {
                append(text)
            } else {
                // For "Hello World" and needle "world", start is 6: "Hello " stays plain, "World"
                // is styled, and an empty tail follows. Text before the match is plain.
                append(text.substring(0, start))
                withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) {
                    // The styled span takes its length from the needle and its characters from the
                    // text, so the message keeps its own casing.
                    append(text.substring(start, start + needle.length))
                }
                // Only the first occurrence is styled; any later ones stay plain.
                append(text.substring(start + needle.length))
            }
        }
    }
}
