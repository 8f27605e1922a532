package org.lorvavex.app.calls

/**
 * Хвост «стоп показа экрана»: остановить захват экрана, вернуть камеру, если она была
 * включена до показа, иначе погасить локальное видео; затем applyRung и объявить,
 * что показ экрана кончился.
 */
internal suspend fun CallMedia.stopScreenShareTail() {
    screen.stop()
    if (cameraBeforeScreen) restoreCamera() else localVideo?.setEnabled(false)
    // Cleared so a later stop does not bring the camera back again.
    cameraBeforeScreen = false
    applyRung()
    announceScreen(false)
}
