package org.lorvavex.app.data

/**
 * Подсказка о выплате, когда пишет отправитель перевода. Денежных сообщений в протоколе
 * этого приложения нет ([MoneyCache] пуст), поэтому предлагать нечего.
 */
internal object PayoutNotice {
    fun offerIfGiverMessaged(message: Message) = Unit
}
