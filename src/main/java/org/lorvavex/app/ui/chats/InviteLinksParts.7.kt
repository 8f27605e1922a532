package org.lorvavex.app.ui.chats

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.InviteLinkPerson
import org.lorvavex.app.data.OtherAdmin
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

@Composable
private fun OtherAdminRow(
    admin: OtherAdmin,
    onClick: () -> Unit,
) {
    val colors = FalconColors.current
    val person: InviteLinkPerson = admin.person
    val haptic = LocalHapticFeedback.current
    // Interaction source shared with pressAlpha so the press dims the row.
    val rowInteraction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = rowInteraction,
                indication = null,
                role = Role.Button,
                onClick = {
                    FalconHaptics.tap(haptic)
                    onClick()
                },
            )
            .pressAlpha(rowInteraction)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            // Merge descendants so TalkBack reads the row as one button.
            .semantics(mergeDescendants = true) {}
            .testTag("links.admin.${person.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            userId = person.id,
            title = person.displayName,
            avatarPath = person.avatar,
            size = 36.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = person.displayName.ifBlank { person.username },
                    color = colors.textPrimary,
                    style = FalconType.callout.copy(fontSize = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (person.isBot) {
                    Spacer(Modifier.width(6.dp))
                    BotBadge()
                }
            }
            // Zero or negative counts use a separate "none" string instead of the plural resource,
            // so the plural resource only ever receives counts of one or more.
            val countLabel =
                if (admin.active > 0) {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument that fills the number into the text.
                    pluralStringResource(R.plurals.links_admin_count, admin.active, admin.active)
                } else {
                    stringResource(R.string.links_others_none)
                }
            Text(
                text = countLabel,
                color = colors.textSecondary,
                style = FalconType.footnote,
                maxLines = 1,
            )
        }
        // The chevron has no description because the merged row already reads as one button. The
        // auto-mirrored icon flips in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.chatsGold,
            modifier = Modifier.size(22.dp),
        )
    }
}
