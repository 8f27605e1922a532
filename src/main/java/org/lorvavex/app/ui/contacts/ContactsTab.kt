/*
 * Renders the contacts tab: a header with sort and add menus, a search pill, and a pull-to-refresh
 * list of people built from friends plus readable address book matches. ContactsTab collects state
 * flows from ContactsData and merges and sorts them into ContactRow values. It filters these by
 * the trimmed query and, once the query has at least two characters, appends remote search results
 * through searchTail. Launched effects drive the first load, resume refreshes, the debounced
 * remote search and scroll-to-top, while local flags decide which menu, sheet or alert is visible.
 * Opening a chat goes through one ChatOpener shared by the list rows, the row menus and the search
 * hits.
 */
package org.lorvavex.app.ui.contacts

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SortByAlpha
import androidx.compose.material.icons.rounded.Add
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Collator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Dates
import org.lorvavex.app.data.PhoneMatch
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.CenteredTitleRow
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.GlowNavCard
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SearchStyle
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.friends.FriendsSheet
import org.lorvavex.app.ui.friends.FriendsTab

@Composable
fun ContactsTab(
    app: AppContainer,
    modifier: Modifier = Modifier,
    onNewChat: () -> Unit,
    onInvite: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val tabContext = LocalTabContext.current

    // Keyed on app, so the same ContactsData is reused across recompositions and rebuilt only when
    // the container changes.
    val data = remember(app) { ContactsData.of(app) }
    // Its canRead value gates the book rows, the registered count and every refresh and sync call
    // below.
    val access = rememberContactsAccess(data.prefs)
    // Changes when the screen resumes; the refresh effect further down keys on it.
    val resumeTick = rememberResumeTick()
    val bookState by data.bookState.collectAsState()
    val friendsState by data.friends.state.collectAsState()
    val cardsState by data.cards.cards.collectAsState()

    var query by rememberSaveable { mutableStateOf("") }
    // Plain remember, yet the choice survives recreation because it is re-read from
    // data.prefs.sort, which onSort writes.
    var sort by remember { mutableStateOf(ContactSort.of(data.prefs.sort)) }
    // Saveable, so after recreation the list does not fall back to the spinner while the
    // first-load effect runs again.
    var loadedOnce by rememberSaveable { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var addMenu by remember { mutableStateOf(false) }
    // Holds the long-pressed row; each row's RowMenu opens only when its id matches, so at most
    // one row menu is open.
    var menuFor by remember { mutableStateOf<ContactRow?>(null) }
    var showRequests by remember { mutableStateOf(false) }
    var showMyCard by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // One opener for every entry point: its opening id marks the busy row and disables all rows
    // while a chat is being opened, and its error feeds the alert at the end.
    val opener = rememberChatOpener(app.api) { chatId ->
        focus.clearFocus()
        tabContext.openChat(chatId)
    }

    val locale = Dates.locale(context)
    // SECONDARY strength compares accents but ignores case, so "anna" and "Anna" compare equal
    // while "ana" and "ána" stay distinct.
    val collator = remember(locale) { Collator.getInstance(locale).apply { strength = Collator.SECONDARY } }
    // Address book rows only count once the book may be read
    val rows = remember(
        friendsState.friends,
        bookState.registered,
        bookState.hasReadBook,
        access.value,
        sort,
        cardsState,
        locale,
    ) {
        // Merging happens before sorting, so friends and book matches end up in one ordered list;
        // every input of either step is a remember key above, otherwise a sort or access change
        // would leave stale rows on screen.
        ContactRow.sorted(
            ContactRow.merge(
                friendsState.friends,
                if (access.value.canRead) bookState.registered else emptyList(),
                bookState.hasReadBook,
                data.names,
                locale,
            ),
            sort,
            collator,
        )
    }
    // The trimmed text drives filtering, the search effect and every empty check, so a query of
    // only spaces acts as an empty one.
    val trimmed = query.trim()
    // An empty query returns rows itself; otherwise each row decides whether it matches, using the
    // current locale.
    val shown = remember(rows, trimmed, locale) {
        if (trimmed.isEmpty()) rows else rows.filter { it.matches(trimmed, locale) }
    }

    // Global search results, minus people already listed locally
    var hits by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    // Also rebuilt when rows change, so someone who becomes a friend or a book match drops out of
    // the global results. Example: rows with ids 1 and 2 and hits with ids 2 and 3 give one hit
    // row, for id 3.
    val hitRows = remember(hits, rows) {
        val local = rows.mapTo(HashSet()) { it.id }
        hits.filter { it.id !in local }.map { ContactRow.ofFound(it, data.names, locale) }
    }

    // A query that reads as a phone number is matched by its hash; anything
    // else goes to the user search. Debounced by 350 ms.
    LaunchedEffect(trimmed) {
        // Below two characters nothing is searched, and earlier hits and the searching flag are
        // cleared so the tail shows only local results.
        if (trimmed.length < 2) {
            hits = emptyList()
            searching = false
            return@LaunchedEffect
        }
        searching = true
        // Each new trimmed value cancels the running effect, so keystrokes less than 350 ms apart
        // end here and only the last query reaches the network.
        delay(350)
        val region = PhoneMatch.region(context)
        runCatching {
            // A non-null hash means the text parsed as a phone number for the device region; only
            // that hash is sent, and the matches are mapped with basic() so both branches yield a
            // List of UserBasic.
            val hash = PhoneMatch.hashOfTyped(trimmed, region)
            if (hash != null) {
                app.api.matchContacts(listOf(hash)).map { it.basic() }
            } else {
                app.api.searchUsers(trimmed)
            }
        }.onSuccess {
            hits = it
        }.onFailure {
            // runCatching also catches the cancellation thrown when the query changes; rethrowing
            // it keeps a superseded search from clearing hits or raising an error.
            if (it is CancellationException) throw it
            hits = emptyList()
            searchError = it.explain(context.getString(R.string.contacts_search_failed))
        }
        // Not reached when the effect is cancelled; the effect started for the new query manages
        // the flag itself.
        searching = false
    }

    // First load; a failed friends load is retried after 2 s and then 5 s
    LaunchedEffect(Unit) {
        data.start()
        data.loadFriends(context)
        // At most three loads in total: the first, one after 2 s and one after 5 s, and the loop
        // stops as soon as a load no longer reports failure.
        for (delaySeconds in listOf(2L, 5L)) {
            if (!data.friends.state.value.friendsLoadFailed) break
            delay(1000L * delaySeconds)
            data.loadFriends(context)
        }
        // Set only after the retries, so the empty list shows the spinner rather than the error
        // block until they are done.
        loadedOnce = true
        // Passes whether the book may be read, as every other refresh and sync call in this file
        // does.
        data.refresh(access.value.canRead)
    }

    // Refresh when the screen comes back to the foreground or access changes
    LaunchedEffect(resumeTick, access.value) {
        // A zero tick is skipped, so the initial composition does not refresh on top of the first
        // load; with a non-zero tick an access change refreshes too.
        if (resumeTick > 0) data.refresh(access.value.canRead)
    }

    // Tapping the active tab scrolls the list to the top
    LaunchedEffect(tabContext.scrollToTop) {
        // The same zero guard keeps the list from scrolling on first composition.
        if (tabContext.scrollToTop > 0) listState.animateScrollToItem(0)
    }

    // Back clears the search first
    BackHandler(enabled = query.isNotEmpty()) {
        // Emptying the query also restarts the search effect, which then clears hits because the
        // trimmed text is empty.
        query = ""
        focus.clearFocus()
    }

    // Drives the pull indicator and also serves as a re-entry guard for refresh.
    var refreshing by remember { mutableStateOf(false) }

    fun refresh() {
        // A second pull while a refresh runs is ignored rather than starting parallel loads.
        if (refreshing) return
        refreshing = true
        scope.launch {
            try {
                data.loadFriends(context)
                data.sync(access.value.canRead)
            } finally {
                // In finally, so a failing load or sync, or a cancelled scope, still stops the
                // indicator and lets later pulls run.
                refreshing = false
            }
        }
    }

    Column(modifier.fillMaxSize()) {
        // Each add-menu action closes the menu before acting, so it does not stay open behind the
        // new screen or sheet.
        Header(
            sort = sort,
            sortMenu = sortMenu,
            onSortMenu = { sortMenu = it },
            onSort = { chosen ->
                sort = chosen
                data.prefs.sort = chosen.id
                sortMenu = false
            },
            addMenu = addMenu,
            onAddMenu = { addMenu = it },
            onFind = { addMenu = false; onNewChat() },
            onQr = { addMenu = false; showMyCard = true },
            onInviteScreen = { addMenu = false; tabContext.push("contacts/invite") },
        )
        // The query is stored untrimmed so typing is left as entered; only trimmed is used for
        // logic.
        SearchPill(
            query, { query = it }, stringResource(R.string.search), "contacts.search",
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
            style = SearchStyle.Chrome,
        )

        // weight(1f) gives the list the height left over by the header and the search pill.
        PullToRefresh(refreshing, ::refresh, Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize().dismissKeyboardOnScroll(),
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp + tabContext.bottomInset),
            ) {
                // Management cards on top
                if (trimmed.isEmpty()) item(key = "cards") {
                    Column(
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The count is hidden without read access, and the spinner flag is set
                        // only while a sync runs and syncedAt is still 0.
                        GlowNavCard(
                            Icons.Outlined.HowToReg,
                            stringResource(R.string.contacts_card_registered),
                            { tabContext.push("contacts/registered") },
                            Modifier.testTag("contacts.registered"),
                            // The count is only shown when the book may be read
                            if (access.value.canRead) registeredCount(bookState) else null,
                            access.value.canRead && bookState.syncing && bookState.syncedAt == 0L,
                            true,
                        )
                        GlowNavCard(
                            Icons.Outlined.PersonAddAlt,
                            stringResource(R.string.contacts_card_invite),
                            { tabContext.push("contacts/invite") },
                            Modifier.testTag("contacts.invite"),
                        )
                        // The requests card is shown only when there are pending requests
                        if (friendsState.pendingCount > 0) {
                            GlowNavCard(
                                Icons.Outlined.People,
                                stringResource(R.string.contacts_card_requests),
                                { showRequests = true },
                                Modifier.testTag("contacts.requests"),
                                friendsState.pendingCount,
                            )
                        }
                    }
                }

                // Keys carry a prefix so they never collide with the fixed cards and state keys or
                // with the global keys of search hits.
                items(shown, key = { "row." + it.id }) { row ->
                    Box {
                        // enabled is false for every row while any chat is opening, which blocks a
                        // second open until the first finishes.
                        ContactPersonRow(
                            row, { opener.open(row.id) },
                            busy = opener.opening == row.id,
                            enabled = opener.opening == null,
                            onLongClick = { menuFor = row },
                        )
                        // Every menu action first clears menuFor, which closes this menu.
                        RowMenu(
                            row,
                            menuFor?.id == row.id,
                            { menuFor = null },
                            { menuFor = null; opener.open(row.id) },
                            { menuFor = null; tabContext.openProfile(row.id) },
                        )
                    }
                }

                // Empty states are only for the unfiltered list
                if (trimmed.isEmpty() && rows.isEmpty()) item(key = "state") {
                    when {
                        // && binds tighter than ||, so this reads as not yet loaded, or still
                        // loading with no friends; in both cases the spinner wins over the error
                        // and empty views.
                        !loadedOnce || friendsState.loading && friendsState.friends.isEmpty() -> Loading()
                        // Retry calls loadFriends once, without the timed retries of the first
                        // load.
                        friendsState.friendsLoadFailed -> ErrorBlock(
                            friendsState.error ?: stringResource(R.string.contacts_load_failed),
                            { data.loadFriends(context) },
                            Modifier.testTag("contacts.retry"),
                        )
                        else -> EmptyState(
                            Icons.Outlined.People,
                            stringResource(R.string.contacts_empty_title),
                            EmptyPreset.Contacts,
                            Modifier.testTag("contacts.empty"),
                            stringResource(R.string.contacts_empty_text),
                        )
                    }
                }

                // Local matches stay above; searchTail only adds the global section or the
                // nothing-found line.
                if (trimmed.isNotEmpty()) {
                    searchTail(trimmed, shown, hitRows, searching, opener)
                }
            }
        }
    }

    // Both alerts show while their nullable message is set, and dismissing clears it, which hides
    // them.
    opener.error?.let { error ->
        FalconAlert(
            stringResource(R.string.error_title),
            { opener.error = null },
            message = error,
        )
    }
    searchError?.let { error ->
        FalconAlert(
            stringResource(R.string.error_title),
            { searchError = null },
            message = error,
        )
    }
    // Opening a chat from the requests sheet closes the sheet first, then switches to the chat.
    if (showRequests) {
        FriendsSheet(
            app,
            FriendsTab.Incoming,
            { showRequests = false },
            { chatId ->
                showRequests = false
                tabContext.openChat(chatId)
            },
        )
    }
    // Each callback closes the QR sheet before passing the id on to the profile screen or to
    // onInvite.
    if (showMyCard) {
        ContactsQrSheets(
            app,
            { showMyCard = false },
            {
                showMyCard = false
                tabContext.openProfile(it)
            },
            {
                showMyCard = false
                onInvite(it)
            },
        )
    }
}

