/*
 * Shows a story's action menu as a full-screen scrim with a card placed beside an anchor
 * rectangle, animating both in and out from one shared visibility transition. StoryActionMenu
 * works out where the card goes and drives the animations, while MenuCard switches between a main
 * page and a speed sub-page held in local state. MainPage turns the caller's grouped
 * StoryMenuAction lists into rows, and SpeedPage lists every StorySpeed. Rows report choices only
 * through the callbacks (onAction, onSpeed, onHideViews, onDismiss), so the caller owns all story
 * state and must pass new values back in as parameters.
 */
package org.lorvavex.app.ui.stories.viewers

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.rememberHaptics
import androidx.compose.material.icons.outlined.People

/**
 * Used both as the width handed to storyMenuPlacement and as the card's width, which MenuCard
 * narrows on small screens.
 */
private val MENU_WIDTH = 264.dp
private val MENU_SHAPE = RoundedCornerShape(22.dp)

/** Scrim plus a dropdown card placed next to [anchor]. */
@Composable
fun StoryActionMenu(
    open: Boolean,
    anchor: androidx.compose.ui.geometry.Rect?,
    groups: List<List<StoryMenuAction>>,
    speed: StorySpeed,
    hideViews: Boolean,
    saveForbidden: Boolean,
    privacyCaption: String,
    privacyEditable: Boolean,
    viewCount: Int,
    onSpeed: (StorySpeed) -> Unit,
    onHideViews: (Boolean) -> Unit,
    onAction: (StoryMenuAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keep composing during the exit animation.
    val visibleState = remember { MutableTransitionState(false) }
    // Setting the target on every recomposition drives the transition; after open turns false,
    // currentState stays true until the exit animation ends, so the menu keeps composing until
    // then.
    visibleState.targetState = open
    // Returning while fully closed drops everything remembered below, so the page state resets to
    // Main on the next open; visibleState survives because it is remembered above this line.
    if (!visibleState.currentState && !visibleState.targetState) return
    val transition = rememberTransition(visibleState, label = "storyMenu")

    // Local navigation state that lives only while the menu is composed; callers cannot set it.
    var page by remember { mutableStateOf(MenuPage.Main) }
    // Speed page -> back to main; main page -> close the menu.
    BackHandler(enabled = open) { if (page == MenuPage.Speed) page = MenuPage.Main else onDismiss() }
    val reduced = animationsDisabled()
    // The scrim's pointerInput(Unit) block starts once, so it reads the latest onDismiss through
    // this state instead of the lambda captured on first composition.
    val currentDismiss by rememberUpdatedState(onDismiss)
    val density = LocalDensity.current
    // Combining system bars with the display cutout gives the top and bottom safe areas the
    // placement must avoid.
    val insets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    val topPx = insets.getTop(density).toFloat()
    val bottomPx = insets.getBottom(density).toFloat()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        // Example at density 3 on a 1080px-wide container: the fallback spans left 912 to right
        // 1044 and top topPx+24 to bottom topPx+156, a 44dp square just below the top inset.
        val anchorRect = anchor ?: with(density) {
            // Fallback anchor near the top-right corner.
            Rect(
                left = screenW - 56.dp.toPx(), top = topPx + 8.dp.toPx(),
                right = screenW - 12.dp.toPx(), bottom = topPx + 52.dp.toPx(),
            )
        }
        // All dp values are converted to pixels here, so the placement's x, edge, maxHeight and
        // pivotX come back in pixels in container coordinates.
        val placement = with(density) {
            storyMenuPlacement(
                anchorLeft = anchorRect.left, anchorTop = anchorRect.top,
                anchorRight = anchorRect.right, anchorBottom = anchorRect.bottom,
                containerWidth = screenW, containerHeight = screenH,
                menuWidth = MENU_WIDTH.toPx(), safeTop = topPx, safeBottom = bottomPx,
                gap = 6.dp.toPx(), margin = 12.dp.toPx(),
            )
        }
        // Declared before the card so the scrim draws underneath it; taps on the card never reach
        // the scrim's tap detector.
        transition.AnimatedVisibility(
            visible = { it },
            enter = fadeIn(tween(if (reduced) 0 else 180)),
            exit = fadeOut(tween(if (reduced) 0 else 160)),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MenuInk.scrim)
                    .pointerInput(Unit) {
                        // Tap outside closes the menu.
                        detectTapGestures { currentDismiss() }
                    }
                    .testTag("storymenu.scrim")
            )
        }
        // Vertical pivot 0 scales the card from its top edge when it opens downward, and 1 scales
        // it from its bottom edge when it opens upward, so it seems to grow out of the anchor.
        val origin = TransformOrigin(placement.pivotX, if (placement.opensDown == true) 0f else 1f)
        // With animations disabled the zero-length fade makes the card appear at once while still
        // going through the transition.
        val enter: EnterTransition = if (reduced) {
            fadeIn(tween(0))
        } else {
            fadeIn(tween(160)) + scaleIn(
                initialScale = 0.82f,
                animationSpec = spring(dampingRatio = 0.82f, stiffness = 520f),
                transformOrigin = origin,
            )
        }
        val exit: ExitTransition = if (reduced) {
            fadeOut(tween(0))
        } else {
            fadeOut(tween(130)) + scaleOut(targetScale = 0.9f, animationSpec = tween(150), transformOrigin = origin)
        }
        // Keyed on placement, so the layout modifier is rebuilt only when the anchor, the
        // container size or the insets change the placement.
        val cardModifier = androidx.compose.runtime.remember(placement) {
            // The child may be as wide as the container but no taller than placement.maxHeight,
            // clamped to zero when negative; the card's verticalScroll handles taller content.
            Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints(
                    minWidth = 0, maxWidth = constraints.maxWidth,
                    minHeight = 0, maxHeight = placement.maxHeight.toInt().coerceAtLeast(0),
                ))
                // The modifier takes the full container size and places the card itself instead of
                // relying on the parent's alignment.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Opening upwards, the card's bottom sits on the edge.
                    val opensDown = placement.opensDown
                    // Example: with edge 900px and a 400px card opening upward, y is 500, so the
                    // card's bottom lands on the edge.
                    val y = if (opensDown) placement.edge else placement.edge - placeable.height
                    placeable.place(placement.x.toInt(), y.toInt())
                }
            }
        }
        // cardModifier sits on the animated container, so position and height cap apply while the
        // card scales and fades.
        transition.AnimatedVisibility(
            visible = { it },
            enter = enter,
            exit = exit,
            modifier = cardModifier,
        ) {
            // Example: on a 280dp-wide screen, 280 minus 24 gives 256dp, which is less than 264dp,
            // so the card becomes 256dp wide and keeps 12dp free on each side.
            MenuCard(
                width = with(density) { MENU_WIDTH.toPx().coerceAtMost(screenW - 24.dp.toPx()).toDp() },
                page = page,
                groups = groups,
                speed = speed,
                hideViews = hideViews,
                saveForbidden = saveForbidden,
                privacyCaption = privacyCaption,
                privacyEditable = privacyEditable,
                viewCount = viewCount,
                onPage = { page = it },
                onSpeed = onSpeed,
                onHideViews = onHideViews,
                onAction = onAction,
            )
        }
    }
}

