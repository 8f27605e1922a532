package org.lorvavex.app.calls

/**
 * Переключение камеры: ссылка на [CallMedia.switchCamera] для кнопки экрана звонка.
 */
private fun switchCameraAction(media: CallMedia): () -> Unit = media::switchCamera
