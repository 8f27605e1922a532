/*
 * Compose building blocks for gold-chrome settings pages. A GoldPageBar sits on top, with its
 * side-slot width taken from goldPageBarSide. Below it, GoldHeader and GoldFooter frame GoldCard
 * columns, which hold GoldRow or AccessToggleRow entries split by GoldDivider. The insets line up:
 * a card row pads 14.dp, an icon tile is 30.dp and its spacer 14.dp, so titles start 58.dp in, the
 * divider's default start. No state is shared; each row keeps its own interaction source.
 * channelText turns a Throwable into user text.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.ChannelCodes
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.common.pressAlpha

/** The page title bar: a leading text pill or back chevron, and an optional trailing text pill. */
@Composable
fun GoldPageBar(
    title: String,
    onBack: (() -> Unit)?,
    leadingText: String? = null,
    leadingTag: String? = null,
    trailingText: String? = null,
    trailingTag: String? = null,
    trailingEnabled: Boolean = true,
    trailingBusy: Boolean = false,
    onTrailing: () -> Unit = {},
) {
    // One width goes to sideWidth. If either side has pill text the slot is 112.dp, otherwise
    // 52.dp. So a pill on only one side still sizes the slot for a pill.
    val cta =
        goldPageBarSide(hasPill = leadingText != null || trailingText != null)
    CenteredTitleBar(
        title = title, titleColor = Falcon.colors.textPrimary,
        padding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 8.dp), sideWidth = cta,
        leading = {
            when {
                // The pill shows only when onBack is also set. With leadingText but a null onBack
                // the leading slot stays empty, though the slot width still counts the pill.
                leadingText != null && onBack != null ->
                    GoldPillButton(
                        leadingText,
                        onBack,
                        PillStyle.Chrome,
                        modifier = leadingTag?.let { Modifier.testTag(it) } ?: Modifier,
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        minHeight = 42.dp,
                    )

                // Chevron fallback with a fixed "page.back" test tag. When onBack is null, neither
                // branch matches and there is no leading control.
                onBack != null ->
                    GoldCircleButton(
                        Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.a11y_back),
                        onBack, Modifier.testTag("page.back"), 42.dp, 26.dp, GoldButtonStyle.Chrome,
                    )
            }
        },
        trailing = trailingText?.let {
            {
                // trailing stays null unless trailingText is given. Without trailingTag the
                // visible text doubles as the test tag; busy and enabled are passed straight
                // through.
                GoldPillButton(
                    it, onTrailing, PillStyle.Chrome,
                    modifier = trailingTag?.let { t -> Modifier.testTag(t) } ?: Modifier.testTag(it),
                    busy = trailingBusy, enabled = trailingEnabled,
                    contentPadding = PaddingValues(horizontal = 12.dp), minHeight = 42.dp,
                )
            }
        },
    )
}

/** A grouped settings section: a chrome card that hugs its rows (no fixed height). */
@Composable
fun GoldCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before goldChrome, so the 14.dp margin lies outside the rounded chrome and the
    // card spans the width minus 28.dp.
    Column(
        modifier.padding(horizontal = 14.dp).fillMaxWidth().goldChrome(
            RoundedCornerShape(18.dp), glowRadius = 6.dp,
        ),
        content = content,
    )
}

@Composable
fun GoldHeader(text: String, modifier: Modifier = Modifier) {
    // The title is uppercased for display, and the heading semantics let screen-reader users jump
    // between sections.
    Text(
        text.uppercase(), style = FalconType.footnote.copy(letterSpacing = 0.3.sp),
        color = Falcon.colors.textSecondary,
        modifier = modifier.padding(start = 30.dp, end = 24.dp, top = 22.dp, bottom = 7.dp)
            .semantics { heading() },
    )
}

@Composable
fun GoldFooter(text: String, modifier: Modifier = Modifier, color: Color? = null) {
    // A null color falls back to textSecondary. There is no bottom padding, so spacing after a
    // footer comes from the caller, e.g. GoldGap.
    Text(
        text, style = FalconType.footnote, color = color ?: Falcon.colors.textSecondary,
        modifier = modifier.padding(start = 30.dp, end = 24.dp, top = 8.dp),
    )
}

/** The inset hairline that separates rows inside a card. `start` is the inset before the text. */
@Composable
fun GoldDivider(start: Dp = 58.dp) {
    // Draws a 0.5.dp line. The end inset of 14.dp matches the rows' horizontal padding.
    Box(
        Modifier.fillMaxWidth().padding(start = start, end = 14.dp).height(0.5.dp)
            .background(Falcon.colors.chatsDivider),
    )
}

/**
 * A settings row: optional gold-tint icon tile · title · trailing value / checkmark / chevron.
 * `onClick == null` renders a static (non-interactive) row whose trailing text is the value.
 * `checked != null` adds a trailing gold checkmark that shows only when true.
 */