@Composable
private fun MenuCard(
    width: Dp,
    page: MenuPage,
    groups: List<List<StoryMenuAction>>,
    speed: StorySpeed,
    hideViews: Boolean,
    saveForbidden: Boolean,
    privacyCaption: String,
    privacyEditable: Boolean,
    viewCount: Int,
    onPage: (MenuPage) -> Unit,
    onSpeed: (StorySpeed) -> Unit,
    onHideViews: (Boolean) -> Unit,
    onAction: (StoryMenuAction) -> Unit,
) {
    // The fill fades to the elevated color on the speed page and back to the glass color on the
    // main page.
    val fill by animateColorAsState(
        if (page == MenuPage.Speed) MenuInk.elevated else MenuInk.glass,
        tween(160), label = "storyMenuFill",
    )
    // Limit font scaling inside the card.
    CapFontScale(1.24f) {
    // The glow comes before clip so it is drawn outside the rounded shape; the white gradient then
    // brightens only the top 35% over the animated fill.
    Column(
        Modifier
            .width(width)
            .glow(MENU_SHAPE, MenuInk.gold.copy(alpha = 0.16f), radius = 14.dp)
            .clip(MENU_SHAPE)
            .background(fill)
            .background(
                Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.06f),
                    0.35f to Color.Transparent,
                )
            )
            .border(
                1.dp,
                Brush.verticalGradient(
                    listOf(MenuInk.gold.copy(alpha = 0.72f), MenuInk.gold.copy(alpha = 0.38f)),
                ),
                MENU_SHAPE,
            )
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp)
            .testTag("storymenu"),
        verticalArrangement = Arrangement.Top,
    ) {
        // The slide offsets are a third of the content width, so for a 792px-wide page the speed
        // page enters from +264px and the main page leaves toward -264px.
        AnimatedContent(
            targetState = page,
            label = "storyMenuPage",
            // Direction-aware slide: the speed page comes in from the right,
            // going back comes in from the left; size changes are not clipped.
            transitionSpec = {
                val forward = targetState == MenuPage.Speed
                ((slideInHorizontally(tween(200)) { if (forward) it / 3 else -it / 3 } + fadeIn(tween(200))) togetherWith
                    (slideOutHorizontally(tween(160)) { if (forward) -it / 3 else it / 3 } + fadeOut(tween(120))))
                    .using(SizeTransform(clip = false))
            },
        ) { shown ->
            Column {
                when (shown) {
                    // Row callbacks go straight through to the caller; only onPage stays inside
                    // this file and changes the local page state.
                    MenuPage.Main -> MainPage(
                        groups, speed, hideViews, saveForbidden, privacyCaption, privacyEditable, viewCount,
                        onPage = onPage, onHideViews = onHideViews, onAction = onAction,
                    )
                    // The sub-page's back row and the system back press both return to Main
                    // through this same page state.
                    MenuPage.Speed -> SpeedPage(speed, onBack = { onPage(MenuPage.Main) }, onSpeed = onSpeed)
                }
            }
        }
    }
    }
}

