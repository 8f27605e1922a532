package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerAppsAnswer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.SettingsGroup

// Icon tint for the menu button and main app rows.
private val AppsTint = Color(0xFFC9A24E)

@Composable
private fun MenuAndMainRows(card: BotCard, editable: Boolean, onPage: (BotPage) -> Unit) {
    val none = stringResource(R.string.p4_off)
    val menu = card.menuButton
    // A null app list is treated as empty.
    val apps = card.apps ?: emptyList()
    // If mainAppId matches no listed app, or is null, the row shows the "off" label.
    val mainApp = apps.firstOrNull { it.id == card.mainAppId }

    SettingsGroup {
        SettingsRow(
            icon = Icons.Outlined.Menu,
            iconTint = AppsTint,
            title = stringResource(R.string.p4_menu_button),
            subtitle = if (menu != null && menu.isApp) menu.text.orEmpty().ifBlank { none } else none,
            onClick = if (editable) {
                { onPage(BotPage.MenuButton) }
            } else {
                null
            },
            modifier = Modifier.testTag("botmini.menu"),
        )
        SettingsRow(
            icon = Icons.Outlined.StarOutline,
            iconTint = AppsTint,
            title = stringResource(R.string.p4_main_app),
            subtitle = mainApp?.name ?: none,
            showChevron = false,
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
    // Uses >= so a count above appsMax still counts as at the limit. An appsMax of zero makes
    // every editor start at the limit.
    val atLimit = answer.apps.size >= answer.limits.appsMax
    SettingsGroup(
        modifier = Modifier.testTag("botmini.links"),
        title = stringResource(R.string.p4_links_section),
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
        for (app in answer.apps) {
            // The whole row is the link: tapping it opens that app.
            DirectLinkRow(
                app = app,
                onClick = { onOpenApp(app.id) },
            )
        }
        if (editable) {
            // The create row stays visible at the limit but is disabled and greyed. Passing null
            // to onOpenApp asks for a new app rather than an existing one.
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
    // The limit message sits below the group, not in its footer. It shows only to editors, who are
    // the only ones who see the create row.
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
