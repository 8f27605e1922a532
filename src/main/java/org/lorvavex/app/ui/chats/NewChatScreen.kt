/*
 * Builds the new-chat screen: a title bar with a close button, a search pill, a lazy list of rows
 * and, when not searching, an alphabet index rail, plus an error alert. NewChatViewModel holds all
 * state; buildRows turns its index sections, people, search results and loading or failure flags
 * into a flat list of NewChatRow, and the list renders that by index. The index rail maps a tapped
 * letter to a row key in that same list and scrolls to it. UnderIndexRow, trailingFor and
 * StatusRow are shared row pieces: a divider, a busy-or-chevron choice and a centered status line.
 */
package org.lorvavex.app.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.AlphabetIndex
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.common.text
import org.lorvavex.app.ui.newchat.ContactIndex
import org.lorvavex.app.ui.newchat.NewChatViewModel
import org.lorvavex.app.ui.newchat.searchRegion

/**
 * Key the first section's letter is remapped to when tapped; if no row carries this key, the
 * target index is -1 and the tap only moves the highlight.
 */
private const val TOP_KEY = "newchat.top"

/**
 * Hosts the screen; onBack closes it, onOpenChat receives a chat id, and the remaining callbacks
 * default to no-ops so callers may leave them out.
 */
@Composable
fun NewChatScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenChat: (chatId: String) -> Unit,
    onNewGroup: () -> Unit = {},
    onNewChannel: () -> Unit = {},
    onPhoneBook: () -> Unit = {},
) {
    val colors = Falcon.colors
    val botsEnabled = BotsSupport.enabled.collectAsState()
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Remembered once so the factory gets the same region on every recomposition; viewModel() only
    // uses the factory when no model exists yet for this owner.
    val region = remember { searchRegion(container) }
    val model: NewChatViewModel = viewModel(factory = NewChatViewModel.factory(container, region))

    val language = AppLocale.code(context)
    // Reruns only when the language code changes, pushing both the code and the locale into the
    // model.
    LaunchedEffect(language) { model.setLanguage(language, AppLocale.locale(context)) }

    val listState = rememberLazyListState()
    var activeLetter by remember { mutableStateOf<String?>(null) }
    // Uses the trimmed query, so a whitespace-only query such as "  " is not a search and keeps
    // the action rows and index visible.
    val searching = model.search.trimmed.isNotEmpty()
    val indexVisible = !searching && model.index.sections.isNotEmpty()
    // Extra top room for section labels while the alphabet index is shown.
    val indentTop = if (indexVisible) 34.dp else 16.dp

    // Back clears an active query before closing the screen.
    val onBack2 = remember(onBack, model) {
        {
            // Checks the raw query, not the trimmed one, so a whitespace-only query is still
            // cleared by the first back press before a second one closes the screen.
            if (model.search.query.isNotEmpty()) {
                model.search.clear()
            } else {
                onBack()
            }
        }
    }

    // System back goes through onBack2, while the close button calls onBack directly and always
    // exits, even with a query typed.
    BackHandler(onBack = onBack2)

    val rows = buildRows(model, searching)
    // Takes the larger of the navigation bar and keyboard insets so the list padding and index
    // rail clear whichever is taller; e.g. 48px nav bar and 800px keyboard gives 800px, converted
    // to dp at the current density.
    val bottomInset = with(density) {
        maxOf(
            WindowInsets.navigationBars.getBottom(this),
            WindowInsets.ime.getBottom(this),
        ).toDp()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true }
            .background(colors.chatsModal)
            .drawBehind {
                // Radial gold glow from the top-end corner.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(colors.chatsGold.copy(alpha = 0.10f), Color.Transparent),
                        center = Offset(size.width, 0f),
                        radius = 280.dp.toPx(),
                    ),
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            CenteredTitleBar(
                title = stringResource(R.string.newchat_title),
                modifier = Modifier.statusBarsPadding(),
                trailing = {
                    GoldCircleButton(
                        icon = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.a11y_close),
                        onClick = onBack,
                        modifier = Modifier.testTag("newchat.close"),
                        size = 44.dp,
                        iconSize = 22.dp,
                        style = GoldButtonStyle.Elevated(0.3f),
                        iconTint = colors.chatsText,
                    )
                },
                titleStyle = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
                padding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                fontCap = 1.35f,
            )

            SearchPill(
                value = model.search.query,
                onValueChange = model.search::onQueryChange,
                placeholder = stringResource(R.string.newchat_search_placeholder),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                testTag = "newchat.search",
                height = 52.dp,
                textStyle = FalconType.body,
            )

            Box(Modifier.fillMaxSize()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .dismissKeyboardOnScroll(),
                    contentPadding = PaddingValues(bottom = bottomInset + 8.dp),
                ) {
                    // Stable row keys keep item identity across rebuilds of rows, and the row
                    // class as content type lets the list reuse slots only between rows of the
                    // same kind.
                    items(
                        rows.size,
                        key = { rows[it].key },
                        contentType = { rows[it]::class },
                    ) { index ->
                        NewChatItemContent(
                            rows, index, onNewGroup, onPhoneBook, onNewChannel,
                            gutter = indentTop,
                            colors = colors,
                            vm = model,
                            onOpenChat = onOpenChat,
                            botsOnDelegate = botsEnabled,
                        )
                    }
                }

                if (indexVisible) {
                    // Keyed on rows so the handler always searches the current list rather than
                    // one captured before a rebuild.
                    val onLetter = remember(model, rows, scope, listState) {
                        { letter: String ->
                            activeLetter = letter
                            // The first section scrolls to the very top of the list.
                            var key = model.index.sectionFor(letter)
                            val first = model.index.sections.firstOrNull()?.key
                            // With sections A, B, C, tapping A yields A's section key, which
                            // equals the first key and becomes TOP_KEY; tapping C keeps C's own
                            // key.
                            if (key != null && key == first) key = TOP_KEY
                            val target = rows.indexOfFirst { it.key == key }
                            // The scroll runs in the screen's coroutine scope, so it is cancelled
                            // if the screen leaves composition mid-scroll.
                            if (target >= 0) scope.launch { ScrollToPosition(listState, target)() }
                        }
                    }
                    AlphabetIndex(
                        letters = model.index.letters,
                        present = model.index.present,
                        active = activeLetter ?: model.index.sections.firstOrNull()?.letter,
                        onSelect = onLetter,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(top = 12.dp, end = 4.dp, bottom = 12.dp + bottomInset)
                            .testTag("newchat.index"),
                    )
                }
            }
        }
    }

    // A model failure takes precedence over a search error, so at most one alert shows at a time.
    val failure = model.failure
        ?: model.search.error?.let { Failure(it, R.string.newchat_search_failed) }
    if (failure != null) {
        // Dismissing clears both sources, so a search error hidden behind a model failure is
        // discarded along with it.
        val onDismiss = remember(model) { { model.failure = null; model.search.error = null } }
        FalconAlert(
            title = stringResource(R.string.error_title),
            onDismiss = onDismiss,
            message = failure.text(),
        )
    }
}

