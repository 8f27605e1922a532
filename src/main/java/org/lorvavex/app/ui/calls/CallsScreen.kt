/*
 * Renders the calls tab: it collects call history from CallsViewModel, filters it by the selected
 * tab and the search query, groups it into days and shows it as a lazy list with day headers,
 * empty states and a clear-history row. Data flows one way. The view model state, contact card
 * names, chat list state and socket connection flag are collected as Compose state, and user
 * actions go back as view model calls such as setSearch, setFilter, load and clearHistory.
 * Starting a call from the new-call sheet takes two steps: the sheet stores the peer in
 * pendingCall and closes, then an effect dials after SHEET_EXIT_MS. Private helpers at the end
 * pick the empty-state kind and build remembered status texts and day-title formatters for the
 * current locale.
 */
package org.lorvavex.app.ui.calls

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PhoneCallback
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Call as FilledCall
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.peer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chats.ChatListViewModel
import org.lorvavex.app.ui.chats.CloseSwipeRowOnBack
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CenteredScroll
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FilterItem
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldFilterBar
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.BrandLogoHeader
import org.lorvavex.app.ui.common.LargeTitle
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll
import org.lorvavex.app.ui.common.pressAlpha
import org.lorvavex.app.ui.common.tabContentPadding
import org.lorvavex.app.ui.common.LocalTabContext

/**
 * Milliseconds the pendingCall effect waits before dialing, giving the new-call sheet time to
 * close first.
 */
private const val SHEET_EXIT_MS = 300L

/**
 * Takes the chat list model from outside, which supplies the signed-in user and personal chats and
 * receives newly created chats, but obtains its own CallsViewModel through the factory.
 */
