package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.User
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

// ─────────────────────────────────────────────────────────────────────────────
//  Profile header — avatar + name + username/phone + bio
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ProfileHeader(user: User?, onClick: () -> Unit) {
    val c = Falcon.colors
    // Called before the null branch so it runs on every composition either way. clickable and
    // pressAlpha share this one source, so a press fades the header, and with a null indication no
    // ripple is drawn.
    val interaction = remember { MutableInteractionSource() }
    // With no user yet, grey placeholders stand in for the avatar, name and subtitle. They use the
    // same 92dp circle, vertical padding and 10dp spacing as the loaded header.
    if (user == null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(92.dp).clip(CircleShape).background(c.surfaceTertiary))
            Box(
                Modifier.size(width = 140.dp, height = 22.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c.surfaceTertiary),
            )
            Box(
                Modifier.size(width = 180.dp, height = 14.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(c.surfaceTertiary),
            )
        }
        return
    }

    // A blank phone counts as absent, so the subtitle never ends in a bare " · ".
    val phone = user.phone?.takeIf { it.isNotBlank() }?.let { prettyPhone(it) }
    // Becomes the one spoken label for the merged header, for example "Ann Lee, @ann". The phone
    // and bio are left out of it.
    val header = "${user.displayName}, @${user.username}"

    // Limits text scaling inside the header to 1.65×.
    CapFontScale(1.65f) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .pressAlpha(interaction)
                .testTag("settings.header")
                .semantics(mergeDescendants = true) { contentDescription = header }
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(
                seed = user.id,
                name = user.displayName,
                url = user.avatar,
                size = 92.dp,
            )
            Text(
                user.displayName,
                color = c.textPrimary,
                style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val sub = buildString {
                    append("@"); append(user.username)
                    // Gives "@ann" with no phone, or "@ann · " followed by the formatted phone.
                    if (phone != null) append(" · ").also { append(phone) }
                }
                Text(
                    sub,
                    color = c.textTertiary,
                    style = TextStyle(fontSize = 14.sp, lineHeight = 18.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // A blank bio adds no child at all, so no extra 10dp gap appears under the subtitle.
            user.bio?.takeIf { it.isNotBlank() }?.let { bio ->
                Text(
                    bio, color = c.textSecondary,
                    style = TextStyle(fontSize = 14.sp, lineHeight = 19.sp),
                    textAlign = TextAlign.Center, maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
