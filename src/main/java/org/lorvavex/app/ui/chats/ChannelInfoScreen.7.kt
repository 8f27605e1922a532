package org.lorvavex.app.ui.chats

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.pressAlpha

/**
 * One gold-chrome action card: a gold glyph over a one-line label. Admin cards tint the label
 * gold (`chatsGoldStrong` in dark, `chatsGoldText` in light); other cards use primary ink.
 */
@Composable
private fun ChannelActionCard(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    a11y: String = title,
    admin: Boolean,
    compact: Boolean,
    /** Extra render scale for the icon; 1f = none. */
    iconScale: Float = 1f,
    onClick: () -> Unit,
) {
    val colors = Falcon.colors
    val feedback = rememberHaptics()
    // The same source feeds both `clickable` and `pressAlpha`, so the press dims the card. With
    // `indication = null` there is no ripple, and this dimming is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(16.dp)
    val iconSize = if (compact) 20.dp else 22.dp
    val labelSize = if (compact) 12.5.sp else 13.5.sp
    // Label ink: gold for admin cards, slightly dimmed primary ink otherwise.
    val labelColor = when {
        // The `!admin` branch comes first, so `isDark` only picks between the two gold inks for
        // admin cards.
        !admin -> colors.textPrimary.copy(alpha = 0.9f)
        colors.isDark -> colors.chatsGoldStrong
        else -> colors.chatsGoldText
    }
    // Text inside the card is capped at 1.24x font scale.
    CapFontScale(1.24f) {
        // `clickable` comes before `goldChrome` and `padding`, so the chrome edge and the padded
        // area are all tappable. The 56/60dp minimum height keeps the card a comfortable touch
        // target.
        Column(
            modifier = modifier
                // The whole card is the click target.
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClickLabel = a11y,
                    onClick = { FalconHaptics.tap(feedback); onClick() },
                )
                .pressAlpha(interaction)
                .goldChrome(shape, 6.dp)
                .heightIn(min = if (compact) 56.dp else 60.dp)
                .padding(horizontal = 4.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon carries no description because the label text and `onClickLabel` already
            // name the action.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize).scale(iconScale),
                tint = colors.chatBarGold,
            )
            // One line; the label shrinks down to 0.72 of its size before it would overflow.
            Text(
                text = title,
                color = labelColor,
                autoSize = shrink(labelSize, 0.72f),
                maxLines = 1,
                style = FalconType.footnote.copy(
                    fontSize = labelSize,
                    fontWeight = if (admin) FontWeight.Medium else FontWeight.Normal,
                    lineHeight = 17.sp,
                ),
            )
        }
    }
}

/**
 * Channel link card: a link row (tap opens or creates the invite link, with a QR button beside
 * it) followed by the channel's owner-written description, collapsed until toggled. A null or
 * blank [about] omits the description.
 */
@Composable
private fun ChannelLinkCard(
    state: LinkState,
    admin: Boolean,
    onTap: () -> Unit,
    onQr: () -> Unit,
    modifier: Modifier = Modifier,
    showLink: Boolean = true,
    about: String? = null,
    aboutOpen: Boolean = false,
    onToggleAbout: () -> Unit = {},
) {
    val colors = Falcon.colors
    // This source serves only the link row. The description below uses its own `clickable`, which
    // keeps its default indication.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(18.dp)
    // Text inside the card is capped at 1.24x font scale.
    CapFontScale(1.24f) {
        // The clip and the border share one shape, so the outline follows the rounded corners.
        // Padding comes last, so content sits inside the 1.5dp border.
        Column(
            modifier = modifier
                .clip(shape)
                .border(BorderStroke(1.5.dp, colors.textPrimary.copy(alpha = 0.15f)), shape)
                .padding(12.dp)
        ) {
            if (showLink) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Button,
                            onClick = onTap,
                        )
                        .pressAlpha(interaction),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.AddLink,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.chatBarGold
                    )
                    // Only `LinkState.Ready` yields a link. Every other state gives null and falls
                    // through to the branches below.
                    val link = (state as? LinkState.Ready)?.link
                    // Weight 1 takes the width the icon and QR button leave. A long link then
                    // ellipsizes on one line instead of pushing the QR button off the row.
                    Box(modifier = Modifier.weight(1f)) {
                        // The order matters. An existing link is shown even to admins, and a
                        // non-admin with no ready link sees the spinner in every other state.
                        when {
                            link != null ->
                                Text(
                                    text = link,
                                    fontSize = 15.sp,
                                    lineHeight = 18.sp,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                    color = colors.chatBarGold
                                )

                            // Admins without a link yet get the create action.
                            admin ->
                                Text(
                                    text = stringResource(R.string.channel_create_invite_link),
                                    style = FalconType.footnote,
                                    color = colors.chatBarGold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )

                            else ->
                                CircularProgressIndicator(
                                    strokeWidth = 1.7.dp,
                                    modifier = Modifier.size(16.dp),
                                    color = colors.textPrimary.copy(alpha = 0.65f)
                                )
                        }
                    }
                    // The QR button sits inside the clickable row, but its own click target takes
                    // the tap, so `onQr` runs and `onTap` does not. It is present in every link
                    // state.
                    IconButton(onClick = onQr) {
                        Icon(
                            imageVector = Icons.Filled.QrCode,
                            contentDescription = stringResource(R.string.cd_qr_show),
                            tint = colors.chatBarGold
                        )
                    }
                }
            }
            // Description: tapping it toggles between the collapsed and the full text.
            if (!about.isNullOrBlank()) {
                // The gap is added even when `showLink` is false, on top of the card's 12dp
                // padding.
                Spacer(Modifier.size(8.dp))
                // `isNullOrBlank` smart-casts `about` to non-null here. When open, `Int.MAX_VALUE`
                // lifts the line limit, so the ellipsis applies only to the two-line collapsed
                // form.
                Text(
                    text = about,
                    style = FalconType.footnote.copy(lineHeight = 18.sp),
                    color = colors.textPrimary.copy(alpha = 0.7f),
                    maxLines = if (aboutOpen) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onToggleAbout)
                )
            }
        }
    }
}
