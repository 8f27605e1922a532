package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.LinkAction
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection

@Composable
private fun ColumnScope.LinkMenuContent(
    actions: List<LinkAction>,
    onDismiss: () -> Unit,
    onAction: (LinkAction) -> Unit,
) {
    // Plain local rather than remembered state: it starts false on every composition and only
    // limits the divider to one per menu.
    var sectionOpened = false
    for (action in actions) {
        // The same flag is passed as the item's last argument.
        val isReset = action == LinkAction.Reset || action == LinkAction.Revoke
        // Reset/Revoke get their own section, unless they start the menu.
        if (isReset && !sectionOpened && action != actions.first()) {
            FalconMenuSection()
            sectionOpened = true
        }
        // The when is used as a value, so it must cover every LinkAction; a new action fails to
        // compile until it gets a row here.
        val (label, icon, tag) = when (action) {
            // UI tests find menu items by these tags.
            LinkAction.Copy -> Triple(R.string.links_copy, Icons.Outlined.ContentCopy, "links.menu.copy")
            LinkAction.Share -> Triple(R.string.links_share, Icons.Outlined.IosShare, "links.menu.share")
            LinkAction.Qr -> Triple(R.string.links_qr, Icons.Outlined.QrCode, "links.menu.qr")
            LinkAction.Edit -> Triple(R.string.links_edit, Icons.Outlined.Edit, "links.menu.edit")
            LinkAction.Reset -> Triple(R.string.links_reset, Icons.Outlined.Refresh, "links.menu.reset")
            LinkAction.Revoke -> Triple(R.string.links_revoke, Icons.Outlined.LinkOff, "links.menu.revoke")
        }
        // Each pick closes the menu first, then runs the action.
        FalconMenuItem(
            stringResource(label),
            icon,
            { onDismiss(); onAction(action) },
            Modifier.testTag(tag),
            isReset,
        )
    }
}

/** The ⋯ button + its menu. Renders nothing when [actions] is empty. */
@Composable
fun MoreButton(tag: String, actions: List<LinkAction>, onAction: (LinkAction) -> Unit) {
    // When actions become empty, the remembered open flag is dropped too, so the menu starts
    // closed once actions return.
    if (actions.isEmpty()) return
    val c = Falcon.colors
    var open by remember { mutableStateOf(false) }
    val desc = stringResource(R.string.links_more_a11y)
    Box(contentAlignment = Alignment.TopStart) {
        // Clipping before clickable keeps the ripple inside the 40dp circle.
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = desc }.testTag(tag),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.MoreHoriz, null, tint = c.chatsGold) }
        LinkMenu(open, actions, { open = false }, onAction)
    }
}
