/*
 * Composables for notices at the top of the screen: a strip shown after a lasting loss of
 * connection, a swipeable in-app message banner, and a short text pill. ConnectionBanner is driven
 * only by its connected argument. The two hosts collect InAppBanners.current and Notices.text,
 * copy the latest non-null value into local state, and clear the source after a timeout only if
 * that same value is still current. The local copy keeps content on screen while the exit
 * animation runs after the source turns null. Both hosts fill their parent and align to top
 * center, so they sit in a Box layered over screen content.
 */
package org.lorvavex.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconMotion
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.easeInOutCurve
import org.lorvavex.app.design.easeOutCurve
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.springOrSnap

/**
 * Strip that appears only after the connection has stayed down for four seconds, with a pulsing
 * dot and a caption.
 */
@Composable
fun ConnectionBanner(connected: Boolean, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    // Starts false, so a short drop in connection never flashes the strip.
    var visible by remember { mutableStateOf(false) }
    // Keyed on connected, so a reconnect cancels the pending delay. For example, a disconnect at
    // t=0 and a reconnect at t=3s mean visible is never set to true.
    LaunchedEffect(connected) {
        if (connected) {
            visible = false
        } else {
            delay(4_000)
            visible = true
        }
    }
    // Pulses alpha from 0.3 to 1.0 and back, 800 ms each way, so one full cycle takes 1.6 s.
    val dotTransition = rememberInfiniteTransition(label = "connectionDot")
    val dotAlpha by dotTransition.animateFloat(
        0.3f,
        1.0f,
        infiniteRepeatable(
            tween(800, easing = easeInOutCurve),
            RepeatMode.Reverse,
        ),
        label = "connectionDotAlpha",
    )
    // The slide lambda returns minus the full height, so the strip drops in from above and leaves
    // upward. The slide and the fade both run for 200 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter =
            slideInVertically(
                tween(200, easing = easeInOutCurve),
            ) { -it } +
                fadeIn(
                    tween(200, easing = easeInOutCurve),
                ),
        exit =
            slideOutVertically(
                tween(200, easing = easeInOutCurve),
            ) { -it } +
                fadeOut(
                    tween(200, easing = easeInOutCurve),
                ),
    ) {
        val dangerBg = c.danger.copy(alpha = 0.12f)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(dangerBg)
                    // Bottom hairline border.
                    .drawBehind {
                        // Converted from dp inside the draw scope and drawn at y = height -
                        // hairline. At density 2 that is a 1px line on the last pixel row.
                        val hairline = 0.5.dp.toPx()
                        drawRect(
                            c.danger.copy(alpha = 0.3f),
                            topLeft = Offset(0f, size.height - hairline),
                            size = Size(size.width, hairline),
                        )
                    }.padding(horizontal = 16.dp, vertical = 7.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Alpha is applied before clip and background, so the whole 7dp circle fades as one.
            Box(
                modifier =
                    Modifier
                        .size(7.dp)
                        .alpha(dotAlpha)
                        .clip(CircleShape)
                        .background(c.danger),
            )
            Text(
                stringResource(R.string.connection_banner),
                style =
                    FalconType.caption1.copy(
                        fontSize = fixedSp(12f),
                        fontWeight = FontWeight.Medium,
                    ),
                color = c.textSecondary,
            )
        }
    }
}

/**
 * In-app notification banner: a glassy pill showing the chat's avatar, title
 * and text. Tap to open the chat, swipe up to dismiss.
 */
