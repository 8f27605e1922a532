package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.miniapp.MiniAppTitle

/**
 * One direct-link entry of a bot app: icon, title, a line with the link and its badges,
 * and a long-press menu to copy or share the link.
 */
@Composable
private fun DirectLinkRow(
    app: OwnerApp,
    onOpen: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // Long-press menu: copy / share the link.
    var menuOpen by remember { mutableStateOf(false) }
    // appLink wins and link is the fallback. If both are blank, rawLink is empty and long press
    // opens nothing.
    val rawLink = app.appLink.ifBlank { app.link }

    val badges = buildList {
        add(rawLink.removePrefix("https://"))
        if (app.isMain()) add(stringResource(R.string.botapp_badge_main))
        if (app.isHidden()) add(stringResource(R.string.botapp_badge_hidden))
        if (app.isBlocked()) add(stringResource(R.string.botapp_badge_blocked))
    }.filter { it.isNotBlank() }.joinToString(" · ")

    // The Box holds both the row and the menu so the menu is anchored to this entry.
    Box(Modifier) {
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
                iconUrl = app.icon,
                size = 36.dp,
            )
            Column(Modifier.weight(1f)) {
                MiniAppTitle(
                    name = app.name,
                    verified = app.verified,
                    type = FalconType.body,
                    color = colors.textPrimary,
                )
                // Kept to one line. Blocked apps show this line in the danger color.
                Text(
                    badges,
                    style = FalconType.footnote,
                    color = if (app.isBlocked()) colors.danger else colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Decorative only, so it has no content description.
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textTertiary,
                modifier = Modifier.size(20.dp),
            )
        }
        // 64 matches the text column's start (16 padding + 36 icon + 12 spacing), so the divider
        // lines up under the title rather than the icon.
        RowDivider(inset = 64)
    }
    // Copy and share use the full rawLink, scheme included, not the shortened badge text. The menu
    // only opens for a non-blank link, and each item closes it after acting.
    FalconMenu(
        expanded = menuOpen,
        onDismiss = { menuOpen = false },
    ) {
        FalconMenuItem(
            text = stringResource(R.string.p4_link_copy),
            icon = androidx.compose.material.icons.Icons.Outlined.ContentCopy,
            onClick = {
                copyToClipboard(context, text = rawLink, label = "direct link")
                menuOpen = false
            },
            modifier = Modifier.testTag("botmini.link.copy"),
        )
        FalconMenuItem(
            text = stringResource(R.string.p4_link_share),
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
