/*
 * Renders the full-screen group call by collecting the call service's state flows (call state,
 * participants, link quality, tracks and media flags) and rebuilding a header, a grid of
 * participant tiles and a control row from them on every change. GroupCallScreen reads all the
 * state and passes plain values down. GroupCallHeader and groupStatusText show the title, a
 * refusal reason or a running timer. ParticipantTile chooses video or avatar for each person, and
 * GroupCallControls with RoundControl turns flags into buttons wired back to service methods.
 * GroupCallPermissions launches the system permission dialog whenever the service posts a request
 * and reports the result back.
 */
package org.lorvavex.app.calls

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.SignalWifiStatusbarConnectedNoInternet4
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.data.User
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.ui.common.Avatar
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

@Composable
fun GroupCallScreen(
    calls: GroupCallService,
    me: User? = null,
    loadMe: suspend () -> Unit = {},
) {
    // Keyed on whether `me` is null, so the load runs when the screen first composes without a
    // user and again only if `me` later goes back to null.
    LaunchedEffect(me == null) { if (me == null) loadMe() }
    // Each collected flow triggers recomposition of this screen on change, so every value below is
    // always the latest emitted one.
    val state by calls.state.collectAsState()
    val participants by calls.participants.collectAsState()
    val weak by calls.weakLinks.collectAsState()
    val rejoining by calls.rejoining.collectAsState()
    val tracks by calls.media.remoteVideo.collectAsState()
    val selfTrack by calls.media.localVideoTrack.collectAsState()
    val muted by calls.media.muted.collectAsState()
    val cameraOn by calls.media.cameraOn.collectAsState()
    val frontCamera by calls.media.frontCamera.collectAsState()
    val speaker by calls.media.audio.speakerOn.collectAsState()
    val speakerSwitchable by calls.media.audio.speakerSwitchable.collectAsState()
    val links by calls.media.links.collectAsState()
    val screenOn by calls.media.screenOn.collectAsState()
    val screenSharers by calls.screenSharers.collectAsState()
    val screenshareFailure by calls.media.screenNotice.collectAsState()

    // Composes no visible content; it only watches the service's permission request and drives the
    // system dialog.
    GroupCallPermissions(calls)
    val screenshareRequest by calls.media.screenRequest.collectAsState()
    ScreenShareConsent(
        screenshareRequest,
        calls.media::claimScreenRequest,
        calls.media::onScreenPermission,
    )
    // Composed for its effect on the system bars, not for any layout inside the Box.
    DarkCallBars()

    // When false, every tile shows an avatar even if tracks exist, because the track lookup below
    // returns null for all tiles.
    val hasVideo = state.video
    // At most one of `refused` and `active` is non-null; both are null in any other state, which
    // still counts as connected but cannot share a screen.
    val refused = state as? GroupCallState.Refused
    val active = state as? GroupCallState.Active

    // The self tile always comes first, so tiles.size is participants + 1, e.g. three participants
    // give four tiles and a two-column grid.
    val tiles = listOf(selfTile(me, stringResource(R.string.groupcall_you))) +
        participants.map { GroupTile(it.userId, it.name, it.avatar, false) }
    // `&&` binds tighter than `||`, so a remote screen share alone keeps the screen awake even in
    // an audio-only call; otherwise it needs a video call plus a remote track or the local camera
    // on with a track.
    val carried = screenSharers.isNotEmpty() ||
        hasVideo && (tracks.isNotEmpty() ||
            selfTrack != null && cameraOn)
    // Keep the display awake while there is video or a shared screen to watch.
    val view = LocalView.current
    // When `carried` changes, onDispose first clears the flag and the new effect then sets the new
    // value; leaving the screen always leaves it cleared.
    DisposableEffect(carried) {
        view.keepScreenOn = carried
        onDispose { view.keepScreenOn = false }
    }

    // Swiping down anywhere past the threshold minimises the call.
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF141026), Color(0xFF090909))))
            .pointerInput(Unit) {
                // Converted to pixels inside the pointer scope. Downward movement adds and upward
                // subtracts, so 40dp down then 30dp up nets 10dp and does not minimise.
                val threshold = MINIMIZE_DRAG.toPx()
                var dragged = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = { if (dragged > threshold) calls.minimize() },
                    onVerticalDrag = { _, dy -> dragged += dy },
                )
            },
    ) {
        // The header offset is applied after the status bar inset, so it is measured from below
        // the bar.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(top = GroupCallHeaderLayout.headerTop)
                .navigationBarsPadding().padding(bottom = 16.dp),
        ) {
            CapFontScale(1.24f) {
                // `error` is a string resource id from the refusal; `others` excludes the local
                // user, who is added back in the status text.
                GroupCallHeader(
                    title = state.chatName,
                    error = refused?.reason,
                    // A rejoin in progress hides the running timer.
                    joinedAt = if (rejoining) null else active?.joinedAt,
                    others = participants.size,
                )
            }
            // The grid takes whatever height the header and controls leave.
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (tiles.size <= 2) 1 else 2),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique across tiles because Compose lazy layouts reject duplicate
                // keys; keying by id keeps each tile's video surface with the same person when the
                // list changes.
                items(tiles, key = { it.id }) { tile ->
                    val self = tile.isSelf
                    // Audio-only calls give no track to anyone. The self tile shows the local
                    // track only while the camera is on, and a remote without an entry in the map
                    // falls back to the avatar.
                    val track = when {
                        !hasVideo -> null
                        self -> selfTrack?.takeIf { cameraOn }
                        else -> tracks[tile.id]
                    }
                    // Mute and mirroring only ever apply to the self tile. `lost` only applies to
                    // remote tiles whose peer connection reports FAILED, and the self tile's
                    // sharing flag comes from the local screen state rather than the sharers set.
                    ParticipantTile(
                        tile = tile,
                        height = if (tiles.size <= 2) 220.dp else 160.dp,
                        track = track,
                        egl = calls.media.eglContext,
                        mirror = self && frontCamera,
                        micOff = self && muted,
                        weak = tile.id in weak,
                        lost = !self && links[tile.id] == PeerConnection.PeerConnectionState.FAILED,
                        sharingScreen = if (self) screenOn else tile.id in screenSharers,
                    )
                }
            }
            // Any state other than Refused shows the full control set, but screen sharing is
            // enabled only once the call is Active.
            GroupCallControls(
                hasVideo = hasVideo,
                muted = muted,
                cameraOn = cameraOn,
                speakerOn = speaker,
                speakerSwitchable = speakerSwitchable,
                screenOn = screenOn,
                connected = refused == null,
                canShare = active != null,
                onMute = calls::toggleMicrophone,
                onSpeaker = calls::toggleSpeaker,
                onCamera = calls::toggleCamera,
                onSwitchCamera = calls::switchCamera,
                onScreen = calls::toggleScreenShare,
                onLeave = calls::leave,
            )
        }
        // Declared after the Column inside the Box, so the notice draws on top of the grid and
        // controls.
        ScreenShareNotice(screenshareFailure, calls.media::clearScreenNotice)
        // Declared last, so it sits above everything else and stays reachable; it does the same
        // thing as the swipe-down gesture.
        IconButton(
            onClick = calls::minimize,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()
                .padding(start = GroupCallHeaderLayout.minimizeInset, top = GroupCallHeaderLayout.minimizeTop)
                .size(GroupCallHeaderLayout.minimizeSize)
                .clip(CircleShape).background(Color.White.copy(alpha = 0.12f)).testTag("groupcall.minimize"),
        ) { GroupCallMinimizeIcon() }
    }
}

