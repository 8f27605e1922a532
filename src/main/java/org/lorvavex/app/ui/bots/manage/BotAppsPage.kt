/*
 * Compose screens for managing a bot's mini apps: the list page with the menu-button and main-app
 * rows, the editors for those two settings, and a fallback page shown when an app can't be found,
 * plus the mapping from server refusal codes to readable text. Every page reads a shared
 * BotAppsState. Pages start its load from a LaunchedEffect, and the state ignores a load called
 * while another one runs. While nothing is loaded, a page shows either the stored failure with a
 * retry or a spinner. The two editors keep drafts in rememberSaveable keyed on card.id and compare
 * them with the card to decide whether there are unsaved changes. A save hands the returned
 * BotCard to onSaved, and any thrown error is turned into a line through botAppRefusalText.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context

import org.lorvavex.app.data.AppContainer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.OwnerAppsAnswer
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.setBotMenuButton
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.ErrorBlock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.testTag
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.settings.shareText
import org.lorvavex.app.ui.common.SettingsGroup
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.miniapp.MiniAppTitle
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.launch
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxSize
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Delegates straight to BotAppsState.load, so the same guard applies: if a load is already
 * running, the call returns at once without waiting for it.
 */
suspend fun loadBotApps(state: BotAppsState, app: AppContainer, context: Context) = state.load(app, context)

/**
 * Icon tint shared by the menu-button and main-app rows on the list page.
 */
private val AppsTint = Color(0xFFC9A24E)

/**
 * A mini-app create/edit/delete/reorder refusal → one readable line. A [BotManageException]
 * carries the typed `code`; map that first (a few carry the offending `host` or the count
 * cap). Anything without a code falls to the shared [botRefusalText].
 */
fun botAppRefusalText(context: Context, error: Throwable): String {
    // The code is null both for an error that isn't a BotManageException and for one that carries
    // no code, and both cases skip to the shared fallback.
    val code = (error as? BotManageException)?.code
    if (code != null) {
        val refusal = error.refusal
        // Only hosts_invalid, too_many_apps and too_many_previews use host or limit. For example,
        // too_many_apps with a null limit is formatted with 10 inside botAppErrorText.
        val mapped = botAppErrorText(context, code, host = refusal.host, limit = refusal.limit)
        // A code this editor's map doesn't own comes back as null and falls through, so codes
        // shared with other bot screens still get a line.
        if (mapped != null) return mapped
    }
    // Used for non-BotManageException errors and for unmapped codes.
    return botRefusalText(context, error)
}

/**
 * The [BotManageException.code]→string map for the mini-apps editors. Returns null for a
 * code it doesn't own.
 */
fun botAppErrorText(
    context: Context,
    code: String,
    host: String? = null,
    limit: Int? = null,
): String? = when (code) {
    "app_not_found" -> context.getString(R.string.miniapp_err_app_not_found)
    "app_name_empty" -> context.getString(R.string.botapp_err_name_empty)
    "app_name_too_long" -> context.getString(R.string.botapp_err_name_too_long)
    "app_name_reserved" -> context.getString(R.string.botapp_err_reserved)
    "url_invalid" -> context.getString(R.string.botapp_err_url_invalid)
    "url_not_public" -> context.getString(R.string.botapp_err_url_not_public)
    "url_forbidden" -> context.getString(R.string.botapp_err_url_forbidden)
    "key_leak" -> context.getString(R.string.botapp_err_key_leak)
    "hosts_invalid" -> context.getString(R.string.botapp_err_hosts_invalid, host.orEmpty())
    "too_many_hosts" -> context.getString(R.string.botapp_err_too_many_hosts)
    "too_many_apps" -> context.getString(R.string.botapp_err_too_many_apps, limit ?: 10)
    "app_blocked" -> context.getString(R.string.botapp_err_blocked)
    "description_too_long" -> context.getString(R.string.botapp_err_description_too_long)
    "description_reserved" -> context.getString(R.string.botapp_err_reserved)
    "menu_text_invalid" -> context.getString(R.string.botapp_err_menu_text)
    "menu_text_reserved" -> context.getString(R.string.botapp_err_reserved)
    "short_name_invalid" -> context.getString(R.string.botapp_err_short_invalid)
    "short_name_reserved" -> context.getString(R.string.botapp_err_short_reserved)
    "short_name_taken" -> context.getString(R.string.botapp_err_short_taken)
    "short_name_fixed" -> context.getString(R.string.botapp_short_fixed)
    "privacy_url_required" -> context.getString(R.string.botapp_err_privacy)
    "privacy_url_invalid" -> context.getString(R.string.botapp_err_privacy)
    "status_invalid", "age_rating_invalid", "launch_mode_invalid", "bad_request" ->
        context.getString(R.string.botapp_err_save)
    "too_many_previews" -> context.getString(R.string.botapp_err_too_many_previews, limit ?: 5)
    "preview_order_invalid" -> context.getString(R.string.botapp_err_preview_order)
    else -> null
}

