/*
 * Serializable response model in which every field has a default, so a payload that lacks a key
 * still decodes.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OwnerAppsAnswer(
    val apps: List<OwnerApp> = emptyList(),
    val mainAppId: String? = null,
    val menuButton: BotMenuButtonInfo = BotMenuButtonInfo(),
    val limits: OwnerAppLimits = OwnerAppLimits(),
)
