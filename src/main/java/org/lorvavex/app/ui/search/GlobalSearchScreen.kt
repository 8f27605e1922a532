/*
 * Builds the global search screen in Compose: a search field on top, a lazy result list, and a
 * floating row of scope tabs pinned to the bottom. GlobalSearchScreen collects
 * GlobalSearchViewModel state, the chat-list state and the feature flows, and hands all of it to
 * lazyColumnContent, which fills the list. The LazyListScope extensions each add keyed sections
 * for one scope: channelsScope, appsScope with foundApps, and mediaScope. When a scope has nothing
 * to show, they fall back to emptyOrFailed or to their own loading, failed and empty items. Row
 * composables only report taps through callbacks. Two screen-level cards, one to report and one to
 * remove, decide whether the report sheet or the remove dialog is drawn.
 */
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
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardCapitalization
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.softTap
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.filled.Verified
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.data.BotOpen
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.channelSubscriberCount
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.text.TextStyle
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuOption
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.miniapp.MiniAppTitle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.SearchMediaCell
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.pressAlpha
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.draw.blur
import coil.compose.AsyncImage
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.ui.chat.formatDuration
import org.lorvavex.app.ui.chat.rememberInlinePreview
import org.lorvavex.app.ui.chat.rememberMotionModel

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
    // Theme colours, used for the screen background and handed to the scopes capsule.
    val c = Falcon.colors
    // The factory builds the view model from the container; viewModel() keeps one instance per
    // ViewModelStoreOwner, so the query and scope survive recomposition.
    val vm: GlobalSearchViewModel = viewModel(factory = GlobalSearchViewModel.factory(app))
    // Each collectAsState below recomposes the screen when its flow emits; miniapps, manage and
    // channels are feature switches that change which sections and tabs appear.
    val state by vm.state.collectAsState()
    val listState by listVm.state.collectAsState()
    val miniapps by BotsSupport.miniapps.collectAsState()
    val manage by BotsSupport.manage.collectAsState()
    val channels by ChannelsFeature.names1.collectAsState()

    // Набор вкладок зависит от того, доступны ли Mini Apps.
    val availableScopes = SearchScopes.available(miniapps)
    // Если текущая вкладка стала недоступна — возвращаемся к «Чатам».
    LaunchedEffect(miniapps) {
        // The effect is keyed only on miniapps, so it runs on first composition and when mini-app
        // availability flips, reading state.scope at that moment. For example, if the user is on
        // an apps tab and miniapps turns off, that tab drops out of availableScopes and the scope
        // resets to Chats.
        if (state.scope !in availableScopes) vm.setScope(SearchScope.Chats)
    }

    // Фокус в поле поиска сразу при открытии экрана.
    val focusRequester = remember { FocusRequester() }
    // requestFocus throws when the requester is not yet attached to a focusRequester modifier;
    // runCatching swallows that, so a missed focus is silent. The Unit key makes this run once per
    // entry into composition.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // The opener's callback refreshes the chat list before navigating, so the list is asked to
    // reload before the chat opens; the opener's error field is watched by the effect further
    // down.
    val openChat = rememberChatOpener(api = app.api) { id ->
        listVm.refresh()
        // Navigation happens only after refresh() has been called.
        onOpenChat(id)
    }

    // Карточка мини-приложения: для листа жалобы и для подтверждения удаления.
    var reportCard by remember { mutableStateOf<MiniAppCard?>(null) }
    // While reportCard is non-null the report sheet is drawn, and while removeCard is non-null the
    // remove confirmation is drawn; list rows set them through onPendingCard and onRemovingCard.
    var removeCard by remember { mutableStateOf<MiniAppCard?>(null) }
    val context = LocalContext.current
    // Resolved here, during composition, because the confirm callback runs outside composition,
    // where stringResource cannot be called.
    val removeFailed = stringResource(R.string.gsearch_remove_failed)

    // Ошибку открытия чата показываем уведомлением и сбрасываем.
    LaunchedEffect(openChat.error) {
        // Clearing the error after showing it keeps the same message from being shown again; the
        // re-keyed effect then sees null and does nothing.
        openChat.error?.let { Notices.show(it); openChat.error = null }
    }

    // Bottom system-bar inset as a Dp, measured once per composition.
    val navBottom = WindowInsets.navigationBars
        .asPaddingValues().calculateBottomPadding()
    // Капсула (SCOPES_HEIGHT) + 16dp зазор + 12dp отступ + навигационная панель:
    // последние элементы списка не прячутся под капсулой.
    val listBottomPadding = SCOPES_HEIGHT + 16.dp + 12.dp + navBottom

    // A Box lets the scopes capsule overlay the list; testTagsAsResourceId exposes the test tags
    // below as resource ids to UI automation.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.chatsBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("gsearch.screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // statusBarsPadding keeps the search bar below the status bar; the list takes the rest of
        // the column.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ─── Top search bar ──────────────────────────────────────
            SearchBar(
                value = state.query,
                onValueChange = vm::setQuery,
                focus = focusRequester,
                onClose = onClose,
            )

            // A local copy of the collected chat-list state, passed on to the list content.
            val listContent = listState
            // A missing own id becomes an empty string, so the list content always gets a non-null
            // String.
            val myId = listContent.myId.orEmpty()

            // imePadding lifts the list above the keyboard. The bottom content padding keeps the
            // last rows clear of the capsule: with a 24dp navigation bar it is 48 + 16 + 12 + 24 =
            // 100dp.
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
                // All data, flags and callbacks the scope sections need go in here. onPendingCard
                // and onRemovingCard write the screen-level cards, which opens the report sheet or
                // the remove dialog below.
                lazyColumnContent(
                    myId = myId,
                    onOpenChat = onOpenChat,
                    model = vm,
                    onOpenChannel = onOpenChannelPreview,
                    state = state,
                    chatListState = listContent,
                    resources = context.resources,
                    opener = openChat,
                    botsEnabled = manage,
                    appsEnabled = miniapps,
                    container = app,
                    onOpenMyBots = onOpenMyBots,
                    channelsEnabled = channels,
                    onOpenBot = onOpenProfile,
                    context = context,
                    onPendingCard = { reportCard = it },
                    onRemovingCard = { removeCard = it },
                )
            }
        }

        // Капсула вкладок поверх списка — внизу, над клавиатурой.
        ScopesCapsule(
            scopes = availableScopes,
            selectedScope = state.scope,
            onSelect = vm::setScope,
            state = rememberScrollState(),
            colors = c,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        )
    }

    // The report sheet lives outside the Box so it is not clipped by the list; dismissing it
    // clears reportCard and removes it from composition.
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
        // The body text and confirm label are resolved in composition, like the title above.
        val textRes = stringResource(R.string.gsearch_remove_text)
        val removeConfirm = stringResource(R.string.gsearch_remove_confirm)
        // On confirm, removeUsedCard gets the view model, the card, the pre-resolved failure text
        // and a lambda that assigns whatever it is given to removeCard. That lambda is how the
        // dialog is closed or kept open.
        FalconAlert(
            title = title,
            onDismiss = { removeCard = null },
            modifier = Modifier.testTag("gsearch.remove.confirm"),
            message = textRes,
            confirmLabel = removeConfirm,
            onConfirm = { removeUsedCard(vm, card, removeFailed) { removeCard = it } },
            destructive = true,
        )
    }
}