/** Draws the row content with a bottom divider inset from the avatar to the index rail. */
@Composable
internal fun UnderIndexRow(content: @Composable () -> Unit) {
    val colors = Falcon.colors
    Box {
        content()
        // Declared after content, so the divider draws on top of the row within the Box.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 84.dp, end = 34.dp) // avatar inset; divider to the rail
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colors.chatsDivider),
        )
    }
}

/**
 * Only the row whose user id equals model.opening shows Busy; every other row, including all rows
 * when opening matches no one, shows a chevron.
 */
@Composable
internal fun trailingFor(model: NewChatViewModel, userId: String): RowTrailing =
    if (model.opening == userId) RowTrailing.Busy else RowTrailing.Chevron

@Composable
internal fun StatusRow(text: String, spinning: Boolean) {
    val colors = Falcon.colors
    // Font scaling capped at 1.94×; rows with a spinner use a tighter vertical pad.
    CapFontScale(1.94f) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = if (spinning) 14.dp else 24.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (spinning) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colors.chatsGold,
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = text,
                color = colors.chatsTextSecondary,
                style = FalconType.subheadline,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Flattens model state into list rows; the result is remembered and rebuilt only when a listed key
 * changes. searching is not a key but follows from the query key, since both come from the trimmed
 * query.
 */
@Composable
private fun buildRows(model: NewChatViewModel, searching: Boolean): List<NewChatRow> {
    val query = model.search.trimmed
    val index = model.index
    val people = model.people
    val global = model.search.results
    val searchBusy = model.search.isSearching
    val loading = model.loading
    val loadFailure = model.loadFailure
    val context = LocalContext.current
    val language = AppLocale.code(context)
    val locale = AppLocale.locale(context)
    return remember(
        query,
        index,
        people,
        global,
        searchBusy,
        loading,
        loadFailure,
        language,
    ) {
        // Outside search the order is fixed: three action rows, the contacts caption, favorites,
        // then each section's letter row followed by its people, then at most one trailing state
        // row.
        buildList {
            if (!searching) {
                add(NewChatRow.Action(ActionKind.Group, first = true))
                add(NewChatRow.Action(ActionKind.Contact, first = false))
                add(NewChatRow.Action(ActionKind.Channel, first = false))
                add(NewChatRow.Caps(R.string.newchat_section_contacts))
                add(NewChatRow.Favorites)
                for (section in index.sections) {
                    add(NewChatRow.Letter(section.letter))
                    for (user in section.people) add(NewChatRow.Human(user))
                }
                when {
                    loadFailure != null -> add(NewChatRow.LoadError(loadFailure))
                    loading -> add(NewChatRow.Status(R.string.state_loading, spinning = true))
                    index.sections.isEmpty() -> add(NewChatRow.Hint(R.string.newchat_no_friends))
                }
            } else {
                // Contacts and global results in separate sections; global hits that are
                // already among the matching contacts are left out.
                val local = ContactIndex.matching(people, query, locale)
                val localIds = local.mapTo(HashSet()) { it.id }
                // Drops global hits already shown locally; e.g. local ids {a, b} and global [b, c]
                // leave only c in the global section.
                val global = global.filter { it.id !in localIds }
                if (local.isNotEmpty()) {
                    add(NewChatRow.Caps(R.string.newchat_section_contacts))
                    for (user in local) add(NewChatRow.Human(user))
                }
                if (global.isNotEmpty()) {
                    add(NewChatRow.Caps(R.string.newchat_section_global))
                    for (user in global) add(NewChatRow.Human(user))
                }
                when {
                    // The searching spinner is added even when some results are already listed;
                    // the empty message is shown only once the search is idle.
                    searchBusy -> add(NewChatRow.Status(R.string.state_searching, spinning = true))
                    local.isEmpty() && global.isEmpty() -> add(
                        NewChatRow.Status(
                            if (query.length < 2) R.string.newchat_min_two else R.string.nothing_found_alt,
                            spinning = false,
                        ),
                    )
                }
            }
        }
    }
}
