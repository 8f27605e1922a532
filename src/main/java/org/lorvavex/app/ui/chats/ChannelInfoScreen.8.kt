package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.pressAlpha

/**
 * The public link row with a QR button, and the channel's about text beneath it.
 * Admins see a rotated link glyph before the label.
 */
@Composable
private fun ChannelLinkCard(
    modifier: Modifier,
    shape: RoundedCornerShape,
    showLinkRow: Boolean,
    aboutText: String?,
    colors: FalconColors,
    aboutExpanded: Boolean,
    onAboutClick: () -> Unit,
    linkSource: MutableInteractionSource,
    onLinkClick: () -> Unit,
    isAdmin: Boolean,
    onQrClick: () -> Unit,
    linkState: LinkState
) {
    Column(
        modifier = goldChrome(modifier.fillMaxWidth(), shape, 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showLinkRow) {
            // The 58dp minimum matches the QR box height, so the row is never shorter than its tap
            // target.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the link text all the width left after the fixed 60dp QR box
                // and the 1dp divider, so a long URL shrinks or wraps instead of pushing the QR
                // button out.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = linkSource,
                            indication = null,
                            role = Role.Button,
                            onClick = onLinkClick
                        )
                        .pressAlpha(linkSource)
                        .padding(
                            start = if (isAdmin) 14.dp else 18.dp,
                            top = 10.dp,
                            end = 10.dp,
                            bottom = 10.dp
                        )
                        .testTag("channel.link"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Admin rows start 4dp nearer the edge (14dp instead of 18dp) because the 26dp
                    // glyph and its 12dp spacer come before the label.
                    if (isAdmin) {
                        // Decorative only: the label below already tells admins apart from
                        // subscribers.
                        Icon(
                            Icons.Filled.Link,
                            null,
                            Modifier.size(26.dp).rotate(-45f),
                            tint = colors.chatBarGold
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            stringResource(
                                if (isAdmin) R.string.chinfo_link_admin else R.string.chinfo_link_subscriber
                            ),
                            maxLines = 1,
                            color = colors.textSecondary,
                            style = FalconType.footnote.copy(fontSize = 13.sp)
                        )
                        when (linkState) {
                            is LinkState.Ready -> {
                                // Keyed on the URL, so a new link starts again on a single line.
                                // For one URL the flag is only ever set and never cleared, which
                                // stops the text from switching back and forth between layouts.
                                val fullUrl = linkState.url
                                // Set once the single-line link overflows; it then may take up to 3 lines.
                                val linkLinesDeep = remember(fullUrl) { mutableStateOf(false) }
                                // The https:// prefix is dropped once the link is allowed to wrap.
                                val display = if (linkLinesDeep.value) {
                                    fullUrl.removePrefix("https://")
                                } else {
                                    fullUrl
                                }
                                Text(
                                    display,
                                    color = if (colors.isDark()) colors.chatsGoldStrong else colors.chatsGoldText,
                                    style = FalconType.callout,
                                    // Shrinks from 16sp to fit; whatever still doesn't fit ends with "…".
                                    autoSize = shrink(16.sp, 0.8f),
                                    maxLines = if (linkLinesDeep.value) 3 else 1,
                                    overflow = TextOverflow.Ellipsis,
                                    onTextLayout = { inner ->
                                        // If the single line overflows, flip once to 3 lines.
                                        if (inner.hasVisualOverflow && !linkLinesDeep.value) linkLinesDeep.value = true
                                    }
                                )
                            }

                            LinkState.Loading -> Text(
                                stringResource(R.string.chinfo_link_loading),
                                maxLines = 1,
                                color = colors.textTertiary,
                                style = FalconType.subheadline
                            )

                            LinkState.None -> Text(
                                stringResource(R.string.chinfo_link_create),
                                maxLines = 1,
                                color = if (colors.isDark()) colors.chatsGoldStrong else colors.chatsGoldText,
                                style = FalconType.callout.copy(fontWeight = FontWeight.Medium)
                            )

                            // Two lines are allowed here, unlike the other states, so the failure
                            // text is not cut to one line.
                            LinkState.Failed -> Text(
                                stringResource(R.string.chinfo_link_failed),
                                maxLines = 2,
                                color = colors.textSecondary,
                                style = FalconType.footnote
                            )
                        }
                    }
                }

                // Hairline divider between the link and the QR button.
                Box(Modifier.width(1.dp).height(34.dp).background(colors.chatsDivider))
                // Remembered inside the showLinkRow branch, so hiding and showing the row again
                // starts with a new source.
                val qrSource = remember { MutableInteractionSource() }
                // One string serves as both the click label and the box's content description, and
                // the icon inside has none, so a screen reader finds a single labelled button.
                val qrDesc = stringResource(R.string.chinfo_qr_a11y)
                Box(
                    modifier = Modifier
                        .size(width = 60.dp, height = 58.dp)
                        .clickable(
                            interactionSource = qrSource,
                            indication = null,
                            role = Role.Button,
                            onClickLabel = qrDesc,
                            onClick = onQrClick
                        )
                        .pressAlpha(qrSource)
                        .semantics { contentDescription = qrDesc }
                        .testTag("channel.qr"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.QrCode,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.chatBarGold
                    )
                }
            }
        }

        // Only null hides the about block; an empty string still renders AboutBlock.
        if (aboutText != null) {
            // The thin divider appears only when both the link row and the about text are shown.
            if (showLinkRow) Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .height(0.5.dp)
                    .background(colors.chatsDivider)
            )
            AboutBlock(aboutText, aboutExpanded, onAboutClick)
        }
    }
}
