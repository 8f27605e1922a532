/*
 * Draws one row of a lazy user list, picked by index from items, and handles taps on it. A tap on
 * a row whose accountKind is "bot" passes that user's id to onPickBot. A tap on any other row adds
 * or removes its id in the picked set shared through MutableState. The trailing icon reads
 * picked.value, so writing a new set redraws the row with a filled check or an empty circle.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar

internal class AddMembersSheetItemContent(
    private val items: List<UserBasic>,
    private val onPickBot: (String) -> Unit,
    private val picked: MutableState<Set<String>>,
    private val colors: FalconColors,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so callers must pass only indexes from the list this
        // content was built with.
        val u = items[index]
        // Only the exact string "bot" marks a bot; every other accountKind value is handled as a
        // person.
        val isBot = u.accountKind == "bot"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Bots are picked directly; people toggle their selection.
                    if (isBot) {
                        onPickBot(u.id)
                    } else {
                        // A new set is built and assigned rather than changed in place, so the
                        // state gets a new value; e.g. {a, b} with a tapped becomes {b}.
                        picked.value = if (picked.value.contains(u.id)) {
                            picked.value - u.id
                        } else {
                            picked.value + u.id
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .then(
                    if (isBot) {
                        // Only bot rows get a test tag, and it is built from the username rather
                        // than the id.
                        Modifier.testTag("group.add.bot.${u.username}")
                    } else {
                        Modifier
                    },
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                id = u.id,
                name = u.displayName,
                path = u.avatar,
                size = 40.dp,
            )
            // The weighted inner row takes the width left after the avatar and trailing icon,
            // which keeps the icon at the row's end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With fill = false a short name keeps its own width so the badge sits right after
                // it, while a long name shrinks and ends in an ellipsis.
                Text(
                    text = u.displayName,
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (isBot) BotBadge()
            }
            if (isBot) {
                // Bots show a forward arrow instead of a selection mark because tapping them calls
                // onPickBot and never changes picked.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = colors.textTertiary,
                    modifier = Modifier.size(22.dp),
                )
            } else {
                Icon(
                    imageVector = if (picked.value.contains(u.id)) {
                        Icons.Default.CheckCircle
                    } else {
                        Icons.Default.RadioButtonUnchecked
                    },
                    contentDescription = null,
                    tint = if (picked.value.contains(u.id)) {
                        colors.accent
                    } else {
                        colors.textTertiary
                    },
                    modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}