@Composable
fun InAppBanner(
    item: InAppItem,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val shape = RoundedCornerShape(18.dp)
    val density = LocalDensity.current
    // The glow comes before clip, so the shadow draws outside the rounded shape instead of being
    // cut off. A null indication means a tap shows no ripple.
    org.lorvavex.app.design.CapFontScale(1.35f) { Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(12.dp)
                .glow(shape, Color.Black.copy(alpha = 0.30f), 12.dp, 4.dp)
                .clip(shape)
                .background(c.surfaceSecondary.copy(alpha = 0.96f))
                .border(1.dp, c.accent.copy(alpha = 0.30f), shape)
                .clickable(remember { MutableInteractionSource() }, null, onClick = onOpen)
                .pointerInput(item.chatId) {
                    // Swipe-up-to-dismiss: accumulate the vertical drag, consuming
                    // each delta, and dismiss once it went past 10dp upward.
                    val threshold = with(density) { 10.dp.toPx() }
                    // Upward drags give negative deltas. At density 2.625 the threshold is about
                    // 26.25px, so a total of -30px dismisses on release. Any net downward drag
                    // does nothing.
                    var total = 0f
                    detectVerticalDragGestures(
                        onDragStart = { total = 0f },
                        onDragEnd = { if (total < -threshold) onDismiss() },
                        onVerticalDrag = { change, delta ->
                            total += delta
                            change.consume()
                        },
                    )
                }.padding(horizontal = 14.dp, vertical = 10.dp)
                .semantics { contentDescription = "${item.title}. ${item.text}" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is fixed at 38dp, while the title keeps one line and the text at most two,
        // both ending in an ellipsis.
        Avatar(
            id = item.avatarId,
            name = item.title,
            path = item.avatarPath,
            size = 38.dp,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            Text(item.title, style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold), color = c.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.text, style = FalconType.subheadline.copy(fontSize = 14.sp, lineHeight = 19.sp), color = c.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    } }
}

/** Slot the banner at the top of whichever screen's Box should host it. */
@Composable
fun InAppBannerHost(onOpen: (chatId: String) -> Unit, modifier: Modifier = Modifier) {
    // The source of truth for which item is active. The host never writes it directly, only
    // through InAppBanners.hide.
    val current by InAppBanners.current.collectAsState()
    val haptics = org.lorvavex.app.design.rememberHaptics()
    // Keep the last item rendered so the exit animation still has content.
    var shown by remember { mutableStateOf<InAppItem?>(null) }
    // A new current value cancels the previous run, so each item gets its own full 4-second
    // window.
    LaunchedEffect(current) {
        // A null value leaves shown untouched, so the exit animation still renders the last item.
        val item = current ?: return@LaunchedEffect
        // Items with banner false can still vibrate and time out, but they never replace the
        // displayed item.
        if (item.banner) shown = item
        if (item.vibrate) FalconHaptics.action(haptics)
        delay(4_000)
        // The identity check makes this timer clear only the item it was started for, not a newer
        // item posted meanwhile.
        if (InAppBanners.current.value === item) InAppBanners.hide()
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Visibility follows current, but content follows shown. When current becomes null, the
        // banner slides out with its old text instead of going blank.
        AnimatedVisibility(
            visible = current?.banner == true,
            modifier =
                Modifier
                    .statusBarsPadding()
                    .padding(top = 8.dp),
            enter =
                slideInVertically(
                    springOrSnap(FalconMotion.snappy300()),
                ) { -it } +
                    fadeIn(tween(200)),
            exit =
                slideOutVertically(
                    tween(
                        250,
                        easing = easeOutCurve,
                    ),
                ) { -it } +
                    fadeOut(tween(250, easing = easeOutCurve)),
        ) {
            // Guards the first composition, before the effect has copied any item into shown.
            val item = shown ?: return@AnimatedVisibility
            // Both tap and swipe clear the source first. The slide-out then runs from the null
            // value, and the tap also forwards the chat id.
            InAppBanner(
                item = item,
                onOpen = {
                    InAppBanners.hide()
                    onOpen(item.chatId)
                },
                onDismiss = { InAppBanners.hide() },
            )
        }
    }
}

/**
 * Transient top notice: a glass pill sharing the in-app banner's look
 * (glow, surfaceSecondary, 1dp accent border, subheadline type).
 */
@Composable
fun QuickNotice(text: String, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    val pill = RoundedCornerShape(14.dp)
    // The outer 16dp padding keeps the pill off the screen edges. Glow, clip, background, border
    // and inner padding follow in the same order as the in-app banner. The border alpha here is
    // 0.35 instead of 0.30.
    org.lorvavex.app.design.CapFontScale(1.35f) { Text(
        text,
        style = FalconType.subheadline.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp),
        color = c.textPrimary,
        modifier =
            modifier
                .padding(16.dp)
                .glow(pill, Color.Black.copy(alpha = 0.30f), 12.dp, 4.dp)
                .clip(pill)
                .background(c.surfaceSecondary.copy(alpha = 0.96f))
                .border(1.dp, c.accent.copy(alpha = 0.35f), pill)
                .padding(horizontal = 16.dp, vertical = 11.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
    ) }
}

/** Hosts the transient notice at the top of the screen. */
@Composable
fun QuickNoticeHost(modifier: Modifier = Modifier) {
    val text by Notices.text.collectAsState()
    // Holds the last non-null text so the fade-out still has something to draw.
    var shown by remember { mutableStateOf<String?>(null) }
    // Keyed on text, so a new text restarts the 2.5-second timer.
    LaunchedEffect(text) {
        val t = text ?: return@LaunchedEffect
        shown = t
        delay(2_500)
        // The equality check stops an old timer from hiding a different text that arrived later.
        if (Notices.text.value == t) Notices.hide()
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Entry fades in and drops from half the pill's height (-it / 2). Exit only fades, over
        // 250 ms.
        AnimatedVisibility(
            visible = text != null,
            modifier = Modifier.statusBarsPadding().padding(top = 8.dp),
            // Fade in with a short drop, fade-only exit.
            enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { -it / 2 },
            exit = fadeOut(tween(250, easing = easeOutCurve)),
        ) { shown?.let { QuickNotice(it) } }
    }
}
