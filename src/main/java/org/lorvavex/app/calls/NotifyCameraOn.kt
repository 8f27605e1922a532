package org.lorvavex.app.calls

/** Камера включилась — сообщить сервису звонка. */
internal fun CallMedia.notifyCameraOn() = CallForegroundService.cameraChanged(true)
