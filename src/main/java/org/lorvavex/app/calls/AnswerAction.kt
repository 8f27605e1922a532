package org.lorvavex.app.calls

/**
 * Ответить на входящий: ссылка на [CallService.answer] для кнопки экрана звонка.
 */
private fun answerAction(service: CallService): () -> Unit = service::answer