@Composable
private fun MainPage(
    groups: List<List<StoryMenuAction>>,
    speed: StorySpeed,
    hideViews: Boolean,
    saveForbidden: Boolean,
    privacyCaption: String,
    privacyEditable: Boolean,
    viewCount: Int,
    onPage: (MenuPage) -> Unit,
    onHideViews: (Boolean) -> Unit,
    onAction: (StoryMenuAction) -> Unit,
) {
    // A divider is drawn before every group except the first, so an empty inner list still
    // produces a divider and an empty outer list draws no rows at all.
    groups.forEachIndexed { index, group ->
        if (index > 0) MenuDivider()
        group.forEach { action ->
            when (action) {
                // Opens the sub-page instead of calling onAction; the subtitle shows the speed
                // currently in effect.
                StoryMenuAction.Speed -> MenuRow(
                    title = stringResource(R.string.storyview_menu_speed),
                    icon = { SpeedGlyph() },
                    tag = "storymenu.speed",
                    subtitle = speedLabel(speed),
                    trailing = { Chevron() },
                    onClick = { onPage(MenuPage.Speed) },
                )
                // The switch reflects hideViews as passed in; toggling only reports the new value
                // through onHideViews and waits for the caller to pass it back.
                StoryMenuAction.HideViews -> SwitchRow(
                    title = stringResource(R.string.storyview_menu_hide_view),
                    subtitle = stringResource(R.string.storyview_menu_hide_view_hint),
                    icon = Icons.Outlined.VisibilityOff,
                    checked = hideViews,
                    onChange = onHideViews,
                    tag = "storymenu.hideViews",
                )
                // The chevron appears only when privacyEditable is true, but tapping still sends
                // the action to onAction either way.
                StoryMenuAction.Privacy -> MenuRow(
                    title = stringResource(R.string.storyview_menu_privacy),
                    icon = { MenuIcon(Icons.Outlined.Lock, MenuInk.gold) },
                    tag = "storymenu.privacy",
                    subtitle = privacyCaption,
                    trailing = if (privacyEditable) ({ Chevron() }) else null,
                    onClick = { onAction(action) },
                )
                // When saving is forbidden the row is greyed, gains the forbidden subtitle and
                // ignores taps, so onAction never receives Save in that case.
                StoryMenuAction.Save -> MenuRow(
                    title = stringResource(R.string.storyview_menu_save),
                    icon = { MenuIcon(Icons.Outlined.ArrowCircleDown, if (saveForbidden) MenuInk.disabled else MenuInk.gold) },
                    tag = "storymenu.save",
                    subtitle = if (saveForbidden) stringResource(R.string.storyview_menu_save_forbidden) else null,
                    enabled = !saveForbidden,
                    onClick = { onAction(action) },
                )
                StoryMenuAction.CopyLink -> MenuRow(
                    title = stringResource(R.string.storyview_menu_copy_link),
                    icon = { MenuIcon(Icons.Outlined.Link, MenuInk.gold) },
                    tag = "storymenu.copyLink",
                    subtitle = stringResource(R.string.storyview_menu_copy_link_hint),
                    onClick = { onAction(action) },
                )
                // The subtitle is the count string resource formatted with viewCount.
                StoryMenuAction.Views -> MenuRow(
                    title = stringResource(R.string.storyview_viewers_title),
                    icon = { MenuIcon(Icons.Outlined.Visibility, MenuInk.gold) },
                    tag = "storymenu.views",
                    subtitle = stringResource(R.string.storyview_menu_views_count, viewCount),
                    trailing = { Chevron() },
                    onClick = { onAction(action) },
                )
                else -> {
                    // Every action without its own branch above gets its title and icon from
                    // plainRow; destructive actions take the danger color on both icon and title.
                    val (title, vector) = plainRow(action)
                    // The test tag lowercases only the first letter of the name, so
                    // RemoveFromProfile becomes storymenu.removeFromProfile.
                    MenuRow(
                        title = title,
                        icon = {
                            MenuIcon(
                                vector,
                                if (action.destructive) MenuInk.danger else MenuInk.gold,
                            )
                        },
                        tag = "storymenu.${action.name.replaceFirstChar { it.lowercase() }}",
                        destructive = action.destructive,
                        onClick = { onAction(action) },
                    )
                }
            }
        }
    }
}