// MARK: Search bar

/** Glass input bar content: pill search field + circular close button. */
@Composable
internal fun SearchBarContent(
    colors: FalconColors,
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    closeLabel: String,
    focusRequester: FocusRequester,
) {
    // The pill takes all width left over by weight(1f); the 44dp close button keeps its fixed size
    // at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pill input.
        val fieldInteraction = remember { MutableInteractionSource() }
        // The focus lambda is remembered per requester, so the clickable below gets a stable
        // instance; a tap anywhere on the pill, not just on the text, focuses the field.
        val focusField = remember(focusRequester) { { focusRequester.requestFocus() } }
        // The dark theme uses a fixed opaque fill and the light theme uses 85% white; indication =
        // null means a tap on the pill shows no ripple.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .clip(CircleShape)
                .background(if (colors.isDark) Color(0xFF151517) else Color.White.copy(alpha = 0.85f))
                .border(1.dp, colors.chatsDivider, CircleShape)
                .clickable(interactionSource = fieldInteraction, indication = null) { focusField() }
                .padding(start = 14.dp, end = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative only, so it has no content description; the field's placeholder carries
            // the meaning.
            Icon(
                imageVector = Icons.Outlined.Search, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = colors.chatsTextSecondary,
            )
            // Fixed gap between the magnifier and the text.
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text field all the space between the icon and the clear button
            // or trailing spacer.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The field is single-line with no autocorrect or capitalisation, so the query is
                // sent as typed; ImeAction.Search only chooses the keyboard key, and no
                // keyboardActions are passed.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("gsearch.field"),
                    textStyle = FalconType.callout.copy(color = colors.chatsText),
                    cursorBrush = SolidColor(colors.chatsGold),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                    decorationBox = { inner ->
                        if (query.isEmpty()) {
                            // The placeholder is drawn only while the query is empty; inner() is
                            // still called after it so the cursor and input stay live.
                            Text(stringResource(R.string.gsearch_field), color = colors.chatsTextSecondary, maxLines = 1, style = FalconType.callout)
                        }
                        inner()
                    },
                )
            }
            // The clear button exists only while there is text. Otherwise a 12dp spacer stands in,
            // so the right inset becomes 2 + 12 = 14dp, matching the 14dp start padding.
            if (query.isNotEmpty()) {
                // Created fresh each time the clear button re-enters composition, because remember
                // sits inside the if.
                val clearInteraction = remember { MutableInteractionSource() }
                // A 40×44dp touch target; clearing goes through onQueryChange(""), so the view
                // model sees it like any other edit.
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 44.dp)
                        .clickable(
                            interactionSource = clearInteraction, indication = null,
                            onClickLabel = stringResource(R.string.a11y_clear),
                            role = Role.Button,
                        ) { onQueryChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative; the accessible name comes from onClickLabel on the enclosing
                    // Box.
                    Icon(
                        imageVector = Icons.Filled.Cancel, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = colors.chatsTextSecondary,
                    )
                }
            } else {
                // Keeps the field's right edge inset when the clear button is absent.
                Spacer(Modifier.width(12.dp))
            }
        }

        // Circular close button.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (colors.isDark) Color(0xFF151517) else Color.White.copy(alpha = 0.85f))
                .border(1.dp, colors.chatsDivider, CircleShape)
                .clickable(onClickLabel = closeLabel, role = Role.Button) { onClose() }
                .semantics { contentDescription = closeLabel }
                .testTag("gsearch.close"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the Box already sets contentDescription to
            // closeLabel, so a screen reader says it once.
            Icon(
                imageVector = Icons.Filled.Close, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = colors.chatsText,
            )
        }
    }
}

// MARK: Results panel

