package org.lorvavex.app.calls

/**
 * Тумблер mute микрофона: ссылка на [CallMedia.toggleMute] для кнопки экрана звонка.
 */
private fun toggleMuteAction(media: CallMedia): () -> Unit = media::toggleMute
