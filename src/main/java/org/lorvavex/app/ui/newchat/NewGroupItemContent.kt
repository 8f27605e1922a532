/*
 * Builds the row renderer for the member picker: each index becomes a grouped person row with
 * avatar, title and subtitle. Tapping a row plays a tap haptic and calls toggle, which adds or
 * removes the person by id; a bot that is not already selected stays out. The trailing circle
 * reads isSelected while composing, so it turns into a gold check once the person's id is in the
 * selection.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.lorvavex.app.R
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.PersonRow
import org.lorvavex.app.ui.common.RowTrailing

@Composable
internal fun NewGroupItemContent(
    items: List<Person>,
    shown: List<Person>,
    colors: FalconColors,
    haptics: HapticFeedback,
    vm: NewGroupViewModel,
): @Composable (LazyItemScope, Int) -> Unit {
    return { _, index ->
        val person = items[index]
        // Last is judged against shown, not items: with five shown people, index 4 is last, so its
        // box closes and its divider is dropped.
        val isLast =
            index == shown.lastIndex
        // Index 0 opens the group and the last shown index closes it, so a single shown person is
        // both first and last.
        GroupedBox(
            first = index == 0,
            last = isLast,
        ) {
            PersonRow(
                leading = {
                    Avatar(
                        id = person.id,
                        name = person.title,
                        path = person.avatar,
                        size = 44.dp,
                    )
                },
                title = person.title,
                subtitle = person.subtitle,
                onClick = {
                    FalconHaptics
                        .tap(haptics)
                    vm.toggle(person)
                },
                titleWeight = FontWeight.Medium,
                trailing = RowTrailing
                    .Custom {
                        // Read inside the trailing slot, so the icon follows changes to the
                        // observable selected list made by toggle.
                        val selected =
                            vm.isSelected(person)
                        androidx.compose.material3.Icon(
                            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                            contentDescription = if (selected) stringResource(
                                R.string.newgroup_selected
                            ) else null,
                            tint = if (selected) colors.chatsGold else colors.chatsTextSecondary,
                            modifier = Modifier.size(26.dp),
                        )
                    },
                showDivider = !isLast,
                subtitleColor = colors.chatsTextSecondary,
                subtitleSpacing = 2.dp,
                modifier = Modifier.testTag(
                    "newgroup.user.${person.username}"
                ),
            )
        }
    }
}
