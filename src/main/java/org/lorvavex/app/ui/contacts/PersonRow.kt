/*
 * Renders one contact as a Compose row with an avatar, the name plus an optional verified badge, a
 * single presence-or-note line and a trailing slot. ContactPersonRow builds a click modifier only
 * when onClick is given, lays out the row, then overlays the divider inside the same Box.
 * SecondLine picks what goes under the name and uses statusText for presence, while
 * looksLikeNumber decides whether the avatar is drawn in phone mode. The avatar size from scaledDp
 * also sets the divider inset, so the two stay aligned.
 */
package org.lorvavex.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.lastSeen
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.pressAlpha

/**
 * ContactPersonRow - a flat person row: avatar, name with an optional verified badge, a second
 * line, and on the trailing side a busy spinner, custom [trailing] content or a chevron.
 *   - onLongClick, when set, fires after a long-press haptic.
 *   - showsChevron hides the trailing chevron when there is no busy state and no [trailing].
 *   - showDivider draws a hairline under the row, aligned with the text column.
 */
@Composable
fun ContactPersonRow(
    row: ContactRow,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    enabled: Boolean = true,
    showsChevron: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    showDivider: Boolean = true,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // Remembered so that combinedClickable and pressAlpha share the same instance across
    // recompositions; pressAlpha is the only press feedback, because indication is null.
    val interactionSource = remember { MutableInteractionSource() }
    // Reused by the divider inset below, so changing the avatar size also moves the hairline.
    val size = scaledDp(50.dp, 66.dp)

    CapFontScale(max = 1.94f) {
        // The Row comes first and the divider is aligned to BottomStart over it, so the hairline
        // overlays the row's bottom edge instead of adding height.
        Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            val clickableMod =
                if (onClick != null) {
                    val longClick = if (onLongClick != null) {
                        val fire = onLongClick
                        // Keyed on haptics and the callback, so a new lambda is built only when
                        // either changes; the haptic plays before the caller's action runs.
                        remember(haptics, fire) { {
                            FalconHaptics.longPress(haptics)
                            fire()
                        } }
                    } else null
                    // With enabled false, both tap and long press are off. The row name becomes
                    // the click label that accessibility services announce.
                    Modifier
                        .combinedClickable(
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = enabled,
                            onClickLabel = row.name,
                            role = Role.Button,
                            onLongClick = longClick,
                        ) { onClick() }
                        .pressAlpha(interactionSource)
                } else {
                    // Without onClick the row has no click semantics at all, so any onLongClick is
                    // ignored too.
                    Modifier
                }

            // clickableMod is applied before padding, so the touch area includes the 16dp and 9dp
            // insets.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(clickableMod)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(
                    id = row.id,
                    name = row.name,
                    path = row.avatar,
                    size = size,
                    // No picture and a name that looks like a number: shown as a phone number.
                    phoneOnly = row.avatar == null && looksLikeNumber(row.name),
                )

                // Name, then the second line.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = row.name,
                            color = c.chatsText,
                            style = FalconType.body,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (row.isVerified) {
                            Icon(
                                imageVector = Icons.Filled.Verified,
                                contentDescription = stringResource(R.string.a11y_verified),
                                tint = c.chatBarGold,
                                modifier = Modifier.size(15.dp),
                            )
                        }
                    }
                    SecondLine(row)
                }

                // Busy wins over trailing, and trailing wins over the chevron, so trailing is not
                // composed while busy and showsChevron matters only when both are off.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = c.chatBarGold,
                    )
                } else if (trailing != null) {
                    trailing()
                } else if (showsChevron) {
                    // Decorative, so it has no content description and is skipped by accessibility
                    // services.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = c.chatBarSecondary,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }

            if (showDivider) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 30.dp + size) // 16dp padding + avatar + 14dp spacing
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(c.chatsDivider),
                )
            }
        }
    }
}

/**
 * The second line under the name. Presence wins over the note: a row only carries one line.
 */
@Composable
private fun SecondLine(row: ContactRow) {
    val c = Falcon.colors
    // A null status is the only way the note branch is reached.
    val status = row.status()
    if (status != null) {
        // Presence dot: the online colour, or a dimmed secondary colour otherwise.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (row.isOnline) c.online else c.chatBarSecondary.copy(alpha = 0.6f)),
            )
            Text(
                text = statusText(status),
                color = c.chatBarSecondary,
                style = FalconType.subheadline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    } else {
        // The note leads; without one, the @username. Nothing is drawn for an empty line.
        val text = row.note ?: "@${row.username}"
        if (text.isEmpty()) return
        Text(
            text = text,
            color = c.chatBarSecondary,
            style = FalconType.subheadline,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Maps each ContactStatus to a display string inside composition, since stringResource and
 * LocalContext need it. The when has no else branch, so each new status kind needs its own branch.
 * Seen hands the timestamp's toString() form to lastSeen.
 */
@Composable
fun statusText(status: ContactStatus): String =
    when (status) {
        ContactStatus.Online -> stringResource(R.string.presence_online)
        ContactStatus.Recently -> stringResource(R.string.presence_recently)
        is ContactStatus.Seen -> lastSeen(
            LocalContext.current,
            status.at.toString(),
        )
    }

/** True when the trimmed name starts with '+' or a digit. */
private fun looksLikeNumber(name: String): Boolean {
    // Example: "  +1" gives '+' and returns true, "Ann" returns false, and "" or "   " have no
    // first char and return false. isDigit accepts any Unicode digit, not just ASCII.
    val first = name.trim().firstOrNull() ?: return false
    return first == '+' || first.isDigit()
}
