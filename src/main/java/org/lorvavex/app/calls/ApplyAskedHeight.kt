package org.lorvavex.app.calls

import android.util.Log

/**
 * Stores the video height the correspondent asks for (0 clears the request) and, when a video
 * policy exists, re-caps it and applies the resulting rung.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal fun applyAskedHeight(media: CallMedia, height: Int) {
    // Negative heights become 0, so -5 clears the request just as 0 does.
    val h = height.coerceAtLeast(0)
    // Repeating the current height skips logging and re-capping.
    if (h == media.askedHeight) return
    media.askedHeight = h
    Log.i("CallMedia", if (h > 0) "собеседник просит видео не выше ${h}p" else "собеседник снял просьбу о качестве")
    // re-cap the policy and apply the rung it now allows
    val policy = media.videoPolicy ?: return
    policy.recap(media.quality.rungs(media.askedHeight))
    media.applyRung()
}
