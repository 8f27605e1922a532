package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Ответ об отправке кода подтверждения телефона (`code_sent`).
 * [delivery] — канал доставки кода: `app`, `sms` (по умолчанию) или `voice`.
 *
 * Поля [smsIn]/[appIn]/[voiceIn] — ETA каналов из ответа,
 * [smsNoteCode]/[smsNote] — данные баннера fallback-а. Все необязательны: если их нет в ответе — `null`.
 */
@Serializable
data class PhoneCodeSent(
    val requestId: String? = null,
    val confirmId: String? = null,
    val delivery: String = DELIVERY_SMS,
    val phone: String? = null,
    val device: String? = null,
    val codeLength: Int = 6,
    val expiresIn: Int = 300,
    val resendIn: Int = 60,
    val smsIn: Int? = null,
    val appIn: Int? = null,
    val voiceIn: Int? = null,
    val smsNoteCode: String? = null,
    val smsNote: String? = null,
) {
    /**
     * Exact, case-sensitive match: any other delivery string, including an unknown channel, leaves
     * both toApp and byVoice false.
     */
    val toApp: Boolean get() = delivery == DELIVERY_APP
    val byVoice: Boolean get() = delivery == DELIVERY_VOICE

    /**
     * These are the wire values of delivery; DELIVERY_SMS is also its default when the field is
     * absent.
     */
    companion object {
        const val DELIVERY_APP = "app"
        const val DELIVERY_SMS = "sms"
        const val DELIVERY_VOICE = "voice"
    }
}
