package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberHaptics

// ─────────────── admin/subs/settings list ───────────────

@Composable
private fun ChannelAdminList(
    admins: Int,
    subscribers: Int,
    onAdmins: () -> Unit,
    onSubscribers: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    requests: Int? = null,
    onRequests: () -> Unit = {},
) {
    val colors = Falcon.colors
    // Manual chrome wrapper.
    Column(
        modifier = goldChrome(modifier.fillMaxWidth(), RoundedCornerShape(18.dp), 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows run in a fixed order: admins, subscribers, optional requests, then settings. Each
        // row but the last is followed by a divider, so none trails the list.
        AdminRow(
            icon = Icons.Filled.LocalPolice,
            title = stringResource(R.string.chinfo_admins),
            value = admins.toString(),
            tag = "channel.row.admins",
            onClick = onAdmins,
        )
        AdminDivider(colors.chatsDivider)
        AdminRow(
            icon = Icons.Filled.Groups,
            title = stringResource(R.string.chinfo_subscribers),
            value = subscribers.toString(),
            tag = "channel.row.subscribers",
            onClick = onSubscribers,
        )
        AdminDivider(colors.chatsDivider)
        // A null count hides the join-requests row and its divider together, so exactly one
        // divider still sits before Settings. A count of zero still shows the row, with zero as
        // its badge.
        if (requests != null) {
            // The count goes in as a badge, with no value text.
            AdminRow(
                icon = Icons.Filled.PersonAdd,
                title = stringResource(R.string.joinreq_title),
                value = null,
                tag = "channel.requests",
                onClick = onRequests,
                badge = requests,
            )
            AdminDivider(colors.chatsDivider)
        }
        AdminRow(
            icon = Icons.Filled.Settings,
            title = stringResource(R.string.chinfo_settings),
            value = null,
            tag = "channel.row.settings",
            onClick = onSettings,
        )
    }
}

/**
 * Hairline separator, 0.5dp tall and inset 58dp at the start and 14dp at the end, so it never
 * spans the row's full width.
 */
@Composable
private fun AdminDivider(color: Color) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 58.dp, end = 14.dp)
            .height(0.5.dp)
            .background(color)
    )
}

@Composable
private fun AdminRow(
    icon: ImageVector,
    title: String,
    value: String?,
    tag: String,
    onClick: () -> Unit,
    badge: Int? = null,
) {
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    // remember keeps one interaction source across recompositions, so press state survives a
    // redraw of the row.
    val source = remember { MutableInteractionSource() }
    // Caps the font scale of the row content at 1.65×.
    CapFontScale(max = 1.65f) {
        AdminRowContent(source, feedback, onClick, tag, colors, title, value, badge, icon)
    }
}