@Composable
private fun plainRow(action: StoryMenuAction): Pair<String, ImageVector> = when (action) {
    StoryMenuAction.KeepOnProfile -> stringResource(R.string.storyview_keep_on_profile) to Icons.Outlined.AccountBox
    StoryMenuAction.RemoveFromProfile -> stringResource(R.string.storyview_remove_from_profile) to Icons.Outlined.AccountBox
    StoryMenuAction.Block -> stringResource(R.string.storyview_menu_block) to Icons.Outlined.PanTool
    StoryMenuAction.Report -> stringResource(R.string.storyview_menu_report) to Icons.Outlined.ErrorOutline
    StoryMenuAction.Delete -> stringResource(R.string.storyview_delete) to Icons.Outlined.Delete
    // These have dedicated rows in MainPage.
    StoryMenuAction.Speed,
    StoryMenuAction.HideViews,
    StoryMenuAction.Privacy,
    StoryMenuAction.Save,
    StoryMenuAction.CopyLink,
    StoryMenuAction.Views -> action.name to Icons.Outlined.Link
}

/**
 * Each call to onSpeed reports a choice without returning to the main page; the check mark moves
 * only after the caller passes the new speed back in.
 */
@Composable
private fun SpeedPage(speed: StorySpeed, onBack: () -> Unit, onSpeed: (StorySpeed) -> Unit) {
    // Sub-page header: back arrow and title.
    val backLabel = stringResource(R.string.storyview_menu_back)
    // The header row is bold and has no trailing content; its arrow icon carries the back label as
    // its content description.
    MenuRow(
        title = stringResource(R.string.storyview_menu_speed),
        icon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, backLabel, Modifier.size(24.dp), MenuInk.gold) },
        tag = "storymenu.speed.back",
        bold = true,
        onClick = onBack,
    )
    MenuDivider()
    // Rows follow the enum's declaration order; Normal shows its own title string with the normal
    // label as a hint beside it, while the other speeds show only their label.
    StorySpeed.entries.forEach { item ->
        val title = if (item == StorySpeed.Normal) stringResource(R.string.storyview_menu_speed_one) else speedLabel(item)
        val hint = if (item == StorySpeed.Normal) stringResource(R.string.storyview_menu_speed_normal) else null
        // With no icon these rows take the wider 18dp start padding, and the test tag lowercases
        // the whole name, so OneAndHalf becomes storymenu.speed.oneandhalf.
        MenuRow(
            title = title,
            icon = null,
            tag = "storymenu.speed.${item.name.lowercase()}",
            titleHint = hint,
            trailing = if (item == speed) ({ Icon(Icons.Filled.Check, null, Modifier.size(20.dp), MenuInk.gold) }) else null,
            selected = item == speed,
            onClick = { onSpeed(item) },
        )
    }
}

