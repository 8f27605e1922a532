/*
 * Draws a floating bottom tab bar: a rounded plate whose inner width is split evenly among the
 * items, with a pill behind the selected item that slides horizontally when the selected index
 * changes. An optional trailing slot sits to the right of the plate, and TabBarSearchButton draws
 * a circular button with the same plate look for that slot. Bar height, pill height, icon size and
 * label size each come in two sizes, chosen by screen height. tabBarInset and tabBarHeight repeat
 * the bar-height constants so other screens can reserve space, so they must change together with
 * FalconTabBar.
 */
package org.lorvavex.app.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.springOrSnap
import org.lorvavex.app.design.shrink

/**
 * selected is an index into items, and onSelect only reports the tapped index. The pill moves only
 * after the caller passes the new index back in.
 */
@Composable
fun FalconTabBar(
    items: List<TabItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = Falcon.colors
    val compact = isCompactHeight()
    // The pill height is always 10dp less than the bar (56→46, 62→52). This matches the 5dp plate
    // padding on top and bottom, so the pill fills the padded height exactly.
    val barHeight = if (compact) 56.dp else 62.dp
    val pillHeight = if (compact) 46.dp else 52.dp
    val iconSize = if (compact) 22.dp else 24.dp
    val labelSize = fixedSp(if (compact) 10f else 11f)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
// weight(1f) gives the plate whatever width is left after the trailing content and the 8dp gap,
// and maxWidth measures that leftover width.
BoxWithConstraints(modifier = Modifier.weight(1f)) {
    val tabBarPadding = 5.dp
    // For example, maxWidth 300dp with 4 items gives (300 − 10) / 4 = 72.5dp per cell. With
    // selected = 2, the pill targets an x offset of 145dp.
    val cellWidth = (maxWidth - tabBarPadding * 2) / items.size
    // The offset is measured from the plate's padded edge, because padding is the last modifier on
    // the plate Box. Changing selected animates from the current offset instead of jumping.
    val pillOffsetX by animateDpAsState(
        targetValue = cellWidth * selected,
        animationSpec = springOrSnap(FalconMotion.tabPill()),
        label = "tabPill",
    )

    // 판(plate): 부드럽고 옅은 섀도로 띄우고, 다크 모드에서는 상단 림 하이라이트로 입체감.
    val tabBarShape = CircleShape
    // glow comes before clip so the shadow is drawn outside the clipped circle shape. The
    // dark-mode gradient fades from faint white at the top to transparent halfway down.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(barHeight)
            .glow(tabBarShape, colors.tabBarShadow, radius = 20.dp, offsetY = 6.dp)
            .clip(tabBarShape)
            .background(colors.tabBarFill)
            .then(
                if (colors.isDark) Modifier.background(
                    Brush.verticalGradient(0f to Color.White.copy(alpha = 0.05f), 0.5f to Color.Transparent),
                ) else Modifier,
            )
            .border(1.dp, colors.tabBarBorder, tabBarShape)
            .padding(tabBarPadding),
    ) {
        // 선택 필 — 선택된 탭 위치로 애니메이션되는 배경.
        Box(
            modifier = Modifier
                .offset(x = pillOffsetX)
                .width(cellWidth)
                .height(pillHeight)
                .clip(CircleShape)
                .background(colors.tabBarPill),
        )
        // Box stacks its children in order, so this row of cells draws above the pill declared
        // before it. Each cell takes weight(1f), which keeps cell widths equal to cellWidth so the
        // pill lines up under its item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                items.forEachIndexed { index, item ->
                    TabCell(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        item = item,
                        selected = (index == selected),
                        iconSize = iconSize,
                        labelSize = labelSize,
                        onSelect = { onSelect(index) },
                    )
                }
            },
        )
    }
}
        // The trailing content is placed in the outer Row after the plate, so it is measured
        // before the plate's weighted width is worked out.
        trailing?.invoke()
    }
}

/**
 * 검색 진입 원형 버튼 — 탭바와 동일한 판(plate) 재질을 공유한다.
 */
@Composable
fun TabBarSearchButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 56dp size equals the compact bar height, so beside a regular 62dp bar the button is 6dp
    // shorter.
    val colors = Falcon.colors
    Box(
        modifier = modifier
            .size(56.dp)
            .glow(CircleShape, colors.tabBarShadow, radius = 20.dp, offsetY = 6.dp)
            .clip(CircleShape)
            .background(colors.tabBarFill)
            .then(
                if (colors.isDark) Modifier.background(
                    Brush.verticalGradient(0f to Color.White.copy(alpha = 0.05f), 0.5f to Color.Transparent),
                ) else Modifier,
            )
            .border(1.dp, colors.tabBarBorder, CircleShape)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .testTag("gsearch.open"),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description of its own, because the clickable Box already
        // announces label.
        Icon(Icons.Outlined.Search, null, modifier = Modifier.size(24.dp), tint = colors.tabUnselected)
    }
}

/**
 * Draws one tab as an icon above a single-line title, both tinted with the same animated colour.
 */
@Composable
private fun TabCell(
    item: TabItem,
    selected: Boolean,
    iconSize: Dp,
    labelSize: androidx.compose.ui.unit.TextUnit,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // When selected flips, the tint crossfades over 150ms between the selected and unselected
    // colours.
    val tint by animateColorAsState(
        targetValue = if (selected) colors.tabSelected else colors.tabUnselected,
        animationSpec = tween(150),
        label = "tabTint",
    )
    // indication is null, so tapping shows no ripple and the sliding pill is the only visual
    // feedback. Role.Tab inside the parent's selectableGroup lets accessibility services treat the
    // cells as one tab set.
    Column(
        modifier = modifier
            .selectable(
                selected = selected,
                interactionSource = null,
                indication = null,
                role = Role.Tab,
                onClick = onSelect,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Icon(item.icon, null, modifier = Modifier.size(iconSize), tint = tint)
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = item.title,
                color = tint,
                autoSize = labelSize.shrink(0.72727275f),
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = TextStyle(
                    fontSize = labelSize,
                    fontWeight = FontWeight.Medium,
                ),
            )
        },
    )
}

/**
 * A screen 640dp tall counts as compact, and one exactly 680dp tall does not.
 */
@Composable
private fun isCompactHeight(): Boolean = LocalConfiguration.current.screenHeightDp < 680

/** 탭바 높이 + 하단 패딩 + 여유 간격을 합한 dp 인셋. */
@Composable
fun tabBarInset(): Dp = (if (isCompactHeight()) 56.dp else 62.dp) + 8.dp + 12.dp

/**
 * Returns the same height as barHeight in FalconTabBar, without the bottom padding or
 * navigation-bar inset. For example, tabBarInset adds 8dp of padding and 12dp of spacing to this,
 * giving 82dp on a regular screen and 76dp on a compact one.
 */
@Composable
fun tabBarHeight(): Dp = if (isCompactHeight()) 56.dp else 62.dp
