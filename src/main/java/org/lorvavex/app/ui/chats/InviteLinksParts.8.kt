package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.InviteJoiner
import org.lorvavex.app.data.parseInstant
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

// Row for one person who joined through an invite link; tapping it calls onOpen.
@Composable
fun JoinerRow(joiner: InviteJoiner, onOpen: () -> Unit) {
    val c = Falcon.colors
    val context: Context = LocalContext.current
    // One interaction source feeds both clickable and pressAlpha; with indication null, the press
    // feedback comes from the alpha change instead of a ripple.
    val source = remember { MutableInteractionSource() }
    val user = joiner.user
    CapFontScale(1.65f) {
        // Merged semantics make the avatar, name and time read as one button, and the test tag
        // carries the user id so each joiner row can be found.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Button,
                    onClick = onOpen,
                )
                .pressAlpha(source)
                .heightIn(min = 56.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("link.joiner.${user.id}"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(user.id, user.displayName, user.avatar, 40.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column the remaining width, so a long name ellipsizes
            // instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // A blank display name falls back to the username.
                Text(
                    user.displayName.ifBlank { user.username },
                    style = FalconType.callout.copy(fontSize = 16.sp),
                    color = c.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The time line appears only when joinedAt parses; otherwise the row shows just
                // the name.
                parseInstant(joiner.joinedAt)?.let {
                    Text(
                        joinerTime(context, it),
                        style = FalconType.footnote,
                        color = c.textSecondary,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