/**
 * Maps each speed to its label resource; the exhaustive when means a new StorySpeed entry has to
 * be added here before this compiles.
 */
@Composable
private fun speedLabel(speed: StorySpeed): String = stringResource(
    when (speed) {
        StorySpeed.Half -> R.string.storyview_menu_speed_half
        StorySpeed.Normal -> R.string.storyview_menu_speed_normal
        StorySpeed.OneAndHalf -> R.string.storyview_menu_speed_one_half
        StorySpeed.Double -> R.string.storyview_menu_speed_double
    }
)

/**
 * One menu row: 48dp minimum height, optional icon, a title with an optional
 * hint beside it, an optional subtitle below and optional trailing content.
 */
@Composable
private fun MenuRow(
    title: String,
    icon: @Composable (() -> Unit)?,
    onClick: () -> Unit,
    tag: String,
    subtitle: String? = null,
    titleHint: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    destructive: Boolean = false,
    bold: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // Every click plays the action haptic before it runs the caller's onClick.
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Rebuilt only when haptics or onClick changes identity.
    val handleClick = remember(haptics, onClick) {
        { FalconHaptics.action(haptics); onClick() }
    }
    // The ripple is turned off, and press feedback comes only from the pressed background color
    // fed by the shared interaction source.
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .background(if (pressed) MenuInk.pressed else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, enabled = enabled, onClick = handleClick)
            .semantics(mergeDescendants = false) { this.selected = selected }
            .padding(start = if (icon != null) 14.dp else 18.dp, end = 14.dp, top = 9.dp, bottom = 9.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) { icon() }
            Spacer(Modifier.width(14.dp))
        }
        // The weighted column takes the leftover width, so long titles wrap or ellipsize and never
        // push the trailing content off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    style = TextStyle(fontSize = 16.sp, fontWeight = if (bold || selected) FontWeight.SemiBold else FontWeight.Normal),
                    color = when {
                        // A disabled row is greyed even when it is also destructive, because the
                        // disabled check comes first.
                        !enabled -> MenuInk.disabled
                        destructive -> MenuInk.danger
                        else -> MenuInk.text
                    },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or empty hint or subtitle is skipped entirely, spacer included.
                if (!titleHint.isNullOrEmpty()) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        titleHint,
                        style = TextStyle(fontSize = 13.sp),
                        color = MenuInk.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    subtitle,
                    style = TextStyle(fontSize = 13.sp),
                    color = MenuInk.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The 8dp spacer is added only with trailing content, so rows without a chevron or check
        // keep their text up to the end padding.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** Row with an icon, title, subtitle and a switch. */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    tag: String,
) {
    val haptics = rememberHaptics()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The toggle passes the new value, the opposite of checked, which reaches onChange after the
    // tap haptic.
    val handleChange = remember(haptics, onChange) {
        { value: Boolean -> FalconHaptics.tap(haptics); onChange(value) }
    }
    // The whole row is the toggle target with a Switch role; MenuSwitch only draws the state and
    // takes no input itself.
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .background(if (pressed) MenuInk.pressed else Color.Transparent)
            .toggleable(
                value = checked, interactionSource = interaction, indication = null,
                role = Role.Switch, onValueChange = handleChange,
            )
            .padding(start = 14.dp, end = 14.dp, top = 9.dp, bottom = 9.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
            MenuIcon(icon, MenuInk.gold)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = TextStyle(fontSize = 16.sp),
                color = MenuInk.text,
                maxLines = 2,
            )
            Text(
                subtitle,
                style = TextStyle(fontSize = 13.sp),
                color = MenuInk.secondary,
                maxLines = 2,
            )
        }
        Spacer(Modifier.width(8.dp))
        MenuSwitch(checked)
    }
}

