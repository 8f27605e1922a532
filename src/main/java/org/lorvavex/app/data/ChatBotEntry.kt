/*
 * Holds one managed bot of a chat as a serializable record whose defaults let partial JSON decode,
 * and derives admin, active and display-title views plus the set of rights flagged true.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** One of a chat's managed bots. */
@Serializable
data class ChatBotEntry(
    val id: String,
    val username: String = "",
    val name: String = "",
    val avatar: String? = null,
    val botStatus: String = "active",
    val status: String = STATUS_MEMBER, // "member" | "administrator"
    val seesAll: Boolean = false,
    val privacy: Boolean = true,
    /** Right name to boolean flag. */
    val rights: JsonObject = JsonObject(emptyMap()),
    val addedById: String? = null,
    val addedAt: String? = null,
) {
    val isAdmin: Boolean get() = status == STATUS_ADMIN
    val isActive: Boolean get() = botStatus == "active"
    /**
     * Falls back to username when name is empty or only whitespace.
     */
    val title: String get() = name.ifBlank { username }

    /**
     * Keeps only entries whose value is a JSON primitive reading as true, so {a:true,b:false,c:{}}
     * gives {a}.
     */
    val enabledRights: Set<String>
        get() = rights.entries.filter { (it.value as? JsonPrimitive)?.booleanOrNull == true }.map { it.key }.toHashSet()

    companion object {
        const val STATUS_ADMIN = "administrator"
        const val STATUS_MEMBER = "member"
    }
}
