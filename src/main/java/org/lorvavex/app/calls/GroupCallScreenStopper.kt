package org.lorvavex.app.calls

/**
 * Остановка демонстрации экрана: возвращает камеру, если она была включена
 * до демонстрации, иначе гасит локальное видео, и сообщает в [GroupCallMedia.onScreen].
 */
internal fun GroupCallMedia.stopScreen() {
    screen.stop()
    if (cameraBeforeScreen) restoreCamera() else localVideo?.setEnabled(false)
    // This is reset so a later stop does not restore the camera again.
    cameraBeforeScreen = false
    onScreen?.invoke(false)
}
