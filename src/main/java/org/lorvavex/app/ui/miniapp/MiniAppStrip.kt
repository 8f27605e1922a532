/*
 * Shows a full-width strip holding a rounded pill for the current mini app while a session exists
 * and is minimized. The strip slides in from above and slides back out. The composable reads
 * `session` and `minimized` from `app.miniApps` to decide visibility and takes the card's name and
 * icon from the session. Tapping the pill calls `restore()`, and the trailing close button calls
 * `close(false)` on the same `miniApps` object.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconMotion

/**
 * The pill that restores a minimized mini app.
 *
 * Visible only while a mini app session exists and is minimized.
 */
@Composable
fun MiniAppStrip(
    app: AppContainer,
    /** Whether to account for the status bar inset. */
    statusBar: Boolean,
    modifier: Modifier = Modifier,
) {
    val miniApps = app.miniApps
    val session = miniApps.session
    // The strip shows only when both conditions hold, so a minimized flag with a null session
    // stays hidden.
    val entry = session != null && miniApps.minimized

    // An offset of `-it` moves the content up by its full height, so the strip enters from and
    // leaves past the top edge.
    AnimatedVisibility(
        visible = entry,
        modifier = modifier,
        enter = slideInVertically(FalconMotion.snappy250(), initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(FalconMotion.snappy250(), targetOffsetY = { -it }) + fadeOut(),
    ) {
        // The exit animation keeps composing this content after `entry` turns false, so a session
        // that became null renders nothing here instead of failing on a missing card.
        val card = session?.app ?: return@AnimatedVisibility
        val colors = Falcon.colors
        // Each formatted string serves as both the click label and the content description of its
        // target, so screen readers announce the app name.
        val returnDescription = stringResource(R.string.gsearch_app_strip_return, card.name)
        val closeDescription = stringResource(R.string.gsearch_app_strip_close, card.name)

        CapFontScale(1.24f) {
            // The background comes before `statusBarsPadding`, so when `statusBar` is true the
            // strip color also fills the inset area. `testTagsAsResourceId` exposes the descendant
            // test tags to UI automation.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.chatsBackground)
                    .then(if (statusBar) Modifier.statusBarsPadding() else Modifier)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .semantics { testTagsAsResourceId = true },
                contentAlignment = Alignment.TopStart,
            ) {
                // Clipping before the background, border and `clickable` keeps the fill, outline
                // and ripple inside the capsule. The end padding is 0, so the 36dp close box sits
                // flush against the right end of the 36dp-high pill.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(CircleShape)
                        .background(colors.surfaceSecondary)
                        .border(1.dp, colors.chatsGold.copy(alpha = 0.45f), CircleShape)
                        .clickable(role = Role.Button, onClickLabel = returnDescription) { miniApps.restore() }
                        .semantics { contentDescription = returnDescription }
                        .testTag("miniapp.strip")
                        .padding(start = 8.dp, end = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MiniAppIcon(name = card.name, icon = card.icon, size = 22.dp)
                    // Weight 1 gives the name only the space left over, so a long name ends in an
                    // ellipsis instead of pushing the close button out.
                    Text(
                        text = card.name,
                        color = colors.chatsText,
                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // This box has its own `clickable`, which receives taps inside it, so pressing
                    // X closes the app without triggering the pill's `restore()`.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .clickable(role = Role.Button, onClickLabel = closeDescription) { miniApps.close(false) }
                            .semantics { contentDescription = closeDescription }
                            .testTag("miniapp.strip.close"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the enclosing box already carries
                        // `closeDescription`.
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = null,
                            tint = colors.chatsTextSecondary,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
    }
}
