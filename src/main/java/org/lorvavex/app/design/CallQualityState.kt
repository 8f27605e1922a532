package org.lorvavex.app.design

data class CallQualityState(
    val myCamera: VideoQuality = VideoQuality.Auto,
    val othersVideo: VideoQuality = VideoQuality.Auto,
    val frameRate: FrameRateChoice = FrameRateChoice.Auto,
    val dataSaver: Boolean = false,
    val autoReduce: Boolean = true,
) {

    /**
     * Потолок высоты принимаемого видео (0 без потолка). В экономии не выше 480p,
     * даже при ручном выборе.
     */
    val receiveCapHeight: Int
        get() {
            // Auto means the incoming video has no height cap, shown as 0.
            val manual = if (othersVideo == VideoQuality.Auto) 0 else othersVideo.height
            if (!dataSaver) return manual
            // Example: with data saver on, Auto gives 480, manual 720 gives 480, and manual 360
            // stays 360.
            if (manual == 0) return DATA_SAVER_HEIGHT
            return minOf(manual, DATA_SAVER_HEIGHT)
        }

    /** Верх лестницы по высоте: микс своей настройки и экономии, без учёта аппарата. */
    internal val wantedHeight: Int
        get() = if (dataSaver) minOf(myCamera.height, DATA_SAVER_HEIGHT) else myCamera.height

    /**
     * Example: 30 fps with data saver on gives 24.
     */
    internal val wantedFps: Int
        get() = if (dataSaver) minOf(frameRate.fps, DATA_SAVER_FPS) else frameRate.fps

    companion object {
        const val DATA_SAVER_HEIGHT = 480
        const val DATA_SAVER_FPS = 24
    }
}