/** Shows the results, a skeleton while searching, or an empty state. */
@Composable
internal fun SearchResultsPanel(
    colors: FalconColors,
    query: String,
    phase: SearchPhase,
    lastQuery: String,
    results: List<GlobalSearchResult>,
    channelAvatarModel: (ByteArray?) -> Any,
    onPick: (GlobalSearchResult) -> Unit,
    onInteract: () -> Unit,
) {
    // A rounded card with a hairline border; every branch below draws inside it, and the else
    // branch leaves it empty.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (colors.isDark) Color(0xFF1C1F23) else Color.White)
            .border(0.5.dp, colors.chatsDivider, RoundedCornerShape(16.dp)),
    ) {
        // The order decides what wins. Existing results stay visible even while a new search runs,
        // the skeleton shows only when there are no results, and the empty state needs some query.
        // For example, SEARCHING with 3 results draws the 3 rows and no skeleton.
        when {
            results.isNotEmpty() -> {
                // Rows are drawn eagerly in a Column, not lazily, so this suits short result
                // lists.
                results.forEachIndexed { index, result ->
                    SearchResultRow(
                        result = result, colors = colors, query = query,
                        avatarModel = channelAvatarModel(result.avatarBlob),
                        onClick = { onPick(result) }, onInteract = onInteract,
                    )
                    // A divider goes between rows but never after the last one; the 54dp start
                    // inset lines it up past the avatar.
                    if (index < results.size - 1) {
                        HorizontalDivider(
                            thickness = 0.5.dp, color = colors.chatsDivider,
                            modifier = Modifier.padding(start = 54.dp),
                        )
                    }
                }
            }
            // A skeleton appears only when there are no results yet and a search is running.
            phase == SearchPhase.SEARCHING -> {
                SearchSkeleton(colors = colors)
            }
            (query.isNotEmpty() || lastQuery.isNotEmpty()) -> {
                // The term prefers lastQuery and falls back to the live query: with lastQuery ""
                // and query "ab", the empty state names "ab".
                SearchEmptyState(colors = colors, term = lastQuery.ifEmpty { query })
            }
            else -> Unit
        }
    }
}

// MARK: Avatar

@Composable
internal fun SearchChannelAvatar(
    colors: FalconColors,
    model: Any,
    caption: String,
) {
    // After Coil fails (or with no blob) the gradient letter circle shows.
    var failed by remember(model) { mutableStateOf(model == null) }
    // 32dp circle with a thin white overlay stroke.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The image is tried until Coil reports an error; failed is remembered per model, so a new
        // model gets a fresh attempt.
        if (!failed && model != null) {
            // On an Error state failed flips to true, which recomposes this Box into the letter
            // circle.
            coil.compose.AsyncImage(
                model = model, contentDescription = null,
                contentScale = ContentScale.Crop,
                onState = { s ->
                    if (s is coil.compose.AsyncImagePainter.State.Error) failed = true
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Gradient letter circle.
            AvatarBox(size = 32.dp, shape = CircleShape, color = colors.avatarFillBrush(caption)) {
                // The first character of the caption, upper-cased, is the glyph: "news" gives "N",
                // and an empty caption gives "?".
                Text(
                    caption.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = androidx.compose.ui.graphics.Color.White,
                    style = FalconType.avatarGlyph,
                )
            }
        }
        // The 0.5 white@15 % overlay stroke inside.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(0.5.dp, Color.White.copy(alpha = 0.15f), CircleShape),
        )
    }
}

// MARK: Bottom-sheet wrapper

/**
 * Presents [SearchChannelsPage] as a material bottom sheet.
 *
 * `skipPartiallyExpanded = true` makes the sheet open at its full height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchChannelsSheet(
    onPick: (GlobalSearchResult) -> Unit,
    onCreate: () -> Unit,
    theme: IdentityTheme,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The sheet state is remembered so it survives recomposition; skipPartiallyExpanded has it
    // open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = modifier,
    ) {
        // The pick and create callbacks both run the caller's action first and then dismiss the
        // sheet, so the caller sees the choice before the sheet goes away.
        SearchChannelsPage(
            theme = theme,
            onPick = {
                onPick(it)
                onDismiss()
            },
            onDismiss = onDismiss,
            onCreateChannel = {
                onCreate()
                onDismiss()
            },
        )
    }
}

/**
 * The RowScope receiver only limits where this can be called; the body just requests focus.
 */
internal fun RowScope.requestSearchFocus(requester: FocusRequester) {
    // requestFocus throws if the requester is not attached yet; runCatching drops that failure
    // silently.
    runCatching { requester.requestFocus() }
}

