/*
 * Renders one user result of the new-chat list as a PersonRow. The avatar comes from HumanAvatar.
 * A click goes through OpenHumanClick to vm.open with the row's person. A bot badge is shown only
 * when the person is a bot and botsOn is true. As in FavoritesRow, the row is disabled whenever
 * vm.opening is non-null.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.PersonRow
import org.lorvavex.app.ui.newchat.NewChatViewModel

@Composable
internal fun HumanRow(
    row: NewChatRow,
    colors: FalconColors,
    vm: NewChatViewModel,
    onOpenChat: (String) -> Unit,
    botsOn: State<Boolean>,
) {
    // The cast throws ClassCastException for any row other than NewChatRow.Human.
    val person = (row as NewChatRow.Human).person
    // The test tag embeds the username, as "newchat.user.<username>". Reading botsOn.value here
    // recomposes the row when the flag changes.
    PersonRow(
        title = person.title,
        modifier = Modifier.padding(start = 4.dp, end = 18.dp).testTag("newchat.user.${person.username}"),
        subtitle = person.subtitle,
        subtitleSpacing = 2.dp,
        titleWeight = FontWeight.Medium,
        subtitleColor = colors.chatsTextSecondary,
        showDivider = false,
        leading = { HumanAvatar(row) },
        // Remembered per row so the click handler keeps its identity across recompositions.
        onClick = remember(vm, row, onOpenChat) { OpenHumanClick(vm, row, onOpenChat) },
        verifiedBadge = if (person.isBot && botsOn.value) { { BotBadge() } } else null,
        trailing = trailingFor(vm, person.id),
        enabled = vm.opening == null,
    )
}
