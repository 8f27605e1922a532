package org.lorvavex.app.data

// Draft of native-bot settings: whether the bot can join groups, group
// privacy, the group/channel rights and the privacy policy.
data class BotSettingsDraft(
    val canJoinGroups: Boolean?,
    val groupPrivacy: Boolean,
    val groupRights: Set<String>,
    val channelRights: Set<String>,
    val policy: String,
)
