package org.lorvavex.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.calls.CallService
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.calls.GroupCallService
import org.lorvavex.app.calls.GroupCallState
import org.lorvavex.app.calls.getChatName
import org.lorvavex.app.calls.getVideo
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconMotion

/**
 * The floating mini call bar: tapping it returns to the call, and a round hang-up button
 * (40dp touch target, white icon) ends it.
 */
@Composable
internal fun MiniCallBar(
    video: Boolean,
    title: String,
    status: String,
    monospaced: Boolean,
    hangUpLabel: String,
    onExpand: () -> Unit,
    onHangUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // Caps the font scale of the bar's content at 1.24.
    CapFontScale(1.24f) { Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.accentGradient)
            .clickable(onClick = onExpand)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("call.minibar"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (video) Icons.Filled.Videocam else Icons.Filled.Call,
            contentDescription = stringResource(R.string.groupcall_a11y_expand),
            tint = colors.onAccent,
            modifier = Modifier.size(15.dp),
        )
        Text(
            title,
            color = colors.onAccent,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // Unweighted, so the status is measured before the weighted title and keeps its full text;
        // the title shrinks instead.
        Text(
            status,
            color = colors.onAccent.copy(alpha = 0.85f),
            style = TextStyle(
                fontSize = 13.sp,
                fontFamily = if (monospaced) FontFamily.Monospace else null,
            ),
            maxLines = 1,
        )
        // Pushes the hang-up button to the end, keeping at least 8dp of gap.
        Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(40.dp) // 40dp touch target around a 30dp visual
                .clip(CircleShape)
                .clickable(onClick = onHangUp)
                .padding(5.dp)
                .clip(CircleShape)
                .background(colors.danger)
                .testTag("call.minibar.hangup"),
        ) {
            Icon(
                imageVector = Icons.Filled.CallEnd,
                contentDescription = hangUpLabel,
                tint = Color.White,
                modifier = Modifier.size(15.dp),
            )
        }
    } }
}

/**
 * The app-scoped floating call bar: shown only while a personal or group call is minimized.
 * When both are minimized, the group call's bar is shown; each kind uses its own labels and
 * actions on the shared [MiniCallBar].
 */
@Composable
fun CallMiniBar(
    calls: CallService,
    groupCalls: GroupCallService,
    // Whether the bar adds its own status-bar inset.
    statusBar: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val call by calls.state.collectAsState()
    val minimized by calls.minimized.collectAsState()
    val groupState by groupCalls.state.collectAsState()
    val groupMinimized by groupCalls.minimized.collectAsState()
    val groupParticipants by groupCalls.participants.collectAsState()
    val groupRejoining by groupCalls.rejoining.collectAsState()

    // Ended still counts, so the bar stays up to show the end reason until the state returns to
    // Idle.
    val personal = call.takeIf { minimized && it !is CallState.Idle }
    // Only an Active group call can show a bar; other group states hide it even when minimized.
    val group = (groupState as? GroupCallState.Active)?.takeIf { groupMinimized }
    val show = personal != null || group != null
    // Holds the last shown calls, so the bar keeps its content while it slides out.
    val shown = remember { mutableStateOf(personal to group) }
    if (show) shown.value = personal to group

    // Slides by the bar's full height from above, so it enters and leaves through the top edge.
    AnimatedVisibility(
        visible = show,
        modifier = modifier,
        enter = slideInVertically(FalconMotion.snappy250()) { -it } + fadeIn(),
        exit = slideOutVertically(FalconMotion.snappy250()) { -it } + fadeOut(),
    ) {
        // Applied inside the visibility slot so the inset is only taken while the bar is shown.
        val inset = if (statusBar) Modifier.statusBarsPadding() else Modifier
        val (personal, group) = shown.value
        when {
            // Checked first so the group bar wins when both calls are minimized.
            group != null -> {
                val groupVideo = getVideo(group)
                val groupTitle =
                    getChatName(group).ifBlank { stringResource(R.string.groupcall_title_fallback) }
                MiniCallBar(
                    video = groupVideo,
                    title = groupTitle,
                    // While rejoining, the status shows connecting instead of a clock.
                    status = groupMiniStatus(group.joinedAt.takeUnless { groupRejoining }, groupParticipants.size),
                    monospaced = !groupRejoining,
                    hangUpLabel = stringResource(R.string.groupcall_leave),
                    onExpand = groupCalls::expand,
                    onHangUp = groupCalls::leave,
                    modifier = inset,
                )
            }
            personal != null -> {
                // Each state carries its own peer; peerOf reads it from whichever one this is.
                val peer = peerOf(personal)
                MiniCallBar(
                    video = peer?.video == true,
                    title = peer?.name.orEmpty().ifBlank { stringResource(R.string.call_name_unknown) },
                    status = personalMiniStatus(personal),
                    monospaced = personal is CallState.Active,
                    hangUpLabel = stringResource(R.string.call_hang_up),
                    onExpand = calls::expand,
                    onHangUp = calls::hangUp,
                    modifier = inset,
                )
            }
        }
    }
}

/**
 * An exhaustive when with no else, so a new CallState must be given a branch here.
 */
private fun peerOf(state: CallState): CallPeer? = when (state) {
    is CallState.Incoming -> state.peer
    is CallState.Outgoing -> state.peer
    is CallState.Connecting -> state.peer
    is CallState.Active -> state.peer
    is CallState.Ended -> state.peer
    CallState.Idle -> null
}

/** The personal bar's status line. */
@Composable
private fun personalMiniStatus(state: CallState): String = when (state) {
    is CallState.Outgoing -> stringResource(
        if (state.ringing) R.string.call_mini_calling else R.string.call_mini_dialing,
    )
    is CallState.Connecting -> stringResource(R.string.call_mini_connecting)
    is CallState.Incoming -> stringResource(R.string.call_mini_incoming)
    is CallState.Active -> clock(state.startedAt)
    is CallState.Ended -> stringResource(state.reason)
    // Never reached from the bar, since Idle is filtered out before this is called.
    CallState.Idle -> ""
}

/** The group bar's status line: connecting until [joinedAt] is known, then the elapsed clock,
 *  with the participant count once [others] peers have joined. */
@Composable
private fun groupMiniStatus(joinedAt: Long?, others: Int): String {
    // A null anchor means connecting. The caller passes null while rejoining, so no clock runs
    // then.
    val started = joinedAt ?: return stringResource(R.string.groupcall_connecting)
    val t = clock(started)
    // With nobody else present the waiting text is shown. Otherwise the count is others + 1, so 2
    // others shows 3.
    return if (others == 0) stringResource(R.string.groupcall_waiting, t)
    else stringResource(R.string.groupcall_participants, t, others + 1)
}

/** A live m:ss clock anchored at [since], ticking once a second — shared by both bars. */
@Composable
private fun clock(since: Long): String {
    // Keyed on [since], so a new anchor restarts at "0:00" instead of briefly showing the previous
    // call's time.
    var time by remember(since) { mutableStateOf("0:00") }
    // Restarts when [since] changes and is cancelled when the bar leaves composition, which is the
    // only way the loop ends.
    LaunchedEffect(since) {
        while (true) {
            // Whole seconds since [since], floored at 0 so an anchor ahead of the device clock
            // shows 0:00. Minutes never roll into hours: 125 s gives "2:05" and 3725 s gives
            // "62:05".
            val elapsed = ((System.currentTimeMillis() - since) / 1000L).toInt().coerceAtLeast(0)
            time = "%d:%02d".format(elapsed / 60, elapsed % 60)
            delay(1000)
        }
    }
    return time
}