/**
 * Shows the call name and, below it, either the refusal text or the status line, never both.
 */
@Composable
private fun GroupCallHeader(title: String, error: Int?, joinedAt: Long?, others: Int) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A title box with a fixed minimum height keeps the line below it in place.
        Box(
            Modifier.heightIn(min = GroupCallHeaderLayout.titleMinHeight),
            contentAlignment = Alignment.Center,
        ) {
            // Fall back to a generic title when the room has no name.
            Text(
                title.ifBlank { stringResource(R.string.groupcall_title_fallback) },
                modifier = Modifier.padding(horizontal = GroupCallHeaderLayout.titleSide),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // `error` is a resource id, resolved here rather than by the caller.
        if (error != null) {
            Text(
                stringResource(error),
                modifier = Modifier.padding(horizontal = GroupCallHeaderLayout.titleSide).testTag("groupcall.error"),
                color = Color(0xFFFCA5A5),
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                textAlign = TextAlign.Center,
            )
        } else {
            // Monospace only while the timer runs, so digits keep equal width and the line does
            // not shift each second.
            Text(
                groupStatusText(joinedAt, others),
                modifier = Modifier.padding(horizontal = GroupCallHeaderLayout.statusSide),
                // Dimmer than the solid white title above.
                color = Color.White.copy(alpha = 0.65f),
                style = TextStyle(
                    fontSize = 13.sp,
                    fontFamily = if (joinedAt != null) FontFamily.Monospace else null,
                ),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Count-up from `joinedAt`, or "connecting" before it exists.
 *  Must be composed: it owns the one-second tick this needs to keep counting. */
@Composable
private fun groupStatusText(joinedAt: Long?, others: Int): String {
    // Returning before the timer is set up means that when `joinedAt` turns null, the ticking
    // effect leaves composition and its loop is cancelled.
    if (joinedAt == null) return stringResource(R.string.groupcall_connecting)
    // Elapsed time as "MM:SS".
    var now by remember(joinedAt) { mutableStateOf("00:00") }
    LaunchedEffect(joinedAt) {
        while (true) {
            // Clamped at zero when the clock reads earlier than `joinedAt`. Minutes do not wrap at
            // the hour: 3,725,400 ms gives 3725 s, which formats as "62:05".
            val elapsed = maxOf(((System.currentTimeMillis() - joinedAt) / 1000).toInt(), 0)
            now = "%02d:%02d".format(elapsed / 60, elapsed % 60)
            // The loop only ends by cancellation, when `joinedAt` changes or the status line
            // leaves composition.
            delay(1_000)
        }
    }
    // The participant count adds the local user back, so two others read as three in the call.
    return if (others == 0) {
        stringResource(R.string.groupcall_waiting, now)
    } else {
        stringResource(R.string.groupcall_participants, now, others + 1)
    }
}

/**
 * Draws one rounded grid cell with a video surface when a track is given, otherwise an avatar,
 * plus a caption pill of status icons and a label.
 */
@Composable
internal fun ParticipantTile(
    tile: GroupTile,
    height: Dp,
    track: VideoTrack?,
    egl: EglBase.Context,
    mirror: Boolean,
    micOff: Boolean,
    weak: Boolean,
    lost: Boolean,
    sharingScreen: Boolean,
) {
    Box(
        Modifier.fillMaxWidth().height(height)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .testTag(if (tile.isSelf) "groupcall.tile.self" else "groupcall.tile." + tile.id),
        contentAlignment = Alignment.Center,
    ) {
        if (track != null) {
            // Keyed on the track object, so a different track discards the old surface and builds
            // a new one instead of reusing it.
            key(track) {
                VideoSurface(
                    track,
                    egl,
                    Modifier.fillMaxSize(),
                    mirror = mirror,
                )
            }
        } else {
            // Shown whenever there is no track, which covers audio-only calls, a camera that is
            // off and remotes without video.
            Avatar(
                tile.avatarId,
                tile.avatarName,
                tile.avatar,
                72.dp,
            )
        }
        // The caption grows with the font scale only up to the cap.
        CapFontScale(1.24f) {
            Row(
                Modifier.align(Alignment.BottomStart).padding(8.dp)
                    .clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Independent indicators; any of them can show together.
                if (micOff) {
                    Icon(
                        Icons.Filled.MicOff,
                        stringResource(R.string.groupcall_a11y_muted),
                        tint = Color(0xFFE05252),
                        modifier = Modifier.size(11.dp),
                    )
                }
                if (weak) {
                    Icon(
                        Icons.Filled.SignalWifiStatusbarConnectedNoInternet4,
                        stringResource(R.string.groupcall_weak_link),
                        tint = Color(0xFFFFEB3B),
                        modifier = Modifier.size(11.dp),
                    )
                }
                if (sharingScreen) {
                    Icon(
                        Icons.AutoMirrored.Filled.ScreenShare,
                        stringResource(R.string.screenshare_peer),
                        tint = Color(0xFF8AB4FF),
                        modifier = Modifier.size(11.dp),
                    )
                }
                // A lost peer wins over screen sharing; otherwise the name.
                Text(
                    when {
                        lost -> stringResource(R.string.groupcall_peer_lost)
                        // Your own share gets a fixed self label, while a peer's share names them;
                        // without either, the plain name is shown.
                        sharingScreen && tile.isSelf -> stringResource(R.string.screenshare_self)
                        sharingScreen -> stringResource(R.string.screenshare_peer_named, tile.name)
                        else -> tile.name
                    },
                    color = Color.White, style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun GroupCallControls(
    hasVideo: Boolean,
    muted: Boolean,
    cameraOn: Boolean,
    speakerOn: Boolean,
    speakerSwitchable: Boolean,
    screenOn: Boolean,
    connected: Boolean,
    canShare: Boolean,
    onMute: () -> Unit,
    onSpeaker: () -> Unit,
    onCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onScreen: () -> Unit,
    onLeave: () -> Unit,
) {
    // The count matches the buttons drawn below: leave only when refused; mic, speaker, screen and
    // leave for audio (4); plus camera for video with the camera off (5); plus camera switch with
    // it on (6).
    val buttons = if (!connected) 1 else if (!hasVideo) 4 else if (!cameraOn) 5 else 6
    // Every button in the row, including leave, gets the same maximum width from this count.
    val cap = ScreenShareRules.buttonWidthDp(buttons).dp

    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A refused call shows only the leave button.
        if (connected) {
            RoundControl(
                if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                stringResource(if (muted) R.string.call_a11y_mic_on else R.string.call_a11y_mic_off),
                muted,
                onMute,
                maxWidth = cap,
            )
            RoundControl(
                Icons.AutoMirrored.Filled.VolumeUp,
                stringResource(
                    when {
                        // A speaker that cannot be switched gets a label for its fixed state, and
                        // the button is disabled below.
                        !speakerSwitchable && speakerOn -> R.string.call_a11y_speaker_only
                        !speakerSwitchable -> R.string.call_a11y_speaker_nowhere
                        speakerOn -> R.string.call_a11y_speaker_off
                        else -> R.string.call_a11y_speaker_on
                    },
                ),
                speakerOn,
                onSpeaker,
                enabled = speakerSwitchable,
                maxWidth = cap,
                tag = "groupcall.speaker",
            )
            if (hasVideo) {
                // Highlighted while the camera is off, matching how the mic button is highlighted
                // while muted.
                RoundControl(
                    if (cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    stringResource(if (cameraOn) R.string.call_a11y_camera_off else R.string.call_a11y_camera_on),
                    !cameraOn,
                    onCamera,
                    maxWidth = cap,
                )
                if (cameraOn) {
                    // Present only while the camera is on, since there is nothing to switch
                    // otherwise.
                    RoundControl(Icons.Filled.Cameraswitch, stringResource(R.string.call_a11y_switch_camera), false, onSwitchCamera, maxWidth = cap)
                }
            }
            // Disabled until the call is Active, even though it is shown as soon as the call is
            // not refused.
            RoundControl(
                if (screenOn) Icons.AutoMirrored.Filled.StopScreenShare else Icons.AutoMirrored.Filled.ScreenShare,
                stringResource(if (screenOn) R.string.screenshare_stop else R.string.screenshare_start),
                screenOn,
                onScreen,
                enabled = canShare,
                maxWidth = cap,
                tag = "groupcall.screen",
            )
        }
        // Always shown; it uses the same weight, width cap and square shape as the round controls
        // so the row stays even.
        FilledIconButton(
            onClick = onLeave,
            modifier = Modifier.weight(1f).widthIn(max = cap).aspectRatio(1f).testTag("groupcall.leave"),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFD9584B)),
        ) {
            GroupCallLeaveIcon()
        }
    }
}

@Composable
private fun RowScope.RoundControl(
    icon: ImageVector,
    label: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    maxWidth: Dp = 52.dp,
    tag: String? = null,
) {
    // Each button takes an equal share of the row, is limited to `maxWidth` and is kept square;
    // the test tag is added only when one is given.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.weight(1f).widthIn(max = maxWidth).aspectRatio(1f)
            .then(tag?.let { Modifier.testTag(it) } ?: Modifier),
        enabled = enabled,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (highlighted) Color.White else Color.White.copy(alpha = 0.18f),
            disabledContainerColor = Color.White.copy(alpha = if (highlighted) 0.45f else 0.09f),
        ),
    ) {
        // Disabled wins over highlighted, so a highlighted but disabled button gets dimmed black
        // and a plain disabled one gets dimmed white.
        val color = when {
            !enabled && highlighted -> Color.Black.copy(alpha = 0.6f)
            !enabled -> Color.White.copy(alpha = 0.4f)
            highlighted -> Color.Black
            else -> Color.White
        }
        Icon(icon, label, tint = color, modifier = Modifier.size(19.dp))
    }
}

@Composable
private fun GroupCallPermissions(calls: GroupCallService) {
    // Null means no request. Otherwise the microphone is always requested, and the camera only
    // when the value is true.
    val pending by calls.permissionRequest.collectAsState()
    // Launching is held back until the lifecycle is at least RESUMED, and the effect below re-runs
    // when that changes.
    val resumed = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
        .isAtLeast(Lifecycle.State.RESUMED)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { calls.onPermissionsResult() }
    // Stops a second launch for the same request, since the dialog pauses the screen and resuming
    // re-runs the effect. It is reset only when the request clears to null.
    var asked by remember { mutableStateOf(false) }

    LaunchedEffect(pending, resumed) {
        if (pending == null) {
            asked = false
            return@LaunchedEffect
        }
        if (resumed && !asked) {
            asked = true
            launcher.launch(buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (pending == true) add(Manifest.permission.CAMERA)
            }.toTypedArray())
        }
    }
}

/**
 * Net downward drag needed to minimise the call from anywhere on the screen.
 */
private val MINIMIZE_DRAG = 60.dp
