package org.lorvavex.app.calls

/**
 * Запрос трансляции экрана: ссылка на [CallMedia.requestScreenShare] для кнопки
 * экрана звонка.
 */
private fun requestScreenShareAction(media: CallMedia): () -> Unit =
    media::requestScreenShare
