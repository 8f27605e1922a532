package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.shrink

/**
 * Settings-list primitives: the grouped card, the row, its right-aligned value
 * and the leading icon tile, all drawn with `Falcon` token colours.
 */

/**
 * A grouped-list card: uppercase [header], the rows in one rounded card, an
 * optional [footer]. The rounded card sits on a `surfaceSecondary` layer with a
 * hairline border.
 */
@Composable
fun SettingsGroup(
    modifier: Modifier = Modifier,
    header: String? = null,
    footer: String? = null,
    footerColor: Color = Falcon.colors.textSecondary,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The colour tokens (textSecondary, surfaceSecondary, border) resolve against this receiver.
    Falcon.colors.run {
        val cardShape = RoundedCornerShape(CardCorner)
        Column(
            // Horizontal gutter plus the top spacing between groups.
            modifier = modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 24.dp, end = 16.dp),
        ) {
            // A null header emits nothing, including its 7dp bottom gap. An empty string still
            // emits the padded Text.
            if (header != null) {
                Text(
                    // Locale-independent uppercase.
                    header.uppercase(),
                    color = textSecondary,
                    style = FalconType.footnote.copy(letterSpacing = 0.2.sp),
                    // Marks the header as a heading for accessibility.
                    modifier = Modifier
                        .padding(bottom = 7.dp)
                        .semantics { heading() },
                )
            }
            // The card is clipped before the background, so both the background and the rows' own
            // drawing stay inside the rounded corners. The border reuses the same shape.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(surfaceSecondary)
                    .border(0.5.dp, border, cardShape),
            ) { content() }
            if (footer != null) {
                Text(
                    footer,
                    modifier = Modifier.padding(top = 8.dp),
                    color = footerColor,
                    style = FalconType.footnote,
                )
            }
        }
    }
}

/** Font scale at or above which a row with a value stacks the value under its title. */
private const val TwoTierScale = 1.6f

/** Share of the screen width a [SettingsRow] value may take when `valueFirst` is set. */
private const val ValueFirstShare = 0.62f

/** Share of the screen width a [SettingsRow] value may take otherwise. */
private const val ValueShare = 0.4f

/** Start inset of the hairline under a row, past the icon tile. */
private val DividerStart = 57.dp

/** Corner radius of the grouped card. */
private val CardCorner = 18.dp

/**
 * Title beside its [value]: the value is measured first and capped at
 * [valueCap]; the title takes the remaining width, less [gap].
 */
@Composable
private fun TitleBesideValue(
    title: @Composable () -> Unit,
    value: @Composable () -> Unit,
    valueCap: Dp,
    gap: Dp,
    modifier: Modifier = Modifier,
) {
    // A custom layout rather than Row+weight, so the value is measured before
    // the title and the title is handed the leftover width.
    Layout(
        contents = listOf(title, value),
        modifier = modifier,
        measurePolicy = remember(valueCap, gap) {
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(measurables: List<List<Measurable>>, constraints: Constraints): MeasureResult {
                    // Each content slot must emit at least one node, since first() throws on an
                    // empty list. Only the first node of each slot is measured and placed.
                    val titleM = measurables[0].first()
                    val valueM = measurables[1].first()
                    val total = constraints.maxWidth
                    val gapPx = gap.roundToPx()
                    // The value gets at most the cap, less if the title needs its
                    // own intrinsic width, but never below min(cap, MinValueWidth);
                    // the result is bounded to the row.
                    val titleNeeds = titleM.minIntrinsicWidth(Constraints.Infinity)
                    val capPx = valueCap.roundToPx()
                    val availableForValue = total - gapPx
                    // Worked example in dp, with the 56dp floor: total 300, gap 32, so 268 is left
                    // for the value. A title needing 150 leaves 118, which is under a 160 cap, so
                    // the value gets 118. A title needing 250 leaves 18, which the floor raises to
                    // 56. The floor is applied before the bound to total, so a very narrow row
                    // still keeps the value within the row.
                    val cap = min(capPx, availableForValue - titleNeeds)
                        .coerceAtLeast(min(capPx, MinValueWidth.roundToPx()))
                        .coerceAtMost(total)
                        .coerceAtLeast(0)
                    // The value may come out narrower than cap, because the minimum width is 0.
                    // The title is then budgeted from the value's actual width, not from cap.
                    val valuePlaced = valueM.measure(Constraints(maxWidth = cap))
                    // The title takes what remains after the value and the gap.
                    val titleBudget = (availableForValue - valuePlaced.width).coerceAtLeast(0)
                    val titlePlaced = titleM.measure(Constraints(maxWidth = titleBudget))
                    val height = maxOf(titlePlaced.height, valuePlaced.height, constraints.minHeight)
                    // The layout always reports the full incoming max width, so the caller must
                    // pass a bounded width; here it comes from weight(1f). placeRelative mirrors
                    // both positions in right-to-left layouts.
                    return layout(total, height) {
                        titlePlaced.placeRelative(0, (height - titlePlaced.height) / 2)
                        valuePlaced.placeRelative(total - valuePlaced.width, (height - valuePlaced.height) / 2)
                    }
                }
            }
        },
    )
}

/** Smallest width the value is squeezed to for the title's sake. */
private val MinValueWidth = 56.dp