// Title bar: sort pill on the left, "+" menu on the right; font scale capped at 1.24

@Composable
private fun Header(
    sort: ContactSort,
    sortMenu: Boolean,
    onSortMenu: (Boolean) -> Unit,
    onSort: (ContactSort) -> Unit,
    addMenu: Boolean,
    onAddMenu: (Boolean) -> Unit,
    onFind: () -> Unit,
    onQr: () -> Unit,
    onInviteScreen: () -> Unit,
) {
    val c = Falcon.colors
    val sortLabel = stringResource(R.string.sort)
    // The applied sort is announced as the button's state
    val sortValue = stringResource(
        if (sort == ContactSort.LastSeen) R.string.contacts_sort_last_seen
        else R.string.contacts_sort_name,
    )
    CapFontScale(1.24f) {
        CenteredTitleRow(
            {
                // stateDescription lets accessibility services read the applied sort next to the
                // fixed sort label.
                Box(Modifier.semantics { stateDescription = sortValue }) {
                    GoldPillButton(
                        sortLabel, { onSortMenu(true) }, PillStyle.Chrome,
                        Modifier.testTag("contacts.sort"), Icons.Filled.FilterList,
                        iconSize = 16.dp,
                        iconTint = c.chatBarGold,
                        textStyle = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.Medium),
                        spacing = 4.dp,
                        contentPadding = PaddingValues(horizontal = 11.dp),
                        minHeight = 46.dp,
                    )
                    // Anchored in the same Box as the pill so the menu drops from the button; both
                    // sort forms share sortMenu, so one flag opens the menu under whichever form
                    // is shown.
                    SortMenu(sort, sortMenu, { onSortMenu(false) }, onSort)
                }
            },
            {
                Text(
                    stringResource(R.string.contacts_title),
                    modifier = Modifier.testTag("contacts.title")
                        .semantics { heading() },
                    color = c.chatsText,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold),
                )
            },
            {
                Box {
                    GoldCircleButton(
                        Icons.Rounded.Add, stringResource(R.string.a11y_add),
                        { onAddMenu(true) }, Modifier.testTag("contacts.add"),
                        iconSize = 24.dp,
                    )
                    // Dismissal goes through onAddMenu(false); the item callbacks passed in by
                    // ContactsTab also close the menu themselves.
                    FalconMenu(addMenu, { onAddMenu(false) }) {
                        FalconMenuItem(
                            stringResource(R.string.contacts_add_find), Icons.Outlined.Search, onFind,
                        )
                        FalconMenuItem(
                            stringResource(R.string.contacts_add_qr), Icons.Outlined.QrCode, onQr,
                        )
                        FalconMenuItem(
                            stringResource(R.string.contacts_add_invite), Icons.Outlined.PersonAddAlt, onInviteScreen,
                        )
                    }
                }
            },
            Modifier.fillMaxWidth().statusBarsPadding().padding(14.dp, 6.dp, 14.dp, 12.dp),
            8.dp,
            // Compact form of the sort button: icon only
            {
                Box(Modifier.semantics { stateDescription = sortValue }) {
                    GoldCircleButton(
                        Icons.Filled.FilterList, sortLabel,
                        { onSortMenu(true) }, Modifier.testTag("contacts.sort"),
                        iconSize = 16.dp,
                    )
                    // Same menu and the same open flag as the pill form above.
                    SortMenu(sort, sortMenu, { onSortMenu(false) }, onSort)
                }
            },
        )
    }
}

