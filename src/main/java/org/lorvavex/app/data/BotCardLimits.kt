package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Length, count and size limits for the fields on the Bot Card.
 */
@Serializable
data class BotCardLimits(
    val nameMax: Int = 64,
    val descriptionMax: Int = 512,
    val aboutMax: Int = 120,
    val commandsMax: Int = 100,
    val commandMax: Int = 32,
    val commandDescriptionMax: Int = 256,
    val pictureMaxBytes: Long = 10L * 1024 * 1024,
    val appsMax: Int = 10,
    val previewsMax: Int = 5,
    val appNameMax: Int = 64,
    val shortNameMin: Int = 3,
    val shortNameMax: Int = 30,
    val appDescriptionMax: Int = 512,
    val urlMax: Int = 512,
    val hostsMax: Int = 5,
    val menuTextMax: Int = 64
)