/**
 * A settings row: a rounded tinted leading icon, a title with an optional trailing
 * [value], and a trailing marker.
 *
 * Row kinds:
 * - **navigating** passes [onClick]; [trailing] then defaults to [RowTrailing.Chevron];
 * - **destructive** passes [onClick] and sets [destructive] = true to draw the title in [tint];
 * - **inline** leaves [onClick] null and passes the control in [trailing].
 *
 * [showDivider] draws the hairline underneath.
 * [solidIcon] fills the icon tile with [tint] and draws the glyph in `onAccent`.
 */
@Composable
fun SettingsRow(
    title: String,
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    value: String? = null,
    destructive: Boolean = false,
    /** Widens the share of the row this row's [value] may take. */
    valueFirst: Boolean = false,
    solidIcon: Boolean = false,
    showDivider: Boolean = true,
    trailing: RowTrailing = if (onClick != null) RowTrailing.Chevron else RowTrailing.None,
) {
    Falcon.colors.run {
        // One interaction source feeds both clickable and pressAlpha, so the press state drives
        // the alpha. Without onClick, nothing emits presses.
        val interaction = remember { MutableInteractionSource() }
        // With a value and large text, the value goes on its own line under the title.
        val twoTier = value != null && LocalDensity.current.fontScale >= TwoTierScale
        // Cap the row's font scale.
        CapFontScale(1.94f) {
            Column(modifier = modifier.fillMaxWidth()) {
                // The minimum height is set before the padding, so 52dp includes the 11dp top and
                // bottom padding. That leaves at least 30dp for content, the size of a solid tile.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (onClick != null) Modifier.clickable(interactionSource = interaction, indication = null, onClick = { onClick() }) else Modifier)
                        // Press feedback (see pressAlpha) — there is no ripple.
                        .pressAlpha(interaction)
                        // A minimum, not a fixed height: the row grows past it when type demands.
                        .defaultMinSize(minHeight = 52.dp)
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SettingsTile(icon, tint, solid = solidIcon)
                    if (twoTier) {
                        // Title and value stacked.
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                title,
                                color = if (destructive) tint else textPrimary,
                                style = FalconType.body,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                value!!,
                                color = textTertiary,
                                style = FalconType.subheadline,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // With spacedBy(12.dp), this spacer puts 12 + 8 + 12 = 32dp between the
                        // title and the trailing marker. The beside-value branch has no spacer, so
                        // there the gap is 12dp.
                        Spacer(Modifier.width(8.dp))
                    } else if (value != null) {
                        // The title allows 2 lines here against 3 in the other branches, since it
                        // shares its width with the value.
                        TitleBesideValue(
                            title = {
                                Text(
                                    title,
                                    color = if (destructive) tint else textPrimary,
                                    style = FalconType.body,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            value = { SettingsValue(value) },
                            // The value's cap is a share of the screen width.
                            valueCap = (LocalConfiguration.current.screenWidthDp * if (valueFirst) ValueFirstShare else ValueShare).dp,
                            gap = 32.dp,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        Text(
                            title,
                            color = if (destructive) tint else textPrimary,
                            style = FalconType.body,
                            modifier = Modifier.weight(1f),
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // Custom content is composed in place as the row's last child, after the 12dp
                    // spacing.
                    when (trailing) {
                        is RowTrailing.Custom -> trailing.content()
                        // The auto-mirrored icon points the other way in right-to-left layouts.
                        RowTrailing.Chevron -> Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = textTertiary,
                        )
                        RowTrailing.Busy -> CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = accent,
                        )
                        RowTrailing.None -> Unit
                    }
                }
                // The 57dp start inset equals 16dp row padding + 29dp tile + 12dp spacing, so the
                // hairline lines up with the title. A solid 30dp tile ends 1dp later.
                if (showDivider) {
                    // The in-card hairline, inset past the icon tile.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = DividerStart, end = 16.dp)
                            .height(0.5.dp)
                            .background(border),
                    )
                }
            }
        }
    }
}

/** A [RowTrailing.Custom] wrapping a [FalconSwitch]. */
@Composable
fun settingsSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit): RowTrailing =
    RowTrailing.Custom { FalconSwitch(checked, onCheckedChange) }

/** The muted, right-aligned, single-line value text; it shrinks via [shrink] before it ellipsizes. */
@Composable
fun SettingsValue(
    text: String,
    modifier: Modifier = Modifier,
) {
    // A single line, end-aligned, so it hugs the right edge of the space TitleBesideValue gives
    // it.
    Text(
        text = text,
        color = Falcon.colors.textTertiary,
        style = FalconType.subheadline,
        autoSize = shrink(15.sp, 0.8f),
        textAlign = TextAlign.End,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
    )
}

/** The rounded-square leading icon tile: the glyph in [tint] on an 18% wash of it, or, when [solid], an `onAccent` glyph on a solid [tint] tile. */
@Composable
private fun SettingsTile(icon: ImageVector, tint: Color, solid: Boolean) {
    val side = if (solid) 30.dp else 29.dp
    Box(
        modifier = Modifier
            .size(side)
            .clip(RoundedCornerShape(if (solid) 8.dp else 7.dp))
            .background(if (solid) tint else tint.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(if (solid) 15.dp else 14.dp),
            tint = if (solid) Falcon.colors.onAccent else tint,
        )
    }
}