@Composable
fun GoldRow(
    title: String,
    tag: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    value: String? = null,
    destructive: Boolean = false,
    enabled: Boolean = true,
    checked: Boolean? = null,
    chevron: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // This one source feeds both clickable and pressAlpha, so a press on the row drives the fade.
    // Because indication is null, there is no ripple.
    val rowSource = remember { MutableInteractionSource() }
    // Caps the font scale applied to the row's text at 1.65.
    CapFontScale(max = 1.65f) {
    // clickable comes before padding and heightIn, so the hit area covers the full row height (at
    // least 50.dp) including its padding.
    Row(
        modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // Keyed on haptics and onClick, so a new onClick lambda rebuilds act. The tap
                    // haptic fires before onClick runs.
                    val act = remember(haptics, onClick) {
                        {
                            FalconHaptics.tap(haptics)
                            onClick()
                        }
                    }
                    // With enabled false the row still lays out but ignores clicks; the alpha
                    // below dims it to 0.45.
                    Modifier.clickable(
                        interactionSource = rowSource, indication = null,
                        enabled = enabled, role = Role.Button, onClick = act,
                    )
                } else {
                    // With a null onClick there is no click handling, so only the press fade and
                    // semantics apply.
                    Modifier
                },
            )
            // Press fade from the row's interaction source; disabled rows fade to α .45.
            .pressAlpha(rowSource)
            .alpha(if (enabled) 1f else 0.45f)
            .heightIn(min = 50.dp)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            // Merge the row into one a11y node so TalkBack reads icon, title and value as a single stop.
            .semantics(mergeDescendants = true) {}
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile appears only when an icon is given. destructive swaps the gold fill, border and
        // tint for the danger colour at the alphas shown.
        icon?.let {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(9.dp))
                    .then(
                        if (destructive) {
                            Modifier.background(c.danger.copy(alpha = 0.14f))
                        } else {
                            Modifier.background(c.tintedGold)
                        },
                    )
                    .border(
                        1.dp,
                        if (destructive) c.danger.copy(alpha = 0.4f) else c.chatsGold.copy(alpha = 0.4f),
                        RoundedCornerShape(9.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(it, null, tint = if (destructive) c.danger else c.chatsGold, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) gives the title all remaining width and pushes value and trailing marks to
        // the end; long titles cut off with an ellipsis after two lines.
        Text(
            title, style = FalconType.callout.copy(
                fontSize = 16.sp, fontWeight = if (destructive) FontWeight.Medium else FontWeight.Normal,
            ), color = if (destructive) c.danger else c.textPrimary,
            modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 2,
        )
        value?.let {
            // The value is kept to one line with no ellipsis set, followed by a 6.dp gap before
            // any trailing mark.
            Text(it, style = FalconType.subheadline, color = c.textSecondary, maxLines = 1, modifier = Modifier.padding(start = 8.dp))
            Spacer(Modifier.width(6.dp))
        }
        // Picker-row check: reserve a 22.dp slot so titles stay aligned whether or not checked.
        if (checked == true) {
            // A true checked shows the check mark and replaces the chevron.
            Icon(Icons.Filled.Check, null, tint = c.chatsGold, modifier = Modifier.size(22.dp))
        } else if (checked == false) {
            // A false checked shows a blank 22.dp slot, so picker rows keep their width and no
            // chevron appears.
            Spacer(Modifier.size(22.dp))
        } else if (onClick != null && chevron && !destructive) {
            // The chevron needs checked == null, a click handler, chevron true and a
            // non-destructive row. For example, a clickable row with checked = false shows no
            // chevron.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.chatsGold, modifier = Modifier.size(22.dp),
            )
        }
    }
    } // CapFontScale
}

@Composable
fun GoldGap(height: Dp = 14.dp) {
    Spacer(Modifier.height(height))
}

/**
 * The width is 112.dp when a pill is present and 52.dp otherwise, leaving room for the 42.dp
 * circle button.
 */
fun goldPageBarSide(hasPill: Boolean): Dp = if (hasPill) 112.dp else 52.dp

/**
 * Prefers the text that ChannelCodes gives for this throwable's channel code. Only when that is
 * null does it fall back to explain with the given fallback.
 */
fun Throwable.channelText(context: Context, fallback: Int): String =
    ChannelCodes.text(context, channelCode()) ?: this.explain(context, fallback)

/** A gold-kit row with a switch: [title] at the start, the switch for [checked] at the end. */
@Composable
fun AccessToggleRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    testTag: String,
) {
    // Shares GoldRow's 50.dp minimum height and 14.dp/6.dp padding. It adds no click, press fade,
    // font-scale cap or merged semantics, and enabled does not dim the title.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title, style = FalconType.callout.copy(fontSize = 16.sp), color = Falcon.colors.textPrimary,
            modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // The test tag and enabled apply to the switch alone, not to the row.
        org.lorvavex.app.ui.common.FalconSwitch(checked, onCheckedChange, Modifier.testTag(testTag), enabled = enabled)
    }
}
