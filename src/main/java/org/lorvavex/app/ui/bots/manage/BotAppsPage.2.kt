package org.lorvavex.app.ui.bots.manage

import android.content.Context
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
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.OwnerAppsAnswer
import org.lorvavex.app.data.P4Rules
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.ErrorBlock

/**
 * One tint is shared by every card on this page.
 */
private val AppsTint = Color(0xFFC9A24E)

/**
 * A mini-app create/edit/delete/reorder refusal → one readable line. A [BotManageException]
 * carries the typed `code`; map that first (a few carry the offending `host` or the count
 * cap). Anything without a code falls to the shared [botRefusalText].
 */
fun botAppRefusalText(context: Context, error: Throwable): String {
    // A code is present only when the error is a BotManageException, so the cast on the next line
    // cannot fail.
    val code = (error as? BotManageException)?.code
    if (code != null) {
        val refusal = (error as BotManageException).refusal
        val mapped = botAppErrorText(context, code, host = refusal.host, limit = refusal.limit)
        // A null result means the mini-app map does not own this code, so it falls through to the
        // shared refusal text.
        if (mapped != null) return mapped
    }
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
    onOpenApp: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the state object, so loading reruns only when a different state instance is passed
    // in, not on every recomposition.
    LaunchedEffect(state) { state.load(app, context) }
    val isActive = card.isActive
    BotSubpage(stringResource(R.string.p4_row_apps), false, false, false, {}, onBack, "botmini.screen", false) {
        BotSubpageHeader(
            title = stringResource(R.string.p4_row_apps),
            blurb = stringResource(R.string.p4_apps_text),
            anchorUrl = P4Rules.Anchor.MiniApps,
            icon = Icons.Outlined.Apps,
        )
        // The menu and main-button rows depend only on the card, so they render before and
        // regardless of the apps load.
        MenuAndMainRows(card, isActive, onPage)
        val answer = state.answer
        // The error block shows only while there is no answer yet; once an answer exists, a later
        // failure leaves the last answer on screen.
        if (answer == null && state.failure != null) {
            // Retry calls the same load directly, outside the LaunchedEffect key.
            ErrorBlock(state.failure!!, { state.load(app, context) })
        } else if (answer == null) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Falcon.colors.accent, strokeWidth = 2.dp)
            }
        } else {
            DirectLinks(answer, isActive, onOpenApp)
        }
        // The notes come after all three load outcomes, so they are shown while loading, on error
        // and with data.
        MiniAppsNotes(card)
    }
}

/** Your direct-link mini apps — each a card opening the editor. Empty with a supported
 *  API: a clear "no mini apps yet". Empty otherwise: "coming soon" plus the
 *  "add apps in @BotFather" guide. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun DirectLinks(
    answer: OwnerAppsAnswer,
    isActive: Boolean,
    onOpenApp: (String) -> Unit,
) {
    val apps = answer.items
    when {
        // An active bot with zero apps takes this branch and draws no card, so the two empty-state
        // cards below appear only for an inactive bot with no apps.
        apps.isNotEmpty() || isActive -> {
            apps.forEach { app ->
                BotNavCard(
                    icon = Icons.Outlined.OpenInNew,
                    title = app.name,
                    summary = app.url,
                    tag = stringResource(
                        when (app.status) {
                            // Only Active and BotInactive have their own tag; every other status
                            // is shown as under review.
                            org.lorvavex.app.data.P4Status.Active -> R.string.botapp_status_active
                            org.lorvavex.app.data.P4Status.BotInactive -> R.string.miniapps_status_stopped
                            else -> R.string.miniapps_status_review
                        },
                    ),
                    onClick = { onOpenApp(app.name) }.takeIf { !apps.isEmpty() || isActive },
                )
            }
        }
        // The list is empty, the bot is inactive, and the answer reports support: show the plain
        // "none yet" card.
        answer.supported -> BotSubpageCard(tint = AppsTint) {
            Text(stringResource(R.string.miniapps_none_title), style = Falcon.typography.bodyMedium, color = Falcon.colors.textPrimary)
            Text(stringResource(R.string.miniapps_none_text), style = Falcon.typography.bodySmall, color = Falcon.colors.textSecondary)
        }
        else -> BotSubpageCard(icon = Icons.Outlined.RocketLaunch, chip = stringResource(R.string.miniapps_pending_title), tint = AppsTint) {
            Text(stringResource(R.string.miniapps_pending_title), style = Falcon.typography.titleSmall, color = Falcon.colors.textPrimary)
            Text(stringResource(R.string.miniapps_pending_long), style = Falcon.typography.bodySmall, color = Falcon.colors.textSecondary)
            Text(stringResource(R.string.miniapps_create_how), style = Falcon.typography.bodySmall, color = Falcon.colors.textSecondary)
        }
    }
}

/**
 * The limit notes, shown regardless of activity — these are rules, not state.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun MiniAppsNotes(card: BotCard) {
    val manualLimit = stringResource(R.string.miniapps_limit_manual)
    val reviewLimit = stringResource(R.string.miniapps_limit_review)
    // Both limit lines are joined with a single space into one blurb.
    BotSubpageCard(
        title = stringResource(R.string.p4_miniapps_notes_title),
        blurb = "$manualLimit $reviewLimit",
        tint = AppsTint,
    )
}