/** Mini apps — the live direct-link cards, the limit notes, and the two
 *  mini-app rows (custom BotMenuButton / default main button). */
@Composable
fun BotMiniAppsPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    onBack: () -> Unit,
    onPage: (BotPage) -> Unit,
    onOpenApp: (String?) -> Unit,
) {
    // The context is captured here so the load and the retry callback can build refusal text.
    val context = LocalContext.current
    // Keyed on the state object, so a different BotAppsState instance (another bot) starts a new
    // load.
    LaunchedEffect(state) { state.load(app, context) }
    // An inactive card turns off the menu and main-app rows, the create row and the limit note.
    // Existing link rows still open on tap.
    val isActive = card.isActive
    // Arguments are passed positionally in the order the editors name them: not dirty, cannot
    // save, not busy, and a no-op save, so this page acts as a plain list with no save action.
    BotSubpage(stringResource(R.string.p4_row_apps), false, false, false, {}, onBack, "botmini.screen", false) {
        BotSubpageHeader(
            title = stringResource(R.string.p4_row_apps),
            text = stringResource(R.string.p4_apps_text),
            anchor = BotRules.Anchor.MiniApps,
            icon = Icons.Outlined.Apps,
        )
        // These rows read only the card, so they show before the apps load finishes.
        MenuAndMainRows(card, isActive, onPage)
        val answer = state.answer
        // The error replaces the list only when nothing has loaded yet. A failed reload keeps
        // showing the last good answer, because load leaves answer untouched on failure.
        if (answer == null && state.failure != null) {
            ErrorBlock(state.failure!!, { state.load(app, context) })
        } else if (answer == null) {
            // This spinner covers the first load, when there is neither an answer nor a failure
            // yet.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Falcon.colors.accent, strokeWidth = 2.dp)
            }
        } else {
            DirectLinks(answer, isActive, onOpenApp)
        }
        // The notes depend only on the card, so they show in every load state.
        MiniAppsNotes(card)
    }
}

@Composable
private fun MenuAndMainRows(card: BotCard, editable: Boolean, onPage: (BotPage) -> Unit) {
    // The shared "off" string is the value of either row when it has nothing to show.
    val none = stringResource(R.string.p4_off)
    val menu = card.menuButton
    // A null app list on the card is treated as empty.
    val apps = card.apps ?: emptyList()
    // The main app is looked up by id in the card's own list. If mainAppId names an app not in
    // that list, the row shows "off".
    val mainApp = apps.firstOrNull { it.id == card.mainAppId }

    SettingsGroup {
        // The value shows the menu text only for an app-type menu with non-blank text. An app menu
        // whose text is "  " still reads as "off".
        SettingsRow(
            icon = Icons.Outlined.Menu,
            tint = AppsTint,
            title = stringResource(R.string.p4_menu_button),
            value = if (menu != null && menu.isApp) menu.text.orEmpty().ifBlank { none } else none,
            onClick = if (editable) {
                { onPage(BotPage.MenuButton) }
            } else {
                // With no click handler, the row can't open the editor.
                null
            },
            modifier = Modifier.testTag("botmini.menu"),
        )
        // This row opens the editor only if the card is editable and either some app is "active"
        // or a main app is already set, so an existing choice can still be changed when no app is
        // active. For example, all apps in another status and no main app gives no handler.
        SettingsRow(
            icon = Icons.Outlined.StarOutline,
            tint = AppsTint,
            title = stringResource(R.string.p4_main_app),
            value = mainApp?.name ?: none,
            trailing = RowTrailing.None,
            onClick = if (editable && (apps.any { it.status == "active" } || mainApp != null)) {
                { onPage(BotPage.MainApp) }
            } else {
                null
            },
            modifier = Modifier.testTag("botmini.main"),
        )
    }
}

