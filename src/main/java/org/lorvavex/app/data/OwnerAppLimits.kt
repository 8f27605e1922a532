package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Лимиты для приложений владельца; если поле отсутствует, берётся значение по умолчанию.
 */
@Serializable
data class OwnerAppLimits(
    val appsMax: Int = 10,
    val previewsMax: Int = 5,
    val appNameMax: Int = 64,
    val shortNameMin: Int = 3,
    val shortNameMax: Int = 30,
    val appDescriptionMax: Int = 512,
    val urlMax: Int = 512,
    val hostsMax: Int = 5,
    val menuTextMax: Int = 64,
    val pictureMaxBytes: Long = 10 * 1024 * 1024,
)