/**
 * Switch: 46x28 track and a 24dp thumb with a soft dark shadow; the thumb
 * slides and the track color fades between gold and the off color.
 */
@Composable
private fun MenuSwitch(checked: Boolean) {
    val reduced = animationsDisabled()
    // The 18dp travel is the 46dp track minus 2dp padding on each side, minus the 24dp thumb, so
    // the thumb goes from flush left to flush right.
    val thumbOffset by animateDpAsState(
        if (checked) 18.dp else 0.dp,
        if (reduced) tween(0) else FalconMotion.snappy250(),
        label = "storyMenuSwitch",
    )
    val trackColor by animateColorAsState(
        if (checked) MenuInk.gold else MenuInk.switchOff,
        tween(if (reduced) 0 else 150),
        label = "storyMenuSwitchTrack",
    )
    // The 2dp padding inside the 28dp-tall track leaves exactly 24dp, the thumb's height.
    Box(
        Modifier
            .size(46.dp, 28.dp)
            .clip(CircleShape)
            .background(trackColor)
            .padding(2.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The glow sits before clip so the shadow shows around the circle and is not cut off by
        // it.
        Box(
            Modifier
                .offset(x = thumbOffset)
                .size(24.dp)
                .glow(CircleShape, Color.Black.copy(alpha = 0.2f), radius = 3.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

@Composable
private fun MenuIcon(icon: ImageVector, tint: Color) {
    Icon(icon, null, Modifier.size(22.dp), tint)
}

@Composable
private fun Chevron() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), MenuInk.secondary)
}

@Composable
private fun MenuDivider() {
    // Padding comes before height, so the box is 11dp tall in total while only the 1dp middle
    // strip is painted.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .height(1.dp)
            .background(MenuInk.divider)
    )
}

/** 22dp "1x" glyph between two dashed lines. */
@Composable
private fun SpeedGlyph() {
    val density = LocalDensity.current
    Box(
        Modifier
            .size(22.dp)
            .drawBehind {
                // Dashes are 3dp drawn and 2dp gap, converted to pixels at draw time.
                val dash = PathEffect.dashPathEffect(
                    floatArrayOf(3.dp.toPx(), 2.dp.toPx()), 0f
                )
                val strokeWidth = 1.4.dp.toPx()
                val inset = 3.dp.toPx()
                // Both lines sit 2dp inside the top and bottom edges and run from 3dp to 19dp
                // across the 22dp box.
                drawLine(MenuInk.gold, Offset(inset, 2.dp.toPx()), Offset(size.width - inset, 2.dp.toPx()), strokeWidth, pathEffect = dash)
                drawLine(MenuInk.gold, Offset(inset, size.height - 2.dp.toPx()), Offset(size.width - inset, size.height - 2.dp.toPx()), strokeWidth, pathEffect = dash)
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "1x",
            style = TextStyle(fontSize = with(density) { 10.dp.toSp() }, fontWeight = FontWeight.Bold),
            color = MenuInk.gold,
            maxLines = 1,
        )
    }
}

/**
 * The card's two pages; Main is the start page every time the menu is composed again after
 * closing.
 */
private enum class MenuPage { Main, Speed }

/**
 * Holds fixed composable lambdas for the icon and trailing slots; none of them read parameters, so
 * each instance can be shared between rows.
 */
internal object ComposableSingletonsStoryActionMenu {
    val lambda1: @Composable () -> Unit = {
        SpeedGlyph()
    }

    val lambda2: @Composable () -> Unit = {
        Chevron()
    }

    val lambda3: @Composable () -> Unit = {
        MenuIcon(Icons.Outlined.People,MenuInk.gold)
    }

    val lambda4: @Composable () -> Unit = {
        Chevron()
    }
    val lambda5: @Composable () -> Unit = {
        MenuIcon(Icons.Outlined.Link,MenuInk.gold)
    }

    val lambda6: @Composable () -> Unit = {
        MenuIcon(Icons.Outlined.Visibility,MenuInk.gold)
    }

    val lambda7: @Composable () -> Unit = {
        Chevron()
    }

    val lambda8: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MenuInk.gold
        )
    }
}
