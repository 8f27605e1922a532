package org.lorvavex.app.ui.search

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuOption
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.miniapp.MiniAppTitle

// Row for one mini app in the search results, with an actions menu.
@Composable
private fun AppRow(
    card: MiniAppCard, used: Boolean, found: Boolean = false,
    onOpen: (MiniAppCard) -> Unit, onProfile: (MiniAppCard) -> Unit,
    onShare: (MiniAppCard) -> Unit, onReport: (MiniAppCard) -> Unit,
    onRemove: (MiniAppCard) -> Unit,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // Remembered per row, so each row opens and closes only its own menu.
    val menu = remember { mutableStateOf(false) }
    // Both test tags share this key, and found only swaps the prefix, so the same app can be
    // tagged differently in each list.
    val tag = "${card.bot.username}.${card.shortName}"
    // tap opens the app, long press shows the actions menu
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { onOpen(card) },
                    onLongClick = { FalconHaptics.tap(haptics); menu.value = true },
                )
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag(if (found) "gsearch.found.$tag" else "gsearch.app.$tag"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MiniAppIcon(card.name, card.icon, 42.dp)
            // Weight 1f gives this column the width left after the 42dp icon and the Open button.
            // Merging reads title and subtitle as one accessibility node.
            Column(Modifier.weight(1f).semantics(mergeDescendants = true) {}) {
                MiniAppTitle(card.name, card.verified,
                    TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    c.chatsText)
                // Held to one ellipsized line so a long username or domain cannot grow the row's
                // height.
                Text(
                    stringResource(R.string.miniapp_header_sub,
                        card.bot.username, card.domain),
                    color = c.chatsTextSecondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
            // separate Open button beside the merged title column
            OpenCapsule(
                onClick = { onOpen(card) },
                testTag = if (found) "gsearch.found.open.$tag" else "gsearch.app.open.$tag",
            )
        }
        // Every option sets menu.value to false before its callback, so the menu is already closed
        // if the callback navigates or shows another dialog.
        FalconMenu(menu.value, { menu.value = false }) {
            FalconMenuOption(stringResource(R.string.global_search_menu_profile),
                R.drawable.mn_profile) { menu.value = false; onProfile(card) }
            FalconMenuOption(stringResource(R.string.global_search_menu_share),
                R.drawable.mn_share) { menu.value = false; onShare(card) }
            FalconMenuOption(stringResource(R.string.global_search_menu_report),
                R.drawable.mn_report, destructive = true) { menu.value = false; onReport(card) }
            // One entry serves both cases and always calls onRemove; when used is true it reads as
            // remove and is styled destructive, otherwise it offers add.
            FalconMenuOption(
                stringResource(if (used) R.string.global_search_menu_remove_remove
                               else R.string.global_search_menu_remove_add),
                if (used) R.drawable.mn_remove_easy else R.drawable.mn_add_easy,
                destructive = used,
            ) { menu.value = false; onRemove(card) }
        }
    }
}
