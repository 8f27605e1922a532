/*
 * Shows one bot's event log as a settings sub-page. The main composable loads entries through
 * `app.api.myBotLog` in a `LaunchedEffect` and keeps the list and an error text in remembered
 * state. From that state it shows one of four views: an error with retry, loading, an empty
 * message, or one grouped list. Each entry is drawn by `BotLogRow`, which gets its title from
 * `BotRules`, its detail from `logDetailText` and its meta line from `logSubtitle`. Retry
 * increments a counter that is a key of the effect, so the fetch runs again.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotLogEntry
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.myBotLog
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Экран журнала событий бота — sub-page настроек. Разбор записей — в
 * [org.lorvavex.app.data.BotRules]; здесь только отрисовка и загрузка.
 */
@Composable
fun BotLogPage(
    app: AppContainer,
    card: BotCard,
    onBack: () -> Unit,
) {
    // The context is read here, during composition, because the coroutine in the effect below
    // cannot read composition locals, and it needs the context to build the error text.
    val context = LocalContext.current

    // Журнал загружается заново при смене бота или по счётчику повторов
    // после ошибки.
    val entries = remember(card.id) { mutableStateOf<List<BotLogEntry>?>(null) }
    val failure = remember(card.id) { mutableStateOf<String?>(null) }
    // This counter is not keyed to `card.id`, so it keeps its value across bot changes. Only
    // changes to it matter, since it serves solely as a restart key for the effect.
    val attempt = remember { mutableIntStateOf(0) }
    LaunchedEffect(card.id, attempt.intValue) {
        // On success, both the list and the error are set. On failure, only the error is set, so a
        // retry leaves the old error on screen until the new fetch finishes.
        runCatching { app.api.myBotLog(card.id) }
            .onSuccess {
                entries.value = it
                failure.value = null
            }
            .onFailure { failure.value = botRefusalText(context, it) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Falcon.colors.surface)
            .testTag("botlog.screen"),
    ) {
        SettingsTopBar(title = stringResource(R.string.p4_log), onBack = onBack)

        // The order of the branches matters. If the `null` check came first, a failed load would
        // show the loading spinner forever instead of the error.
        when {
            // Ошибка без загруженных данных — это не «пустой журнал».
            entries.value == null && failure.value != null -> ErrorBlock(
                text = failure.value!!,
                onRetry = { attempt.intValue++ },
            )
            entries.value == null -> LoadingCenter()
            // An empty list from the server gets its own message, so it is not confused with
            // loading or failure.
            entries.value!!.isEmpty() -> Text(
                text = stringResource(R.string.p4_log_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 40.dp)
                    .testTag("botlog.empty"),
                color = Falcon.colors.textSecondary,
                textAlign = TextAlign.Center,
                style = FalconType.subheadline,
            )
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                // The whole log sits in one item with a fixed key, so the group is composed as a
                // single block rather than lazily per entry.
                item(key = "group") {
                    SettingsGroup {
                        // `last` is true only for the final entry. That row draws no divider, so
                        // the group does not end with a line.
                        entries.value!!.forEachIndexed { index, entry ->
                            BotLogRow(
                                index = index,
                                entry = entry,
                                last = index == entries.value!!.lastIndex,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Строка события: заголовок-событие, деталь и мета-подпись. */
@Composable
private fun BotLogRow(index: Int, entry: BotLogEntry, last: Boolean) {
    val p = Falcon.colors
    val context = LocalContext.current
    val event = BotRules.logTitle(entry)
    val detail = logDetailText(context, BotRules.logDetail(entry.detail))
    // Merging descendants lets accessibility services read the title, detail and subtitle as one
    // row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .testTag("botlog.row.$index"),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight with `fill = false` sizes the title after the detail, so the title takes
                // only the leftover width and wraps when the detail is long.
                Text(
                    text = event,
                    modifier = Modifier.weight(1f, fill = false),
                    color = p.textPrimary,
                    style = FalconType.body.copy(fontSize = 15.sp),
                )
                if (detail != null) {
                    // Хвост, начинающийся с «…», — моноширинным шрифтом.
                    val tail = detail.startsWith("…")
                    Text(
                        text = detail,
                        color = p.textSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = if (tail) {
                            TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                        } else {
                            FalconType.footnote
                        },
                    )
                }
            }
            Text(
                text = logSubtitle(context, entry),
                color = p.textTertiary,
                style = FalconType.caption1,
            )
        }
        // The divider indent of 16 matches the row's horizontal padding.
        if (!last) RowDivider(16)
    }
}

/**
 * Мета-подпись под событием через точку-разделитель: «когда · канал · город».
 * Отсутствующие части опускаются; `via` не из списка — канал опущен.
 */
fun logSubtitle(context: Context, entry: BotLogEntry): String = listOf(
    BotDates.dayTime(entry.at).ifBlank { null },
    when (BotRules.logVia(entry.via)) {
        // An unrecognised `via` value is parsed to `null` and then dropped by `filterNotNull`. For
        // example, a time of "12:30", a via of Page and a `null` city give "12:30 · " followed by
        // the Page string.
        null -> null
        BotRules.LogVia.App -> context.getString(R.string.p4_log_via_app)
        BotRules.LogVia.Page -> context.getString(R.string.p4_log_via_page)
        BotRules.LogVia.Nest -> context.getString(R.string.p4_log_via_nest)
        BotRules.LogVia.Api -> context.getString(R.string.p4_log_via_api)
    },
    entry.city?.takeIf { it.isNotBlank() },
).filterNotNull().joinToString(" · ")

/**
 * Текст детали строки журнала: хвост показываем как есть, известные причины —
 * строками ресурсов, неизвестные опускаем.
 */
private fun logDetailText(context: Context, detail: BotRules.LogDetail?): String? = when (detail) {
    // With no detail, or with a reason key outside the four below, the function returns `null`,
    // and the row shows only its title and subtitle.
    null -> null
    is BotRules.LogDetail.Tail -> detail.text
    is BotRules.LogDetail.Reason -> when (detail.key) {
        "owner" -> context.getString(R.string.p4_log_owner)
        "reissue" -> context.getString(R.string.p4_log_reissue)
        "leak_message" -> context.getString(R.string.p4_log_leak)
        "bot_deleted" -> context.getString(R.string.p4_log_bot_deleted)
        else -> null
    }
}