@Composable
private fun DirectLinks(answer: OwnerAppsAnswer, editable: Boolean, onOpenApp: (String?) -> Unit) {
    // At or above the cap the create row is disabled. For example, 10 apps with appsMax 10 gives
    // atLimit = true.
    val atLimit = answer.apps.size >= answer.limits.appsMax
    // The count line such as "3 / 10" is appended after a blank line only when at least one app
    // exists.
    SettingsGroup(
        modifier = Modifier.testTag("botmini.links"),
        header = stringResource(R.string.p4_links_section),
        footer = stringResource(R.string.p4_links_footer) +
            if (answer.apps.isNotEmpty()) {
                "\n\n" + stringResource(
                    R.string.botapp_count,
                    answer.apps.size,
                    answer.limits.appsMax,
                )
            } else {
                ""
            },
    ) {
        // Each row opens its own app by id. The create row below passes null instead.
        for (app in answer.apps) {
            // The whole row is the link: tapping it opens that app.
            DirectLinkRow(
                app = app,
                onOpen = { onOpenApp(app.id) },
            )
        }
        // The create row exists only for an editable card. At the limit it stays visible but
        // disabled.
        if (editable) {
            // Taps are turned off at the limit, and the icon and label below switch to the
            // tertiary colour to match.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !atLimit) { onOpenApp(null) }
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .testTag("botmini.create"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.AddCircleOutline,
                    null,
                    modifier = Modifier.size(24.dp),
                    tint = if (atLimit) {
                        Falcon.colors.textTertiary
                    } else {
                        Falcon.colors.chatsGoldText
                    },
                )
                Text(
                    stringResource(R.string.p4_create_app),
                    style = FalconType.body,
                    color = if (atLimit) {
                        Falcon.colors.textTertiary
                    } else {
                        Falcon.colors.chatsGoldText
                    },
                )
            }
        }
    }
    // The limit note is repeated under the group with the server's appsMax, not the fallback of 10
    // used in botAppErrorText.
    if (atLimit && editable) {
        Text(
            stringResource(R.string.botapp_err_too_many_apps, answer.limits.appsMax),
            style = FalconType.footnote,
            color = Falcon.colors.textSecondary,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
        )
    }
}

/**
 * One direct-link entry of a bot app: icon, title, a line with the link and its badges,
 * and a long-press menu to copy or share the link.
 */
@Composable
private fun DirectLinkRow(
    app: OwnerApp,
    onOpen: () -> Unit,
) {
    // Colours are read once so the nested lambdas can use them.
    val colors = Falcon.colors
    val context = LocalContext.current
    // Long-press menu: copy / share the link.
    var menuOpen by remember { mutableStateOf(false) }
    // The app-specific link is preferred, with the generic link as fallback. Both may be blank, in
    // which case long press does nothing.
    val rawLink = app.appLink.ifBlank { app.link }

    val badges = buildList {
        add(rawLink.removePrefix("https://"))
        if (app.isMain) add(stringResource(R.string.botapp_badge_main))
        if (app.isHidden) add(stringResource(R.string.botapp_badge_hidden))
        if (app.isBlocked) add(stringResource(R.string.botapp_badge_blocked))
    }.filter { it.isNotBlank() }.joinToString(" · ")

    // This box holds both the tappable row and its menu, so the menu is composed next to the row
    // it belongs to.
    Box(Modifier) {
    // A tap always opens the app. A long press opens the menu only when there is a link to copy or
    // share.
    androidx.compose.foundation.layout.Column(
        Modifier
            .fillMaxWidth()
            // Long press opens the link menu when there is a link.
            .combinedClickable(
                onClick = onOpen,
                onLongClick = { if (rawLink.isNotBlank()) menuOpen = true },
            )
            .testTag("botmini.link.${app.shortName}"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 58.dp)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MiniAppIcon(
                name = app.name,
                icon = app.icon,
                size = 36.dp,
            )
            // The weight makes the text column take the remaining width, so the arrow stays at the
            // row's end.
            Column(Modifier.weight(1f)) {
                MiniAppTitle(
                    name = app.name,
                    verified = app.verified,
                    style = FalconType.body,
                    color = colors.textPrimary,
                )
                // The footnote is kept to one line with an ellipsis. It turns to the danger colour
                // when the app is blocked.
                Text(
                    badges,
                    style = FalconType.footnote,
                    color = if (app.isBlocked) colors.danger else colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textTertiary,
                modifier = Modifier.size(20.dp),
            )
        }
        // The divider starts at 64 dp = 16 dp padding + 36 dp icon + 12 dp gap, so it lines up
        // under the title.
        RowDivider(start = 64)
    }
    // The menu is closed by dismissal or by either item after it acts.
    FalconMenu(
        expanded = menuOpen,
        onDismiss = { menuOpen = false },
    ) {
        FalconMenuItem(
            title = stringResource(R.string.p4_link_copy),
            icon = androidx.compose.material.icons.Icons.Outlined.ContentCopy,
            onClick = {
                copyToClipboard(context, text = rawLink, label = "direct link")
                menuOpen = false
            },
            modifier = Modifier.testTag("botmini.link.copy"),
        )
        // Shares the same full link through the system chooser.
        FalconMenuItem(
            title = stringResource(R.string.p4_link_share),
            icon = androidx.compose.material.icons.Icons.Outlined.Share,
            onClick = {
                shareText(context, rawLink, chooserTitle = "Поделиться ссылкой")
                menuOpen = false
            },
            modifier = Modifier.testTag("botmini.link.share"),
        )
    }
    }
}

