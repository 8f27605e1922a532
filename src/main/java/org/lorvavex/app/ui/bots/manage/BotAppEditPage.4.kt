package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.miniapp.MiniAppTitle

/** Header: the icon (clickable only when editable, with a spinner overlay while busy),
 *  the verified name row, the @username · domain line and the blocked/hidden note. */
@Composable
private fun BotAppHeader(app: OwnerApp, busy: Boolean, editable: Boolean, onIcon: () -> Unit) {
    val c = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 8.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before clickable keeps the press ripple inside the rounded corners. When not
        // editable, the icon is still drawn but ignores taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .clickable(enabled = editable, role = Role.Button, onClick = onIcon)
                .testTag("botapp.icon"),
            contentAlignment = Alignment.Center,
        ) {
            MiniAppIcon(app.name, app.icon, 72.dp)
            if (busy) {
                // This overlay is 72dp so it exactly covers the 72dp icon beneath it.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        MiniAppTitle(
            name = app.name,
            verified = app.verified,
            style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
            color = c.textPrimary,
        )
        // A blank username leaves just "@" (length 1), and any domain of one character or less
        // also fails the length check, so both are dropped. The separator then appears only when
        // both parts survive, e.g. "@bot · example.org".
        val sub = listOf("@${app.bot.username}", app.domain)
            .filter { it.length > 1 }
            .joinToString(" · ")
        Text(
            sub, color = c.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = FalconType.subheadline,
        )
        // A blocked app shows only the blocked message, even if it is also hidden; the hidden note
        // appears only for unblocked apps.
        val note = when {
            app.isBlocked() -> stringResource(R.string.botapp_err_blocked)
            app.isHidden() -> stringResource(R.string.botapp_hidden_note)
            else -> null
        }
        if (note != null) {
            // The danger colour follows the same blocked check as the message, so the hidden note
            // always uses secondary text.
            Text(
                note, color = if (app.isBlocked()) c.danger else c.textSecondary,
                textAlign = TextAlign.Center, style = FalconType.footnote,
                modifier = Modifier.padding(top = 6.dp).testTag("botapp.status"),
            )
        }
    }
}
