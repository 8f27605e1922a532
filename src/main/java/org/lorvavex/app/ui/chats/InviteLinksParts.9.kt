package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

// This file holds a part of the invite links screen: the intro text and the
// joined-count row shown for group and channel invite links.

@Composable
fun LinksIntro(kind: InviteChatKind) {
    val colors = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip comes before background so the fill is drawn as a circle. The border gets its own
        // CircleShape to match.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(colors.tintedGold)
                .border(1.dp, colors.chatsGold.copy(alpha = 0.5f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // This icon is decorative, so it has no content description and screen readers skip
            // it.
            Icon(
                imageVector = Icons.Outlined.Link,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = colors.chatsGold,
            )
        }
        // Any kind other than Group shows the channel text.
        Text(
            text = stringResource(
                if (kind == InviteChatKind.Group) R.string.links_intro_group
                else R.string.links_intro_channel,
            ),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = FalconType.subheadline,
        )
    }
}

@Composable
fun JoinedCounter(kind: InviteChatKind, uses: Int, tag: String, onOpen: () -> Unit) {
    val colors = Falcon.colors
    // A count of zero or below falls to the "none" string, and any kind other than Group gets the
    // channel wording. For example, Group with uses = 3 formats links_joined_group with 3.
    val label = when {
        kind == InviteChatKind.Group && uses > 0 -> stringResource(R.string.links_joined_group, uses)
        kind == InviteChatKind.Group -> stringResource(R.string.links_joined_none_group)
        uses > 0 -> stringResource(R.string.links_joined_channel, uses)
        else -> stringResource(R.string.links_joined_none_channel)
    }
    // Clip comes before clickable so the ripple stays inside the rounded corners. Padding comes
    // after clickable so the touch area includes the padding.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            style = FalconType.footnote,
        )
        // The auto-mirrored arrow flips in right-to-left layouts. A null description leaves the
        // row's meaning to the label text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.textSecondary,
        )
    }
}
