package org.lorvavex.app.calls

/** Камера погасла — сообщить сервису звонка. */
internal fun CallMedia.notifyCameraOff() = CallForegroundService.cameraChanged(false)
