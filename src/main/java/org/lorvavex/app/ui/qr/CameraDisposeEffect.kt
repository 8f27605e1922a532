package org.lorvavex.app.ui.qr

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService

/** Leaving the screen stops analysis, turns the torch off, unbinds the use cases and shuts the executor down. */
internal class CameraDisposeEffect(
    private val binding: CameraBinding,
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Marked closed before any handle is released.
        binding.closed = true
        binding.analysis?.clearAnalyzer()
        // A torch failure is ignored so that unbinding and executor shutdown still run.
        runCatching { binding.camera?.cameraControl?.enableTorch(false) }
        val provider = binding.provider
        val preview = binding.preview
        val analysis = binding.analysis
        // Unbinds only when all three handles were set.
        if (provider != null && preview != null && analysis != null) runCatching { provider.unbind(preview, analysis) }
        binding.camera = null
        executor.shutdown()
    }
}