/** Section header — small uppercase, muted. */
@Composable
internal fun SearchSectionTitle(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses the invariant locale; the heading semantics let screen readers
    // jump between sections, and long titles wrap to 2 lines, then ellipsize.
    Text(
        text.uppercase(),
        modifier = modifier
            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 6.dp)
            .semantics { heading() },
        color = Falcon.colors.chatsTextSecondary,
        style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Empty/failed/spinner state as a single list item. */
internal fun LazyListScope.emptyOrFailed(
    state: GlobalSearchState,
    noResults: Int,
    onRetry: () -> Unit,
) {
    // Adds one item keyed "empty", padded 24dp across and 32dp down, holding whichever single
    // state applies.
    item(key = "empty") {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // The spinner wins over everything, so a failed flag left over from a previous
                // search is not shown while either loading flag is set.
                state.loading || state.appsLoading -> CircularProgressIndicator(
                    Modifier.size(24.dp),
                    color = Falcon.colors.accent,
                    strokeWidth = 2.dp,
                )
                // Shown only when nothing is loading; the retry callback is passed through
                // unchanged.
                state.failed -> FailedLine(onRetry)
                else -> Text(
                    stringResource(noResults),
                    modifier = Modifier.testTag("gsearch.empty"),
                    color = Falcon.colors.chatsTextSecondary,
                    style = FalconType.subheadline,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * A search failure drawn as one row that retries when tapped.
 */
@Composable
internal fun FailedLine(onRetry: () -> Unit) {
    // Theme colours read once for the three text pieces.
    val colors = Falcon.colors
    // The search failed: say so and let a tap on the row retry.
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onRetry)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("gsearch.failed"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Muted failure text; together with the two texts below the row reads as "failed · retry".
        Text(
            stringResource(R.string.gsearch_failed),
            color = colors.chatsTextSecondary,
            style = FalconType.subheadline,
        )
        // Separator between the failure message and the retry action.
        Text(
            " · ",
            color = colors.chatsTextSecondary,
            style = FalconType.subheadline,
        )
        // Only this part is gold and bold, marking the action, though the whole row is the click
        // target.
        Text(
            stringResource(R.string.gsearch_retry),
            color = colors.chatsGoldText,
            style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

// The subtitle line is shown only when it is not blank; the optional
// trailing slot sits at the end of the row, after the text column.
@Composable
internal fun SearchRow(
    avatarId: String,
    title: String,
    subtitle: String?,
    avatar: String?,
    verified: Boolean,
    tag: String,
    onClick: () -> Unit,
    isFavorites: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Theme colours for the title and subtitle.
    val colors = Falcon.colors
    // mergeDescendants makes the whole row one accessibility node, read as avatar, title and
    // subtitle together; the click covers the full width, padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) { }
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 46dp avatar is keyed by avatarId, with title as its name; isFavorites is passed
        // straight through.
        Avatar(id = avatarId, name = title, path = avatar, size = 46.dp, isFavorites = isFavorites)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title and the verified badge share one row, 4dp apart.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long title shrink and ellipsize to leave room
                // for the badge, while a short title keeps its natural width so the badge sits
                // right after it.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.chatsText,
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The badge carries its own description, so "verified" is read inside the merged
                // row.
                if (verified) {
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = stringResource(R.string.a11y_verified),
                        modifier = Modifier.size(14.dp),
                        tint = colors.chatsGold,
                    )
                }
            }
            // Null, empty and whitespace-only subtitles are all skipped, so the row collapses to
            // the title line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = colors.chatsTextSecondary,
                    style = FalconType.subheadline,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // The trailing slot is drawn last, after the weighted text column, so it always sits at
        // the row's end.
        trailing?.invoke()
    }
}

/**
 * A user or bot result row that adds an open capsule when there is an open target.
 */
@Composable
internal fun PersonRow(
    basic: UserBasic,
    open: BotOpen?,
    onOpen: (BotOpen) -> Unit,
    onClick: () -> Unit,
) {
    // A blank display name falls back to the username: displayName "" and username "alpha" give
    // the title "alpha".
    val title = basic.displayName.ifBlank { basic.username }
    // Bots get a localized bot label as their subtitle; everyone else gets "@username".
    SearchRow(
        avatarId = basic.id,
        title = title,
        subtitle = if (SearchScopes.isBot(basic)) stringResource(R.string.gsearch_bot) else "@${basic.username}",
        avatar = basic.avatar,
        verified = basic.isVerified,
        tag = "gsearch.person.${basic.username}",
        onClick = onClick,
        // The open capsule is shown only when there is an open target; its click
        // is remembered per callback and target.
        trailing = open?.let { bot ->
            {
                // This local open shadows the open parameter; remembering it per callback and bot
                // hands the capsule a stable click lambda.
                val open = remember(onOpen, bot) { { onOpen(bot) } }
                // The title, already resolved from display name or username, is the fallback name
                // for the accessible label.
                BotOpenCapsule(bot, basic.username, title, open)
            }
        },
    )
}

/**
 * The "open [bot app]" capsule, rendered inside the person row.
 */
@Composable
internal fun BotOpenCapsule(
    open: BotOpen,
    username: String,
    botName: String,
    onClick: () -> Unit,
) {
    // The when has no else branch, so it must be exhaustive over BotOpen; any new subtype needs
    // its own branch here.
    val appName = when (open) {
        // A built-in App: its own name.
        is BotOpen.App -> open.app.name
        // Otherwise the "my bots" title.
        BotOpen.MyBots -> stringResource(R.string.mybots_title)
    }
    // Accessible label naming the target; falls back to the bot's name.
    val label = stringResource(
        R.string.p4_open_a11y,
        appName.ifBlank { botName },
    )
    // The accessible label names the app, or the bot when the app name is blank; the test tag is
    // built from the username.
    OpenCapsule(onClick, "gsearch.person.open.$username", label)
}

// Stable lazy-list keys for the chats scope's rows.
internal fun chatsScopeChatKey(chat: Chat): Any = "chat-${chat.id}"
/**
 * The prefixes keep ids of different kinds apart in one list: a chat and a user both with id "7"
 * get "chat-7" and "person-7".
 */
internal fun chatsScopeUserKey(user: UserBasic): Any = "person-${user.id}"
/**
 * Message rows use the "msg-" prefix.
 */
internal fun chatsScopeMessageKey(message: Message): Any = "msg-${message.id}"

/**
 * Channels tab: the user's own channels, matched locally, followed by public channels from the
 * search state.
 */
internal fun LazyListScope.channelsScope(
    state: GlobalSearchState,
    chats: List<Chat>,
    myId: String?,
    opening: Boolean,
    titleOf: (Chat) -> String,
    onOpenChat: (String) -> Unit,
    onOpenPreview: (String) -> Unit,
    onRetry: () -> Unit,
) {
    // The query is trimmed, so "  news " matches as "news" and a whitespace-only query counts as
    // empty, which matches every own channel.
    val q = state.query.trim()
    // Channels the user is a member of, filtered by the query.
    val mine = SearchScopes.myChannels(chats)
        .filter { q.isEmpty() || SearchScopes.matchesChat(titleOf(it), it.publicName, q) }
    // The section header and rows are added only when something matched.
    if (mine.isNotEmpty()) {
        // The first argument is the section key, the second its title resource.
        section("myChannels", R.string.gsearch_section_my_channels)
        // The "mych-" prefix keeps these keys apart from the "pub-" keys below, even for the same
        // id.
        items(mine, key = { "mych-${it.id}" }) { c ->
            val open = remember(onOpenChat, c) { { onOpenChat(c.id) } }
            // The subscriber count comes from channelSubscriberCount for the user's own channels;
            // public cards carry their own count.
            ChannelRow(c.id, titleOf(c), c.avatar, c.isVerified, c.publicName, channelSubscriberCount(c),
                "gsearch.mychannel.${c.id}", open)
        }
    }
    // Public channels, only once a query is typed and public results are enabled.
    val pubDisabled = q.isEmpty() || !opening
    // pubDisabled is true when the query is empty or opening is false; either way no public
    // results are listed.
    val pub = if (pubDisabled) {
        emptyList()
    } else {
        // Channels already among the user's chats are excluded.
        SearchScopes.foreignChannels(state.channels, chats.mapTo(HashSet()) { it.id })
    }
    // As with own channels, a header is drawn only for a non-empty list.
    if (pub.isNotEmpty()) {
        section("channels", R.string.gsearch_section_channels)
        items(pub, key = { "pub-${it.id}" }) { card ->
            val open = remember(onOpenPreview, card) { { onOpenPreview(card.id) } }
            PublicRow(card, open)
        }
    }
    // Only when both lists are empty does the tab fall back to the shared spinner/failed/empty
    // item; any own or public channel suppresses it.
    if (mine.isEmpty() && pub.isEmpty()) emptyOrFailed(state, R.string.gsearch_nothing, onRetry)
}

@Composable
internal fun PublicRow(card: PublicChannelCard, onClick: () -> Unit) {
    // A card with no name shows an empty title; its test tag uses publicName, not id.
    ChannelRow(card.id, card.name ?: "", card.avatar, card.isVerified, card.publicName,
        card.subscriberCount, "gsearch.channel.${card.publicName}", onClick)
}

/** Channel row: title, optional @publicName and the subscriber count as the subtitle. */
@Composable
internal fun ChannelRow(
    id: String, title: String, avatar: String?, verified: Boolean,
    publicName: String?, subscribers: Int, tag: String?, onClick: () -> Unit,
) {
    // The count is passed twice, once to pick the plural form and once as the format argument.
    val subs = pluralStringResource(R.plurals.plural_subscribers, subscribers, subscribers)
    // Blank or null public names give no handle.
    val handle = publicName?.takeIf { it.isNotBlank() }?.let { "@$it" }
    // Joins the handle and the count, for example "@news · 1,200 subscribers"; without a handle
    // only the count remains.
    val subtitle = listOfNotNull(handle, subs).joinToString(" · ")
    // A null tag becomes an empty test tag.
    SearchRow(id, title, subtitle, avatar, verified, tag.orEmpty(), onClick)
}

/** Apps scope: "Used apps" (filtered by the query, collapsible with Show more/Show less)
 *  + "All apps" (filtered by the query, paged with "More"). */
internal fun LazyListScope.appsScope(
    state: GlobalSearchState,
    onToggleUsed: () -> Unit,
    onMore: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (MiniAppCard) -> Unit,
    onProfile: (MiniAppCard) -> Unit,
    onShare: (MiniAppCard) -> Unit,
    onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    // Unlike channelsScope, the query is not trimmed here before matching.
    val q = state.query
    // ── Used apps: `usedApps` is the whole verdict. null = the read failed
    // → error + retry; emptiness is decided only on a successful []. ──
    val used = state.usedApps?.filter { SearchScopes.matchesApp(it, q) }
    // A failed read (null) is sliced as an empty list; the when below draws the failure instead.
    val slice = SearchScopes.usedSlice(used ?: emptyList(), state.usedExpanded)
    // The used-apps header is always added, whatever the load state.
    item("used-head") {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The section title takes the remaining width (weight) so the
            // Show more toggle stays at the row's end.
            SearchSectionTitle(
                stringResource(R.string.gsearch_section_used_apps),
                Modifier.weight(1f).testTag("gsearch.section.usedApps"),
            )
            // The toggle appears only when the slice reports there is more to show or something to
            // collapse; one Text serves both labels.
            if (slice.showMore || slice.showLess) {
                Text(
                    stringResource(
                        if (slice.showMore) R.string.gsearch_show_more
                        else R.string.gsearch_show_less,
                    ),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onToggleUsed)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("gsearch.apps.more"),
                    color = Falcon.colors.chatsGoldText,
                    style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
    when {
        // The order sets priority: loading, then failure (null), then empty after filtering, then
        // rows. Emptiness is checked on the filtered list, so a query that hides every used app
        // shows the empty text.
        state.usedApps == null && state.appsLoading ->
            item("used-loading", content = GlobalSearchListItems.loadingItem1)
        // A null list with nothing loading is a failed read.
        state.usedApps == null -> item("used-failed") {
            usedAppsFailedItem(onRetry, this)
        }
        // A successful list filtered down to nothing.
        used?.isEmpty() == true -> item("used-empty") {
            // usedAppsEmptyText picks its text from whether the query is blank.
            usedAppsEmptyText(q, this)
        }
        else -> items(
            slice.shown, key = { usedAppKey(it) },
        ) { c ->
            AppRow(c, used = true, onOpen = onOpen, onProfile = onProfile,
                onShare = onShare, onReport = onReport, onRemove = onRemove)
        }
    }

    // ── Found apps — their own section ──
    if (state.foundFor != null) {
        // When foundFor is set, the found section replaces "All apps", its next link and its
        // footer; the early return also means only one "apps-footer" item is ever added.
        foundApps(state, onRetry, onOpen, onProfile, onShare, onReport, onRemove)
        return
    }

    // ── All apps (paged) ──
    val all = state.allApps.filter { SearchScopes.matchesApp(it, q) }
    // The "All apps" header is added whenever the found section is not shown.
    section("allApps", R.string.gsearch_section_all_apps)
    when {
        // Before the first successful load: a spinner while loading, otherwise the failure row.
        !state.appsLoaded && state.appsLoading ->
            item("all-loading", content = GlobalSearchListItems.loadingItem2)
        // Without a successful load and not loading, the section shows the retry row.
        !state.appsLoaded -> item("all-failed") { allAppsFailedItem(onRetry, this) }
        // Empty is declared only when no further page exists. If a page has 20 apps, none match
        // and appsNext is set, items() draws nothing and the next link below still shows.
        all.isEmpty() && state.appsNext == null ->
            item("all-empty") {
                // Empty-list text for the filtered all-apps list.
                allAppsEmptyText(q, this)
            }
        else -> items(
            all, key = { allAppKey(it) },
        ) { c ->
            AppRow(c, used = false, onOpen = onOpen, onProfile = onProfile,
                onShare = onShare, onReport = onReport, onRemove = onRemove)
        }
    }
    // The next link is added only after a successful load and while another page exists.
    if (state.appsLoaded && state.appsNext != null) {
        item("all-next") {
            appsNextItem(state, onMore, this)
        }
    }
    // A footnote closes the section on the all-apps path.
    item("apps-footer") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 21.dp),
        ) {
            // The footnote uses the claimVerdict style with a 21dp side inset.
            Text(stringResource(R.string.gsearch_apps_footnote), style = FalconType.claimVerdict)
        }
    }
}

// Item contents and keys for the mini-app sections of the global search list.

@Composable
fun usedAppsFailedItem(
    retry: () -> Unit,
    missionScope: androidx.compose.foundation.lazy.LazyItemScope,
) {
    // with() supplies the LazyItemScope receiver; the content is a centred failure row with 12dp
    // padding.
    with(missionScope) {
        Box(
            Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The retry callback is passed through unchanged.
            FailedLine(retry)
        }
    }
}

@Composable
fun usedAppsEmptyText(query: String, missionScope: androidx.compose.foundation.lazy.LazyItemScope) {
    // Runs with the item scope as receiver.
    with(missionScope) {
        // A blank query gets the "no apps" text, a non-blank one the "nothing found" text.
        Text(
            text = stringResource(if (query.isBlank()) R.string.miniapp_empty else R.string.gsearch_nothing),
            color = Falcon.colors.chatsTextSecondary,
            style = FalconType.subheadline,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }
}

/**
 * The "used-" and "all-" prefixes let one app appear in both sections without duplicate keys: id
 * "42" becomes "used-42" and "all-42".
 */
fun usedAppKey(app: MiniAppCard) = "used-${app.id}"

@Composable
fun allAppsFailedItem(
    retry: () -> Unit,
    missionScope: androidx.compose.foundation.lazy.LazyItemScope,
) {
    // Same centred failure row as usedAppsFailedItem, used for the all-apps list.
    with(missionScope) {
        Box(
            Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The retry callback is passed through unchanged.
            FailedLine(retry)
        }
    }
}

@Composable
fun allAppsEmptyText(query: String, missionScope: androidx.compose.foundation.lazy.LazyItemScope) {
    // Runs with the item scope as receiver.
    with(missionScope) {
        // Same rule as the used list but with the all-apps empty string.
        Text(
            text = stringResource(if (query.isBlank()) R.string.miniapp_list_empty else R.string.gsearch_nothing),
            color = Falcon.colors.chatsTextSecondary,
            style = FalconType.subheadline,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)
        )
    }
}

/**
 * The all-apps key, with the "all-" prefix.
 */
fun allAppKey(app: MiniAppCard) = "all-${app.id}"

// Shows a loading line while the next page of apps loads, otherwise a "next" link.
@Composable
fun appsNextItem(state: GlobalSearchState, onNext: () -> Unit, missionScope: androidx.compose.foundation.lazy.LazyItemScope) {
    // Runs with the item scope as receiver.
    with(missionScope) {
        // The spinner and the link share a centred full-width box.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // This item is added only after a successful load with a next page, so appsLoading
            // here means a further page is on its way.
            if (state.appsLoading) LoadingLine()
            else Text(
                text = stringResource(R.string.gsearch_next),
                color = Falcon.colors.chatsGoldText,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onNext)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("gsearch.apps.next")
            )
        }
    }
}

