package org.lorvavex.app.calls

/**
 * Notes a path sample and adapts — but only if the call is still the one that measured it.
 *
 * Internal implementation detail of [CallMedia]; do not call or construct from outside `calls/`.
 */
internal fun applySample(media: CallMedia, mine: Int, sample: PathSample, totals: CallMedia.Totals) {
    if (media.session.get() != mine) return
    // notePath runs before adapt, and both get the same totals object.
    media.notePath(sample, totals)
    media.adapt(totals)
}
