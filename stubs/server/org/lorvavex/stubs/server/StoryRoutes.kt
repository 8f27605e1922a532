/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Stories: posting with an audience (friends, close friends, selected, with
 * exclusions), the feed, profile stories, views, viewers, reactions, close friends and expiry.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*

class Story(val id: String, val ownerId: String, val body: JsonObject, hours: Int) {
    val createdAt = now()
    val expiresAt = isoIn(hours * 3600L)
    var keepOnProfile = body.bool("keepOnProfile") == true
    val audience = body.str("audience") ?: "friends"
    val allowed = body.strings("allowedIds")
    val excluded = body.strings("excludedIds")
    val views = LinkedHashMap<String, String>() // userId -> viewedAt
    val reactions = LinkedHashMap<String, Pair<String, String>>() // userId -> emoji, at
    fun active() = expiresAt > now()

    fun json(viewer: User): JsonObject {
        val owner = viewer.id == ownerId
        val fields = listOf("type", "mediaUrl", "content", "bgColor", "mediaDuration", "allowScreenshots", "mediaWidth", "mediaHeight")
        return JsonObject(body.filterKeys { it in fields } + j(
            "id" to id, "createdAt" to createdAt, "expiresAt" to expiresAt, "keepOnProfile" to keepOnProfile,
            "viewCount" to (if (owner) views.size else 0), "viewed" to (viewer.id in views), "myReaction" to reactions[viewer.id]?.first,
            "audience" to (if (owner) audience else null), "allowedCount" to (if (owner) allowed.size else null),
            "excludedCount" to (if (owner) (if (audience == "close") Store.users[ownerId]?.closeFriends?.size else excluded.size) else null),
            "reactionCount" to (if (owner) reactions.size else null),
        ))
    }
}

object StoryRoutes {
    val stories = LinkedHashMap<String, Story>()

    /** Who may see [s]: the owner, then the audience rule (friends or personal-chat contacts; close friends; selected). */
    fun canSee(s: Story, viewer: User): Boolean {
        if (viewer.id == s.ownerId) return true
        val owner = Store.users[s.ownerId] ?: return false
        if (viewer.id in owner.blocked || viewer.id in s.excluded) return false
        return when (s.audience) {
            "close" -> viewer.id in owner.closeFriends
            "selected" -> viewer.id in s.allowed
            else -> viewer.id in owner.friends || Store.chatsOf(owner).any { it.type == "personal" && viewer.id in it.members }
        }
    }

    private fun story(c: Ctx) = stories[c.p("id")]?.takeIf { canSee(it, c.me) } ?: notFound("История не найдена")

    fun install() = with(Routes) {
        get("/stories/config") { c ->
            j("version" to 1, "durations" to listOf(6, 12, 24, 48), "audiences" to listOf("friends", "close", "selected"),
                "reactions" to true, "profile" to true, "closeFriends" to c.me.closeFriends)
        }
        get("/stories") { c -> feed(c.me) }
        get("/stories/feed") { c -> feed(c.me) }
        get("/stories/user/:userId") { c ->
            val u = Store.user(c.p("userId"))
            stories.values.filter { it.ownerId == u.id && (it.active() || it.keepOnProfile) && canSee(it, c.me) }.reversed().map { it.json(c.me) }
        }
        post("/stories") { c ->
            val b = c.body
            val type = b.str("type") ?: "text"
            if (type != "text" && b.str("mediaUrl").isNullOrEmpty()) bad("media_required", "Нет файла истории")
            if (type == "text" && b.str("content").isNullOrBlank()) bad("content_required", "Пустая история")
            val hours = b.int("expiresInHours")?.takeIf { it in listOf(6, 12, 24, 48) } ?: 24
            val s = Story(newId("st"), c.me.id, b, hours)
            stories[s.id] = s
            s.json(c.me)
        }
        post("/stories/:id/view") { c ->
            val s = story(c)
            if (s.ownerId != c.me.id) s.views.putIfAbsent(c.me.id, now())
            OK
        }
        delete("/stories/:id") { c ->
            val s = story(c); if (s.ownerId != c.me.id) forbidden(); stories.remove(s.id); OK
        }
        get("/stories/:id/viewers") { c ->
            val s = story(c); if (s.ownerId != c.me.id) forbidden()
            (s.views.keys + s.reactions.keys).distinct().mapNotNull { uid ->
                val u = Store.users[uid] ?: return@mapNotNull null
                j("userId" to uid, "username" to u.username, "displayName" to u.displayName, "avatar" to u.props.str("avatar"),
                    "viewedAt" to s.views[uid], "reaction" to s.reactions[uid]?.first, "reactedAt" to s.reactions[uid]?.second)
            }
        }
        post("/stories/:id/reaction") { c ->
            val s = story(c)
            if (s.ownerId == c.me.id) forbidden("Нельзя реагировать на свою историю")
            val emoji = c.body.str("emoji")
            if (emoji == null) s.reactions.remove(c.me.id) else { s.reactions[c.me.id] = emoji to now(); s.views.putIfAbsent(c.me.id, now()) }
            j("reaction" to emoji)
        }
        patch("/stories/:id") { c ->
            val s = story(c); if (s.ownerId != c.me.id) forbidden()
            c.body.bool("keepOnProfile")?.let { s.keepOnProfile = it }
            OK
        }
        put("/stories/close-friends") { c ->
            val ids = (c.body.strings("ids") + c.body.strings("userIds")).filter { it in Store.users && it != c.me.id }.distinct()
            c.me.closeFriends.clear(); c.me.closeFriends += ids
            j("closeFriends" to ids)
        }
    }

    private fun feed(me: User): List<JsonObject> = stories.values.filter { it.active() && canSee(it, me) }.groupBy { it.ownerId }
        .entries.sortedBy { if (it.key == me.id) 0 else 1 }
        .mapNotNull { (uid, list) ->
            val u = Store.users[uid] ?: return@mapNotNull null
            j("user" to u.basic(), "stories" to list.map { it.json(me) }, "hasUnviewed" to list.any { uid != me.id && me.id !in it.views })
        }
}
