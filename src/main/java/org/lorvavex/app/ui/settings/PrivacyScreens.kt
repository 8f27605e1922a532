/*
 * Compose screens for privacy settings: the main privacy list, an editor for one privacy rule, and
 * a picker for deleting the account after a period away. The main screen fetches fresh rules from
 * container.api and merges them into PrivacyCache. Both the list and the editor collect
 * PrivacyCache.rules, so a change written to the cache shows on both at once. The editor writes
 * the new value to the cache first, then launches updatePrivacyRule with the edited rule and the
 * rule it replaced. Navigation goes through tab.push with route strings, and account-level values
 * come from container.me.
 */
package org.lorvavex.app.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.Routes
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.PrivacyRule
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.LocalTabContext

/** Значение правила ([PrivacyRule.value]) → подпись. */
@StringRes
private fun valueRes(value: String): Int = when (value) {
    "contacts" -> R.string.privacy_contacts
    "nobody" -> R.string.privacy_nobody
    else -> R.string.privacy_everybody
}

/** Главная «Приватность»: две секции правил + «Удаление аккаунта».
 * Пикер мини-аппов и «Данные и память». Значения — текущие правила; загружаются
 * свежими и кэшируются. */
@Composable
fun PrivacyScreen(
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val tab = LocalTabContext.current
    // Rules are keyed by PrivacyItem.key. An item with no cached entry gets null, and
    // PrivacyRuleRow then falls back to the item's default.
    val rules by PrivacyCache.rules.collectAsState()
    val me by container.me.collectAsState()
    val hasMiniApps by BotsSupport.miniapps.collectAsState()
    // Keyed on Unit, this runs once each time the screen enters composition. Any failure is
    // swallowed by runCatching, so the rows keep showing whatever is already cached. Only a
    // successful result is merged in with putAll.
    LaunchedEffect(Unit) {
        runCatching { container.api.privacyRules() }.onSuccess { PrivacyCache.putAll(it) }
    }
    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.privacy_title), onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item(key = "see") {
                SettingsGroup(header = stringResource(R.string.privacy_section_see)) {
                    // Comparing the index with lastIndex turns off the divider under the final row
                    // of the group.
                    PrivacyItem.see.forEachIndexed { i, item ->
                        PrivacyRuleRow(item, rules[item.key], i == PrivacyItem.see.lastIndex) {
                            tab.push(SettingsRoutes.privacy(item.key))
                        }
                    }
                }
            }
            item(key = "can") {
                SettingsGroup(
                    header = stringResource(R.string.privacy_section_can),
                    footer = stringResource(R.string.privacy_can_footer),
                ) {
                    PrivacyItem.can.forEachIndexed { i, item ->
                        // «Прямое соединение» → отдельный экран настройки;
                        // остальные правила ведут на обычный редактор правила.
                        PrivacyRuleRow(item, rules[item.key], i == PrivacyItem.can.lastIndex) {
                            // The P2P item opens the dedicated "call-connection" route. Every
                            // other item opens the generic rule editor for its key.
                            tab.push(
                                if (item == PrivacyItem.P2P) "call-connection"
                                else SettingsRoutes.privacy(item.key)
                            )
                        }
                    }
                }
            }
            // «Мини-приложения» в «Приватности» — только при наличии у вас мини-аппов.
            if (hasMiniApps) item(key = "miniapps") {
                // This group exists only while BotsSupport.miniapps is true. Because the flow is
                // collected as state, the row appears or disappears when that value changes.
                SettingsGroup {
                    SettingsRow(
                        title = stringResource(R.string.miniapp_section),
                        icon = Icons.Outlined.Apps,
                        tint = SettingsTint.privacy,
                        modifier = Modifier.testTag("privacy.miniapps"),
                        onClick = { tab.push("mini-apps") },
                        showDivider = false,
                    )
                }
            }
            item(key = "account") {
                SettingsGroup(header = stringResource(R.string.privacy_section_account)) {
                    // The value stays null until container.me has emitted a user. After that,
                    // awayValue turns deleteIfAwayDays into a label.
                    SettingsRow(
                        title = stringResource(R.string.away_row),
                        icon = Icons.Outlined.HourglassEmpty,
                        tint = SettingsTint.privacy,
                        value = me?.let { awayValue(it.deleteIfAwayDays) },
                        trailing = RowTrailing.Chevron,
                        modifier = Modifier.testTag("privacy.awayDeletion"),
                        onClick = { tab.push("away-deletion") },
                    )
                    SettingsRow(
                        title = stringResource(R.string.privacy_data),
                        icon = Icons.Outlined.Inbox,
                        tint = SettingsTint.privacy,
                        modifier = Modifier.testTag("privacy.data"),
                        onClick = { tab.push("data-settings") },
                        showDivider = false,
                    )
                }
            }
        }
    }
}