/**
 * Results of a server-side app search, drawn in place of "All apps".
 */
internal fun LazyListScope.foundApps(
    state: GlobalSearchState,
    onRetry: () -> Unit,
    onOpen: (MiniAppCard) -> Unit,
    onProfile: (MiniAppCard) -> Unit,
    onShare: (MiniAppCard) -> Unit,
    onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    // The section header is added before any state is known, so it shows during loading too.
    section("foundApps", R.string.p4_section_found_apps)
    // null means there is no result yet or the fetch failed; the branches tell these apart by
    // foundLoading.
    val list = state.foundApps
    when {
        // A null list while loading shows a spinner.
        list == null && state.foundLoading -> item(key = "found-loading") { LoadingLine() }
        // A null list after loading has stopped is a failure with a retry row.
        list == null -> item(key = "found-failed") {
            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                FailedLine(onRetry)
            }
        }
        // Empty is declared only when loading has finished; an empty list while loading falls to
        // items() and draws nothing.
        list.isEmpty() && !state.foundLoading -> item(key = "found-empty", content = GlobalSearchListItems.nothingFoundItem)
        else -> items(list, key = { "found-${it.id}" }) { card ->
            AppRow(
                card = card,
                used = false,
                found = true,
                onOpen = onOpen,
                onProfile = onProfile,
                onShare = onShare,
                onReport = onReport,
                onRemove = onRemove,
            )
        }
    }
    // Shares the "apps-footer" key with appsScope's footnote; appsScope's early return keeps the
    // two from both being added.
    item(key = "apps-footer") { Spacer(Modifier.height(24.dp)) }
}

