package org.lorvavex.app.ui.chat

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls [running]'s [Transformer.getProgress] every 300 ms until [scope] is
 * cancelled, reporting the percent via [onPercent] whenever it is available.
 */
suspend fun watchTransformProgress(
    scope: CoroutineScope,
    running: Ref.ObjectRef<Transformer?>,
    onPercent: (Int) -> Unit,
) {
    // One holder is reused for every poll; getProgress writes into it.
    val holder = ProgressHolder()
    while (scope.isActive) {
        delay(300)
        // No transformer published yet: keep waiting instead of ending the loop.
        val t = running.element ?: continue
        if (t.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
            onPercent(holder.progress) // 0..100
        }
    }
}