/** Строка правила → push полного редактора правила. Показывает подпись выбранного
 * значения и число исключений. */
@Composable
private fun PrivacyRuleRow(
    item: PrivacyItem,
    rule: PrivacyRule?,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // With no cached rule, the label and the counts are built from item.default and zero
    // exceptions.
    val value = rule?.value ?: item.default
    // Counts users and chats together. For example, two users plus one chat in the always lists
    // gives 3.
    val always = (rule?.always?.size ?: 0) + (rule?.alwaysChats?.size ?: 0)
    val never = (rule?.never?.size ?: 0) + (rule?.neverChats?.size ?: 0)
    // «Прямое соединение» — особый формат значения.
    val cc = if (item == PrivacyItem.P2P) CallConnectionChoice.of(value) else null
    // P2P uses the call-connection label when CallConnectionChoice.of recognises the value. If it
    // returns null, the value is labelled like an ordinary rule value.
    val base = stringResource(if (cc != null) callConnectionValueRes(cc) else valueRes(value))
    // Counts are appended only when at least one list is non-empty. For example, always = 3 and
    // never = 0 gives the exceptions format with base, 3 and 0.
    val label = if (always > 0 || never > 0) {
        stringResource(R.string.privacy_value_exceptions, base, always, never)
    } else {
        base
    }
    SettingsRow(
        title = stringResource(item.titleRes),
        icon = item.icon,
        tint = SettingsTint.privacy,
        value = label,
        trailing = RowTrailing.Chevron,
        showDivider = !isLast,
        modifier = Modifier.testTag("privacy.${item.key}"),
        onClick = onClick,
    )
}

/** Общий экран редактирования правила приватности: выбор значения +
 * исключения «всегда/никогда показывать». Правило и его список чатов — из
 * [PrivacyCache]; выбор значения сохраняется сразу ([savePrivacyRule]), списки
 * исключений правятся в [ExceptionPickerScreen].
 * «Прямое соединение» ([PrivacyItem.P2P]) делегируется [CallConnectionScreen]. */
