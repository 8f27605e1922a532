/*
 * Shows the address-book people who are registered, with a search filter, pull-to-refresh and a
 * notice when the signed-in user has no phone. RegisteredContactsScreen builds one ContactsData
 * per AppContainer, collects its book and card flows, filters the registered people by the trimmed
 * query, and hands the rows to RegisteredContactItem inside a LazyColumn. A one-time effect starts
 * the data, refreshes the user and calls refresh with the current read permission. The local
 * refresh function launches a sync but ignores requests while one is running. registeredCount
 * supplies the title subtitle, but only after a first sync.
 */
package org.lorvavex.app.ui.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ContactsBook
import org.lorvavex.app.data.Dates
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SearchStyle
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll

/** Экран «Зарегистрированные контакты». */
@Composable
fun RegisteredContactsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onPhone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val tabs = LocalTabContext.current
    // Keyed on app, so the same ContactsData survives recomposition and is rebuilt only when a
    // different container is passed.
    val data = remember(app) { ContactsData.of(app) }
    val access = rememberContactsAccess(data.prefs)
    val book by data.bookState.collectAsState()
    val cards by data.cards.cards.collectAsState()
    // rememberSaveable keeps the search text across configuration changes, while refreshing and
    // the selected row start over.
    var query by rememberSaveable { mutableStateOf("") }
    val me by app.me.collectAsState()
    // Kept as a MutableState object rather than a delegated var, so RegisteredContactItem receives
    // one shared holder that it can both read and change for every row.
    val selectedRow = remember { mutableStateOf<ContactRow?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    // Focus is cleared before the chat opens, so the search keyboard closes first.
    val opener = rememberChatOpener(app.api) { chatId ->
        focusManager.clearFocus()
        tabs.openChat(chatId)
    }

    val locale = Dates.locale(context)
    val trimmed = query.trim()
    // The rows are rebuilt only when one of the listed keys changes. For example, a query of "  An
    // " is trimmed to "An" and keeps only the rows whose matches accepts it, while an empty
    // trimmed query keeps every row.
    val registered = remember(book.registered, book.hasReadBook, cards, trimmed, locale) {
        val all = book.registered.map {
            ContactRow.ofBookPerson(it, book.hasReadBook, data.names, locale)
        }
        if (trimmed.isNotEmpty()) all.filter { it.matches(trimmed, locale) } else all
    }

    // Keyed on Unit, so it runs once while the screen stays in composition, and the three calls
    // run in this order inside one coroutine.
    LaunchedEffect(Unit) {
        data.start()
        app.refreshMe()
        data.refresh(access.value.canRead, 60_000L)
    }
    // While the query is non-empty, Back clears it and drops focus instead of leaving the screen.
    // When the query is empty, this handler is disabled.
    BackHandler(query.isNotEmpty()) {
        query = ""
        focusManager.clearFocus()
    }

    /** Обновляет зарегистрированные; повторно не стартует, пока уже идёт refresh. */
    fun refresh() {
        // refreshing is Compose state, so a second pull during a sync returns here. The finally
        // block resets it even if the sync throws or the scope is cancelled.
        if (refreshing) return
        refreshing = true
        scope.launch {
            try {
                data.sync(access.value.canRead)
            } finally {
                refreshing = false
            }
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CenteredTitleBar(
            stringResource(R.string.registered_title),
            modifier = Modifier.statusBarsPadding(),
            subtitle = registeredCount(book)?.let { count ->
                pluralStringResource(R.plurals.contacts_count, count, count)
            },
            leading = {
                GoldCircleButton(
                    icon = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                    contentDescription = stringResource(R.string.a11y_back),
                    onClick = onBack,
                    modifier = Modifier.testTag("contacts.back"),
                    size = 38.dp,
                    iconSize = 16.dp,
                    style = GoldButtonStyle.Chrome,
                )
            },
        )

        // weight(1f) gives the gate all the height left below the title bar.
        ContactsAccessGate(data, access, Modifier.weight(1f)) {
            Column(modifier = Modifier.fillMaxSize()) {
                SearchPill(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.contacts_search_book),
                    style = SearchStyle.Chrome,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    testTag = "registered.search",
                )
                PullToRefresh(
                    refreshing = refreshing,
                    onRefresh = ::refresh,
                    modifier = Modifier.weight(1f),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().dismissKeyboardOnScroll(),
                        contentPadding = PaddingValues(bottom = 24.dp + tabs.bottomInset),
                    ) {
                        // The phone notice is added only when the user is loaded and their phone
                        // is null or blank. A null me adds nothing.
                        me?.takeIf { it.phone.isNullOrBlank() }?.let {
                            item(key = "phone") {
                                ContactsNotice(
                                    title = stringResource(R.string.registered_phone_title),
                                    text = stringResource(R.string.registered_phone_text),
                                    onClick = onPhone,
                                    modifier = Modifier
                                        .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                                        .testTag("registered.phone"),
                                )
                            }
                        }
                        // The "reg." prefix keeps these keys apart from the "phone" and "state"
                        // keys in the same list.
                        items(registered.size, key = { "reg.${registered[it].id}" }) { idx ->
                            RegisteredContactItem(registered, opener, tabs, selectedRow)(this, idx)
                        }
                        if (registered.isEmpty()) {
                            item(key = "state") {
                                // The first matching case wins. Syncing shows loading. An error is
                                // shown only if no sync has ever succeeded (syncedAt is 0), so a
                                // failure after an earlier success falls through to the next
                                // cases. A non-empty query shows nothing found, and otherwise the
                                // invite empty state appears.
                                when {
                                    book.syncing -> Loading()
                                    book.error != null && book.syncedAt == 0L -> ErrorBlock(
                                        book.error ?: stringResource(R.string.contacts_load_failed),
                                        onRetry = { data.sync(access.value.canRead) },
                                    )
                                    trimmed.isNotEmpty() -> NothingFound()
                                    else -> EmptyState(
                                        icon = Icons.Outlined.PersonSearch,
                                        title = stringResource(R.string.registered_empty_title),
                                        preset = EmptyPreset.Contacts,
                                        text = stringResource(R.string.registered_empty_text),
                                        action = {
                                            GoldPillButton(
                                                text = stringResource(R.string.registered_empty_button),
                                                onClick = { tabs.push("contacts/invite") },
                                                style = PillStyle.Filled,
                                                modifier = Modifier.testTag("registered.invite"),
                                            )
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The alert stays visible while opener.error is non-null, and dismissing it sets the error
    // back to null.
    opener.error?.let {
        FalconAlert(
            title = stringResource(R.string.error_title),
            onDismiss = { opener.error = null },
            message = it,
        )
    }
}

/**
 * Returns null until the first sync, so the title hides the count instead of showing zero. For
 * example, syncedAt 0 gives null and no subtitle, while a synced book with 3 registered people
 * gives 3 to the plural resource.
 */
fun registeredCount(book: ContactsBook.State): Int? =
    if (book.syncedAt == 0L) null else book.registered.size
