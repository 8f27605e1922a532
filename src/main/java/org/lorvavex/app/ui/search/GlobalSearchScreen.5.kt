package org.lorvavex.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar

// The subtitle line is shown only when it is not blank; the optional
// trailing slot sits at the end of the row, after the text column.
@Composable
private fun SearchRow(
    avatarId: String,
    title: String,
    subtitle: String?,
    avatar: String,
    verified: Boolean,
    tag: String,
    onClick: () -> Unit,
    isFavorites: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = Falcon.colors
    // Clickable comes before padding so the padded area is also tappable; merged semantics make
    // the avatar, title, icon and subtitle read as one accessibility node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) { }
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatarId = avatarId, title = title, avatarFile = avatar, size = 46.dp, isSavedMessages = isFavorites)
        // Weight gives the text column only the width left over, so the trailing slot keeps its
        // own size at the row end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Bounded weight without fill lets a long title shrink and ellipsize while a short
                // one keeps its natural width, so the verified icon sits right after the text and
                // is never pushed out of the row.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.chatsText,
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (verified) {
                    // This description is read as part of the merged row node.
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = stringResource(R.string.a11y_verified),
                        modifier = Modifier.size(14.dp),
                        tint = colors.chatsGold,
                    )
                }
            }
            // The check also smart-casts subtitle to non-null for the Text below.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = colors.chatsTextSecondary,
                    style = FalconType.subheadline,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        trailing?.invoke()
    }
}
