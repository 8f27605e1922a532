package org.lorvavex.app.ui.chat

import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CoroutineScope

/**
 * Cancels [transformer] when the export's continuation is cancelled, ignoring
 * any failure of the cancel itself.
 */
 class TransformerCancelHandler(
    private val scope: CoroutineScope,
    private val transformer: Transformer,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Any exception from cancel is dropped, so this handler never throws.
        runCatching { transformer.cancel() }
    }
}
