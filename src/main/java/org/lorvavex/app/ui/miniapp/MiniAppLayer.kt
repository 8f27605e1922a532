/*
 * Compose overlay for the container's mini-app host: MiniAppLayer reads and writes state on
 * app.miniApps, pushing the theme, screen width and navigator into it, and draws the open
 * session's sheet, a launching veil, the consent sheet, the switch and outdated-WebView alerts,
 * and then the session's current dialog. MiniAppDialogs turns each MiniAppDialog variant into a
 * FalconAlert, a native popup or a dedicated sheet, and sends the user's answer back through the
 * dialog's own callback or through the session. MiniAppPopup draws host popups and JS
 * alert/confirm panels. While the layer is covered, only the sheet stays drawn, and back handling
 * is turned off.
 */
package org.lorvavex.app.ui.miniapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.miniapp.MiniAppDialog
import org.lorvavex.app.miniapp.MiniAppNavigator
import org.lorvavex.app.miniapp.MiniAppPolicy
import org.lorvavex.app.miniapp.MiniAppSession
import org.lorvavex.app.ui.common.FalconAlert

/**
 * Mini-app overlay: renders the host sheet, the launching veil, the consent sheet,
 * dialogs and the switch/outdated notices for the container's mini-app host.
 */
@Composable
fun MiniAppLayer(app: AppContainer, covered: Boolean, navigator: MiniAppNavigator) {
    val miniApps = app.miniApps
    val dark = Falcon.colors.isDark
    // Keyed on dark, so the host gets the theme on first composition and again only when the theme
    // flips.
    LaunchedEffect(dark) { miniApps.dark = dark }
    val configuration = LocalConfiguration.current
    // Assigned on every recomposition rather than in an effect, so the host always holds the
    // current width, including after a rotation.
    miniApps.screenWidthDp = configuration.screenWidthDp
    // The navigator is bound while this layer is mounted, and dropped on dispose only
    // when it is still this same navigator, so a newer binding is not cleared.
    DisposableEffect(miniApps, navigator) {
        miniApps.navigator = navigator
        onDispose { if (miniApps.navigator === navigator) miniApps.navigator = null }
    }
    // A minimized session counts as absent here: no sheet, no back handler and, because the dialog
    // below is read from this value, no dialogs.
    val session = miniApps.session?.takeUnless { miniApps.minimized }
    Box(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
        if (session != null) {
            MiniAppSheet(session)
            // Disabled while covered, so back presses go to other handlers instead of the
            // mini-app.
            BackHandler(enabled = !covered) { miniApps.onBack() }
        }
        // The veil holds touches while a launch is finishing.
        if (!covered && miniApps.launching) LaunchingVeil()
    }
    // Everything after this point is skipped while covered; the sheet drawn above stays composed.
    if (covered) return
    // The consent sheet is shown while a consent request is pending; busy mirrors the host's
    // consenting flag while the answer is in progress.
    miniApps.consent?.let { request ->
        MiniAppConsentSheet(
            card = request.app,
            busy = miniApps.consenting,
            onAllow = miniApps::allowConsent,
            onCancel = miniApps::declineConsent,
            onOpenPolicy = { navigator.openExternal(it) },
        )
    }
    miniApps.switchAsk?.let { ask ->
        val target = ask.nextName ?: ask.request.short ?: ask.request.bot.orEmpty()
        // Dismissing declines the switch with confirmSwitch(false); the confirm button calls
        // confirmSwitch(true).
        FalconAlert(
            stringResource(R.string.miniapp_switch_title, ask.currentName, target),
            { miniApps.confirmSwitch(false) },
            Modifier.miniTag("miniapp.switch"),
            confirmLabel = stringResource(R.string.miniapp_close_confirm),
            onConfirm = { miniApps.confirmSwitch(true) },
        )
    }
    // This notice has only a dismiss action, which clears the host flag so the alert goes away.
    if (miniApps.webViewOutdated) {
        FalconAlert(
            stringResource(R.string.miniapp_webview_old),
            { miniApps.webViewOutdated = false },
            Modifier.miniTag("miniapp.webview.old"),
        )
    }
    // The dialog comes from the visible session only, so dialogs of a minimized session wait until
    // it is shown again.
    val dialog = session?.dialog
    if (session != null && dialog != null) MiniAppDialogs(app, session, dialog)
}

