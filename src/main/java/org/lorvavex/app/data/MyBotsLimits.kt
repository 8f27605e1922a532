/*
 * Serializable bot limits; when decoded, a missing total defaults to 10 and a missing perDay to 5.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyBotsLimits(
    val total: Int = 10,
    val perDay: Int = 5,
)
