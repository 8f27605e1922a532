/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Users and profiles: lookup, search, profile and settings edits, username, avatar
 * (photo and video), birthdays, blocking.
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalDate
import java.time.MonthDay

object UserRoutes {
    private val USERNAME = Regex("[A-Za-z0-9_]{3,32}")
    private val PROFILE_FIELDS = setOf("displayName", "bio", "birthday", "birthdayVisibility", "publicAvatar")

    fun install() = with(Routes) {
        get("/users/search") { c ->
            val q = (c.q("q") ?: "").trim().removePrefix("@").lowercase()
            if (q.isEmpty()) return@get emptyList<Any>()
            Store.users.values.filter { it.id != c.me.id && (it.username.lowercase().contains(q) || it.displayName.lowercase().contains(q) || it.phone == c.q("q")) }
                .take(50).map { it.basic() }
        }
        get("/users/blocked") { c -> c.me.blocked.mapNotNull { Store.users[it]?.basic() } }
        get("/users/birthdays") { c ->
            val today = LocalDate.now()
            Store.users.values.filter { it.id in c.me.friends || Store.chatsOf(c.me).any { ch -> ch.type == "personal" && it.id in ch.members } }
                .filter { it.id != c.me.id }
                .mapNotNull { u ->
                    val b = u.props.str("birthday")?.takeIf { it.length >= 5 } ?: return@mapNotNull null
                    val md = runCatching { MonthDay.parse("--" + b.takeLast(5)) }.getOrNull() ?: return@mapNotNull null
                    var next = md.atYear(today.year); if (next.isBefore(today)) next = md.atYear(today.year + 1)
                    val days = java.time.temporal.ChronoUnit.DAYS.between(today, next)
                    if (days > 30) return@mapNotNull null
                    val turns = b.take(4).toIntOrNull()?.takeIf { b.length == 10 }?.let { next.year - it }
                    j("id" to u.id, "username" to u.username, "displayName" to u.displayName, "avatar" to u.props.str("avatar"), "birthday" to b, "inDays" to days, "turns" to turns)
                }
        }
        get("/users/username-available") { c -> availability(c.q("username") ?: "", c.me) }
        get("/users/:id") { c -> Store.user(c.p("id")).full(c.me) }
        patch("/users/me") { c ->
            val u = c.me
            for ((k, v) in c.body) {
                val key = if (k == "birthDate") "birthday" else k
                if (key !in PROFILE_FIELDS) continue
                val s = (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
                if (key == "displayName") { if (!s.isNullOrBlank()) u.displayName = s.trim(); continue }
                if (s.isNullOrEmpty()) u.props.remove(key) else u.props[key] = v
            }
            u.full()
        }
        patch("/users/me/settings") { c ->
            for (k in listOf("hideStoryViews", "hidePushText", "quietFromStrangers", "hideLastSeen")) c.body[k]?.let { c.me.props[k] = it }
            c.me.full()
        }
        put("/users/me/username") { c ->
            val want = (c.body.str("username") ?: "").trim().removePrefix("@")
            val (ok, reason) = check(want, c.me)
            if (!ok) fail(if (reason == "taken") 409 else 400, "username_$reason", if (reason == "taken") "Имя пользователя занято" else "Недопустимое имя пользователя")
            c.me.username = want
            c.me.full()
        }
        put("/users/me/name-color") { c -> c.me.props["nameColor"] = c.body["nameColor"] ?: c.body["color"] ?: JsonNull; c.me.props.values.removeIf { it is JsonNull }; c.me.full() }
        put("/users/me/away-deletion") { c ->
            val days = c.body.int("days") ?: c.body.int("deleteIfAwayDays")
            if (days == null) c.me.props.remove("deleteIfAwayDays") else c.me.props["deleteIfAwayDays"] = JsonPrimitive(days)
            c.me.full()
        }
        post("/users/avatar") { c -> c.me.props["avatar"] = JsonPrimitive(Files.save(c.part("avatar") ?: c.parts.firstOrNull(), "avatars/").first); c.me.full() }
        delete("/users/avatar") { c -> c.me.props.remove("avatar"); c.me.props.remove("avatarVideo"); c.me.full() }
        post("/users/avatar-video") { c ->
            c.me.props["avatarVideo"] = JsonPrimitive(Files.save(c.part("video"), "avatars/").first)
            c.part("poster")?.let { c.me.props["avatar"] = JsonPrimitive(Files.save(it, "avatars/").first) }
            c.me.full()
        }
        delete("/users/avatar-video") { c -> c.me.props.remove("avatarVideo"); c.me.full() }
        post("/users/:id/block") { c ->
            val other = Store.user(c.p("id"))
            c.me.blocked += other.id
            other.botOf?.let { it.stoppedBy += c.me.id }
            OK
        }
        delete("/users/:id/block") { c ->
            val other = Store.user(c.p("id"))
            c.me.blocked -= other.id
            other.botOf?.let { it.stoppedBy -= c.me.id }
            OK
        }
    }

    private fun check(want: String, me: User): Pair<Boolean, String?> = when {
        !USERNAME.matches(want) -> false to "invalid"
        Store.userByName(want)?.let { it.id != me.id } == true -> false to "taken"
        else -> true to null
    }

    private fun availability(want: String, me: User) = check(want.trim().removePrefix("@"), me).let { (ok, reason) -> j("available" to ok, "reason" to reason) }
}
