package org.lorvavex.app.push

/**
 * Решение о сигнале: что сыграется, будет ли вибрация и поднимется ли баннер.
 */
data class InAppAlert(
    /** Код звука или null — молчать. */
    val sound: String? = null,
    /** Вибрировать. */
    val vibrate: Boolean = false,
    /** Показать баннер. */
    val banner: Boolean = false,
    /** Показывать превью. */
    val preview: Boolean = false,
) {
    /** Ничего не происходит: ни звука, ни вибрации, ни баннера. */
    val silent: Boolean get() = sound == null && !vibrate && !banner
}
