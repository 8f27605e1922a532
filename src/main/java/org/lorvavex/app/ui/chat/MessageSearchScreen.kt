/*
 * Keeps the query, the last result list and a failure flag as screen state. An effect keyed on the
 * query trims it, waits, asks the API and writes either the results or the flag. The text field,
 * the status line and the list all read from that state. Each keystroke restarts the effect and
 * cancels any wait or request still pending, so only the last query settles.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconTopBar

/**
 * Searches messages in all chats (300 ms after the last keystroke). Tapping a result asks
 * [ChatJump] for that message and opens its chat through [onOpenChat].
 */
@Composable
fun MessageSearchScreen(container: AppContainer, onBack: () -> Unit, onOpenChat: (String) -> Unit) {
    val colors = Falcon.colors
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<Message>()) }
    var failed by remember { mutableStateOf(false) }
    // A new query cancels this block during the delay or the request, and this is what debounces
    // typing.
    LaunchedEffect(query) {
        val q = query.trim()
        // Cleared on every new query, so an old failure does not hide later results.
        failed = false
        // A blank or all-space query clears the list and sends nothing.
        if (q.isEmpty()) {
            results = emptyList()
            return@LaunchedEffect
        }
        delay(300)
        try {
            results = container.api.searchMessages(q)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
        }
    }
    Column(Modifier.fillMaxSize().background(colors.surface).testTag("msgsearch.screen")) {
        FalconTopBar(onBack = onBack, title = {
            Text(
                stringResource(R.string.search_prompt),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
        })
        TextField(
            query,
            { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("msgsearch.input"),
            placeholder = { Text(stringResource(R.string.search_type_word)) },
            singleLine = true,
        )
        // Failure takes precedence over the empty notice. While there are results, neither line
        // shows.
        when {
            failed -> Text(stringResource(R.string.search_failed), Modifier.padding(16.dp), color = colors.danger)
            query.isNotBlank() && results.isEmpty() ->
                Text(stringResource(R.string.nothing_found), Modifier.padding(16.dp), color = colors.textSecondary)
        }
        // Remembered per onOpenChat, so the row builder gets the same callback across
        // recompositions.
        val open: (Message) -> Unit = remember(onOpenChat) { { m -> MessageSearchOpenAction(m, onOpenChat)() } }
        val row = MessageSearchItemContent(results, open, colors)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by message id, so a row keeps its identity when the result list is replaced.
            items(
                results.size,
                key = { index -> results[index].id },
                contentType = MessageSearchItemContentTypeAdapter(MessageSearchNullContentType, results),
            ) { index -> row(this, index) }
        }
    }
}
