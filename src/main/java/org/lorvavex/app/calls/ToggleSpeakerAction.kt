package org.lorvavex.app.calls

/**
 * Тумблер динамика: ссылка на [CallAudio.toggleSpeaker] для кнопки экрана звонка.
 */
private fun toggleSpeakerAction(audio: CallAudio): () -> Unit = audio::toggleSpeaker