/**
 * The spinner used for paged and found-app loading, slightly smaller than emptyOrFailed's.
 */
@Composable
internal fun LoadingLine() {
    // Centred in a full-width box with 16dp padding.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Falcon.colors.accent,
            strokeWidth = 2.dp,
        )
    }
}

// Row for one mini app in the search results, with an actions menu.
@Composable
internal fun AppRow(
    card: MiniAppCard, used: Boolean, found: Boolean = false,
    onOpen: (MiniAppCard) -> Unit, onProfile: (MiniAppCard) -> Unit,
    onShare: (MiniAppCard) -> Unit, onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    // Theme colours for the title and subtitle.
    val c = Falcon.colors
    // The haptics handle is used for the long-press tap.
    val haptics = rememberHaptics()
    // Menu visibility is remembered per row, so each row owns its own menu.
    val menu = remember { mutableStateOf(false) }
    // The bot username and app short name make the row's test tags unique per app.
    val tag = "${card.bot.username}.${card.shortName}"
    // tap opens the app, long press shows the actions menu
    Box {
        // A tap opens the app; a long press plays a haptic tap and then opens the actions menu.
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onOpen(card) },
                    onLongClick = { FalconHaptics.tap(haptics); menu.value = true },
                )
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag(if (found) "gsearch.found.$tag" else "gsearch.app.$tag"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 42dp app icon, given the card's name and icon.
            MiniAppIcon(card.name, card.icon, 42.dp)
            // Only the text column is merged for accessibility, so the Open capsule stays a
            // separate focusable button.
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                // The title passes the verified flag along with a 16sp semibold style.
                MiniAppTitle(card.name, card.verified,
                    TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    c.chatsText)
                // The subtitle formats the bot username and the domain into one line, ellipsized.
                Text(
                    stringResource(R.string.miniapp_header_sub,
                        card.bot.username, card.domain),
                    color = c.chatsTextSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
            // separate Open button beside the merged title column
            OpenCapsule(
                onClick = { onOpen(card) },
                tag = if (found) "gsearch.found.open.$tag" else "gsearch.app.open.$tag",
            )
        }
        // Every option closes the menu before calling its callback, so the menu is gone before the
        // callback runs.
        FalconMenu(menu.value, { menu.value = false }) {
            // Opens the bot's profile.
            FalconMenuOption(stringResource(R.string.global_search_menu_profile),
                R.drawable.mn_profile) { menu.value = false; onProfile(card) }
            // Shares the app.
            FalconMenuOption(stringResource(R.string.global_search_menu_share),
                R.drawable.mn_share) { menu.value = false; onShare(card) }
            // Report is always present and marked destructive.
            FalconMenuOption(stringResource(R.string.global_search_menu_report),
                R.drawable.mn_report, destructive = true) { menu.value = false; onReport(card) }
            // One slot serves both directions: used apps get "remove" (destructive), others get
            // "add". Either way onRemove is called, and the caller decides what it means.
            FalconMenuOption(
                stringResource(if (used) R.string.global_search_menu_remove_remove
                               else R.string.global_search_menu_remove_add),
                if (used) R.drawable.mn_remove_easy else R.drawable.mn_add_easy,
                destructive = used,
            ) { menu.value = false; onRemove(card) }
        }
    }
}

