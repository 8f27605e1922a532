/*
 * Serializable bot-list response; any field missing when decoded defaults to no bots, creation
 * allowed, no refusal and no limits.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyBotsAnswer(
    val bots: List<MyBot> = emptyList(),
    val canCreate: Boolean = true,
    val createRefusal: String? = null,
    val limits: MyBotsLimits? = null,
)
