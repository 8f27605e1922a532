package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.LinkRequestsBadge
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

// One tappable row for an invite link with its badge, title, subtitle and more button.
@Composable
fun InviteLinkRow(
    link: InviteLink,
    actions: List<LinkAction>,
    onOpen: () -> Unit,
    onAction: (LinkAction) -> Unit,
    titleOverride: String? = null,
    badge: LinkRequestsBadge = LinkRequestsBadge(false, 0),
) {
    val colors = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    // One interaction source feeds both clickable and pressAlpha, so the press fades the row's
    // alpha; indication is null, which leaves no ripple alongside it.
    val interactionSource = remember { MutableInteractionSource() }
    val works = link.kind.works
    CapFontScale(1.65f) {
    // The click lambda is remembered on haptics and onOpen so it stays stable across
    // recompositions; the haptic tap fires before onOpen.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource, indication = null,
                role = Role.Button,
                onClick = remember(haptics, onOpen) { { FalconHaptics.tap(haptics); onOpen() } },
            )
            .pressAlpha(interactionSource)
            .heightIn(min = 58.dp)
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp)
            .testTag("links.row.${link.id}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkBadge(works)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                titleOverride ?: link.title ?: link.link.removePrefix("https://"),
                color = if (works) colors.textPrimary else colors.textSecondary,
                style = FalconType.callout.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                maxLines = if (titleOverride != null || link.title != null) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                inviteSubtitleText(ctx, link, badge),
                color = colors.textSecondary, style = FalconType.footnote,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        MoreButton("links.row.${link.id}.more", actions, onAction)
        // With no actions this adds 8 dp to the 6 dp end padding, giving 14 dp to match the start.
        if (actions.isEmpty()) Spacer(Modifier.width(8.dp))
    }
    }
}
