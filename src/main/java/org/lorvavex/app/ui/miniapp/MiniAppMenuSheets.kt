/*
 * Renders the bottom sheets opened from a mini app's menu. One sheet lets the user pick a report
 * reason and send it. The other lists the app's granted permissions, each with a revoke action.
 * Each sheet keeps its own busy flag in remembered state and runs its server call in a coroutine
 * tied to the composition. A failed call shows a notice through Notices, and PermissionLine draws
 * each permission row.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.miniAppReport
import org.lorvavex.app.data.miniAppRevoke
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.miniapp.MiniAppSession
import org.lorvavex.app.ui.common.Notices

/**
 * Ordered pairs of a reason code sent to the server and the string resource shown as its label.
 * The first pair is the default selection, and each code also builds a row test tag such as
 * "miniapp.report.spam".
 */
val MINIAPP_REPORT_REASONS = listOf(
    "fraud" to R.string.miniapp_reason_fraud,
    "impersonation" to R.string.miniapp_reason_impersonation,
    "spam" to R.string.miniapp_reason_spam,
    "abuse" to R.string.miniapp_reason_abuse,
    "violence" to R.string.miniapp_reason_violence,
    "child" to R.string.miniapp_reason_child,
    "illegal" to R.string.miniapp_reason_illegal,
    "other" to R.string.miniapp_reason_other,
)

@Composable
fun MiniAppReportSheet(app: AppContainer, session: MiniAppSession) {
    // Both closing the sheet and a successful send end up in session.dismissDialog, because this
    // wrapper passes it as the dismiss callback.
    MiniAppReportSheetFor(app, session.app) { session.dismissDialog() }
}

/**
 * Needs only a card, not a session, so the caller decides what dismissal means.
 */
@Composable
fun MiniAppReportSheetFor(app: AppContainer, card: MiniAppCard, onDismiss: () -> Unit) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds a single selected code, starting at the first entry's code. Because remember has no
    // keys, the choice survives recomposition but resets whenever the sheet leaves the
    // composition.
    var reason by remember { mutableStateOf(MINIAPP_REPORT_REASONS.first().first) }
    // Set before the request starts and cleared only on failure, because success dismisses the
    // sheet. While it is true, the reason rows ignore taps and the send capsule shows as busy.
    var sending by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open fully rather than stopping at a half-height
    // state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surfaceSecondary,
    ) {
        // verticalScroll keeps all eight reasons and the send button reachable on short screens.
        // testTagsAsResourceId exposes the nested test tags to UI automation as resource ids.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
                .semantics { testTagsAsResourceId = true }
                .testTag("miniapp.report"),
        ) {
            Text(
                stringResource(R.string.miniapp_report_title, card.name),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp),
            )
            // enabled is read from sending on every recomposition, so all rows lock together as
            // soon as a send begins.
            MINIAPP_REPORT_REASONS.forEach { (code, labelId) ->
                val enabled = !sending
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = enabled) { reason = code }
                        .padding(horizontal = 20.dp, vertical = 13.dp)
                        .testTag("miniapp.report.$code"),
                ) {
                    Text(
                        stringResource(labelId),
                        color = colors.textPrimary,
                        style = TextStyle(fontSize = 16.sp),
                        modifier = Modifier.weight(1f),
                    )
                    // Only one row shows the check at a time, since reason holds one code; tapping
                    // a row moves the check to it.
                    if (reason == code) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            tint = colors.accent,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The bot id and app id are copied before launching. reason is read inside the
            // coroutine, but the rows are already disabled by then, so it cannot change
            // mid-request.
            MiniAppCapsule(
                title = stringResource(R.string.miniapp_report_send),
                onClick = {
                    sending = true
                    val botId = card.bot.id
                    val appId = card.id
                    scope.launch {
                        // runCatching turns any thrown exception, including network errors, into
                        // the failure branch. On success the sheet is dismissed before the notice
                        // is shown; on failure the controls are re-enabled so the user can retry.
                        runCatching { app.api.miniAppReport(botId, appId, reason, null) }
                            .onSuccess {
                                onDismiss()
                                Notices.show(context.getString(R.string.miniapp_report_sent))
                            }
                            .onFailure {
                                sending = false
                                Notices.show(context.getString(R.string.miniapp_report_failed))
                            }
                    }
                },
                modifier = Modifier.padding(horizontal = 20.dp),
                busy = sending,
                testTag = "miniapp.report.send",
            )
        }
    }
}

/**
 * Unlike the report sheet, this one uses the default sheet state and is always bound to a session.
 */
@Composable
fun MiniAppAppPermissionsSheet(app: AppContainer, session: MiniAppSession) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by both permission rows, so only one revoke can run at a time.
    var working by remember { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = { session.dismissDialog() },
        containerColor = colors.surfaceSecondary,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp)
                .semantics { testTagsAsResourceId = true }
                .testTag("miniapp.permissions"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                session.app.name,
                color = colors.textPrimary,
                style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 6.dp),
            )
            PermissionLine(
                stringResource(R.string.miniapp_perm_basic),
                stringResource(R.string.miniapp_revoke),
                enabled = !working,
                tag = "miniapp.permissions.basic",
            ) {
                // A successful basic revoke calls app.miniApps.close(true). working is never reset
                // on that path, so the rows stay disabled afterwards.
                working = true
                val id = session.app.id
                scope.launch {
                    runCatching { app.api.miniAppRevoke(id, "basic") }
                        .onSuccess { app.miniApps.close(true) }
                        .onFailure {
                            working = false
                            Notices.show(context.getString(R.string.miniapp_err_generic))
                        }
                }
            }
            // This row is emitted only while session.writeAccess is true. A successful revoke sets
            // it to false, so the row is no longer emitted on a later composition.
            if (session.writeAccess) {
                PermissionLine(
                    stringResource(R.string.miniapp_perm_write),
                    stringResource(R.string.miniapp_revoke),
                    enabled = !working,
                    tag = "miniapp.permissions.write",
                ) {
                    working = true
                    val id = session.app.id
                    scope.launch {
                        runCatching { app.api.miniAppRevoke(id, "write_access") }
                            .onSuccess { session.writeAccess = false }
                            .onFailure {
                                Notices.show(context.getString(R.string.miniapp_err_generic))
                            }
                        // Runs after either outcome, so the rows unlock again whether or not the
                        // write_access revoke succeeded.
                        working = false
                    }
                }
            }
        }
    }
}

/**
 * Draws a row where the title takes all spare width and only the action text is tappable. The
 * action's tag is the row tag plus ".revoke", for example "miniapp.permissions.write.revoke".
 */
@Composable
fun PermissionLine(
    title: String,
    action: String,
    enabled: Boolean,
    tag: String,
    destructive: Boolean = true,
    onAction: () -> Unit,
) {
    val colors = Falcon.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .testTag(tag),
    ) {
        Text(title, color = colors.textPrimary, style = TextStyle(fontSize = 16.sp), modifier = Modifier.weight(1f))
        // The disabled check comes first, so a disabled row is always tertiary even when
        // destructive. An enabled row is danger by default, or accent when destructive is false.
        Text(
            action,
            color = when {
                !enabled -> colors.textTertiary
                destructive -> colors.danger
                else -> colors.accent
            },
            style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.clickable(enabled = enabled, onClick = onAction).padding(8.dp).testTag("$tag.revoke"),
        )
    }
}