/**
 * Writes the menu flag.
 */
internal fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
        // Both the menu items below use it to close the menu.
        state.value = open
    }

/**
 * An alternative menu body: profile, share and report are always listed, and remove only when
 * canRemove.
 */
@Composable
internal fun ColumnScope.appRowMenu(
    onProfile: (MiniAppCard) -> Unit,
    card: MiniAppCard,
    onShare: (MiniAppCard) -> Unit,
    onReport: (MiniAppCard) -> Unit,
    canRemove: Boolean,
    onRemove: (MiniAppCard) -> Unit,
    state: MutableState<Boolean>,
) {
    // Each item closes the menu through setMenuOpen before calling its callback.
    FalconMenuItem(
        stringResource(R.string.gsearch_menu_bot_profile),
        Icons.Outlined.PersonOutline,
        { setMenuOpen(state, false); onProfile(card) },
        Modifier.testTag("gsearch.app.menu.profile"),
    )
    // Share closes the menu, then calls onShare.
    FalconMenuItem(
        stringResource(R.string.gsearch_menu_share),
        Icons.Outlined.Share,
        { setMenuOpen(state, false); onShare(card) },
        Modifier.testTag("gsearch.app.menu.share"),
    )
    // Report is always offered.
    FalconMenuItem(
        stringResource(R.string.gsearch_menu_report),
        Icons.Outlined.Flag,
        { setMenuOpen(state, false); onReport(card) },
        Modifier.testTag("gsearch.app.menu.report"),
        destructive = true,
    )
    // Without canRemove the menu has three items.
    if (canRemove) {
        FalconMenuItem(
            stringResource(R.string.gsearch_menu_remove),
            Icons.Outlined.RemoveCircleOutline,
            { setMenuOpen(state, false); onRemove(card) },
            Modifier.testTag("gsearch.app.menu.remove"),
            destructive = true,
        )
    }
}

/**
 * The gradient "Open" capsule. It has no fixed width, so the label can't clip
 * at large fonts. [a11y] is an optional accessible label; [tag] is the test tag.
 */
