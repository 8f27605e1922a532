/*
 * Shows the management screen for one bot. It loads the bot's card through app.api.myBot and shows
 * a loading or error view until a card arrives, then hands the card and navigation state to
 * BotPageHost, which renders the current subpage. The subpage, the edited mini app id and the
 * editor state survive recreation, but the card is held only in remembered state and is fetched
 * again whenever reloadKey changes. Subpages report saved cards through onUpdate, which replaces
 * the card and copies its commands into BotCommandsCache, and backPage sets the order of stepping
 * back between subpages.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotCommandsCache
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.myBot
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.settings.SettingsTopBar

// Экран управления ботом. Собирает подстраницы [BotPage]: главная,
// информация, команды, настройки, mini apps, ключ доступа и журнал.
//
// Записи подстраниц обновляют единый `BotCard`; версия и список команд
// тут же переносятся в BotCommandsCache.
@Composable
fun BotSettingsScreen(
    app: AppContainer,
    botId: String,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The card and error reset when botId changes. Unlike page and editingAppId, they are not
    // saved, so after recreation the card is fetched again.
    var card by remember(botId) { mutableStateOf<BotCard?>(null) }
    var error by remember(botId) { mutableStateOf<String?>(null) }
    // Incrementing reloadKey restarts the effect below. The current card is not cleared, so it
    // stays on screen while the new one loads.
    var reloadKey by remember { mutableIntStateOf(0) }
    var page by rememberSaveable(botId) { mutableStateOf(BotPage.Main) }
    var editingAppId by rememberSaveable(botId) { mutableStateOf<String?>(null) }
    val appsState = remember(botId) { BotAppsState(botId) }

    // Состояние редакторов mini app хранится по ключу [editorKey] и
    // сбрасывается при уходе из редактора.
    val stateHolder = rememberSaveableStateHolder()
    // A new app's editor uses the key "botapp:new", and an existing app uses its id, so id "42"
    // gives "botapp:42". Each app's unsaved edits are kept apart this way.
    fun editorKey(id: String?): String = "botapp:" + (id ?: "new")

    fun applyUpdate(newCard: BotCard) {
        card = newCard
        // Команды из ответа — сразу в кэш.
        BotCommandsCache.put(newCard.id, newCard.commandsVersion, newCard.commands)
    }

    // MenuButton, MainApp and AppEdit step back to MiniApps, and AppPreviews steps back to
    // AppEdit. Key and every other page go to Main.
    fun backPage() {
        page = when (page) {
            BotPage.MenuButton, BotPage.MainApp -> BotPage.MiniApps
            BotPage.AppEdit -> {
                // Leaving the editor drops its saved state, so opening the same app again starts
                // from fresh fields.
                stateHolder.removeState(editorKey(editingAppId))
                BotPage.MiniApps
            }

            BotPage.AppPreviews -> BotPage.AppEdit
            BotPage.Key -> {
                // Leaving the key page by back also refetches the card, matching the key page's
                // own completion path in BotPageHost.
                reloadKey++
                BotPage.Main
            }

            else -> BotPage.Main
        }
    }

    // A success clears any earlier error. A failure keeps a card that is already loaded, so the
    // error view appears only while no card has arrived yet.
    LaunchedEffect(botId, reloadKey) {
        runCatching { app.api.myBot(botId) }
            .onSuccess {
                card = it
                error = null
            }
            .onFailure { error = botRefusalText(context, it) }
    }
    // Тихий refresh через BotsSupport: ошибки игнорируются, загрузку не
    // показываем.
    LaunchedEffect(app) {
        // This effect is keyed only on app, so it runs once per container. Its result and any
        // exception are discarded.
        runCatching { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
    }

    // BackHandler активен только в подстраницах.
    BackHandler(enabled = page != BotPage.Main) { backPage() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Falcon.colors.surface)
            .semantics { testTagsAsResourceId = true }
            .testTag("bot.manage.screen")
    ) {
        // The local copy lets the else branch pass a non-null card.
        val current = card
        when {
            current == null && error != null -> {
                SettingsTopBar(stringResource(R.string.mybots_title), onBack = onBack)
                // Retry goes through reloadKey, which reruns the fetch effect.
                ErrorBlock(error!!, { reloadKey++ })
            }

            current == null -> {
                SettingsTopBar(stringResource(R.string.mybots_title), onBack = onBack)
                LoadingCenter()
            }

            else -> BotPageHost(
                container = app,
                card = current,
                page = page,
                appId = editingAppId,
                appsState = appsState,
                stateHolder = stateHolder,
                editorKey = ::editorKey,
                onPage = { page = it },
                onAppId = { editingAppId = it },
                onBack = onBack,
                onStepBack = ::backPage,
                onUpdate = ::applyUpdate,
                onReload = { reloadKey++ },
                onOpenChat = onOpenChat
            )
        }
    }
}

// Роутер подстраниц и переходов между ними.
@Composable
private fun BotPageHost(
    container: AppContainer,
    card: BotCard,
    page: BotPage,
    appId: String?,
    appsState: BotAppsState,
    stateHolder: SaveableStateHolder,
    editorKey: (String?) -> String,
    onPage: (BotPage) -> Unit,
    onAppId: (String?) -> Unit,
    onBack: () -> Unit,
    onStepBack: () -> Unit,
    onUpdate: (BotCard) -> Unit,
    onReload: () -> Unit,
    onOpenChat: (String) -> Unit
) {
    // «toMain» — возврат на главную страницу.
    val toMain = { onPage(BotPage.Main) }
    // Saves on Info, Commands and BotSettings apply the new card and return to Main. Saves on
    // MenuButton and MainApp also update appsState and return to MiniApps.
    when (page) {
        // После ключа карточка перечитывается.
        BotPage.Key -> BotKeyPage(container, card) {
            toMain()
            onReload()
        }

        BotPage.Info -> BotInfoPage(container, card, toMain, onUpdate) {
            onUpdate(it)
            toMain()
        }

        BotPage.Commands -> BotCommandsPage(container, card, toMain) {
            onUpdate(it)
            toMain()
        }

        BotPage.BotSettings -> BotSettingsPage(container, card, toMain, {
            onUpdate(it)
            toMain()
        }, onReload)

        BotPage.Log -> BotLogPage(container, card, toMain)

        BotPage.MiniApps -> BotMiniAppsPage(
            app = container,
            card = card,
            state = appsState,
            onBack = toMain,
            onPage = onPage,
            onOpenApp = { id ->
                onAppId(id)
                onPage(BotPage.AppEdit)
            }
        )

        // The editor's saveable state is scoped under editorKey(appId). Moving to AppPreviews and
        // back therefore keeps unsaved edits.
        BotPage.AppEdit -> stateHolder.SaveableStateProvider(editorKey(appId)) {
            // After a create, the "botapp:new" state is dropped and appId becomes the created id,
            // so the editor continues under that app's own key. After a delete, that app's state
            // is dropped and the screen returns to MiniApps with no app selected.
            BotAppEditPage(
                app = container,
                card = card,
                state = appsState,
                appId = appId,
                onBack = onStepBack,
                onCreated = { createdId ->
                    stateHolder.removeState(editorKey(null))
                    onAppId(createdId)
                },
                onPreviews = { onPage(BotPage.AppPreviews) },
                onCardUpdate = onUpdate,
                onDeleted = {
                    stateHolder.removeState(editorKey(appId))
                    onAppId(null)
                    onPage(BotPage.MiniApps)
                }
            )
        }

        BotPage.AppPreviews -> BotAppPreviewsPage(
            app = container,
            card = card,
            state = appsState,
            appId = appId.orEmpty(),
            onBack = onStepBack
        )

        BotPage.MenuButton -> BotMenuButtonPage(container, card, appsState, onStepBack) {
            onUpdate(it)
            // The saved card goes both to the screen and to the shared appsState before the list
            // is shown again.
            appsState.applyCard(it)
            onPage(BotPage.MiniApps)
        }

        BotPage.MainApp -> BotMainAppPage(container, card, appsState, onStepBack) {
            onUpdate(it)
            appsState.applyCard(it)
            onPage(BotPage.MiniApps)
        }

        // Only the main page receives the screen-level onBack, which leaves the bot screen rather
        // than changing subpage.
        BotPage.Main -> BotMainPage(container, card, onBack, onPage, onUpdate, onReload, onOpenChat)
    }
}
