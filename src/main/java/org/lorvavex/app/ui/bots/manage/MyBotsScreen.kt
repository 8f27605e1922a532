/*
 * Shows the user's bots: a header about the nest, a search field, a block with the create button
 * and the live bots, and a block of deleted bots that can be restored. MyBotsScreen keeps the
 * loaded answer, the load error, the id of the bot being restored, a reload counter and the search
 * query. load() fetches the list through app.api.myBots and runs on first display, on every
 * resume, after each reload increment and after every restore attempt. The loaded bots are split
 * by the status "deleted", each part is filtered by MyBotsFilter.matches against the query, and
 * the results go to MyBotsCard and DeletedBotsGroup. Only one restore runs at a time, guarded by
 * the restoring id, and its row shows a busy button until the following reload finishes.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.MyBot
import org.lorvavex.app.data.MyBotsAnswer
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.myBots
import org.lorvavex.app.data.restoreMyBot
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SearchStyle
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.SmallCapsuleButton
import org.lorvavex.app.ui.settings.SettingsTopBar

/** Экран «Мои боты»: шапка гнезда, поиск, свои боты и удалённые боты с восстановлением. */
@Composable
fun MyBotsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onOpenBot: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load; later failed loads keep the previous answer, so
    // the list remains on screen.
    var answer by remember { mutableStateOf<MyBotsAnswer?>(null) }
    // Only shown while answer is still null; once a list exists, errors go to Notices instead.
    var failure by remember { mutableStateOf<String?>(null) }
    // Null means no restore is running; the restore handler checks this to ignore taps while one
    // is in flight.
    var restoring by remember { mutableStateOf<String?>(null) } // id бота в восстановлении
    // Incrementing this restarts LaunchedEffect(reload); the ErrorBlock retry button does exactly
    // that.
    var reload by remember { mutableIntStateOf(0) }
    // Saved across configuration changes, unlike answer, which is fetched again.
    var query by rememberSaveable { mutableStateOf("") }

    // Shared by the initial effect, the resume effect and the restore handler; on success it also
    // clears any earlier failure text.
    suspend fun load() {
        runCatching { app.api.myBots() }
            .onSuccess { answer = it; failure = null }
            .onFailure {
                // runCatching also catches cancellation, so it is rethrown to let a cancelled
                // scope stop instead of showing an error.
                if (it is CancellationException) throw it
                val text = botRefusalText(context, it)
                // A failure before any data was loaded replaces the screen with ErrorBlock; a
                // failure on a later refresh keeps the list and only shows a notice.
                if (answer == null) failure = text else Notices.show(text)
            }
    }

    // On first display, both this effect and the resume effect below can call load, so the list
    // may be fetched twice.
    LaunchedEffect(reload) { load() }
    // фоновое обновление данных BotsSupport для текущего пользователя; ошибки игнорируются
    LaunchedEffect(app) { runCatching { BotsSupport.refresh(app.api, app.tokens.currentUserId()) } }
    // перезагрузка списка при каждом возврате на экран
    LifecycleResumeEffect(Unit) { scope.launch { load() }; onPauseOrDispose {} }

    // testTagsAsResourceId exposes the testTag values below as resource ids to UI automation
    // tools.
    Column(modifier.fillMaxSize().background(colors.surface).semantics { testTagsAsResourceId = true }.testTag("mybots.screen")) {
        SettingsTopBar(title = stringResource(R.string.mybots_title), onBack = onBack)
        // The branch order matters: the error block wins only when nothing has been loaded, and
        // any loaded answer is shown even if a later refresh failed.
        when {
            answer == null && failure != null -> ErrorBlock(failure!!, { reload++ })
            answer == null -> LoadingCenter()
            else -> {
                // answer is a delegated var, so the compiler cannot smart-cast it; the earlier
                // branches guarantee it is non-null here.
                val loaded = answer!!
                LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    // Any status other than "deleted", including "frozen", counts as a live bot.
                    val live = loaded.bots.filter { it.status != "deleted" }
                    val deleted = loaded.bots.filter { it.status == "deleted" }
                    item(key = "header") { NestHeader(app) }
                    // поиск показываем, только если у пользователя есть боты
                    if (loaded.bots.isNotEmpty()) {
                        // Shown when there is at least one bot of any status, so a user with only
                        // deleted bots can still search.
                        item(key = "search") {
                            SearchPill(
                                value = query,
                                onValueChange = { query = it },
                                placeholder = stringResource(R.string.p4_search),
                                testTag = "mybots.search",
                                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                                style = SearchStyle.Chrome,
                            )
                        }
                    }
                    // The same query filters both parts, so a search can match live and deleted
                    // bots at once.
                    val shown = live.filter { MyBotsFilter.matches(it, query) }
                    val shownDeleted = deleted.filter { MyBotsFilter.matches(it, query) }
                    // This item is always added, even when shown is empty, so the create button
                    // stays visible; the searching flag suppresses the empty-list message in
                    // MyBotsCard.
                    item(key = "mine") { MyBotsCard(loaded, shown, query.isNotBlank(), onCreate, onOpenBot) }
                    if (shownDeleted.isNotEmpty()) {
                        item(key = "deleted") { DeletedBotsGroup(shownDeleted, restoring) { bot ->
                            if (restoring != null) return@DeletedBotsGroup
                            // Set before launching so a second tap in the same frame already hits
                            // the guard above.
                            restoring = bot.id
                            scope.launch {
                                runCatching { app.api.restoreMyBot(bot.id) }
                                    .onSuccess { Notices.show(context.getString(R.string.mybots_restored)) }
                                    .onFailure { Notices.show(botRefusalText(context, it)) }
                                // Reloads after both success and failure so the list shows the
                                // server's current state; restoring is cleared only after the
                                // reload, so the button stays busy until the moved bot appears in
                                // its new block.
                                load()
                                restoring = null
                            }
                        } }
                    }
                    // поиск ничего не нашёл ни среди своих, ни среди удалённых ботов
                    if (query.isNotBlank() && shown.isEmpty() && shownDeleted.isEmpty()) {
                        item(key = "nothing") {
                            Text(
                                stringResource(R.string.p4_mybots_nothing),
                                Modifier.fillMaxWidth().padding(16.dp).testTag("mybots.nothing"),
                                color = colors.textSecondary,
                                style = FalconType.subheadline,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Шапка гнезда: аватар (или буква), название, описание и ссылка «Подробнее». */
@Composable
private fun NestHeader(app: AppContainer) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // аватар гнезда из профиля; если его нет — буква на подложке
    var avatar by remember { mutableStateOf<String?>(null) }
    // Fetched once per composition of the header; any error, or a profile without an avatar,
    // leaves null and the letter fallback is drawn.
    LaunchedEffect(Unit) { avatar = runCatching { app.api.user(BotsSupport.nest).avatar }.getOrNull() }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 4.dp, bottom = 4.dp).testTag("mybots.header"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Used both as the visible title and as the name passed to Avatar.
        val nestName = stringResource(R.string.p4_nest_title)
        val img = avatar
        if (img != null) {
            Avatar(id = BotsSupport.nest, name = nestName, path = img, size = 72.dp)
        } else {
            Box(Modifier.size(72.dp).clip(CircleShape).background(colors.surfaceTertiary), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.p4_nest_letter), color = colors.chatsGold, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(nestName, color = colors.textPrimary, style = FalconType.title3.copy(fontWeight = FontWeight.Bold))
        Text(
            stringResource(R.string.p4_nest_text),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = FalconType.subheadline,
        )
        // «Подробнее» открывает документацию о ботах на языке сайта
        Text(
            stringResource(R.string.p4_more),
            Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                openSite(context, BotRules.botsDocUrl(siteLang(context)))
            }.padding(horizontal = 8.dp, vertical = 4.dp).testTag("mybots.more"),
            color = colors.chatsGoldText,
            style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Блок своих ботов: кнопка создания, список, причина отказа в создании и пустое состояние. */
@Composable
private fun MyBotsCard(answer: MyBotsAnswer, list: List<MyBot>, searching: Boolean, onCreate: () -> Unit, onOpenBot: (String) -> Unit) {
    val colors = Falcon.colors
    // A string is chosen only when creation is not allowed, for example createRefusal "limit_day"
    // gives mybots_limit_day; any other value, including null, falls back to mybots_unavailable.
    val refusal = if (answer.canCreate) null else when (answer.createRefusal) {
        "limit_total" -> R.string.mybots_limit_total
        "limit_day" -> R.string.mybots_limit_day
        else -> R.string.mybots_unavailable
    }
    SettingsGroup(header = stringResource(R.string.p4_mybots_section)) {
        // если создавать нельзя, кнопка приглушена и не нажимается
        val addColor = if (answer.canCreate) colors.chatsGoldText else colors.textTertiary
        // The click modifier is attached only when creation is allowed, so the dimmed row does not
        // respond to taps.
        Row(
            Modifier.fillMaxWidth()
                .then(if (answer.canCreate) Modifier.clickable(onClick = onCreate) else Modifier)
                .testTag("mybots.create").padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.AddCircleOutline, null, Modifier.size(26.dp), tint = addColor)
            Text(stringResource(R.string.mybots_create), color = addColor, style = FalconType.body)
        }
        // Starts at 16 rather than the default 72 because the create row has a 26dp icon, not a
        // 44dp avatar.
        if (list.isNotEmpty()) RowDivider(start = 16)
        // The last bot gets no divider below it, since the group ends there.
        list.forEachIndexed { index, bot -> MyBotRow(bot, index == list.lastIndex) { onOpenBot(bot.id) } }
    }
    // причина, по которой нельзя создать бота
    if (refusal != null) {
        Text(
            stringResource(refusal), Modifier.padding(horizontal = 32.dp, vertical = 6.dp).testTag("mybots.refusal"),
            color = colors.textSecondary,
            style = FalconType.footnote,
        )
    }
    // нет ни одного неудалённого бота и поиск не активен
    if (answer.bots.all { it.status == "deleted" } && !searching) {
        // This checks the full answer.bots, not the filtered list, and all() is true for an empty
        // list: with no bots, or only deleted ones, the message appears unless a search is active.
        Text(
            stringResource(R.string.mybots_empty),
            Modifier.padding(horizontal = 32.dp, vertical = 8.dp).testTag("mybots.empty"),
            color = colors.textSecondary,
            style = FalconType.footnote,
        )
    }
}

/** Ряд своего бота: аватар, имя с бейджем, @username и статус, шеврон. */
@Composable
private fun MyBotRow(bot: MyBot, last: Boolean, onClick: () -> Unit) {
    val colors = Falcon.colors
    // A frozen bot shows the frozen label instead of its delivery text.
    val statusText = if (bot.status == "frozen") {
        stringResource(R.string.mybots_frozen_short)
    } else {
        stringResource(deliveryRes(bot.delivery))
    }
    // The test tag is built from the username, so each bot row can be found by name in UI tests.
    Column(Modifier.clickable(onClick = onClick).testTag("mybots.bot.${bot.username}")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(bot.id, bot.name, bot.avatar, 44.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the avatar and chevron; the
            // name inside also takes weight(1f), so a long name is ellipsized while BotBadge stays
            // visible.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        bot.name,
                        Modifier.weight(1f),
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    BotBadge()
                }
                Text(
                    "@${bot.username}",
                    color = colors.textTertiary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    statusText,
                    // замороженный бот — красным
                    color = if (bot.status == "frozen") colors.danger else colors.textSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = colors.textTertiary)
        }
        if (!last) RowDivider()
    }
}

/** Блок удалённых ботов с возможностью восстановления. */
@Composable
private fun DeletedBotsGroup(
    list: List<MyBot>,
    restoring: String?,
    onRestore: (MyBot) -> Unit,
) {
    SettingsGroup(header = stringResource(R.string.mybots_deleted_section)) {
        list.forEachIndexed { index, bot ->
            DeletedBotRow(bot, busy = restoring == bot.id, last = index == list.lastIndex) { onRestore(bot) }
        }
    }
}

/** Ряд удалённого бота: приглушённое имя, дата, до которой его можно восстановить, и кнопка «Восстановить». */
@Composable
private fun DeletedBotRow(bot: MyBot, busy: Boolean, last: Boolean, onRestore: () -> Unit) {
    val colors = Falcon.colors
    Column {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(bot.id, bot.name, bot.avatar, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    bot.name,
                    color = colors.textSecondary,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // BotDates.day formats restoreUntil; two lines are allowed so a long localized
                // sentence is not cut off.
                Text(
                    stringResource(R.string.mybots_deleted_until, BotDates.day(bot.restoreUntil)),
                    color = colors.textTertiary,
                    fontSize = 13.sp,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.width(8.dp))
            SmallCapsuleButton(
                stringResource(R.string.mybots_restore),
                onRestore,
                CapsuleStyle.Secondary,
                Modifier.testTag("mybots.restore.${bot.username}"),
                busy = busy,
            )
        }
        if (!last) RowDivider()
    }
}

/** Разделитель толщиной 0.5dp с отступом [start] слева и 16 справа. */
@Composable
fun RowDivider(start: Int = 72) {
    val colors = Falcon.colors
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = start.dp, end = 16.dp)
            .height(0.5f.dp)
            .background(colors.border),
    )
}