/**
 * Swallows touches and shows a small spinner over a dimmed backdrop while a launch
 * is finishing.
 */
@Composable
private fun LaunchingVeil() {
    // The backdrop is black at 25% alpha, with a 64dp rounded card centered on it.
    val colors = Falcon.colors
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.25f))
            .pointerInput(Unit) { /* swallow */ }
            .testTag("miniapp.launching"),
        contentAlignment = Alignment.Center,
    ) {
        // The card uses the secondary surface color so it stands out from the dimmed backdrop.
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surfaceSecondary),
            contentAlignment = Alignment.Center,
        ) {
            // A 24dp spinner in the accent color with a 2dp stroke sits in the middle of the card.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Routes each dialog variant to its UI. For JS alerts, any answer calls done, including the null
 * sent on dismiss. For JS confirm, only the "ok" id answers true, so a dismiss counts as cancel.
 * Link, write-access and switch-style alerts answer false on dismiss and true on confirm.
 */
@Composable
private fun MiniAppDialogs(app: AppContainer, session: MiniAppSession, dialog: MiniAppDialog) {
    // The app name appears in the link text and in the close, clear and block titles.
    val name = session.app.name
    // Popup buttons of type "close", "ok" or "cancel" get localized labels; any other type keeps
    // its own text. Only "destructive" is drawn in the danger color, and every type except
    // "cancel" and "close" is bold. For example, "ok" is shown as bold, localized OK in the accent
    // color, and "cancel" as normal-weight Cancel.
    when (dialog) {
        is MiniAppDialog.Popup -> MiniAppPopup(
            session = session,
            title = dialog.popup.title,
            message = dialog.popup.message,
            buttons = dialog.popup.buttons.map { button ->
                PopupChoice(
                    id = button.id,
                    text = when (button.type) {
                        "close" -> stringResource(R.string.miniapp_popup_close)
                        "ok" -> stringResource(R.string.miniapp_popup_ok)
                        "cancel" -> stringResource(R.string.miniapp_popup_cancel)
                        else -> button.text
                    },
                    destructive = button.type == "destructive",
                    bold = button.type != "cancel" && button.type != "close",
                )
            },
            onChoice = dialog.answer,
        )

        is MiniAppDialog.JsAlert -> MiniAppPopup(
            session = session,
            title = "",
            message = dialog.message,
            buttons = listOf(PopupChoice("ok", stringResource(R.string.miniapp_popup_ok), bold = true)),
            onChoice = { dialog.done() },
        )

        is MiniAppDialog.JsConfirm -> MiniAppPopup(
            session = session,
            title = "",
            message = dialog.message,
            buttons = listOf(
                PopupChoice("ok", stringResource(R.string.miniapp_popup_ok), bold = true),
                PopupChoice("cancel", stringResource(R.string.miniapp_popup_cancel)),
            ),
            onChoice = { dialog.answer(it == "ok") },
        )

        is MiniAppDialog.OpenLink -> FalconAlert(
            stringResource(R.string.miniapp_link_title),
            { dialog.answer(false) },
            Modifier.miniTag("miniapp.link.confirm"),
            message = stringResource(R.string.miniapp_link_text, name, dialog.host),
            confirmLabel = stringResource(R.string.miniapp_link_open),
            onConfirm = { dialog.answer(true) },
        )

        // Closing is answered through the session rather than a dialog callback. Dismissing means
        // stay (false), and the destructive confirm button closes.
        MiniAppDialog.ConfirmClose -> FalconAlert(
            stringResource(R.string.miniapp_close_title, name),
            { session.confirmClose(false) },
            Modifier.miniTag("miniapp.close.confirm"),
            message = stringResource(R.string.miniapp_close_text),
            confirmLabel = stringResource(R.string.miniapp_close_confirm),
            onConfirm = { session.confirmClose(true) },
            destructive = true,
            dismissTitle = stringResource(R.string.miniapp_close_stay),
        )

        is MiniAppDialog.WriteAccess -> FalconAlert(
            stringResource(R.string.miniapp_write_title, session.app.bot.username),
            { dialog.answer(false) },
            Modifier.miniTag("miniapp.write"),
            message = stringResource(R.string.miniapp_write_text),
            confirmLabel = stringResource(R.string.miniapp_write_allow),
            onConfirm = { dialog.answer(true) },
            dismissTitle = stringResource(R.string.miniapp_write_later),
        )

        is MiniAppDialog.Share -> MiniAppSharePicker(app, session, dialog)

        // Here dismissing only clears the dialog through the session; confirming calls clearData
        // on the session.
        MiniAppDialog.ClearData -> FalconAlert(
            stringResource(R.string.miniapp_clear_title, name),
            { session.dismissDialog() },
            Modifier.miniTag("miniapp.clear.confirm"),
            message = stringResource(R.string.miniapp_clear_text),
            confirmLabel = stringResource(R.string.miniapp_clear_confirm),
            onConfirm = session::clearData,
            destructive = true,
        )

        // Follows the same pattern as ClearData: a dismiss clears the dialog, and a confirm calls
        // block on the session.
        MiniAppDialog.Block -> FalconAlert(
            stringResource(R.string.miniapp_block_title, name),
            { session.dismissDialog() },
            Modifier.miniTag("miniapp.block.confirm"),
            message = stringResource(R.string.miniapp_block_text),
            confirmLabel = stringResource(R.string.miniapp_block_confirm),
            onConfirm = session::block,
            destructive = true,
        )

        // Report and Permissions have no alert of their own and are handed to full sheets that
        // take the container and session.
        MiniAppDialog.Report -> MiniAppReportSheet(app, session)

        MiniAppDialog.Permissions -> MiniAppAppPermissionsSheet(app, session)
    }
}

/**
 * Native rendering of mini-app popups and JS alert/confirm panels: title, message
 * and vertical buttons, with the app's name and domain shown above the text.
 * Dismissing the dialog answers with `null`.
 */
@Composable
private fun MiniAppPopup(
    session: MiniAppSession,
    title: String,
    message: String,
    buttons: List<PopupChoice>,
    onChoice: (String?) -> Unit,
) {
    val colors = Falcon.colors
    // Tapping outside or pressing back sends a null choice, which callers read as dismissal.
    Dialog(onDismissRequest = { onChoice(null) }) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(colors.surfaceSecondary)
                .padding(top = 18.dp)
                .miniTag("miniapp.popup"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each popup starts with the app's name and domain, so the user can see which mini-app
            // asked.
            Text(
                "${session.app.name} · ${session.app.domain}",
                Modifier.padding(horizontal = 20.dp).testTag("miniapp.popup.origin"),
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
            )
            // The body is capped at 320dp and scrolls, so a long message cannot push the buttons
            // off the dialog.
            Column(
                Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Blank titles are skipped, and the JS panels always pass "", so those panels show
                // only the message.
                if (title.isNotBlank()) {
                    Text(
                        title,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                        color = colors.textPrimary,
                        textAlign = TextAlign.Center,
                    )
                }
                Text(
                    message,
                    Modifier.miniTag("miniapp.popup.message"),
                    style = TextStyle(fontSize = 15.sp),
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                )
            }
            // Adds a gap between the scrolling body and the first divider.
            Spacer(Modifier.height(6.dp))
            // Buttons stack vertically, and each has a hairline divider above it. A tap reports
            // the button's id, and the test tag is built from that same id, so ids should be
            // unique within one popup. Labels are cut to a single line.
            buttons.forEach { button ->
                HorizontalDivider(thickness = 0.5.dp, color = colors.chatsDivider)
                // Clicks are wired before padding is applied, so the whole padded row is the touch
                // target.
                Text(
                    button.text,
                    Modifier
                        .fillMaxWidth()
                        .clickable { onChoice(button.id) }
                        .padding(vertical = 13.dp)
                        .testTag("miniapp.popup.button.${button.id}"),
                    style = TextStyle(
                        fontSize = 17.sp,
                        fontWeight = if (button.bold) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                    color = if (button.destructive) colors.danger else colors.accent,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Turning on testTagsAsResourceId exposes the test tag as a view resource id, so UI tests outside
 * Compose can find the node.
 */
fun Modifier.miniTag(tag: String): Modifier = semantics { testTagsAsResourceId = true }.testTag(tag)

/**
 * Whether [url] may be opened as an external link, as decided by [MiniAppPolicy].
 */
internal fun isExternalLink(url: String): Boolean = MiniAppPolicy.externalLinkAllowed(url)
