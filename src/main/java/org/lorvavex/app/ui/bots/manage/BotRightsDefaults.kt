/*
 * Renders the default admin rights a bot asks for as one settings group with a group section and a
 * channel section, followed by a link to more rules. Each section reads the currently selected
 * right identifiers and shows how many are on out of its scope's total. When expanded, a section
 * lists one switch per right. A switch never changes the incoming set; it passes a new set to that
 * section's callback, so the caller owns the state and must pass the updated set back before the
 * switch and the count change.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotRight
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.settingsSwitch

/**
 * Default bot rights for groups and channels, each as an expandable section
 * with per-right toggles and an enabled/total count, followed by a
 * "more" link.
 */
@Composable
fun BotRightsDefaults(
    group: Set<String>,
    channel: Set<String>,
    onGroup: (Set<String>) -> Unit,
    onChannel: (Set<String>) -> Unit,
) {
    SettingsGroup(
        header = stringResource(R.string.p4_rights_section),
        footer = stringResource(R.string.p4_rights_footer),
    ) {
        // Only the group section draws a divider below itself, so no divider follows the channel
        // section at the end of the group.
        RightsExpander("group", group, onGroup, divider = true)
        RightsExpander("channel", channel, onChannel, divider = false)
    }
    // This is called after and outside the SettingsGroup, so it is not one of the group's rows.
    MoreLink(BotRules.Anchor.Rights, "botset.rights.more")
}

/** One expandable rights section: a header row with a count, and a
 * per-right switch sub-list when open. */
@Composable
private fun RightsExpander(
    scope: String,
    selected: Set<String>,
    onChange: (Set<String>) -> Unit,
    divider: Boolean,
) {
    val c = Falcon.colors
    // Keyed by scope, so each section keeps its own open flag; rememberSaveable keeps it across
    // recreation, and every section starts collapsed.
    var open by rememberSaveable(scope) { mutableStateOf(false) }
    // This is recomputed from selected on each recomposition, so the count follows the caller's
    // latest set; a returned pair such as (2, 7) fills the count string's placeholders with 2 and
    // 7.
    val (on, total) = BotRules.rightsCount(selected, scope)
    // Animates between 0 and 180 degrees, so the chevron turns over while the section is open.
    val chevron = animateFloatAsState(if (open) 180f else 0f, label = "rightsChevron")
    // Any scope other than "channel" is tagged, titled and iconed as a group, while the raw scope
    // still goes to BotRules and BotRight.
    val tag = if (scope == "channel") "channel" else "group"

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { open = !open }
                .padding(horizontal = 16.dp, vertical = 13.dp)
                .testTag("botset.rights.$tag"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both icons have null content descriptions, so the title and count texts carry the
            // row's meaning for accessibility services.
            Icon(
                imageVector = if (scope == "channel") Icons.Outlined.Campaign else Icons.Outlined.Groups,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = RightsTint,
            )
            Text(
                text = stringResource(
                    if (scope == "channel") R.string.p4_rights_channel else R.string.p4_rights_group,
                ),
                modifier = Modifier.weight(1f),
                style = FalconType.body,
                color = c.textPrimary,
            )
            Text(
                text = stringResource(R.string.p4_rights_count, on, total),
                style = FalconType.body,
                color = c.textSecondary,
            )
            Icon(
                imageVector = Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .rotate(chevron.value),
                tint = c.textTertiary,
            )
        }
        if (open) {
            // Which rights appear depends on the raw scope, and each title is also resolved
            // through right.title(scope), so the same right can be worded differently per scope.
            val rights = BotRight.of(scope)
            // The index is used only to hide the row divider under the last right.
            rights.forEachIndexed { i, right ->
                SettingsRow(
                    title = stringResource(right.title(scope)),
                    icon = rightIcon(right),
                    tint = RightsTint,
                    modifier = Modifier.testTag("botset.rights.$tag.${right.api}"),
                    showDivider = i != rights.lastIndex,
                    trailing = settingsSwitch(
                        checked = right.api in selected,
                        onCheckedChange = { checked ->
                            onChange(if (checked) selected + right.api else selected - right.api)
                        },
                    ),
                )
            }
        }
        // Drawn after the sub-list, so it separates the two sections whether or not this one is
        // open.
        if (divider) RowDivider(start = 16)
    }
}

/**
 * The when has no else branch, so the compiler requires a branch for each BotRight value, and a
 * new right must get an icon here before the code compiles.
 */
private fun rightIcon(right: BotRight): ImageVector = when (right) {
    BotRight.ChangeInfo -> Icons.Outlined.Edit
    // This shares the Campaign icon with the channel section's header.
    BotRight.PostMessages -> Icons.Outlined.Campaign
    BotRight.EditMessages -> Icons.Outlined.EditNote
    BotRight.DeleteMessages -> Icons.Outlined.Delete
    BotRight.RestrictMembers -> Icons.Outlined.PersonOff
    BotRight.InviteUsers -> Icons.Outlined.Link
    BotRight.PinMessages -> Icons.Outlined.PushPin
    BotRight.PromoteMembers -> Icons.Outlined.PersonAddAlt
    BotRight.Anonymous -> Icons.Outlined.TheaterComedy
}

/** Tint for the rights icons. */
private val RightsTint = Color(0xFF6E8FD6)
