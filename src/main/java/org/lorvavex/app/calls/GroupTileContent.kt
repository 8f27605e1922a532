/*
 * Builds one call-grid tile from the item at a given index, reading Compose state so the tile
 * redraws when those values change. It picks a video track, hides it on weak links, and passes
 * mirror, mute, sharing and failed-link flags to ParticipantTile.
 */
package org.lorvavex.app.calls

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

class GroupTileContent(
    private val items: List<GroupTile>,
    private val tiles: List<GroupTile>,
    private val service: GroupCallService,
    private val screenOn: State<Boolean>,
    private val screenSharers: State<Set<String>>,
    private val localVideo: State<VideoTrack?>,
    private val cameraOn: State<Boolean>,
    private val remoteVideo: State<Map<String, VideoTrack>>,
    private val video: Boolean,
    private val weakLinks: State<Set<String>>,
    private val frontCamera: State<Boolean>,
    private val muted: State<Boolean>,
    private val links: State<Map<String, PeerConnection.PeerConnectionState>>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws.
        val tile = items[index]
        // A sharing participant's track is shown even in a voice-only call.
        val sharing = if (tile.isSelf) screenOn.value else tile.id in screenSharers.value
        val track = when {
            // Our own tile uses the local track only when ScreenShareRules.showsOwnCamera allows
            // it; otherwise the track is null.
            tile.isSelf -> localVideo.value.takeIf {
                ScreenShareRules.showsOwnCamera(cameraOn.value, screenOn.value)
            }
            else -> remoteVideo.value[tile.id]
        }
        val weak = tile.id in weakLinks.value
        // Tiles are 240 dp tall when tiles holds two or fewer entries and 180 dp from three on; a
        // track is passed only in a video call or for a sharer, and never on a weak link.
        ParticipantTile(
            tile = tile,
            height = if (tiles.size <= 2) 240.dp else 180.dp,
            track = track.takeIf { (video || sharing) && !weak },
            egl = service.media.eglContext,
            mirror = tile.isSelf && frontCamera.value,
            micOff = tile.isSelf && muted.value,
            weak = tile.id in weakLinks.value,
            lost = !tile.isSelf && links.value[tile.id] == PeerConnection.PeerConnectionState.FAILED,
            sharingScreen = sharing,
        )
    }
}