@Composable
internal fun OpenCapsule(onClick: () -> Unit, tag: String, a11y: String? = null) {
    // Theme colours for the gradient background.
    val c = Falcon.colors
    // Shared by clickable and pressAlpha, so the press feedback follows the same touches.
    val interaction = remember { MutableInteractionSource() }
    // The visible label is always the same localized "Open" text.
    val label = stringResource(R.string.gsearch_app_open)
    // The capsule is laid out inside CapFontScale with factor 1.24f; with no fixed width, it grows
    // with the text rather than clipping.
    CapFontScale(1.24f) {
    // The semantics description is added only when a11y is given; otherwise the visible label is
    // what is read.
    val semanticsModifier = if (a11y != null)
        Modifier.semantics { contentDescription = a11y }
        else Modifier
    // Clip comes before background, so the gradient fills a circle shape. The minimum size of
    // 72×28dp still lets it grow, and indication = null leaves pressAlpha as the only press
    // feedback.
    Box(
        Modifier
            .defaultMinSize(minWidth = 72.dp, minHeight = 28.dp)
            .clip(CircleShape)
            .background(c.accentGradient)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .then(semanticsModifier)
            .pressAlpha(interaction)
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // Black, bold, single-line text on the gradient.
        Text(
            label,
            style = TextStyle(
                fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp,
            ),
            color = Color.Black,
            maxLines = 1,
        )
    }
    }
}
/**
 * Media tab: one grid of cells built from the state's media list, plus an optional "show more".
 */
internal fun LazyListScope.mediaScope(
    state: GlobalSearchState,
    chats: List<Chat>,
    myId: String,
    onOpen: (SearchMediaCell) -> Unit,
    onRetry: () -> Unit,
    onMore: () -> Unit,
) {
    // Chats indexed by id, so mediaCells can resolve each item's chat with a map lookup.
    val byId = chats.associateBy { it.id }
    // A null media list is treated as empty here; the branch below still tells null apart from a
    // real empty result.
    val cells = SearchScopes.mediaCells(state.media.orEmpty(), { byId[it] }, myId)
    // With no cells the tab shows a notice instead of a grid and returns early.
    if (cells.isEmpty()) {
        // A finished, successful search without media is a true empty;
        // everything else goes through the shared empty/failed handling.
        if (state.media != null && !state.loading && !state.failed) {
            // Example: media = [] after a finished search gives this notice, while media = null
            // during loading goes to emptyOrFailed and shows the spinner.
            item(key = "media-empty") { EmptySearchNotice(state) }
        } else emptyOrFailed(state, R.string.gsearch_media_empty, onRetry)
        // Stops here, so no section header or grid is added.
        return
    }
    // Header for the grid.
    section("media", R.string.gsearch_section_media)
    // The whole grid is one lazy item, so its cells are composed together rather than recycled one
    // by one.
    item(key = "media-grid") { MediaGrid(cells, onOpen) }
    // The more button requires both a paged result and a next cursor.
    if (state.mediaPaged && state.mediaNext != null) item(key = "media-more") {
        // ShowMoreMediaButton gets the state and the load-more callback.
        ShowMoreMediaButton(state, onMore)
    }
}

/**
 * One square media tile: a blurred preview, the still on top, and a video or GIF badge.
 */
@Composable
internal fun MediaCellView(cell: SearchMediaCell, modifier: Modifier, onClick: () -> Unit) {
    // Theme colours for the tile background.
    val fc = Falcon.colors
    // The cell's media item, which holds the type, URL, thumbnail and duration.
    val item = cell.item
    // Video is recognised only by the type string.
    val isVideo = item.type == "video"
    // GIF is recognised by type or by URL extension, case-insensitive: "clip.GIF" counts.
    val isGif = item.type == "gif" || item.url.endsWith(".gif", ignoreCase = true)
    // aspectRatio(1f) makes the tile square; the test tag joins the message id and the cell index,
    // so several items from one message stay distinct.
    Box(
        modifier = modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp))
            .background(fc.surfaceTertiary).clickable(onClick = onClick)
            .testTag("gsearch.media.${cell.messageId}.${cell.index}"),
        contentAlignment = Alignment.Center,
    ) {
        // A blurred inline preview of the thumbnail; null draws nothing and the
        // still below is drawn on top of it when present.
        rememberInlinePreview(item.thumbnail)?.let { preview ->
            Image(
                preview,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().blur(6.dp),
            )
        }
        // The item's still, if it has one, loaded through the media host.
        val still = SearchScopes.mediaStill(item)
        // A single-branch when: with no still, only the blurred preview (if any) and the
        // background remain.
        when {
            still != null -> {
                // The still's URL is built by MediaAccess.url and wrapped by rememberMotionModel
                // before Coil loads it.
                val model = rememberMotionModel(MediaAccess.url(still), false)
                // The image is described as a video or a photo, following isVideo.
                AsyncImage(
                    model = model,
                    contentDescription = stringResource(if (isVideo) R.string.chat_video else R.string.chat_photo),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
        }
        // Video badge: a small play glyph and, when known, the duration.
        if (isVideo) {
            // The video badge sits in the bottom-start corner on a translucent black pill.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative play glyph; the image above already carries the description.
                Icon(
                    Icons.Filled.PlayArrow, contentDescription = null,
                    tint = Color.White, modifier = Modifier.size(12.dp),
                )
                // The duration is added only when the item has one, formatted by formatDuration.
                item.duration?.let { sec ->
                    Text(
                        formatDuration(sec), color = Color.White,
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 11.sp, fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }
        }
        // The GIF badge takes the same bottom-start corner as the video badge.
        if (isGif) {
            // The label text is bold 11sp white on 50% black.
            Text(
                stringResource(R.string.gsearch_gif),
                modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White,
                style = androidx.compose.ui.text.TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
