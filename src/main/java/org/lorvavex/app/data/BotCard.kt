/*
 * Models a bot's card as a kotlinx-serializable data class, where each field has a default or is
 * nullable so that fields absent from the decoded data fall back to defaults. Two kinds of derived
 * getters read the stored fields: the bot link prefers the server-supplied link, and the status
 * flags test the status string.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Карточка бота.
 */
@Serializable
data class BotCard(
    val id: String,
    val username: String = "",
    val name: String = "",
    val avatar: String? = null,
    val status: String = "active", // active | frozen | deleted
    val createdAt: String? = null,
    val deletedAt: String? = null,
    val restoreUntil: String? = null,
    val newUntil: String? = null,
    val description: String = "",
    val about: String = "",
    val commands: List<BotCommand> = emptyList(),
    val commandsVersion: Int = 0,
    val key: BotKeyInfo? = null,
    val delivery: String = "none",
    val lastApiAt: String? = null,
    val webhook: BotWebhookInfo? = null,
    val subscribers: Int = 0,
    val monthlyUsers: Int = 0,
    val links: BotCardLinks? = null,
    val limits: BotCardLimits = BotCardLimits(),
    val canJoinGroups: Boolean? = null,
    val groupPrivacy: Boolean = true,
    val groups: BotGroupCounts? = null,
    val apps: List<BotAppBrief>? = null,
    val mainAppId: String? = null,
    val menuButton: BotMenuButtonInfo? = null,
    val keyHasWebAppSecret: Boolean = false,
    val privacyPolicyUrl: String? = null,
    val standardPrivacyUrl: String? = null,
    val defaultRights: BotDefaultRights? = null,
) {
    /** Ссылка на бота — берём с сервера, иначе строим из имени пользователя. */
    val botLink: String
        get() = links?.bot?.takeIf { it.isNotBlank() }
            ?: "https://app.example/bot/$username"

    /**
     * Each flag is an exact, case-sensitive match, so a status such as "Frozen" or "banned" makes
     * all three flags false.
     */
    val isFrozen: Boolean get() = status == "frozen"
    val isDeleted: Boolean get() = status == "deleted"
    /**
     * Because status defaults to "active", a card decoded without a status field reports isActive
     * as true.
     */
    val isActive: Boolean get() = status == "active"
}
