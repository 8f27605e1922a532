package org.lorvavex.app.ui.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.LocalTabContext
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SearchStyle
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import java.util.Locale

/**
 * A full-screen list of the phone book contacts that are not yet in the app, with a share-link card
 * at the top and an invite button on each row.
 */
@Composable
fun InviteContactsScreen(app: AppContainer, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // the tab's bottom inset pads the end of the list
    val tabContext = LocalTabContext.current
    // The data holder is created once per app container and kept across recompositions.
    val data = remember(app) { ContactsData.of(app) }
    val access = rememberContactsAccess(data.prefs)
    val bookState by data.bookState.collectAsState()
    // the search query survives configuration changes
    var query by rememberSaveable { mutableStateOf("") }
    val myUserState by app.me.collectAsState()
    // pull-to-refresh has its own flag, separate from `bookState.syncing`
    var refreshing by remember { mutableStateOf(false) }

    // The locale feeds both the fold used for matching and the remember key, so a locale change
    // refilters the list.
    val locale = Dates.locale(context)
    // The trimmed query decides filtering and the "nothing found" branch, so a query of only
    // spaces counts as no query.
    val filter = query.trim()
    val others = bookState.others
    // the filtered list is recomputed only when the source list, the query or the locale changes
    val filtered = remember(others, filter, locale) { filterInvitees(bookState.others, filter, locale) }

    val share = inviteLink(myUserState)

    val shareMessage = stringResource(R.string.invite_share_message)
    val inviteMessage = stringResource(R.string.invite_message)

    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        data.start()
        // refresh the own user, then read the book if access is already granted
        app.refreshMe()
        // The book is read on entry only when read access is already granted and no book has been
        // read yet.
        if (access.value.canRead && !bookState.hasReadBook) data.sync(canRead = true)
    }

    // Back first clears the search query
    BackHandler(query.isNotEmpty()) {
        // Clearing the query also turns this handler off, since it is enabled only while the query
        // is non-empty. The next Back then goes to the normal back handling.
        query = ""
        focusManager.clearFocus()
    }

    /** Pull-to-refresh: syncs the book again; [refreshing] stays set until the sync ends. */
    fun refresh() {
        // A second pull while a sync is running is ignored, so syncs never overlap from this
        // control.
        if (refreshing) return
        refreshing = true
        scope.launch {
            // The finally block clears the flag even when the sync throws or the scope is
            // cancelled; otherwise the indicator would stay on.
            try {
                data.sync(canRead = access.value.canRead)
            } finally {
                refreshing = false
            }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        CenteredTitleBar(
            stringResource(R.string.invite_title),
            Modifier.statusBarsPadding(),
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
        // the share-link card goes right below the header
        ShareLinkCard(
            link = share,
            onShare = { shareInvite(context, shareMessage, share) },
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                .testTag("invite.share"),
        )

        // the list is shown behind the contacts access gate
        ContactsAccessGate(data, access, modifier = Modifier.weight(1f)) {
            Column(modifier = Modifier.fillMaxSize()) {
                SearchPill(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.contacts_search_book),
                    testTag = "invite.search",
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    style = SearchStyle.Chrome,
                )

                PullToRefresh(
                    refreshing,
                    ::refresh,
                    Modifier.weight(1f),
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .dismissKeyboardOnScroll(),
                        contentPadding = PaddingValues(bottom = 24.dp + tabContext.bottomInset),
                    ) {
                        // row keys are prefixed with "invite." so they never clash with "section" or "state"
                        if (filtered.isNotEmpty()) {
                            // The headline is added only when there are rows under it.
                            item(key = "section", content = inviteBookSectionTitle)
                        }
                        itemsIndexed(filtered, key = { _, user -> "invite.${user.key}" }) { index, user ->
                            val row = ContactRow.ofInvitee(user, locale)
                            // The invite action depends only on the context, the message and the
                            // link, not on the row's person. Remembering it with those keys keeps
                            // the same lambda across recompositions.
                            val inviteRow = remember(context, inviteMessage, share) {
                                { shareInvite(context, inviteMessage, share) }
                            }
                            InviteRow(row = row, index = index, onInvite = inviteRow)
                        }
                        // The state item takes the place of the rows, so at most one of the two is
                        // shown.
                        if (filtered.isEmpty()) item(key = "state") {
                            // The branches are checked in order. Loading wins over an error, and
                            // an error with nothing read yet wins over the empty-filter and
                            // empty-book messages.
                            when {
                                // the book is still being read
                                bookState.syncing || (access.value.canRead && !bookState.hasReadBook &&
                                        bookState.error == null) -> Loading()
                                // reading failed before any book was read
                                bookState.error != null && !bookState.hasReadBook -> ErrorBlock(
                                    bookState.error ?: stringResource(R.string.contacts_load_failed),
                                    { data.sync(access.value.canRead) },
                                )
                                // the filter returned nothing
                                filter.isNotEmpty() -> NothingFound()
                                // nothing to invite: tell a book without registered contacts apart from
                                // one whose people are all in the app already
                                bookState.registered.isEmpty() -> EmptyState(
                                    icon = Icons.Outlined.AccountCircle,
                                    title = stringResource(R.string.invite_empty_no_numbers),
                                    preset = EmptyPreset.Contacts,
                                    text = stringResource(R.string.invite_empty_link_hint),
                                )
                                else -> EmptyState(
                                    icon = Icons.Outlined.CheckCircle,
                                    title = stringResource(R.string.invite_empty_all_here_title),
                                    preset = EmptyPreset.Contacts,
                                    text = stringResource(R.string.invite_empty_all_here_text),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Row in the invitation list; the only action here is to invite. */
@Composable
private fun InviteRow(row: ContactRow, index: Int, onInvite: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("invite.row.$index"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactPersonRow(
            row,
            null,
            modifier = Modifier.weight(1f),
        )
        // the invitation button: a chrome-style pill whose a11y name includes the contact's name
        val inviteA11y = stringResource(R.string.invite_button_a11y, row.name)
        // The pill's own label is the same for every row; the content description carries the
        // contact's name so screen readers can tell the buttons apart.
        GoldPillButton(
            text = stringResource(R.string.invite_button),
            onClick = onInvite,
            style = PillStyle.Chrome,
            modifier = Modifier
                .padding(end = 16.dp)
                .semantics { contentDescription = inviteA11y },
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}

/** Local filter of unregistered people: the folded query is matched against the folded name, and its
 *  digits, if any, against the digits of each number, all by the same [ContactRow.fold]. */
internal fun filterInvitees(people: List<ContactsBook.Other>, query: String, locale: Locale): List<ContactsBook.Other> {
    val q = ContactRow.fold(query.trim(), locale)
    // An empty or blank query returns the input list itself, unfiltered.
    if (q.isEmpty()) return people
    // Digits are taken from the folded query and compared with the digits of each raw number. For
    // example, if the query folds to "555 01", the digits are "55501", which matches "+1 (555)
    // 010" because that number reduces to "1555010".
    val digits = q.filter { it.isDigit() }
    // A digit match needs a non-empty digit string: "contains" of an empty string is true for
    // every number, so without the guard a query with no digits would keep every person who has a
    // phone.
    return people.filter { user ->
        ContactRow.fold(user.name, locale).contains(q) ||
            digits.isNotEmpty() && user.phones.any { number ->
                number.filter { it.isDigit() }.contains(digits)
            }
    }
}