/**
 * Lists both sort choices with the applied one checked; picking either calls onSort, which in
 * ContactsTab stores the choice, writes it to prefs and closes the menu.
 */
@Composable
private fun SortMenu(
    sort: ContactSort,
    open: Boolean,
    onDismiss: () -> Unit,
    onSort: (ContactSort) -> Unit,
) {
    FalconMenu(open, onDismiss) {
        FalconMenuItem(
            stringResource(R.string.contacts_sort_last_seen),
            Icons.Outlined.Schedule,
            { onSort(ContactSort.LastSeen) },
            checked = sort == ContactSort.LastSeen,
        )
        FalconMenuItem(
            stringResource(R.string.contacts_sort_name),
            Icons.Outlined.SortByAlpha,
            { onSort(ContactSort.Name) },
            checked = sort == ContactSort.Name,
        )
    }
}

// Per-row menu: Message | Profile

@Composable
fun RowMenu(
    row: ContactRow,
    open: Boolean,
    onDismiss: () -> Unit,
    onMessage: () -> Unit,
    onProfile: () -> Unit,
) {
    // Stateless: open and every action come from the caller, which shows it for one row at a time
    // through menuFor.
    FalconMenu(open, onDismiss) {
        FalconMenuItem(stringResource(R.string.contacts_menu_message), Icons.Outlined.ChatBubbleOutline, onMessage)
        FalconMenuItem(stringResource(R.string.contacts_menu_profile), Icons.Outlined.AccountCircle, onProfile)
    }
}