// Footer notes for a bot card, separated by blank lines.
@Composable 
private fun MiniAppsNotes(card: BotCard) {
    // The footer note is always present. The other lines are added only when they apply, and all
    // are joined by blank lines.
    val lines = buildList {
        add(stringResource(R.string.botapp_footer))
        // BotDates.day renders as "dd.MM" in the system zone. An unparsable newUntil gives an
        // empty string, and the line is still added.
        card.newUntil?.let { add(stringResource(R.string.botapp_new_bot, BotDates.day(it))) }
        // The hint appears only when the card has apps and its key lacks the web-app secret.
        if (!card.apps.isNullOrEmpty() && !card.keyHasWebAppSecret) add(stringResource(R.string.botapp_hash_hint))
    }.joinToString("\n\n")

    Text(text = lines, color = Falcon.colors.textSecondary, style = FalconType.footnote, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp))
}

// 菜单按钮页:编辑草稿,交给BotSubpage框架保存.
@Composable
internal fun BotMenuButtonPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    onBack: () -> Unit,
    onSaved: (BotCard) -> Unit,
) {
    // This editor keeps its draft locally and saves through setBotMenuButton; the list of apps to
    // choose from comes from the shared state.
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // answer为空时自己拉一次.
    androidx.compose.runtime.LaunchedEffect(state) {
        // Loads only when nothing is loaded, so arriving from the list page reuses its answer.
        if (state.answer == null) state.load(app, context)
    }
    val menu = card.menuButton
    // The draft starts on the stored app only for an app-type menu. Any other menu starts as the
    // default button, shown as null.
    val initialProcess = if (menu != null && menu.isApp) menu.appId else null
    // key card.id:切换BOT重置草稿,抹掉上个BOT没保存的改动.
    val selectedProcess = rememberSaveable(card.id) { mutableStateOf(initialProcess) }
    // The text draft also resets per bot and starts from the stored text, even when the menu isn't
    // app-type.
    val text = rememberSaveable(card.id) { mutableStateOf(menu?.text.orEmpty()) }
    // The error and busy flags use plain remember, so they don't survive recreation and aren't
    // keyed on the bot.
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // The length is counted in code points of the trimmed text. For example, "Open 🚀" is 7 chars
    // but 6 code points.
    val textMax = card.limits.menuTextMax
    val textLength = text.value.trim().codePointCount(0, text.value.trim().length)
    // The choices come from the loaded answer, not the card, so only the default option shows
    // until the load finishes.
    val activeApps = state.answer?.apps?.filter { it.status == "active" }.orEmpty()

    // 与卡上已保存的菜单按钮一致.
    val unchanged = selectedProcess.value == initialProcess &&
        (selectedProcess.value == null || text.value.trim() == menu?.text.orEmpty())
    // The default button is always savable. An app choice needs 1..textMax trimmed code points, so
    // "   " gives 0 and blocks saving.
    val canSave = selectedProcess.value == null || textLength in 1..textMax
    // Clears the previous error and marks the page busy before launching; the finally block clears
    // busy whether the call succeeds or fails.
    fun save() {
        error.value = null
        saving.value = true
        scope.launch {
            try {
                // Text is sent trimmed and only with an app. Choosing the default sends null for
                // both.
                val away = selectedProcess.value
                val result = app.api.setBotMenuButton(
                    card.id,
                    appId = away,
                    text = if (away == null) null else text.value.trim(),
                )
                // The updated card goes to the caller, which owns applying it elsewhere.
                onSaved(result)
            } catch (exc: Exception) {
                // Mini-app refusal codes are tried first, then the shared bot refusals.
                error.value = botAppRefusalText(context, exc)
            } finally {
                saving.value = false
            }
        }
    }

    // Saving is offered only when the draft differs from the stored button and passes canSave.
    BotSubpage(
        title = stringResource(R.string.p4_menu_button),
        dirty = !unchanged,
        canSave = canSave,
        busy = saving.value,
        onSave = ::save,
        onBack = onBack,
        tag = "botapp.menu.page",
    ) {
        Text(
            stringResource(R.string.p4_menu_hint),
            style = MaterialTheme.typography.bodySmall,
            color = BotAccent,
        )

        // selectableGroup gives the rows radio-group semantics for accessibility.
        Column(Modifier.fillMaxWidth().selectableGroup()) {
            // 第一项是默认菜单按钮(不选APP).
            MenuChoiceRow(
                selected = selectedProcess.value == null,
                onClick = { selectedProcess.value = null },
                icon = { Icon(FbIcons.MenuButton, null, Modifier.size(Dimens.IconStandard)) },
                label = stringResource(R.string.p4_menu_default),
                tag = "botapp.menu.default",
            )
            // Only "active" apps are listed. Apps that can't launch still show at half opacity and
            // ignore taps, but one already stored still shows as selected.
            activeApps.forEach { app ->
                // 不能启动的APP也照样显示,只锁点击,不藏起来.
                val ready = org.lorvavex.app.data.BotAppLaunch.canLaunch(app.id)
                MenuChoiceRow(
                    selected = selectedProcess.value == app.id,
                    onClick = { if (ready) selectedProcess.value = app.id },
                    icon = { AppMark(app.name, SkyBall, Modifier.size(Dimens.IconStandard), iconPng = app.icon) },
                    label = app.name,
                    tag = "botapp.menu.app.${app.shortName}",
                    alpha = if (ready) 1f else 0.5f,
                )
            }

            // The text field appears only for an app choice. isError flags only text over the
            // maximum; empty text is blocked through canSave.
            if (selectedProcess.value != null) {
                BrandSpacer(Dimens.SpaceCompact)
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.p4_menu_text)) },
                    singleLine = true,
                    isError = textLength > textMax,
                    supportingText = { Text("$textLength / $textMax") },
                    shape = MaterialTheme.shapes.medium,
                )
            }
        }

        // The save error stays until the next save attempt clears it.
        if (error.value != null) {
            Spacer(Modifier.height(Dimens.SpaceCompact))
            Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun MenuChoiceRow(
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    label: String,
    tag: String,
    caption: String? = null,
    alpha: Float = 1f,
    pending: Boolean = false,
) {
    // The whole row is the radio target with Role.RadioButton. The alpha layer dims everything in
    // it, the radio included.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = Dimens.SpaceCompact)
            .graphicsLayer { this.alpha = alpha },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null leaves clicks to the row, so the radio adds no separate touch target.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(Dimens.SpaceCompact))
        icon()
        Spacer(Modifier.width(Dimens.SpaceCompact))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            if (caption != null) {
                // The caption is drawn at 72% of the current content colour's alpha.
                Text(caption, style = MaterialTheme.typography.bodySmall, color = LocalContentColor.current.copy(alpha = 0.72f))
            }
        }
        // pending且已选中的行在行尾标一个等号.
        if (pending && selected && org.lorvavex.app.data.BotAppLaunch.canLaunch(null)) {
            // The marker shows only for a pending, selected row when BotAppLaunch.canLaunch(null)
            // is true.
            Text("=", style = MaterialTheme.typography.titleMedium, color = BotAccent)
        }
    }
}

