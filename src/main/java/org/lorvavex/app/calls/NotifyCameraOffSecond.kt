package org.lorvavex.app.calls

/** Камера погасла (другая ветка toggleCamera) — сообщить сервису звонка. */
internal fun CallMedia.notifyCameraOffSecond() = CallForegroundService.cameraChanged(false)