@Composable
fun CallsScreen(
    container: AppContainer,
    model: ChatListViewModel,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val feedback = rememberHaptics()
    val ctx = LocalTabContext.current
    val focusManager = LocalFocusManager.current
    // A new factory is built on every recomposition, but viewModel returns the already created
    // instance for this owner, so the factory is used only the first time.
    val vm: CallsViewModel = viewModel(factory = CallsViewModelFactory(container))
    val uiState by vm.state.collectAsStateWithLifecycle()
    val cardNames by vm.cardNames.collectAsStateWithLifecycle()
    val chatState by model.state.collectAsStateWithLifecycle()
    val connected by container.socket.connected.collectAsStateWithLifecycle()
    // These flags use remember, not rememberSaveable, so they survive recomposition but reset on
    // configuration change.
    var searching by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    var showNewCall by remember { mutableStateOf(false) }
    // Звонок, отложенный до закрытия шита нового звонка.
    var pendingCall by remember { mutableStateOf<CallPeer?>(null) }
    val listState = rememberLazyListState()

    // Перезагрузка истории при каждом возвращении на экран.
    LifecycleResumeEffect(vm) {
        vm.load()
        // LifecycleResumeEffect requires this block as its last expression; loading has nothing to
        // undo on pause.
        onPauseOrDispose {}
    }

    // Тап по уже активному табу — лента наверх. Нулевое значение не прокручивает.
    LaunchedEffect(ctx.scrollToTop) {
        // The effect restarts whenever the value changes, so each new positive value scrolls once.
        if (ctx.scrollToTop > 0) listState.animateScrollToItem(0)
    }

    // Набор после того, как шит успел закрыться.
    LaunchedEffect(pendingCall) {
        // Setting pendingCall back to null relaunches this effect, which returns here at once. If
        // another peer is stored before the delay ends, the running effect is cancelled and only
        // the newer peer is dialed.
        val peer = pendingCall ?: return@LaunchedEffect
        delay(SHEET_EXIT_MS)
        container.calls.call(peer)
        pendingCall = null
    }

    // Back сначала закрывает поиск.
    val searchVisible = searching || uiState.search.isNotEmpty()
    BackHandler(searchVisible) {
        // All three steps are needed to hide search: clearing only the text would leave searching
        // true and keep this handler enabled.
        vm.setSearch("")
        focusManager.clearFocus()
        searching = false
    }
    CloseSwipeRowOnBack()

    // Строки для поиска берутся здесь, на уровне composable.
    val unknownName = stringResource(R.string.calls_unknown_peer)
    val statusTextById = rememberStatusTexts()
    val dateLabel = rememberDayTitle()
    // Holds the system default time zone, read once on first composition; it feeds day grouping
    // and is a key of days.
    val today = remember { ZoneId.systemDefault() }

    /** Имя собеседника: непустой ник из карточки контакта, иначе имя профиля. */
    fun shownName(item: CallItem): String {
        // A call with no peer shows the localized unknown-peer label.
        val peer = item.peer ?: return unknownName
        return cardNames[peer.id]?.nickname?.takeIf { it.isNotBlank() } ?: peer.displayName
    }

    // Фильтр, поиск и группировка по дням.
    val days = remember(
        uiState.calls, uiState.filter, uiState.search,
        uiState.favorites, uiState.byPhone, cardNames, statusTextById, today,
    ) {
        // Filtering by tab, then by search, then grouping into days runs only when one of the
        // remember keys changes. For example, with the Missed filter only items whose
        // missedIncoming is true reach the search step.
        uiState.calls
            .filter { c ->
                when (uiState.filter) {
                    CallFilter.All -> true
                    CallFilter.Missed -> c.missedIncoming
                    // A call without a peer never passes Favorites: the null-safe chain yields
                    // null, and null == true is false.
                    CallFilter.Favorites -> c.peer?.id?.let { it in uiState.favorites } == true
                }
            }
            .filter { c ->
                val peer = c.peer
                // The matcher gets two status texts from callStatus that differ only in the last
                // flag, so either wording can match the query. getValue cannot miss, because
                // rememberStatusTexts maps every CallStatus entry. The card nickname and the
                // profile name are passed separately.
                matchesCallSearch(
                    query = uiState.search,
                    statuses = listOf(
                        statusTextById.getValue(callStatus(c.isMissed, c.outgoing, c.isVideo, false)),
                        statusTextById.getValue(callStatus(c.isMissed, c.outgoing, c.isVideo, true)),
                    ),
                    peerId = peer?.id,
                    byPhone = uiState.byPhone,
                    shownName = peer?.id?.let { cardNames[it]?.nickname },
                    serverName = peer?.displayName,
                    username = peer?.username,
                )
            }
            .let { makeCallDays(makeCallGroups(it, today), today) }
    }
    // Число непросмотренных пропущенных для счётчика фильтра.
    val missedCount = remember(uiState.calls, uiState.missedSeenAt) {
        // The current time is read only when calls or missedSeenAt change, not on each
        // recomposition.
        missedCallsCount(uiState.calls, uiState.missedSeenAt, System.currentTimeMillis())
    }

    // testTagsAsResourceId exposes the testTag values below as resource ids for UI automation.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.chatsBackground)
            .semantics { testTagsAsResourceId = true },
    ) {
        // Аватар профиля и кнопка нового звонка в шапке.
        BrandLogoHeader(
            leading = {
                val interaction = remember { MutableInteractionSource() }
                val user = chatState.me
                Avatar(
                    id = user?.id.orEmpty(),
                    name = user?.displayName.orEmpty(),
                    path = user?.avatar,
                    size = 44.dp,
                    connectionDot = connected,
                    modifier = Modifier
                        .testTag("calls.profile")
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClickLabel = stringResource(R.string.a11y_profile),
                            role = Role.Button,
                            onClick = ctx.openMyProfile,
                        )
                        .pressAlpha(interaction),
                )
            },
            trailing = {
                GoldCircleButton(
                    icon = Icons.Filled.PersonAddAlt1,
                    contentDescription = stringResource(R.string.a11y_new_call),
                    onClick = { showNewCall = true },
                    modifier = Modifier.testTag("calls.new"),
                    size = 46.dp,
                    iconSize = 19.dp,
                    style = GoldButtonStyle.Elevated(0.35f),
                )
            },
        )
        LargeTitle(
            text = stringResource(R.string.calls_title),
            modifier = Modifier.testTag("calls.title"),
        )
        // Focus changes drive searching, which in turn enables the Back handler above.
        SearchPill(
            value = uiState.search,
            onValueChange = vm::setSearch,
            placeholder = stringResource(R.string.calls_search_hint),
            testTag = "calls.search",
            compactPlaceholder = stringResource(R.string.calls_search_hint_short),
            modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 10.dp),
            height = 50.dp,
            onFocusChange = { searching = it },
        )
        // The order of these items must match CallFilter.entries, because the bar selects by
        // ordinal and onSelect maps the index back with entries[it]. Only the Missed item carries
        // a badge count.
        val filterItems = listOf(
            FilterItem(
                title = stringResource(R.string.calls_filter_all),
                icon = Icons.Outlined.Call,
                activeIcon = Icons.Filled.FilledCall,
            ),
            FilterItem(
                title = stringResource(R.string.calls_filter_missed),
                icon = Icons.AutoMirrored.Outlined.PhoneCallback,
                count = missedCount,
            ),
            FilterItem(
                title = stringResource(R.string.calls_filter_favorites),
                icon = Icons.Outlined.StarBorder,
                activeIcon = Icons.Filled.Star,
            ),
        )
        GoldFilterBar(
            items = filterItems,
            selected = uiState.filter.ordinal,
            onSelect = { vm.setFilter(CallFilter.entries[it]) },
            modifier = Modifier
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 6.dp)
                .testTag("calls.filter"),
        )
        val pullState = rememberPullToRefreshState()
        // A pull calls load with pull = true, while the resume effect calls load() without it; the
        // indicator follows uiState.refreshing.
        PullToRefreshBox(
            isRefreshing = uiState.refreshing,
            onRefresh = { vm.load(pull = true) },
            modifier = Modifier.fillMaxSize(),
            state = pullState,
        ) {
            // The full-size spinner appears only on a load with nothing cached. A reload while
            // calls exist keeps the list visible.
            if (uiState.loading && uiState.calls.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = c.chatsGold,
                        strokeWidth = 2.5.dp,
                    )
                }
            } else {
                val listPadding = tabContentPadding(bottom = 8.dp)
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .dismissKeyboardOnScroll()
                        .dismissSwipeRowsOnScroll(),
                    state = listState,
                    contentPadding = listPadding,
                ) {
                    // Computed after filtering, so the kind reflects the visible result. For
                    // example, calls exist and the filter is Favorites but none are favorited:
                    // days is empty and the kind is NoFavorites.
                    val emptyKind = emptyKind(uiState, days.isEmpty())
                    // Пустое состояние занимает почти всю высоту списка.
                    if (emptyKind != null) {
                        item(key = "empty") {
                            CenteredScroll(
                                modifier = Modifier
                                    .fillParentMaxHeight(0.85f)
                                    .fillMaxWidth(),
                            ) {
                                // LookingUpPhone is drawn here because CallsEmpty draws nothing
                                // for it.
                                if (emptyKind == EmptyKind.LookingUpPhone) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = c.chatsGold,
                                        strokeWidth = 2.5.dp,
                                    )
                                } else {
                                    CallsEmpty(
                                        kind = emptyKind,
                                        onRetry = { vm.load() },
                                    )
                                }
                            }
                        }
                    }
                    // Header keys carry a "day-" prefix to keep them apart from group keys. Group
                    // ids must be unique across all days, since every day shares one LazyColumn
                    // and duplicate keys make it throw.
                    days.forEach { day ->
                        item(key = "day-${day.date}") {
                            SectionTitle(
                                text = dateLabel(day.date),
                                style = SectionTitleStyle.Plain,
                                modifier = Modifier.animateItem(),
                                contentPadding = PaddingValues(
                                    start = 30.dp,
                                    top = 14.dp,
                                    end = 16.dp,
                                    bottom = 4.dp,
                                ),
                            )
                        }
                        // The function reference lets each row resolve its name through the card
                        // nickname with the profile fallback.
                        items(day.groups, key = { it.id }) { group ->
                            CallGroupItem(
                                group = group,
                                tab = ctx,
                                container = container,
                                shownName = ::shownName,
                                feedback = feedback,
                                vm = vm,
                                callsState = uiState,
                            )
                        }
                    }
                    // Очистка истории — только в полном списке без поиска.
                    if (days.isNotEmpty() &&
                        uiState.filter == CallFilter.All &&
                        uiState.search.isBlank()
                    ) {
                        // Tapping only opens the confirmation alert; history is cleared from the
                        // alert's confirm action.
                        item(key = "clear") {
                            CapFontScale(1.94f) {
                                Text(
                                    text = stringResource(R.string.calls_clear_history),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(role = Role.Button) { confirmClear = true }
                                        .testTag("calls.clear")
                                        .heightIn(min = 44.dp)
                                        .padding(
                                            start = 16.dp,
                                            top = 14.dp,
                                            end = 16.dp,
                                            bottom = 20.dp,
                                        ),
                                    color = c.chatsMissed,
                                    style = FalconType.subheadline.copy(fontWeight = FontWeight.Medium),
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The alert closes before clearHistory is requested; the success haptic runs through the
    // callback handed to the view model.
    if (confirmClear) {
        FalconAlert(
            title = stringResource(R.string.calls_clear_confirm_title),
            onDismiss = { confirmClear = false },
            message = stringResource(R.string.calls_clear_confirm_text),
            confirmLabel = stringResource(R.string.calls_clear_action),
            destructive = true,
            onConfirm = {
                confirmClear = false
                vm.clearHistory { FalconHaptics.success(feedback) }
            },
        )
    }
    // The alert stays up while error is non-null; dismissing it calls errorShown.
    uiState.error?.let { text ->
        FalconAlert(
            title = stringResource(R.string.error_title),
            onDismiss = vm::errorShown,
            message = text,
        )
    }

    if (showNewCall) {
        // Used to find the other participant of each personal chat.
        val myId = chatState.myId.orEmpty()
        // Недавние — собеседники из истории звонков; ник и аватар из карточки
        // контакта важнее данных профиля.
        val recents = remember(uiState.calls, cardNames) {
            // Peers from history become UserBasic entries, and the contact card then overrides
            // nickname and avatar independently. For example, a card with a nickname and a blank
            // avatar shows the nickname with the profile avatar.
            recentCallPeers(uiState.calls).map { p ->
                UserBasic(
                    id = p.id,
                    username = p.username,
                    displayName = p.displayName,
                    avatar = p.avatar,
                    isVerified = p.isVerified,
                )
            }.map { u ->
                u.copy(
                    displayName = cardNames[u.id]?.nickname?.takeIf { it.isNotBlank() } ?: u.displayName,
                    avatar = cardNames[u.id]?.avatar?.takeIf { it.isNotBlank() } ?: u.avatar,
                )
            }
        }
        // Remembered per chatState and myId, so the sheet receives the same function until chats
        // change. The function returns the id of the first personal chat whose peer has the given
        // user id, or null if none exists.
        val existingChatIdFor = remember(chatState, myId) {
            { userId: String ->
                chatState.chats.firstOrNull { it.type == "personal" && it.peer(myId)?.id == userId }?.id
            }
        }
        // onStartCall does not dial directly. It stores the peer and closes the sheet, leaving
        // dialing to the delayed effect.
        NewCallSheet(
            app = container,
            recent = recents,
            personalChatId = existingChatIdFor,
            onChatCreated = model::upsert,
            onStartCall = { peer ->
                pendingCall = peer
                showNewCall = false
            },
            onDismiss = { showNewCall = false },
        )
    }
}

/** Что показывать вместо списка; `null` — есть что показать. */
private fun emptyKind(state: CallsState, noDays: Boolean): EmptyKind? = when {
    // Branch order decides precedence. An empty history wins over everything else, and a failed
    // load wins over NoCalls. When history exists and days is not empty, the result is null. A
    // phone lookup wins over search messages, and search messages win over filter messages, so an
    // unmatched query under the Missed filter gives PartialNumber or NotFound, never NoMissed.
    state.calls.isEmpty() && state.loadFailed -> EmptyKind.LoadFailed
    state.calls.isEmpty() -> EmptyKind.NoCalls
    !noDays -> null
    state.lookingUpPhone -> EmptyKind.LookingUpPhone
    state.search.isNotBlank() && looksLikePartialNumber(state.search) -> EmptyKind.PartialNumber
    state.search.isNotBlank() -> EmptyKind.NotFound
    state.filter == CallFilter.Missed -> EmptyKind.NoMissed
    state.filter == CallFilter.Favorites -> EmptyKind.NoFavorites
    else -> EmptyKind.NoCalls
}

@Composable
private fun CallsEmpty(kind: EmptyKind, onRetry: () -> Unit) {
    when (kind) {
        // Retry calls load without the pull flag, the same as returning to the screen.
        EmptyKind.LoadFailed -> EmptyState(
            icon = Icons.Outlined.WifiOff,
            title = stringResource(R.string.calls_load_failed_title),
            preset = EmptyPreset.Calls,
            text = stringResource(R.string.calls_load_failed_text),
            action = {
            GoldPillButton(
                text = stringResource(R.string.action_retry),
                onClick = onRetry,
                style = PillStyle.Outline,
                modifier = Modifier.testTag("calls.retry"),
            )
            },
        )
        EmptyKind.NoCalls -> EmptyState(
            icon = Icons.Outlined.Call,
            title = stringResource(R.string.calls_empty_title),
            preset = EmptyPreset.Calls,
            text = stringResource(R.string.calls_empty_text),
        )
        EmptyKind.PartialNumber -> EmptyState(
            icon = Icons.Outlined.Search,
            title = stringResource(R.string.nothing_found_alt),
            preset = EmptyPreset.Calls,
            text = stringResource(R.string.calls_number_whole_only),
        )
        EmptyKind.NotFound -> EmptyState(
            icon = Icons.Outlined.Search,
            title = stringResource(R.string.nothing_found_alt),
            preset = EmptyPreset.Calls,
            text = stringResource(R.string.calls_try_name_or_number),
        )
        EmptyKind.NoMissed -> EmptyState(
            icon = Icons.AutoMirrored.Outlined.PhoneCallback,
            title = stringResource(R.string.calls_missed_empty_title),
            preset = EmptyPreset.Calls,
            text = stringResource(R.string.calls_missed_empty_text),
        )
        EmptyKind.NoFavorites -> EmptyState(
            icon = Icons.Outlined.StarBorder,
            title = stringResource(R.string.calls_favorites_empty_title),
            preset = EmptyPreset.Calls,
            text = stringResource(R.string.calls_favorites_empty_text),
        )
        EmptyKind.LookingUpPhone -> Unit // показывает вызывающая сторона спиннером
    }
}

/** Локализованные тексты статусов звонка — для матчера поиска. */
@Composable
private fun rememberStatusTexts(): Map<CallStatus, String> {
    // Ключ — сами тексты: смена языка пересобирает map.
    val texts = CallStatus.entries.map { callStatusText(it) }
    // zip pairs by index, which lines up because both sides come from CallStatus.entries in the
    // same order.
    return remember(texts) { CallStatus.entries.zip(texts).toMap() }
}

/** "сегодня"/"вчера", иначе "d MMMM" (с годом, если год другой). */
@Composable
private fun rememberDayTitle(): (LocalDate) -> String {
    val context = LocalContext.current
    val today = stringResource(R.string.date_today)
    val yesterday = stringResource(R.string.date_yesterday)
    // Uses the first locale in the configuration's preference list.
    val locale = context.resources.configuration.locales.get(0)
    // Keyed on locale and the two labels, so a language change rebuilds both formatters and the
    // lambda.
    return remember(locale, today, yesterday) {
        // Форматтеры создаются один раз на локаль, а не на каждую дату.
        val sameYear = SimpleDateFormat(
            DateFormat.getBestDateTimePattern(locale, "dMMMM"), locale,
        )
        val otherYear = SimpleDateFormat(
            DateFormat.getBestDateTimePattern(locale, "dMMMMyyyy"), locale,
        )
        // The date is converted to the start of that day in this zone. SimpleDateFormat formats in
        // the default zone it captured when created, so the printed day matches the LocalDate.
        val zone = ZoneId.systemDefault()
        val title: (LocalDate) -> String = { date ->
            val t = LocalDate.now()
            when {
                date == t -> today
                date == t.minusDays(1) -> yesterday
                // A date in the current year that is neither today nor yesterday uses the
                // day-month pattern; a date from any other year gets the pattern that includes the
                // year.
                date.year == t.year -> sameYear.format(Date.from(date.atStartOfDay(zone).toInstant()))
                else -> otherYear.format(Date.from(date.atStartOfDay(zone).toInstant()))
            }
        }
        title
    }
}