@Composable
fun BotMainAppPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    onBack: () -> Unit,
    onSaved: (BotCard) -> Unit,
) {
    // Unlike the menu editor, this page reads apps only from the card and never loads the shared
    // state.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val briefs = card.apps.orEmpty()
    val active = briefs.filter { it.status == "active" }
    // The choice starts from the stored main app and resets when the bot changes.
    val choice = rememberSaveable(card.id) { mutableStateOf(card.mainAppId) }
    // The launch mode starts from the stored main app's mode, or "compact" when there is no main
    // app or it isn't in the card's list.
    val mode = rememberSaveable(card.id) { mutableStateOf(briefs.firstOrNull { it.id == card.mainAppId }?.launchMode ?: "compact") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Unsaved when the main app changed or, for a chosen app, its launch mode differs from the stored one
    val dirty = choice.value != card.mainAppId ||
        choice.value != null &&
        mode.value != (briefs.firstOrNull { it.id == choice.value }?.launchMode ?: "compact")
    // canSave is passed positionally as true, so any dirty draft can be saved. For example,
    // keeping app A while switching its stored "tall" to "fullscreen" makes the page dirty.
    // onSaved runs only for a non-null result.
    BotSubpage(
        title = stringResource(R.string.p4_main_app),
        dirty = dirty, true, busy = busy.value,
        onSave = {
            saveBotMainApp(scope, busy, choice, mode, error, card, app, state, briefs, ctx) { it?.let(onSaved) }
        },
        onBack = onBack, tag = "botmini.main.page",
    ) {
        Text(stringResource(R.string.p4_main_app_intro))
        Spacer(Modifier.height(8.dp))
        // Only active apps are listed, and no row sets the choice back to null.
        if (active.isEmpty()) {
            Text(stringResource(R.string.p4_noapps), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Choosing another app keeps the current mode draft as it is. For example, picking B
            // after A's "tall" leaves "tall" selected for B.
            active.forEach { brief ->
                Row(
                    Modifier.fillMaxWidth().clickable { choice.value = brief.id }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both the row and the radio set the same choice.
                    RadioButton(selected = choice.value == brief.id, onClick = { choice.value = brief.id })
                    Text(brief.name, fontWeight = FontWeight.Medium)
                }
                if (choice.value == brief.id) {
                    Column(Modifier.padding(start = 48.dp)) {
                        Text(stringResource(R.string.p4_launch_mode), style = MaterialTheme.typography.labelMedium)
                        // The chips scroll sideways so all three fit on narrow screens.
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // The three launch-mode values stored in mode, each paired with its
                            // label.
                            listOf("compact" to R.string.p4_compact, "tall" to R.string.p4_tall,
                                "fullscreen" to R.string.p4_fullscreen).forEach { (value, label) ->
                                FilterChip(
                                    selected = mode.value == value, onClick = { mode.value = value },
                                    label = { Text(stringResource(label)) },
                                    modifier = Modifier.padding(horizontal = 4.dp).testTag("botmini.mode.$value"),
                                )
                            }
                        }
                    }
                }
            }
        }
        // The save error shows under the list until the next attempt replaces it.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun BotAppMissing(title: String, state: BotAppsState, app: AppContainer, onBack: () -> Unit) {
    // Reached when an app id can't be resolved; the state is loaded here if empty.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Load once when nothing has been fetched yet
    androidx.compose.runtime.LaunchedEffect(state) { if (state.answer == null) state.load(app, context) }
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        SettingsTopBar(title = title, onBack = onBack)
        // The order matters. A failure with no answer shows that failure, no answer shows loading,
        // and a loaded answer reaching here means the app isn't in it, so not-found is shown with
        // a retry that reloads.
        when {
            state.answer == null && state.failure != null ->
                ErrorBlock(text = state.failure!!, onRetry = { state.load(app, context) })
            state.answer == null -> LoadingCenter()
            else -> ErrorBlock(
                text = stringResource(R.string.miniapp_err_app_not_found),
                onRetry = { state.load(app, context) },
            )
        }
    }
}