// Global search results appended below the local matches

private fun LazyListScope.searchTail(
    query: String,
    shown: List<ContactRow>,
    hitRows: List<ContactRow>,
    searching: Boolean,
    opener: ChatOpener,
) = when {
    // The global section appears once the query has two characters and there are hits or a search
    // is running. Example: "ab" still searching with no hits gives the title plus a loading item;
    // once hits arrive, the loading item is dropped.
    query.length >= 2 && (hitRows.isNotEmpty() || searching) -> {
        item(key = "global.title", content = contactsGlobalSearchTitle)
        if (hitRows.isEmpty()) item(key = "global.loading", content = contactsSearchLoading)
        // Each hit opens a chat through the shared opener like a local row, but has no long-press
        // menu.
        items(hitRows, key = { "global." + it.id }) { base ->
            ContactPersonRow(
                base, { opener.open(base.id) },
                Modifier.testTag("contacts.global." + base.username),
                busy = opener.opening == base.id,
                enabled = opener.opening == null,
            )
        }
    }
    // Only with no local match and no search running; a one-character query never sets searching,
    // so a miss shows this line at once, and local matches without hits add nothing.
    shown.isEmpty() && !searching -> item(key = "nothing", content = contactsNothingFound)
    else -> {}
}

@Composable
fun NothingFound(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.contacts_nothing_found),
        modifier.fillMaxWidth().padding(top = 32.dp).testTag("contacts.nothing"),
        Falcon.colors.chatBarSecondary,
        style = FalconType.subheadline,
        textAlign = TextAlign.Center,
    )
}

/**
 * vertical, when given, replaces top and also pads the bottom: Loading() gives 40 dp above and
 * none below, Loading(vertical = 16.dp) gives 16 dp on both sides.
 */
@Composable
fun Loading(top: Dp = 40.dp, vertical: Dp? = null) {
    Box(
        Modifier.fillMaxWidth().padding(top = vertical ?: top, bottom = vertical ?: 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            Falcon.colors.chatBarGold,
            strokeWidth = 2.dp,
        )
    }
}
