/*
 * Holds one bot's profile as decoded from JSON and builds mini-app cards from its raw main-app and
 * app-list JSON fields.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field except id has a default, so JSON that lacks those keys still decodes.
 */
@Serializable
data class BotProfile(
    val id: String,
    val username: String = "",
    val displayName: String = "",
    val avatar: String? = null,
    val isVerified: Boolean = false,
    val status: String = "active",
    val about: String = "",
    val description: String = "",
    val commands: List<BotCommand> = emptyList(),
    val commandsVersion: Int = 0,
    val monthlyUsers: Int = 0,
    val started: Boolean = false,
    val stopped: Boolean = false,
    val isOwner: Boolean = false,
    val chatId: String? = null,
    
    val owner: BotOwner? = null,
    val bot: AccountBot? = null,
    val canJoinGroups: Boolean = false,
    val groupPrivacy: Boolean = true,
    val defaultRights: BotDefaultRights? = null,
    val mainApp: JsonElement? = null,
    val apps: JsonElement? = null,
    val privacyPolicyUrl: String? = null,
    val privacyPolicyStandard: Boolean = false
) {
    fun miniMainApp(): MiniAppCard? = parseMiniAppCard(mainApp)

    /**
     * The main app comes first and distinctBy keeps the first card per id, so a listed app sharing
     * its id is dropped: main "a" plus apps [a, b] gives [main a, b].
     */
    fun miniApps(): List<MiniAppCard> = (listOfNotNull(miniMainApp()) + parseMiniAppCards(apps)).distinctBy { it.id }
}