@Composable
fun PrivacyItemScreen(
    container: AppContainer,
    key: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key is fixed for the screen's lifetime, so this early return always takes the same
    // branch. CallConnectionScreen then owns the whole P2P screen.
    if (key == PrivacyItem.P2P.key) {
        CallConnectionScreen(container, onBack, modifier)
        return
    }
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val item = PrivacyItem.of(key)
    val rules by PrivacyCache.rules.collectAsState()
    val tab = LocalTabContext.current
    // An unknown key renders only the top bar with the general privacy title.
    if (item == null) {
        Column(modifier.fillMaxSize().background(colors.surface)) {
            SettingsTopBar(stringResource(R.string.privacy_title), onBack = onBack)
        }
        return
    }
    // Without a cached rule, a rule built from item.default alone is shown. The exception rows
    // take their counts from its lists.
    val rule = rules[key] ?: PrivacyRule(item.default)
    // Варианты значения: «Никто» убран, где недопустим.
    val values = if (item.noNobody) listOf("everybody", "contacts")
    else listOf("everybody", "contacts", "nobody")
    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(item.titleRes), onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item(key = "options") {
                SettingsGroup(
                    header = stringResource(item.questionRes),
                    footer = stringResource(item.footerRes),
                ) {
                    // A row is selected when its value equals rule.value. Picking the value that
                    // is already selected does nothing.
                    values.forEachIndexed { i, value ->
                        ChoiceRow(
                            title = stringResource(valueRes(value)),
                            selected = rule.value == value,
                            showDivider = i < values.lastIndex,
                            onPick = {
                                if (value != rule.value) {
                                    // copy keeps the rule's exception lists and changes only the
                                    // value.
                                    val next = rule.copy(value = value)
                                    // The pre-edit cached rule is read before the cache is
                                    // overwritten. It may be null when nothing was cached, and it
                                    // is passed along with the new rule.
                                    val prev = rules[key]
                                    PrivacyCache.put(key, next) // оптимистично
                                    // The coroutine runs in this composable's scope, which is
                                    // cancelled when the screen leaves composition.
                                    scope.launch { updatePrivacyRule(container, key, next, prev, context) }
                                }
                            },
                        )
                    }
                }
            }
            // Each exceptions row shows its count and opens that list's picker.
            item(key = "exceptions") {
                SettingsGroup(footer = stringResource(R.string.privacy_exceptions_footer)) {
                    // The row value is the combined user and chat count as text. For example, 2
                    // users and 1 chat shows "3".
                    SettingsRow(
                        title = stringResource(R.string.privacy_always_show),
                        icon = Icons.Outlined.CheckCircleOutline,
                        tint = SettingsTint.privacy,
                        onClick = { tab.push(Routes.privacyExceptions(key, true)) },
                        value = (rule.always.size + rule.alwaysChats.size).toString(),
                    )
                    SettingsRow(
                        title = stringResource(R.string.privacy_never_show),
                        icon = Icons.Outlined.Block,
                        tint = SettingsTint.privacy,
                        onClick = { tab.push(Routes.privacyExceptions(key, false)) },
                        value = (rule.never.size + rule.neverChats.size).toString(),
                        showDivider = false,
                    )
                }
            }
        }
    }
}

/** «Если не был(а) в сети» — автоудаление аккаунта по неактивности. Значение —
 * чек-лист периодов. */
@Composable
fun AwayDeletionScreen(
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Selection follows container.me, so the checked row only moves once the user flow emits an
    // updated deleteIfAwayDays.
    val me by container.me.collectAsState()
    // null == «Никогда» (deleteIfAwayDays = 0 либо не задано).
    val current = me?.deleteIfAwayDays
    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.away_title), onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item(key = "away") {
                SettingsGroup(
                    header = stringResource(R.string.away_header),
                    footer = stringResource(R.string.away_footer),
                ) {
                    // Null and 0 both count as "never" on either side of the comparison. For
                    // example, current null matches an option of 0, and current 0 matches a null
                    // option. Every pick launches setAwayDeletion with the chosen option, even
                    // when it is already selected.
                    awayOptions.forEachIndexed { i, days ->
                        ChoiceRow(
                            title = awayTitle(days),
                            selected = (current ?: 0) == (days ?: 0),
                            showDivider = i < awayOptions.lastIndex,
                            onPick = { scope.launch { setAwayDeletion(container, days, context) } },
                        )
                    }
                }
            }
        }
    }
}

/** Подпись периода автоудаления. */
@Composable
private fun awayTitle(days: Int?): String = when (val label = awayLabel(days)) {
    // awayLabel sorts the days into Never, Months or Years. The count is used both to select the
    // plural form and as its format argument.
    AwayLabel.Never -> stringResource(R.string.away_never)
    is AwayLabel.Months -> pluralStringResource(R.plurals.away_months, label.count, label.count)
    is AwayLabel.Years -> pluralStringResource(R.plurals.away_years, label.count, label.count)
}

/**
 * Gives the summary text for the main screen's row: the "never" string when awayLabel reports
 * Never, otherwise the same period title the picker shows.
 */
@Composable
private fun awayValue(days: Int?): String =
    if (awayLabel(days) == AwayLabel.Never) stringResource(R.string.away_never) else awayTitle(days)
