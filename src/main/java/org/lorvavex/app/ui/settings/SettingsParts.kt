/*
 * Supplies the Compose building blocks that settings screens are assembled from: a title bar with
 * an optional circular back button and trailing action, a text action for that bar, a reminder
 * card, a tick-marked choice row, header and footer text, and a divider. SettingsSection,
 * SettingsRow and SettingsSwitch only adapt their parameters and forward to shared components. The
 * composables keep no state of their own. Each reads its colours from Falcon.colors when it
 * composes and reports taps only through the callbacks it is given.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.common.SettingsGroup

@Composable
fun SettingsTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // The bar's minimum height is 60dp without an action and 92dp with one. onBack?.let turns a
    // non-null callback into a composable back button, so a null onBack leaves the leading slot
    // empty instead of showing a button that does nothing.
    CenteredTitleBar(
        title = title,
        modifier = modifier.heightIn(min = if (action == null) 60.dp else 92.dp),
        leading = onBack?.let { back -> { SettingsBackButton(back) } },
        trailing = action,
        titleStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        padding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 10.dp),
        fontCap = 1.24f,
        titleColor = Falcon.colors.textPrimary,
    )
}

/**
 * Two circles are nested. The outer 46dp circle takes the taps, and the inner 38dp circle is
 * painted. The touch area therefore reaches 4dp past the visible disc on every side.
 */
@Composable
private fun SettingsBackButton(onBack: () -> Unit) {
    val colors = Falcon.colors
    // clip comes before clickable, so the press ripple is cut to the circle and not to a square.
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(colors.surfaceSecondary),
            contentAlignment = Alignment.Center,
        ) {
            // The AutoMirrored arrow flips in right-to-left layouts. The string resource gives
            // screen readers a label, because the button has no visible text.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.a11y_back),
                modifier = Modifier.size(24.dp),
                tint = colors.accent,
            )
        }
    }
}

/**
 * This is a single-line text button, the kind that fits the action slot of SettingsTopBar. When
 * enabled is false, the click handler is turned off and the text is drawn in textTertiary instead
 * of accent. Its font size and its autoSize value are both derived from 17.sp.
 */
@Composable
fun SettingsBarAction(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = Falcon.colors
    Text(
        text = title,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        color = if (enabled) colors.accent else colors.textTertiary,
        autoSize = 17.sp.shrink(0.70f),
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    )
}

@Composable
fun ReminderCard(
    icon: ImageVector,
    title: String,
    text: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = Falcon.colors.danger,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    val colors = Falcon.colors
    val shape = RoundedCornerShape(18.dp)
    CapFontScale(1.94f) {
        // The modifier order matters here. The first 16dp horizontal padding is applied before
        // clip and background, so it insets the whole card from the screen edges. The padding
        // after background spaces the content inside the card. The child rows are separated by
        // 10dp.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(shape)
                .background(colors.surfaceSecondary)
                .padding(horizontal = 16.dp, vertical = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no contentDescription, so the title text next to it carries the
                // meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = iconTint,
                )
                Text(
                    text = title,
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            Text(
                text = text,
                color = colors.textSecondary,
                style = FalconType.footnote,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The primary pill applies background before clickable, so the ripple draws over
                // the gradient. Its padding comes last, so the padded area is also clickable.
                Text(
                    text = primaryLabel,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(colors.accentGradient)
                        .clickable(role = Role.Button, onClick = onPrimary)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = colors.onAccent,
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                )
                // The secondary button appears only when both a label and a callback are given. If
                // only one of them is supplied, nothing is shown.
                if (secondaryLabel != null && onSecondary != null) {
                    Text(
                        text = secondaryLabel,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable(role = Role.Button, onClick = onSecondary)
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                        color = colors.textSecondary,
                        style = TextStyle(fontSize = 14.sp),
                    )
                }
            }
        }
    }
}

/**
 * The whole row is a single click target with the RadioButton role. Picking a row only calls
 * onPick, so the caller must update selected for the tick to move.
 */
@Composable
fun ChoiceRow(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    showDivider: Boolean = true,
    onPick: () -> Unit,
) {
    val colors = Falcon.colors
    CapFontScale(1.94f) {
        Column(modifier = modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.RadioButton, onClick = onPick)
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading?.invoke()
                // weight(1f) lets the title fill the leftover width, which pushes the tick to the
                // end edge. The tick's slot stays empty when the row is not selected.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = FalconType.body,
                )
                if (selected) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.accent,
                    )
                }
            }
            // The divider sits inside the row's column, so it is drawn under this row. The caller
            // should pass false on the last row of a group.
            if (showDivider) SettingsDivider()
        }
    }
}

@Composable
fun SettingsHeaderText(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-invariant, so a title looks the same in every locale. The
    // heading semantics let accessibility services jump between section titles.
    Text(
        text = text.uppercase(),
        modifier = modifier
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 7.dp)
            .semantics { heading() },
        color = Falcon.colors.textSecondary,
        style = FalconType.footnote.copy(letterSpacing = 0.2.sp),
    )
}

@Composable
fun SettingsFooterText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Falcon.colors.textSecondary,
) {
    // The footer adds 8dp above and none below, and the header does the opposite. Each one
    // therefore hugs the edge of the group it belongs to.
    Text(
        text = text,
        modifier = modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp),
        color = color,
        style = FalconType.footnote,
    )
}

@Composable
fun SettingsSection(
    header: String? = null,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // All three parameters are passed to SettingsGroup unchanged.
    SettingsGroup(header = header, footer = footer, content = content)
}

@Composable
fun SettingsRow(
    title: String,
    icon: ImageVector,
    tint: Color,
    value: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The fully qualified name is needed here. An unqualified call would resolve to this same
    // function and recurse forever. When enabled is false, the click callback is replaced with
    // null. The divider is always turned off here, whatever the caller wants.
    org.lorvavex.app.ui.common.SettingsRow(
        title = title,
        icon = icon,
        tint = tint,
        value = value,
        destructive = destructive,
        onClick = if (enabled) onClick else null,
        showDivider = false,
    )
}

@Composable
fun SettingsDivider() {
    // The line starts 57dp from the leading edge and stops 16dp short of the trailing edge, and it
    // is 0.5dp thick.
    HorizontalDivider(
        modifier = Modifier.padding(start = 57.dp, top = 0.dp, end = 16.dp, bottom = 0.dp),
        thickness = 0.5.dp,
        color = Falcon.colors.border,
    )
}

@Composable
fun SettingsSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // onChange is passed on as onCheckedChange, and enabled and checked go through as they are.
    FalconSwitch(checked = checked, onCheckedChange = onChange, enabled = enabled)
}
