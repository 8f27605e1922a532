/*
 * Draws one tappable card for the action row under a profile: a GlowCard with an accent-tinted
 * icon above a short centered label on a single line.
 */
package org.lorvavex.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.GlowCard

/** One of the square action cards under a profile header: an icon over a short [label]. */
@Composable
fun ProfileActionCard(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = Falcon.colors
    // The label doubles as the card's content description, which is why the icon inside passes
    // null and is not announced a second time.
    GlowCard(modifier = modifier, cornerRadius = 16.dp, onClick = onClick, contentDescription = label) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(22.dp))
            // One line with an ellipsis keeps every card in the row the same height, so a long
            // label is cut off rather than wrapped.
            Text(
                label, color = c.chatsText, style = FalconType.caption1, maxLines = 1,
                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
            )
        }
    }
}
