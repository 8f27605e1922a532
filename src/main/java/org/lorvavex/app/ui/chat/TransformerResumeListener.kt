/*
 * Bridges a Transformer's export callbacks to a suspended caller, resuming its continuation with
 * true on completion and false on error.
 */
package org.lorvavex.app.ui.chat

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

 class TransformerResumeListener(
    private val continuation: CancellableContinuation<Boolean>,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // The isActive check skips resuming once the continuation is cancelled or already resumed,
        // such as by squeezeVideo's start-failure path.
        if (continuation.isActive) continuation.resume(true)
    }

    override fun onError(
        composition: Composition,
        result: ExportResult,
        exception: ExportException,
    ) {
        // The exception is dropped, so callers see only false.
        if (continuation.isActive) continuation.resume(false)
    }
}
