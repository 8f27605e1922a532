/*
 * Two stateless Compose views prompt the user to update: a slim, dismissible banner row and a
 * full-screen notice that offers only an update button. Neither keeps any state. Taps go straight
 * to the callbacks the caller supplies, so the caller decides what updating does and whether the
 * banner goes away after a dismiss. Both read their colours from Falcon.colors and share the
 * accent gradient and the update_action label, so the two prompts look and read alike.
 */
package org.lorvavex.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

/**
 * The optional-update banner: a slim gradient strip with an update action
 * and a dismiss button.
 */
@Composable
fun UpdateBanner(
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once here, then used for every tint and background in the row.
    val c = Falcon.colors
    // End padding is smaller than start padding because the 32dp close box already surrounds its
    // 16dp icon with 8dp on each side, so the visible right margin works out to 6 + 8 = 14dp,
    // matching the 14dp start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.accentGradient)
            .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription makes screen readers skip this icon, since the title text
        // beside it already says the same thing.
        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.onAccent)
        // weight(1f) gives this column whatever width the icon, action and close box leave over,
        // so on a narrow screen the text shrinks first and the other controls keep their size.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.update_available_title),
                color = c.onAccent,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
            // Limiting the subtitle to one ellipsized line keeps the banner a single short strip,
            // however long the localized text is.
            Text(
                stringResource(R.string.update_available_text),
                color = c.onAccent.copy(alpha = 0.8f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(fontSize = 11.sp),
            )
        }
        // The clip comes before clickable so the ripple stays inside the rounded shape. The
        // padding comes after clickable so the padded area is part of the touch target.
        Text(
            stringResource(R.string.update_action),
            color = c.onAccent,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onUpdate)
                .padding(horizontal = 8.dp, vertical = 6.dp),
        )
        // A 32dp box with a 16dp corner radius is a circle, which gives the small close icon a
        // larger round touch area.
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike the download icon, this one has a label, so accessibility services announce
            // the dismiss action.
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.action_not_now),
                modifier = Modifier.size(16.dp),
                tint = c.onAccent.copy(alpha = 0.7f),
            )
        }
    }
}

/**
 * Full-screen notice that an update is required. The only action is the
 * update button; the current build number is shown below it.
 */
@Composable
fun UpdateRequiredScreen(build: Int, onUpdate: () -> Unit) {
    val c = Falcon.colors
    // Surface fills the whole screen with the surface colour, so no other content shows behind the
    // notice.
    Surface(Modifier.fillMaxSize(), color = c.surface) {
        // systemBarsPadding keeps the centred content clear of the status and navigation bars.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 32.dp),
            Arrangement.Center,
            Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Outlined.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = c.accent,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.update_required_title),
                color = c.textPrimary,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.update_required_text),
                color = c.textSecondary,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 14.sp),
            )
            Spacer(Modifier.height(22.dp))
            // Modifier order matters here: the background is clipped to the rounded shape, and the
            // clickable area includes the 14dp vertical padding.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.accentGradient)
                    .clickable(onClick = onUpdate)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.update_action),
                    color = c.onAccent,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            Spacer(Modifier.height(14.dp))
            // The build number is passed as a format argument to the update_build string resource.
            Text(
                stringResource(R.string.update_build, build),
                color = c.textTertiary,
                style = TextStyle(fontSize = 12.sp),
            )
        }
    }
}
