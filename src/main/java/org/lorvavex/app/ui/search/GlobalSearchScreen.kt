package org.lorvavex.app.ui.search

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.SearchScope
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.chats.ChatListViewModel
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.contacts.ChatOpener
import org.lorvavex.app.ui.contacts.rememberChatOpener
import org.lorvavex.app.ui.miniapp.MiniAppReportSheetFor

/** Высота «капсулы» вкладок; список оставляет под неё место снизу. */
private val SCOPES_HEIGHT = 48.dp

/**
 * Глобальный поиск: строка поиска сверху, список результатов и плавающая
 * капсула вкладок (scope) внизу экрана.
 *
 * @param app          Контейнер зависимостей.
 * @param listVm       ChatListViewModel списка чатов: отсюда берётся собственный id,
 *                     и он обновляется перед открытием чата.
 * @param onClose      Закрыть экран.
 * @param onOpenChat   Открыть чат по id.
 * @param onOpenChannelPreview Открыть канал по nameSlug.
 * @param onOpenProfile Открыть профиль бота по username.
 * @param onOpenMyBots Перейти к «Моим ботам».
 */
@Composable
fun GlobalSearchScreen(
    app: AppContainer,
    listVm: ChatListViewModel,
    onClose: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenChannelPreview: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenMyBots: () -> Unit = {},
) {
    val c = Falcon.colors
    val vm: GlobalSearchViewModel = viewModel(factory = GlobalSearchViewModel.factory(app))
    val state by vm.state.collectAsState()
    val listState by listVm.state.collectAsState()
    val miniapps by BotsSupport.miniapps.collectAsState()
    val manage by BotsSupport.manage.collectAsState()
    val channels by ChannelsFeature.names1.collectAsState()

    // Набор вкладок зависит от того, доступны ли Mini Apps.
    val availableScopes = SearchScopes.available(miniapps)
    // Если текущая вкладка стала недоступна — возвращаемся к «Чатам».
    LaunchedEffect(miniapps) {
        // This effect re-runs only when the Mini Apps flag changes, not when the scope changes. If
        // the current tab has just left the available set, the screen falls back to Chats rather
        // than keeping a tab with no slot in the capsule.
        if (state.scope !in availableScopes) vm.setScope(SearchScope.Chats)
    }

    // Фокус в поле поиска сразу при открытии экрана.
    val focusRequester = remember { FocusRequester() }
    // requestFocus() throws if the requester is not yet attached to a focusable node. If that
    // happens, the field simply stays unfocused and the screen does not crash.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // The chat list is refreshed before navigating, so it is already updating when the user comes
    // back from the opened chat.
    val openChat = rememberChatOpener(api = app.api) { id ->
        listVm.refresh()
        onOpenChat(id)
    }

    // Карточка мини-приложения: для листа жалобы и для подтверждения удаления.
    var reportCard by remember { mutableStateOf<MiniAppCard?>(null) }
    var removeCard by remember { mutableStateOf<MiniAppCard?>(null) }
    val context = LocalContext.current
    // This is resolved during composition because stringResource cannot be called inside the
    // failure callback passed to toggleFavorite.
    val removeFailed = stringResource(R.string.gsearch_remove_failed)

    // Ошибку открытия чата показываем уведомлением и сбрасываем.
    LaunchedEffect(openChat.error) {
        // Resetting error to null changes the effect key again, so a later failure with the same
        // message is still shown.
        openChat.error?.let { Notices.show(it); openChat.error = null }
    }

    val navBottom = WindowInsets.navigationBars
        .asPaddingValues().calculateBottomPadding()
    // Капсула (SCOPES_HEIGHT) + 16dp зазор + 12dp отступ + навигационная панель:
    // последние элементы списка не прячутся под капсулой.
    val listBottomPadding = SCOPES_HEIGHT + 16.dp + 12.dp + navBottom

    // This exposes every testTag below the screen as a resource id, so tools outside Compose can
    // find nodes by these tags.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.chatsBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("gsearch.screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ─── Top search bar ──────────────────────────────────────
            SearchBar(
                query = state.query,
                onQueryChange = vm::setQuery,
                focusRequester = focusRequester,
                onClose = onClose,
            )

            val listContent = listState
            // A null own id becomes an empty string here, and that empty string is what the Saved
            // Messages row passes on.
            val myId = listContent.myId.orEmpty()

            // imePadding shrinks the list above the keyboard, and the bottom content padding keeps
            // the last rows clear of the capsule.
            LazyColumn(
                modifier = Modifier.fillMaxSize()
                    .imePadding()
                    // Прокрутка списка закрывает клавиатуру.
                    .dismissKeyboardOnScroll(),
                contentPadding = PaddingValues(
                    top = 4.dp,
                    bottom = listBottomPadding,
                ),
            ) {
                searchResultsContent(
                    state = state,
                    vm = vm,
                    app = app,
                    myId = myId,
                    context = context,
                    openChat = openChat,
                    onOpenChat = onOpenChat,
                    onOpenChannelPreview = onOpenChannelPreview,
                    onOpenProfile = onOpenProfile,
                    onOpenMyBots = onOpenMyBots,
                    onReport = { reportCard = it },
                    onRemove = { removeCard = it },
                )
            }
        }

        // Капсула вкладок поверх списка — внизу, над клавиатурой.
        ScopesCapsule(
            availableScopes = availableScopes,
            current = state.scope,
            onSelect = vm::setScope,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        )
    }

    // The report sheet shows while reportCard is set. Dismissing it clears the card, which removes
    // the sheet from composition.
    reportCard?.let { card ->
        MiniAppReportSheetFor(
            app = app,
            card = card,
            onDismiss = { reportCard = null },
        )
    }

    // Подтверждение удаления мини-приложения.
    removeCard?.let { card ->
        val title = stringResource(R.string.gsearch_remove_title, card.name)
        val textRes = stringResource(R.string.gsearch_remove_text)
        val removeConfirm = stringResource(R.string.gsearch_remove_confirm)
        // The dialog shows while removeCard is set. Dismissing or confirming clears it.
        FalconAlert(
            title = title,
            onDismissRequest = { removeCard = null },
            modifier = Modifier.testTag("gsearch.remove.confirm"),
            text = textRes,
            confirmText = removeConfirm,
            onConfirm = {
                removeCard = null
                vm.toggleFavorite(card) { Notices.show(removeFailed) }
            },
            destructive = true,
        )
    }
}

