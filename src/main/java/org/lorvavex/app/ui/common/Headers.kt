/*
 * Builds the app's top-of-screen headers in Compose: a tinted logo mark, two brand headers, a
 * large screen title and a configurable centered title bar. The headers share one pattern: a
 * full-width Row padded below the status bar, two fixed-width side boxes, and a weighted middle
 * column between them. Because both side boxes reserve the same width, the middle content stays
 * centered on screen whether or not the side slots draw anything. Each header marks its title area
 * as one merged accessibility heading. Each header runs its content inside CapFontScale with a
 * fixed factor.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.User
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.design.goldTint
import org.lorvavex.app.design.shrink

/**
 * Draws the logo drawable at a square size and applies goldTint with the accent gradient; the null
 * content description leaves it out of accessibility output, so callers that need a spoken label
 * must supply it.
 */
@Composable
fun LogoMark(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.logo_mark),
        contentDescription = null,
        modifier = modifier.size(size).goldTint(Falcon.colors.accentGradient),
    )
}

/**
 * A null user still renders an Avatar, with an empty id and name and a null path, and `connected`
 * drives its presence dot.
 */
@Composable
fun BrandTitleHeader(
    title: String,
    me: User?,
    connected: Boolean,
    onProfile: () -> Unit,
    modifier: Modifier = Modifier,
    action: @Composable () -> Unit = {},
) {
    val c = Falcon.colors
    // Remembered so the same interaction source survives recomposition; clickable reports press
    // events into it and pressAlpha receives it to react to them.
    val pressed = remember { MutableInteractionSource() }
    CapFontScale(1.35f) {
        Row(
            modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each side takes 16dp padding, a 52dp box and an 8dp spacer, so 76dp per side; on a
            // 360dp-wide screen the middle row gets 208dp.
            Box(Modifier.width(52.dp), contentAlignment = Alignment.CenterStart) {
                // indication = null suppresses the default press ripple on the avatar, and the
                // click label gives screen readers a description of the tap action.
                Avatar(
                    id = me?.id ?: "", name = me?.displayName ?: "", path = me?.avatar,
                    size = 44.dp, isOnline = connected, showsPresence = true,
                    modifier = Modifier.clip(CircleShape)
                        .clickable(pressed, indication = null, role = Role.Button,
                            onClickLabel = stringResource(R.string.a11y_profile), onClick = onProfile)
                        .pressAlpha(pressed),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Merging descendants lets the logo, title and brand line be announced as a single
            // heading instead of separate nodes.
            Row(
                Modifier.weight(1f).semantics(mergeDescendants = true) { heading() },
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LogoMark(38.dp)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // maxLines = 1 together with autoSize means a long title is fitted to one
                    // line.
                    Text(
                        title,
                        style = TextStyle(fontSize = fixedSp(26f), fontWeight = FontWeight.Bold),
                        color = c.chatsText,
                        autoSize = fixedSp(26f).shrink(0.8f),
                        maxLines = 1,
                    )
                    Text(
                        stringResource(R.string.brand_name_caps),
                        color = c.chatsTextSecondary,
                        maxLines = 1,
                        style = TextStyle(
                            fontSize = fixedSp(10f), fontWeight = FontWeight.SemiBold, letterSpacing = 3.4.sp,
                        ),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The trailing slot mirrors the leading box's 52dp so the title block stays centered
            // even when `action` is empty.
            Box(Modifier.width(52.dp), contentAlignment = Alignment.CenterEnd) { action() }
        }
    }

}

/**
 * Unlike BrandTitleHeader, it has no bottom padding and no spacers, so each side is 16dp plus
 * 52dp.
 */
@Composable
fun BrandLogoHeader(
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
) {
    val c = Falcon.colors
    CapFontScale(1.35f) {
        Row(
            modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 4.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(52.dp), contentAlignment = Alignment.CenterStart) { leading() }
            // The logo sits above the brand text here, stacked vertically 4dp apart, instead of
            // beside it.
            Column(
                Modifier.weight(1f).semantics(mergeDescendants = true) { heading() },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                LogoMark(34.dp)
                Text(
                    stringResource(R.string.brand_name_caps),
                    color = c.chatsGoldText,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = fixedSp(12f), fontWeight = FontWeight.SemiBold, letterSpacing = 2.6.sp,
                    ),
                )
            }
            Box(Modifier.width(52.dp), contentAlignment = Alignment.CenterEnd) { trailing() }
        }
    }
}

/**
 * Horizontal padding of 20dp on each side is applied before the heading semantics, so the heading
 * node covers the padded area.
 */
@Composable
fun LargeTitle(text: String, modifier: Modifier = Modifier) {
    CapFontScale(1.35f) {
        Text(
            text,
            modifier = modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 12.dp)
                .semantics { heading() },
            color = Falcon.colors.chatsText,
            style = FalconType.largeTitle.copy(fontWeight = FontWeight.Bold),
            autoSize = 34.sp.shrink(0.8f),
            maxLines = 1,
        )
    }
}

/**
 * Either side slot may be null; its box still occupies sideWidth, so a bar with only a back button
 * keeps the title centered.
 */
@Composable
fun CenteredTitleBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    sideWidth: Dp = 46.dp,
    titleStyle: TextStyle = FalconType.headline,
    subtitleStyle: TextStyle? = null,
    padding: PaddingValues =
        PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp),
    fontCap: Float = 1.24f,
    titleColor: Color = Falcon.colors.chatsText,
    subtitleColor: Color = Falcon.colors.chatBarSecondary,
    statusBar: Boolean = true,
) = CapFontScale(fontCap) {
    // When statusBar is false no status-bar inset is added, and only `padding` offsets the row
    // from its parent's top.
    Row(
        modifier.fillMaxWidth()
            .then(if (statusBar) Modifier.statusBarsPadding() else Modifier)
            .padding(padding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(sideWidth), contentAlignment = Alignment.CenterStart) { leading?.invoke() }
        Column(
            Modifier.weight(1f).semantics(mergeDescendants = true) { heading() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With an unspecified font size in titleStyle, takeIf yields null and autoSize is
            // null, leaving the text at the style's own size.
            Text(
                title, color = titleColor, textAlign = TextAlign.Center,
                style = titleStyle,
                maxLines = 1,
                // Auto-size only when the style carries a concrete font size.
                autoSize = titleStyle.fontSize.takeIf { it.isSpecified }?.shrink(0.85f),
            )
            // A null subtitle draws no second line, and a null subtitleStyle falls back to
            // FalconType.caption1.
            if (subtitle != null) {
                Text(subtitle, color = subtitleColor, style = subtitleStyle ?: FalconType.caption1, textAlign = TextAlign.Center, maxLines = 1)
            }
        }
        Box(Modifier.width(sideWidth), contentAlignment = Alignment.CenterEnd) { trailing?.invoke() }
    }
}
