package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.data.LinkStatus
import org.lorvavex.app.data.linkStatuses
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

 @Composable
 private fun LinkBlock(link: InviteLink, onAction: (LinkAction) -> Unit) {
     GoldCard {
         Column(
             Modifier.fillMaxWidth().padding(14.dp),
             verticalArrangement = Arrangement.spacedBy(12.dp),
         ) {
             // A link that no longer works is still shown, only dimmed. The field has no trailing
             // control, so its tap handler does nothing.
             LinkField(
                 text = link.link,
                 testTag = "link.url",
                 trailing = null,
                 emptyList(),
                 onTrailingTap = {},
                 dim = !link.kind.works,
             )
             // The copy/share capsules are only offered when the link works.
             if (link.kind.works) {
                 LinkCapsules(
                     copyTag = "link.copy",
                     shareTag = "link.share",
                     onCopy = { onAction(LinkAction.Copy) },
                     onShare = { onAction(LinkAction.Share) },
                 )
             }
         }
     }
 }

// --- Status ---
/**
 * The status card: one line per active fact, a hairline between them.
 *
 * Plainly **one** card whose text lines are separated by gold hairlines. The card is not
 * titled.
 */
@Composable
private fun StatusCard(link: InviteLink) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val lines = linkStatuses(link)
    // Returning before GoldGap means an invite with no status facts gets neither the gap nor an
    // empty card.
    if (lines.isEmpty()) return
    GoldGap()
    GoldCard(Modifier.testTag("link.status")) {
        // The divider is drawn before every line except the first, so hairlines only separate
        // lines and never frame the card.
        lines.forEachIndexed { i, line ->
            if (i > 0) GoldDivider(inset = 14.dp)
            // Each status maps to its text, optional test tag and colour. An Expired line with no
            // date fills its placeholder with an empty string, and trim() strips the blank left at
            // the ends. A Revoked line with no date uses its own string instead.
            val (text, tag, tone) =
                when (line) {
                    // The test tag is attached to the uses line only.
                    is LinkStatus.TotalJoins ->
                        Triple(context.getString(R.string.link_uses_total, line.count), "link.uses", colors.textPrimary)
                    is LinkStatus.SpotsLeft ->
                        Triple(context.getString(R.string.link_spots_left, line.count), null, colors.textPrimary)
                    LinkStatus.NoSpots ->
                        Triple(context.getString(R.string.link_spots_none), null, colors.danger)
                    is LinkStatus.Until ->
                        Triple(
                            context.getString(R.string.link_state_until, inviteDateTime(context, line.at)),
                            null,
                            colors.textPrimary,
                        )
                    is LinkStatus.Expired ->
                        Triple(
                            context.getString(R.string.link_state_expired, line.at?.let { inviteShortDate(context, it) } ?: "")
                                .trim(),
                            null,
                            colors.danger,
                        )
                    is LinkStatus.Revoked ->
                        Triple(
                            line.at?.let { context.getString(R.string.link_state_revoked, inviteShortDate(context, it)) }
                                ?: context.getString(R.string.link_state_revoked_nodate),
                            null,
                            colors.danger,
                        )
                    LinkStatus.Orphaned ->
                        Triple(context.getString(R.string.link_state_orphaned), null, colors.danger)
                }
            // Only lines that carry a tag get a testTag modifier. The rest add an empty Modifier.
            Text(
                text = text,
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 13.dp)
                        .then(if (tag != null) Modifier.testTag(tag) else Modifier),
                color = tone,
                style = FalconType.subheadline,
            )
        }
    }
}

@Composable
private fun JoinersSection(kind: InviteChatKind, total: Int, joiners: List<InviteJoiner>, hasMore: Boolean, loadingMore: Boolean, onOpen: (String) -> Unit, onMore: () -> Unit) {
    val colors = Falcon.colors
    // The count in the header is the total passed in, not joiners.size, because the list holds
    // only the pages loaded so far.
    val header =
        stringResource(
            if (kind == InviteChatKind.Group) R.string.link_joiners_group else R.string.link_joiners_channel,
            total,
        )
    GoldHeader(header, modifier = Modifier.testTag("link.joiners"))
    GoldCard {
        joiners.forEachIndexed { i, joiner ->
            if (i > 0) GoldDivider(inset = 14.dp)
            // Tapping a joiner hands that joiner's userId to onOpen.
            Text(
                joiner.name,
                Modifier.fillMaxWidth()
                    .clickable { onOpen(joiner.userId) }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                color = colors.textPrimary,
                style = FalconType.subheadline,
            )
        }
        if (hasMore) {
            // The hairline goes above the "more" row only when joiner rows sit above it. When it
            // is the card's first row, it gets no leading divider.
            if (joiners.isNotEmpty()) GoldDivider(inset = 14.dp)
            // Further joiners are loaded on tap; the row is inert while a page is loading.
            Text(
                stringResource(R.string.link_joiners_more),
                Modifier.fillMaxWidth()
                    .clickable(enabled = !loadingMore, onClick = onMore)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                color = colors.textPrimary,
                style = FalconType.subheadline,
            )
        }
    }
    GoldFooter(
        stringResource(if (kind == InviteChatKind.Group) R.string.link_joiners_footer_group else R.string.link_joiners_footer_channel),
    )
}
