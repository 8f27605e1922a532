package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so they may be absent when decoded.
 */
@Serializable
data class MatchedContact(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: String? = null,
    val phoneHash: String,
    val isOnline: Boolean? = null,
    val lastSeen: String? = null,
    val isVerified: Boolean? = null,
    val nameColor: Int? = null
) {
    /**
     * A null isVerified becomes false.
     */
    fun basic(): UserBasic = UserBasic(id, username, displayName, avatar, isVerified == true)
    /**
     * presenceChecked is true when isOnline or lastSeen was supplied. For example, isOnline=false
     * with lastSeen=null gives isOnline false with presenceChecked true, but both null gives
     * presenceChecked false.
     */
    fun presence(): UserPresence = UserPresence(
        id = id,
        username = username,
        displayName = displayName,
        avatar = avatar,
        isOnline = isOnline == true,
        lastSeen = lastSeen,
        isVerified = isVerified == true,
        nameColor = nameColor,
        presenceChecked = isOnline != null || lastSeen != null
    )
}