// ─── Top search bar ─────────────────────────────────────────────────────────

/**
 * Строка поиска: кнопка «назад» и поле ввода с лупой, плейсхолдером
 * и кнопкой очистки.
 */
@Composable
private fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onClose: () -> Unit,
) {
    val c = Falcon.colors
    val t = LocalTextStyle.current
    val focusManager = LocalFocusManager.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Focus is cleared first so the keyboard hides before the screen closes.
        HfBtnCard(onClick = { focusManager.clearFocus(); onClose() }) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.back),
                tint = c.ink,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Поле занимает весь остаток строки после кнопки «назад».
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .falconLightSurface()
                .border(0.5.dp, c.divider, RoundedCornerShape(14.dp))
                .focusRequester(focusRequester)
                .testTag("gsearch.bar")
                .padding(horizontal = 12.dp),
            textStyle = t.copy(color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Normal),
            cursorBrush = SolidColor(Falcon.brand),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            decorationBox = { innerTextField ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This icon is decorative, so it has no content description.
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        tint = c.muted,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The placeholder and the text field share this Box. The placeholder sits
                    // underneath and appears only while the query is empty.
                    Box(modifier = Modifier.weight(1f)) {
                        if (query.isEmpty()) {
                            Text(
                                text = stringResource(R.string.gsearch_title),
                                style = t, fontSize = 15.sp, fontWeight = FontWeight.Normal,
                                color = c.muted, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        innerTextField()
                    }
                    // The clear button appears only when there is text. Clearing also drops focus,
                    // which hides the keyboard.
                    if (query.isNotEmpty()) {
                        IconButton(
                            onClick = { focusManager.clearFocus(); onQueryChange("") },
                            modifier = Modifier.size(36.dp).testTag("hf.gsearch.clear"),
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = stringResource(R.string.gsearch_clear),
                                tint = c.muted,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Плавающая капсула вкладок высотой [SCOPES_HEIGHT]: слоты равной ширины,
 * активный выделен фирменным цветом.
 */
@Composable
private fun ScopesCapsule(
    availableScopes: List<SearchScope>,
    current: SearchScope,
    onSelect: (SearchScope) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 4dp inner padding leaves 40dp-tall slots inside the 48dp capsule.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .falconCard(MaterialTheme.shapes.extraLarge)
            .height(SCOPES_HEIGHT)
            .testTag("gsearch.scope.container")
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Slots share the width equally. For example, a 360dp capsule with four scopes has 360 − 8
        // padding − 12 spacing = 340dp, so each slot is 85dp.
        availableScopes.forEach { scope ->
            val isActive = scope == current
            // This when has no else branch, so a new SearchScope value will not compile until it
            // gets a tag here and a label below.
            val tag = when (scope) {
                SearchScope.Default -> "gsearch.scope.default"
                SearchScope.Chats -> "gsearch.scope.chats"
                SearchScope.Channels -> "gsearch.scope.channels"
                SearchScope.Bots -> "gsearch.scope.bots"
                SearchScope.Messages -> "gsearch.scope.messages"
            }
            val slotShape = RoundedCornerShape(18.dp)
            // With indication set to null there is no ripple, so the fill colour is the only sign
            // of which tab is active.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(
                        color = if (isActive) Falcon.brand else Color.Transparent,
                        shape = slotShape,
                    )
                    .clip(slotShape)
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                        role = Role.Button,
                        onClick = { onSelect(scope) },
                    )
                    .testTag(tag)
                    .padding(vertical = 4.dp, horizontal = 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = when (scope) {
                        SearchScope.Default -> stringResource(R.string.gsearch_scope_default)
                        SearchScope.Chats -> stringResource(R.string.gsearch_scope_chats)
                        SearchScope.Channels -> stringResource(R.string.gsearch_scope_channels)
                        SearchScope.Bots -> stringResource(R.string.gsearch_scope_bots)
                        SearchScope.Messages -> stringResource(R.string.gsearch_scope_messages_section)
                    },
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.Medium,
                    fontSize = 12.sp,
                    color = if (isActive) Falcon.onBrand else Falcon.colors.inkSubSoft,
                    maxLines = 1,
                )
            }
        }
    }
}

// ─── Список результатов ─────────────────────────────────────────────────────

private fun LazyListScope.searchResultsContent(
    state: GlobalSearchState,
    vm: GlobalSearchViewModel,
    app: AppContainer,
    myId: String,
    context: Context,
    openChat: ChatOpener,
    onOpenChat: (String) -> Unit,
    onOpenChannelPreview: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenMyBots: () -> Unit,
    onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    // Keys from key() must be unique within hits, because LazyColumn throws on duplicate keys.
    // They also keep each row's state attached to the same hit when results reorder.
    items(
        items = state.hits,
        key = { it.key() },
    ) { item ->
        SearchHitRow(
            app = app,
            item = item,
            contactPreview = item.contact?.let { v ->
                org.lorvavex.app.ui.chats.ContactPreviewTarget(
                    uin = v.uin,
                    nickName = v.nickName,
                    displayName = v.displayName,
                    avatarUrl = v.avatarUrl,
                    avatarVideoUrl = v.avatarVideoUrl,
                )
            },
            onOpenChannelPreview = onOpenChannelPreview,
            onOpenBotProfile = onOpenProfile,
            onTapSavedMessages = {
                // «Избранное» открывается как чат с собственным id.
                onOpenChat(myId)
            },
        )
    }
}
