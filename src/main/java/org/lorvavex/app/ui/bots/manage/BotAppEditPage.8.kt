package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.data.OwnerAppSaved
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.miniapp.MiniAppIcon

private val ActionTint = Color(0xFFC9A24E)
private val MediaTint = Color(0xFF6E8FD6)

@Composable
fun ColumnScope.BotAppMediaGroup(
    canOpen: Boolean,
    busy: Boolean,
    onIconClick: () -> Unit,
    onPreviewsClick: () -> Unit,
    app: OwnerApp,
    limits: OwnerAppLimits,
) {
    // Passing null instead of the handler makes the icon row unclickable while canOpen is false or
    // an action is running.
    SettingsRow(
        stringResource(R.string.botapp_f_icon),
        Icons.Outlined.Image,
        MediaTint,
        Modifier.testTag("botapp.row.icon"),
        if (canOpen && !busy) onIconClick else null,
        trailing = RowTrailing.Custom {
            MiniAppIcon(app.name, app.icon, 28.dp)
        },
    )
    // Unlike the icon row, previews stay clickable regardless of canOpen or busy. The detail gets
    // the current count and the limit, e.g. 3 and limits.previewsMax.
    SettingsRow(
        stringResource(R.string.botapp_f_previews),
        Icons.Outlined.Collections,
        MediaTint,
        Modifier.testTag("botapp.row.previews"),
        onPreviewsClick,
        detail = stringResource(
            R.string.botapp_count,
            app.previews.size,
            limits.previewsMax,
        ),
    )
}

/** The actions group: Test open + Make main + Hide. */
@Composable
private fun BotAppActionsGroup(
    container: AppContainer,
    card: BotCard,
    app: OwnerApp,
    onSaved: (OwnerAppSaved) -> Unit,
    onCardUpdate: (BotCard) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Hide is handed this State rather than the app, so it reads the app as of when it runs, not
    // as of when this row was last composed.
    val freshId = rememberUpdatedState(app)

    // Run one action with a single in-flight guard and failure surfacing.
    fun act(block: suspend () -> Unit) {
        // One busy flag covers both Make main and Hide, so a tap on either while an action is
        // running is dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            runCatching { block() }.onFailure { error ->
                Notices.show(botAppRefusalText(context, error))
            }
            // Reached after both success and failure, so a refused action does not leave the rows
            // showing Busy.
            busy = false
        }
    }

    // Test open does not go through act, so it is neither blocked by nor shown as busy.
    SettingsGroup {
        // Test open in the mini-app host.
        SettingsRow(
            stringResource(R.string.botapp_test),
            Icons.Outlined.PlayArrow,
            ActionTint,
            Modifier.testTag("botapp.test"),
            onClick = {
                container.miniApps.open(MiniAppLaunchRequest("test", app.id, ref = app.ref()))
            },
            trailing = RowTrailing.None,
        )
        // Make main — only for a live (active) application.
        if (!app.isMain && app.status == "active") {
            // Once the app becomes main, isMain turns true and this row is no longer shown.
            SettingsRow(
                stringResource(R.string.botapp_make_main),
                Icons.Outlined.StarOutline,
                ActionTint,
                Modifier.testTag("botapp.main"),
                onClick = {
                    act(
                        makeMainAction(
                            container = container,
                            card = card,
                            app = app,
                            onCardUpdate = onCardUpdate,
                            context = context
                        )
                    )
                },
                trailing = if (busy) RowTrailing.Busy else RowTrailing.None,
            )
        }
        // Hide / Show.
        SettingsRow(
            stringResource(
                if (app.isHidden) {
                    // The label names the action a tap would perform: a hidden app offers Show.
                    R.string.botapp_show
                } else {
                    R.string.botapp_hide
                }
            ),
            if (app.isHidden) {
                // The icon follows the same rule as the label.
                Icons.Outlined.Visibility
            } else {
                Icons.Outlined.VisibilityOff
            },
            ActionTint,
            Modifier.testTag("botapp.hide"),
            onClick = {
                act(
                    hideAction(
                        onSaved = onSaved,
                        container = container,
                        card = card,
                        context = context,
                        freshApp = freshId
                    )
                )
            },
            trailing = if (busy) RowTrailing.Busy else RowTrailing.None,
        )
    }
}
