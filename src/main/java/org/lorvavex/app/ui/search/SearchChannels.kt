/*
 * Lets the user look up public channels by name. SearchChannelsPage keeps the typed query, and an
 * effect keyed on it waits, calls searchPublicChannels on the app's api and turns each answer into
 * a GlobalSearchResult, moving SearchPhase from IDLE through SEARCHING to DONE. The query, phase,
 * last answered term and results go to SearchResultsPanel, alongside the row, skeleton and
 * empty-state composables defined here. An avatar model of Unit means no picture was supplied, so
 * SearchResultRow falls back to the result's avatar path through MediaAccess.url.
 */
package org.lorvavex.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.searchPublicChannels
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.avatarGradient

/** Where the channel search stands: nothing asked, a request running, or an answer in. */
enum class SearchPhase { IDLE, SEARCHING, DONE }

/** One public channel found by the channel search; [avatarBlob] is its picture when already at hand. */
data class GlobalSearchResult(
    val id: String,
    val title: String,
    val handle: String?,
    val avatar: String?,
    val avatarBlob: ByteArray? = null,
)

/** The look the channel search sheet takes: the app's own colours, or forced light or dark. */
enum class IdentityTheme { System, Light, Dark }

/** The initials fill of an avatar for [caption]. */
internal fun FalconColors.avatarFillBrush(caption: String): Brush = avatarGradient(caption)

/** A clipped box of [size] filled with [color], holding [content] centred. */
@Composable
internal fun AvatarBox(size: Dp, shape: Shape, color: Brush, content: @Composable BoxScope.() -> Unit) {
    // clip comes before background, so the fill is cut to the shape rather than drawn as a full
    // square.
    Box(Modifier.size(size).clip(shape).background(color), contentAlignment = Alignment.Center, content = content)
}

/**
 * Searches public channels by name as the user types (from three characters, after a short
 * pause) and lists them; picking one hands it to [onPick].
 */
@Composable
fun SearchChannelsPage(
    theme: IdentityTheme,
    onPick: (GlobalSearchResult) -> Unit,
    onDismiss: () -> Unit,
    onCreateChannel: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Null when the application is not a FalconApp; the search effect then stays IDLE for every
    // query.
    val app = remember(context) { (context.applicationContext as? FalconApp)?.container }
    var query by remember { mutableStateOf("") }
    // The trimmed term the current results answer; it is set only after a request returns, so it
    // can differ from query while a newer search is pending.
    var lastQuery by remember { mutableStateOf("") }
    var phase by remember { mutableStateOf(SearchPhase.IDLE) }
    var results by remember { mutableStateOf<List<GlobalSearchResult>>(emptyList()) }
    val focus = remember { FocusRequester() }

    // Keyed on query, so each keystroke cancels the running effect, including its 350 ms wait:
    // typing "abc" and then "abcd" within that wait sends only "abcd".
    LaunchedEffect(query) {
        val q = query.trim()
        // Under three characters after trimming ("ab  " counts as 2), old results are dropped and
        // the phase returns to IDLE without a request.
        if (q.length < 3 || app == null) {
            results = emptyList()
            phase = SearchPhase.IDLE
            return@LaunchedEffect
        }
        // SEARCHING is set before the pause, so it already shows during the wait.
        phase = SearchPhase.SEARCHING
        delay(350)
        // A failed request gives an empty list and still ends in DONE. A CancellationException is
        // rethrown, so a superseded search stops here instead of writing an empty result over the
        // newer one.
        results = runCatching { app.api.searchPublicChannels(q) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList()).map {
            // The title falls back to publicName when name is null, and the handle always gets an
            // @ prefix: publicName "news" becomes "@news".
            GlobalSearchResult(it.id, it.name ?: it.publicName, "@${it.publicName}", it.avatar)
        }
        // Set after results, so DONE is reached only with the new list already in place.
        lastQuery = q
        phase = SearchPhase.DONE
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        SearchBarContent(colors, query, { query = it }, onDismiss, stringResource(R.string.gsearch_close), focus)
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The avatar lambda maps a null blob to Unit, the marker SearchResultRow reads as "use
            // the avatar URL".
            SearchResultsPanel(
                colors, query, phase, lastQuery, results,
                { blob -> blob ?: Unit }, onPick, {},
            )
        }
        TextButton(onClick = onCreateChannel, modifier = Modifier.padding(horizontal = 8.dp).testTag("gsearch.channels.create")) {
            Text(stringResource(R.string.gsearch_create_channel), color = colors.chatsGoldText)
        }
    }
}

/** One found channel: avatar, name with the query's match, and its @handle. */
@Composable
internal fun SearchResultRow(
    result: GlobalSearchResult,
    colors: FalconColors,
    query: String,
    avatarModel: Any,
    onClick: () -> Unit,
    onInteract: () -> Unit,
) {
    // Unit marks that no picture was supplied; the avatar path, if any, is then turned into a URL
    // by MediaAccess.url. Any other model is used as given.
    val model = if (avatarModel == Unit) result.avatar?.let { MediaAccess.url(it) } else avatarModel
    // On each tap, onInteract runs before onClick.
    Row(
        Modifier.fillMaxWidth().clickable { onInteract(); onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp).testTag("gsearch.channels.${result.id}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The model is still Unit when neither a supplied model nor an avatar path exists.
        SearchChannelAvatar(colors, model ?: Unit, result.title)
        Column(Modifier.weight(1f)) {
            Text(result.title, color = colors.chatsText, style = FalconType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            result.handle?.let { Text(it, color = colors.chatsTextSecondary, style = FalconType.footnote, maxLines = 1) }
        }
    }
}

/** Grey placeholder rows while the search runs. */
@Composable
internal fun SearchSkeleton(colors: FalconColors) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Three rows, each a 32.dp circle (16.dp corners on a 32.dp box) beside a 140 by 12.dp
        // bar.
        repeat(3) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(16.dp)).background(colors.chatsDivider))
                Box(Modifier.padding(start = 10.dp).height(12.dp).width(140.dp).clip(RoundedCornerShape(6.dp)).background(colors.chatsDivider))
            }
        }
    }
}

/** Nothing found for [term]. */
@Composable
internal fun SearchEmptyState(colors: FalconColors, term: String) {
    // The message string is formatted with term, so it names what was searched.
    Text(
        stringResource(R.string.gsearch_channels_none, term),
        Modifier.fillMaxWidth().padding(16.dp).testTag("gsearch.channels.none"),
        color = colors.chatsTextSecondary, style = FalconType.subheadline,
    )
}
