package org.lorvavex.app.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Deferred
import org.lorvavex.app.data.Api

class CallMedia(private val context: Context, private val api: Api) : ScreenShareOwner {

    /** A direct answer requested ahead of time, parked here until it is claimed.
     *  Keyed by peer and start time so a stale or foreign answer is never used. */
    private class DirectAhead(val peerId: String, val at: Long, val answer: Deferred<WebRtcCore.DirectAnswer>)
    @Volatile private var directAhead: DirectAhead? = null

    /** Claims the parked answer if it belongs to this peer and is younger than 90 s;
     *  falls back to a fresh query when there is none or its source is Unread. */
    suspend fun directAllowed(peerId: String): WebRtcCore.DirectAnswer {
        val ahead = directAhead
        // Cleared before the checks, so a parked answer is used at most once, and one for another
        // peer or older than 90 s is dropped.
        directAhead = null
        val parked = ahead?.takeIf {
            it.peerId == peerId && System.currentTimeMillis() - it.at < 90_000L
        }
        if (parked != null) {
            // Waits for the early request to finish rather than starting a second query.
            val resolved = parked.answer.await()
            if (resolved.source != WebRtcCore.DirectSource.Unread) return resolved
        }
        return WebRtcCore.direct(api, peerId)
    }

    /**
     * Audio is always required; the camera only for video.
     */
    fun hasPermissions(video: Boolean): Boolean = hasPermissions(Manifest.permission.RECORD_AUDIO) &&
        (!video || hasPermissions(Manifest.permission.CAMERA))

    private fun hasPermissions(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

}
