/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Bots: the public side (profile, commands, start, button presses), bots in groups
 * with rights, the owner side (create, check, edit, delete/restore, commands, picture, log, API token,
 * mini apps with icon and previews, main app, menu button), and mini-app launch, consent and grants.
 * There is no bot runtime: bots don't answer on their own; what a user does with them is stored, logged and
 * queued as the bot's updates, which its owner reads and answers through the Bot API (/bot/:token/...).
 */
package org.lorvavex.stubs.server

import kotlinx.serialization.json.*
import java.security.MessageDigest

/**
 * Keeps bots and mini apps in memory and serves them through the handlers that BotRoutes.install
 * registers. Each bot is a Store user whose botOf points to its Bot, so Bots.all, find and byToken
 * all scan Store.users. Messages passed to Bots.onMessage and button presses are logged and queued
 * as updates. The owner polls /bot/:token/updates, where an offset drops older entries, and
 * answers a press by messageId|buttonId, which removes it from presses. A token is kept only as
 * its SHA-256 hex and last four characters. A mini-app launch needs a grant with basic consent and
 * returns signed initData.
 */
class MiniApp(val id: String, val bot: Bot) {
    var props = JsonObject(emptyMap())
    var icon: String? = null
    val previews = mutableListOf<JsonObject>()
    var status = "active"
    val createdAt = now()
    var updatedAt = now()
    val shortName get() = props.str("shortName") ?: ""
    val appUrl get() = props.str("appUrl") ?: ""
    val domain get() = runCatching { java.net.URI(appUrl).host }.getOrNull() ?: ""

    fun card() = j(
        "id" to id, "shortName" to shortName, "name" to props.str("name"), "description" to (props.str("description") ?: ""), "icon" to icon,
        "previews" to previews, "domain" to domain, "ageRating" to (props.str("ageRating") ?: "4+"), "launchMode" to (props.str("launchMode") ?: "compact"),
        "isMain" to (bot.mainAppId == id), "privacyPolicyUrl" to props.str("privacyPolicyUrl"), "bot" to bot.brief(),
        "link" to "https://lorvavex.example/bot/${bot.user.username}/$shortName",
    )

    fun owner() = JsonObject(card() + j("appUrl" to appUrl, "allowedHosts" to (props.arr("allowedHosts") ?: listOf(domain)), "status" to status,
        "createdAt" to createdAt, "updatedAt" to updatedAt))
}

class Bot(val user: User, val ownerId: String?) {
    var description = ""
    var about = ""
    var commands: JsonArray = JsonArray(emptyList())
    var commandsVersion = 0
    var canJoinGroups = true
    var groupPrivacy = true
    var canCall = false
    var tokenHash: String? = null
    var tokenLast4: String? = null
    var tokenCreatedAt: String? = null
    var status = "active"
    var deletedAt: String? = null
    var restoreUntil: String? = null
    val apps = LinkedHashMap<String, MiniApp>()
    var mainAppId: String? = null
    var menuButton: JsonObject = j("type" to "commands")
    val log = mutableListOf<JsonObject>()
    val started = LinkedHashSet<String>()
    val stoppedBy = LinkedHashSet<String>()
    val createdAt = now()
    val updates = mutableListOf<JsonObject>()
    var nextUpdateId = 1L
    val presses = LinkedHashMap<String, String>() // "messageId|buttonId" -> the user who pressed

    fun queue(type: String, vararg fields: Pair<String, Any?>) { updates += j("updateId" to nextUpdateId++, "type" to type, *fields) }

    fun log(action: String, label: String, detail: String? = null) { log.add(0, j("action" to action, "label" to label, "detail" to detail, "via" to "app", "at" to now())) }
    fun brief() = j("id" to user.id, "username" to user.username, "name" to user.displayName, "avatar" to user.props.str("avatar"))
    fun mainApp() = mainAppId?.let { apps[it] }?.let { j("id" to it.id, "shortName" to it.shortName, "name" to it.props.str("name"), "launchMode" to (it.props.str("launchMode") ?: "compact")) }
    fun accountBot(): JsonObject = j("type" to "standard", "canCall" to canCall, "canVideo" to false, "mainApp" to mainApp())
    fun chatInfo(viewer: User): JsonObject = j("id" to user.id, "status" to status, "started" to (viewer.id in started), "stopped" to (viewer.id in stoppedBy),
        "hasCommands" to commands.isNotEmpty(), "commandsVersion" to commandsVersion, "menuButton" to menuButton)

    fun card(): JsonObject = j(
        "id" to user.id, "username" to user.username, "name" to user.displayName, "avatar" to user.props.str("avatar"), "status" to status,
        "createdAt" to createdAt, "deletedAt" to deletedAt, "restoreUntil" to restoreUntil, "description" to description, "about" to about,
        "commands" to commands, "commandsVersion" to commandsVersion,
        "key" to tokenLast4?.let { j("last4" to it, "createdAt" to tokenCreatedAt) }, "delivery" to "none",
        "subscribers" to started.size, "canJoinGroups" to canJoinGroups, "groupPrivacy" to groupPrivacy,
        "groups" to j("total" to Store.chats.values.count { !it.deleted && user.id in it.bots }),
        "apps" to apps.values.map { j("id" to it.id, "shortName" to it.shortName, "name" to it.props.str("name"), "status" to it.status, "icon" to it.icon,
            "domain" to it.domain, "launchMode" to (it.props.str("launchMode") ?: "compact"), "previews" to it.previews.size) },
        "mainAppId" to mainAppId, "menuButton" to menuButton,
    )
}

object Bots {
    private val nest: Bot by lazy { create(null, "Bot Nest", "botnest").also { it.about = "Creates and manages bots" } }
    val launches = LinkedHashMap<String, Pair<String, MiniApp>>() // launchId -> userId, app
    val grants = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, JsonElement>>>() // userId -> appId -> grant

    fun all() = Store.users.values.mapNotNull { it.botOf }
    fun create(ownerId: String?, name: String, username: String): Bot {
        val u = Store.newUser(username, name, null)
        u.kind = "bot"
        return Bot(u, ownerId).also { u.botOf = it }
    }

    fun find(idOrName: String): Bot = (Store.users[idOrName] ?: Store.userByName(idOrName))?.botOf?.takeIf { it.status != "deleted" } ?: notFound("Бот не найден")
    fun nestId() = nest.user.id

    /** A user's message in a chat with bots: logged for the bot (privacy mode: groups see only commands). */
    fun onMessage(chat: Chat, m: Message) {
        chat.members.keys.mapNotNull { Store.users[it]?.botOf }.filter { it.user.id != m.senderId }.forEach { b ->
            if (chat.type == "personal" || !b.groupPrivacy || m.content?.startsWith("/") == true) {
                b.log("message", "Сообщение", m.content?.take(100))
                b.queue("message", "message" to m.json(b.user))
            }
        }
    }

    /** An inline button press: the message must exist and carry that button; the bot's log records it. */
    fun press(me: User, messageId: String?, buttonId: String?): JsonObject {
        val m = messageId?.let { Store.messages[it] } ?: notFound("Сообщение не найдено")
        Store.chat(m.chatId).requireMember(me.id)
        val bot = Store.users[m.senderId]?.botOf ?: bad("not_bot", "Это не сообщение бота")
        if (buttonId == null || !m.props["markup"].toString().contains("\"$buttonId\"")) notFound("Кнопка не найдена")
        bot.log("press", "Нажатие кнопки", buttonId)
        bot.presses["${m.id}|$buttonId"] = me.id
        bot.queue("press", "chatId" to m.chatId, "messageId" to m.id, "buttonId" to buttonId, "from" to me.basic())
        return j("ok" to true)
    }

    fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}

object BotRoutes {
    private val USERNAME = Regex("[A-Za-z][A-Za-z0-9_]*")
    private val COMMAND = Regex("[a-z0-9_]{1,32}")
    private const val MAX_BOTS = 20

    private fun mine(c: Ctx): Bot {
        val b = Store.users[c.p("id")]?.botOf ?: notFound("Бот не найден")
        if (b.ownerId != c.me.id) forbidden("Это не ваш бот")
        return b
    }

    private fun usernameReason(name: String): String? = when {
        !USERNAME.matches(name) -> "chars"
        name.length !in 5..32 -> "length"
        !name.lowercase().endsWith("bot") -> "tail"
        name.lowercase() in setOf("adminbot", "supportbot", "botnest") -> "reserved"
        Store.userByName(name) != null -> "taken"
        else -> null
    }

    private fun suggestions(name: String) = (1..3).map { "${name.removeSuffix("bot").removeSuffix("Bot").removeSuffix("_")}${it}_bot" }.filter { Store.userByName(it) == null }

    private fun app(c: Ctx): Pair<Bot, MiniApp> = mine(c).let { b -> b to (b.apps[c.p("appId")] ?: notFound("Приложение не найдено")) }
    private fun saved(b: Bot, a: MiniApp) = j("app" to a.owner(), "card" to b.card())

    private fun appFields(b: Bot, a: MiniApp?, body: JsonObject): JsonObject {
        val allowed = setOf("name", "shortName", "appUrl", "privacyPolicyUrl", "description", "allowedHosts", "launchMode", "ageRating")
        val f = JsonObject(body.filterKeys { it in allowed })
        f.str("shortName")?.let { s ->
            if (!Regex("^[a-z][a-z0-9_]{2,29}$").matches(s)) fail(400, "app_short_invalid", "Короткое имя: 3–30 латинских строчных букв, цифр или _", "field" to "shortName")
            if (b.apps.values.any { it.shortName == s && it.id != a?.id }) fail(409, "app_short_taken", "Такое короткое имя уже есть", "field" to "shortName")
        }
        f.str("appUrl")?.let { if (!it.startsWith("https://")) fail(400, "app_url_invalid", "Адрес должен начинаться с https://", "field" to "appUrl") }
        f.str("name")?.let { if (it.isBlank() || it.length > 64) fail(400, "app_name_invalid", "Название: от 1 до 64 символов", "field" to "name") }
        return f
    }

    private fun chatBots(chat: Chat, me: User) = j("chatId" to chat.id, "kind" to if (chat.type == "channel") "channel" else "group",
        "canManage" to chat.isAdmin(me.id), "limit" to 10, "bots" to chat.bots.values.toList())

    private fun entry(b: Bot, admin: Boolean, rights: JsonObject, by: String) = j("id" to b.user.id, "username" to b.user.username, "name" to b.user.displayName,
        "avatar" to b.user.props.str("avatar"), "botStatus" to b.status, "status" to if (admin) "administrator" else "member",
        "seesAll" to (admin || !b.groupPrivacy), "privacy" to b.groupPrivacy, "rights" to rights, "addedById" to by, "addedAt" to now())

    private fun card(me: User, a: MiniApp) = a.card()

    fun install() = with(Routes) {
        Bots.nestId()
        get("/bots/config") { _ -> j("v" to 2, "nestId" to Bots.nestId(), "caps" to listOf("bots1", "manage1", "groups1", "miniapps1", "manage2", "apps2")) }
        get("/bots/profile/:idOrUsername") { c ->
            val b = Bots.find(c.p("idOrUsername"))
            val owner = b.ownerId?.let { Store.users[it] }
            val chat = Store.chats.values.firstOrNull { !it.deleted && it.type == "personal" && it.members.keys == setOf(c.me.id, b.user.id) }
            j("id" to b.user.id, "username" to b.user.username, "displayName" to b.user.displayName, "avatar" to b.user.props.str("avatar"), "status" to b.status,
                "about" to b.about, "description" to b.description, "commands" to b.commands, "commandsVersion" to b.commandsVersion, "monthlyUsers" to b.started.size,
                "started" to (c.me.id in b.started), "stopped" to (c.me.id in b.stoppedBy), "isOwner" to (b.ownerId == c.me.id), "chatId" to chat?.id,
                "owner" to owner?.let { j("id" to it.id, "username" to it.username, "displayName" to it.displayName) }, "bot" to b.accountBot(),
                "canJoinGroups" to b.canJoinGroups, "groupPrivacy" to b.groupPrivacy, "mainApp" to b.mainAppId?.let { b.apps[it] }?.card(),
                "apps" to b.apps.values.filter { it.status == "active" }.map { it.card() })
        }
        post("/bots/press") { c -> Bots.press(c.me, c.body.str("messageId"), c.body.str("buttonId")) }
        get("/bots/:botId/commands") { c -> Bots.find(c.p("botId")).let { j("commandsVersion" to it.commandsVersion, "commands" to it.commands) } }
        post("/bots/:idOrUsername/start") { c ->
            // An unknown bot is a bare 404 (no code): the app reads it as "no such bot".
            val b = runCatching { Bots.find(c.p("idOrUsername")) }.getOrElse { fail(404, "", "Бот не найден") }
            val chat = Store.personal(c.me, b.user)
            b.started += c.me.id; b.stoppedBy -= c.me.id; c.me.blocked -= b.user.id
            val text = listOfNotNull("/start", c.body.str("param")?.takeIf { it.isNotBlank() }).joinToString(" ")
            val m = Store.addMessage(Message(newId("msg"), chat.id, c.me.id, "text", text))
            chat.members.keys.forEach { Hub.toUser(it, "new_message", m.json(Store.users[it])) }
            b.log("start", "Запуск", text)
            j("ok" to true, "chatId" to chat.id)
        }

        // bots in chats
        get("/chats/:id/bots") { c -> Store.chat(c.p("id")).also { it.requireMember(c.me.id) }.let { chatBots(it, c.me) } }
        post("/chats/:id/bots") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val b = Bots.find(c.body.str("bot") ?: "")
            if (chat.type == "personal") forbidden()
            if (!b.canJoinGroups) fail(403, "bot_no_groups", "Этого бота нельзя добавить в группы")
            if (chat.bots.size >= 10) fail(400, "too_many_bots", "Слишком много ботов", "limit" to 10)
            val admin = c.body.bool("admin") == true
            val e = entry(b, admin, c.body.obj("rights") ?: JsonObject(emptyMap()), c.me.id)
            chat.bots[b.user.id] = e
            chat.add(b.user.id, if (admin) "admin" else "member").role = if (admin) "admin" else "member"
            b.log("group", "Добавлен в чат", chat.name)
            ChatRoutes.changed(chat, "chat_bots_changed")
            j("bot" to e, "bots" to chat.bots.values.toList())
        }
        patch("/chats/:id/bots/:botId") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            val old = chat.bots[c.p("botId")] ?: notFound("Бот не в этом чате")
            val b = Bots.find(c.p("botId"))
            val admin = c.body.bool("admin") ?: (old.str("status") == "administrator")
            val e = entry(b, admin, c.body.obj("rights") ?: old.obj("rights") ?: JsonObject(emptyMap()), old.str("addedById") ?: c.me.id)
            chat.bots[b.user.id] = e
            chat.members[b.user.id]?.role = if (admin) "admin" else "member"
            ChatRoutes.changed(chat, "chat_bots_changed")
            j("bot" to e, "bots" to chat.bots.values.toList())
        }
        delete("/chats/:id/bots/:botId") { c ->
            val chat = Store.chat(c.p("id")); chat.requireAdmin(c.me.id)
            chat.bots.remove(c.p("botId")) ?: notFound("Бот не в этом чате")
            chat.members.remove(c.p("botId"))
            ChatRoutes.changed(chat, "chat_bots_changed")
            j("ok" to true, "bots" to chat.bots.values.toList())
        }

        // owner side
        get("/bots/my") { c ->
            val list = Bots.all().filter { it.ownerId == c.me.id }
            j("bots" to list.map { j("id" to it.user.id, "username" to it.user.username, "name" to it.user.displayName, "avatar" to it.user.props.str("avatar"),
                "status" to it.status, "restoreUntil" to it.restoreUntil, "hasKey" to (it.tokenHash != null), "delivery" to "none") },
                "canCreate" to (list.count { it.status != "deleted" } < MAX_BOTS), "limits" to j("max" to MAX_BOTS))
        }
        post("/bots/my/check") { c ->
            val name = c.body.str("name")?.trim() ?: ""
            val username = c.body.str("username")?.trim()?.removePrefix("@")
            val reason = username?.let { usernameReason(it) }
            j("ok" to (reason == null && name.isNotEmpty() && username != null), "username" to username, "reason" to reason,
                "nameError" to if (name.isEmpty() || name.length > 64) "length" else null,
                "suggestions" to if (reason == "taken") suggestions(username) else emptyList<String>())
        }
        post("/bots/my") { c ->
            val name = c.body.str("name")?.trim() ?: ""
            val username = c.body.str("username")?.trim()?.removePrefix("@") ?: ""
            if (name.isEmpty() || name.length > 64) fail(400, "bot_name_invalid", "Имя бота: от 1 до 64 символов", "field" to "name")
            usernameReason(username)?.let { fail(if (it == "taken") 409 else 400, "bot_username_$it", "Недопустимое имя пользователя бота", "field" to "username", "reason" to it, "suggestions" to suggestions(username)) }
            if (Bots.all().count { it.ownerId == c.me.id && it.status != "deleted" } >= MAX_BOTS) fail(403, "bot_limit", "Достигнут предел числа ботов", "limit" to MAX_BOTS)
            val b = Bots.create(c.me.id, name, username)
            c.body.str("about")?.let { b.about = it }
            b.log("create", "Бот создан")
            b.card()
        }
        get("/bots/my/:id") { c -> mine(c).card() }
        patch("/bots/my/:id") { c ->
            val b = mine(c)
            val body = c.body
            body.str("name")?.trim()?.let { if (it.isEmpty() || it.length > 64) fail(400, "bot_name_invalid", "Имя бота: от 1 до 64 символов", "field" to "name"); b.user.displayName = it }
            body.str("description")?.let { b.description = it.take(512) }
            body.str("about")?.let { b.about = it.take(120) }
            body.bool("canJoinGroups")?.let { b.canJoinGroups = it }
            body.bool("groupPrivacy")?.let { b.groupPrivacy = it }
            b.log("edit", "Изменены настройки", body.keys.joinToString())
            b.card()
        }
        delete("/bots/my/:id") { c ->
            val b = mine(c)
            b.status = "deleted"; b.deletedAt = now(); b.restoreUntil = isoIn(30 * 86400L)
            b.tokenHash = null; b.tokenLast4 = null
            j("ok" to true, "restoreUntil" to b.restoreUntil)
        }
        post("/bots/my/:id/restore") { c ->
            val b = mine(c)
            if (b.status != "deleted") fail(400, "bot_not_deleted", "Бот не удалён")
            b.status = "active"; b.deletedAt = null; b.restoreUntil = null
            b.card()
        }
        put("/bots/my/:id/commands") { c ->
            val b = mine(c)
            val list = c.body.arr("commands")?.map { it as JsonObject } ?: emptyList()
            val errors = list.mapIndexedNotNull { i, o ->
                val cmd = o.str("command")?.removePrefix("/") ?: ""
                when {
                    !COMMAND.matches(cmd) -> j("index" to i, "code" to "command_invalid")
                    (o.str("description") ?: "").let { it.isEmpty() || it.length > 256 } -> j("index" to i, "code" to "description_invalid")
                    list.take(i).any { it.str("command")?.removePrefix("/") == cmd } -> j("index" to i, "code" to "command_duplicate")
                    else -> null
                }
            }
            if (errors.isNotEmpty()) fail(400, "commands_invalid", "Исправьте команды", "errors" to errors)
            if (list.size > 100) fail(400, "commands_limit", "Не больше 100 команд", "limit" to 100)
            b.commands = JsonArray(list.map { j("command" to it.str("command")!!.removePrefix("/"), "description" to it.str("description")) })
            b.commandsVersion++
            b.log("commands", "Команды обновлены", "${list.size}")
            j("commands" to b.commands, "commandsVersion" to b.commandsVersion)
        }
        post("/bots/my/:id/picture") { c -> val b = mine(c); b.user.props["avatar"] = JsonPrimitive(Files.save(c.part("picture") ?: c.parts.firstOrNull(), "bots/").first); b.card() }
        delete("/bots/my/:id/picture") { c -> val b = mine(c); b.user.props.remove("avatar"); b.card() }
        get("/bots/my/:id/log") { c -> j("entries" to mine(c).log.take(100)) }
        post("/bots/my/:id/token") { c ->
            c.requireSeasoned()
            val b = mine(c)
            val u = c.me
            val pw = c.body.str("password")
            when {
                pw != null -> if (u.password != pw) fail(401, "password_invalid", "Неверный пароль")
                c.body.str("confirmId") != null -> AuthRoutes.checkProof(u, c.body)
                u.password != null -> fail(401, "password_invalid", "Введите пароль")
                else -> AuthRoutes.checkProof(u, c.body)
            }
            if (u.totpEnabled && !AuthRoutes.checkTotp(u, c.body.str("totp"))) fail(401, "totp_required", "Введите код из приложения")
            val token = "${b.user.id}:" + java.util.UUID.randomUUID().toString().replace("-", "")
            b.tokenHash = Bots.hash(token); b.tokenLast4 = token.takeLast(4); b.tokenCreatedAt = now()
            b.log("token", "Выпущен ключ API")
            j("token" to token, "last4" to b.tokenLast4, "createdAt" to b.tokenCreatedAt)
        }
        delete("/bots/my/:id/token") { c -> val b = mine(c); b.tokenHash = null; b.tokenLast4 = null; b.log("token", "Ключ API отозван"); OK }

        get("/bots/my/:id/apps") { c ->
            val b = mine(c)
            j("apps" to b.apps.values.map { it.owner() }, "mainAppId" to b.mainAppId, "menuButton" to b.menuButton, "limits" to j("apps" to 10, "previews" to 10))
        }
        post("/bots/my/:id/apps") { c ->
            val b = mine(c)
            if (b.apps.size >= 10) fail(400, "app_limit", "Не больше 10 приложений", "limit" to 10)
            val f = appFields(b, null, c.body)
            if (f.str("shortName") == null || f.str("appUrl") == null || f.str("name") == null) fail(400, "app_fields", "Заполните название, короткое имя и адрес")
            val a = MiniApp(newId("app"), b).also { it.props = f }
            b.apps[a.id] = a
            b.log("app", "Создано приложение", a.shortName)
            saved(b, a)
        }
        patch("/bots/my/:id/apps/:appId") { c ->
            val (b, a) = app(c)
            c.body.str("status")?.let { if (it !in setOf("active", "hidden")) bad("app_status", "Неверный статус"); a.status = it }
            a.props = JsonObject(a.props + appFields(b, a, c.body)); a.updatedAt = now()
            saved(b, a)
        }
        delete("/bots/my/:id/apps/:appId") { c ->
            val (b, a) = app(c)
            b.apps.remove(a.id); if (b.mainAppId == a.id) b.mainAppId = null
            j("ok" to true, "card" to b.card())
        }
        post("/bots/my/:id/apps/:appId/icon") { c -> val (b, a) = app(c); a.icon = Files.save(c.part("picture") ?: c.parts.firstOrNull(), "miniapps/").first; saved(b, a) }
        delete("/bots/my/:id/apps/:appId/icon") { c -> val (b, a) = app(c); a.icon = null; saved(b, a) }
        post("/bots/my/:id/apps/:appId/previews") { c ->
            val (b, a) = app(c)
            if (a.previews.size >= 10) fail(400, "preview_limit", "Не больше 10 превью", "limit" to 10)
            val (url, part) = Files.save(c.part("picture") ?: c.parts.firstOrNull(), "miniapps/")
            val img = runCatching { javax.imageio.ImageIO.read(part.bytes.inputStream()) }.getOrNull()
            a.previews += j("id" to newId("prev"), "url" to url, "width" to (img?.width ?: 0), "height" to (img?.height ?: 0))
            saved(b, a)
        }
        delete("/bots/my/:id/apps/:appId/previews/:mediaId") { c -> val (b, a) = app(c); a.previews.removeAll { it.str("id") == c.p("mediaId") }; saved(b, a) }
        put("/bots/my/:id/apps/:appId/previews/order") { c ->
            val (b, a) = app(c)
            val order = c.body.strings("ids")
            val sorted = a.previews.sortedBy { p -> order.indexOf(p.str("id")).let { if (it < 0) Int.MAX_VALUE else it } }
            a.previews.clear(); a.previews += sorted
            saved(b, a)
        }
        put("/bots/my/:id/main-app") { c ->
            val b = mine(c)
            val id = c.body.str("appId")
            if (id != null && id !in b.apps) notFound("Приложение не найдено")
            b.mainAppId = id
            b.card()
        }
        put("/bots/my/:id/menu-button") { c ->
            val b = mine(c)
            b.menuButton = when (c.body.str("type")) {
                "web_app" -> {
                    val id = c.body.str("appId")?.takeIf { it in b.apps } ?: notFound("Приложение не найдено")
                    j("type" to "web_app", "appId" to id, "text" to (c.body.str("text")?.takeIf { it.isNotBlank() } ?: bad("text_required", "Укажите текст кнопки")))
                }
                else -> j("type" to "commands")
            }
            b.card()
        }

        // Bot API: the bot's side, driven by its owner with the bot's API token
        get("/bot/:token/updates") { c ->
            val b = byToken(c)
            val offset = c.q("offset")?.toLongOrNull() ?: 0L
            b.updates.removeAll { (it.long("updateId") ?: 0L) < offset }
            j("updates" to b.updates.toList())
        }
        post("/bot/:token/messages") { c ->
            val b = byToken(c)
            val chat = Store.chat(c.body.str("chatId") ?: bad("chat_required", "Не указан чат"))
            if (b.user.id !in chat.members) forbidden("Бот не в этом чате")
            val m = Message(newId("msg"), chat.id, b.user.id, "text", c.body.str("text") ?: bad("text_required", "Нет текста"))
            c.body.obj("markup")?.let { m.props["markup"] = it }
            Store.addMessage(m)
            chat.members.keys.forEach { Hub.toUser(it, "new_message", m.json(Store.users[it])) }
            m.json(b.user)
        }
        post("/bot/:token/answers") { c ->
            val b = byToken(c)
            val messageId = c.body.str("messageId") ?: ""; val buttonId = c.body.str("buttonId")
            val userId = b.presses.remove("$messageId|$buttonId") ?: notFound("Нажатие не найдено")
            Hub.toUser(userId, "bot_callback_answer", j("chatId" to Store.messages[messageId]?.chatId, "messageId" to messageId, "buttonId" to buttonId,
                "botId" to b.user.id, "botName" to b.user.displayName, "text" to c.body.str("text"), "alert" to (c.body.bool("alert") == true)))
            OK
        }

        // mini apps, user side
        post("/miniapps/launch") { c -> launch(c) }
        post("/miniapps/:appId/consent") { c -> grant(c.me, appById(c.p("appId")))["basic"] = JsonPrimitive(true); OK }
        post("/miniapps/:appId/write-access") { c -> val g = grant(c.me, appById(c.p("appId"))); g["writeAccess"] = JsonPrimitive(true); j("granted" to true) }
        get("/miniapps/grants") { c ->
            j("grants" to (Bots.grants[c.me.id] ?: emptyMap()).mapNotNull { (appId, g) ->
                val a = appByIdOrNull(appId) ?: return@mapNotNull null
                JsonObject(g + ("app" to a.card()))
            })
        }
        delete("/miniapps/:appId/grants/:perm") { c ->
            val g = Bots.grants[c.me.id]?.get(c.p("appId")) ?: return@delete OK
            when (c.p("perm")) { "basic" -> Bots.grants[c.me.id]!!.remove(c.p("appId")); "write_access" -> g["writeAccess"] = JsonPrimitive(false) }
            OK
        }
        post("/miniapps/:appId/block") { c -> grant(c.me, appById(c.p("appId")))["blocked"] = JsonPrimitive(true); OK }
        delete("/miniapps/:appId/block") { c -> Bots.grants[c.me.id]?.get(c.p("appId"))?.set("blocked", JsonPrimitive(false)); OK }
        post("/miniapps/launches/:launchId/data") { c ->
            val (_, a) = Bots.launches[c.p("launchId")]?.takeIf { it.first == c.me.id } ?: notFound("Запуск не найден")
            a.bot.log("web_app_data", "Данные из приложения", c.body.str("data")?.take(100))
            OK
        }
        get("/miniapps/by-link") { c ->
            val b = Bots.find(c.q("bot") ?: "")
            val a = b.apps.values.firstOrNull { it.shortName == c.q("app") && it.status == "active" } ?: notFound("Приложение не найдено")
            j("app" to a.card())
        }
        get("/miniapps/search") { c ->
            val q = (c.q("q") ?: "").lowercase()
            j("apps" to visibleApps().filter { q.isEmpty() || it.props.str("name")?.lowercase()?.contains(q) == true || it.shortName.contains(q) }.map { it.card() })
        }
        get("/miniapps/list") { c ->
            val all = visibleApps()
            val from = c.q("cursor")?.toIntOrNull() ?: 0
            val limit = c.q("limit")?.toIntOrNull() ?: 50
            j("apps" to all.drop(from).take(limit).map { it.card() }, "next" to if (from + limit < all.size) (from + limit).toString() else null)
        }
    }

    private fun byToken(c: Ctx): Bot = Bots.hash(c.p("token")).let { h -> Bots.all().firstOrNull { it.tokenHash == h && it.status == "active" } }
        ?: fail(401, "bot_token_invalid", "Неверный ключ API бота")

    private fun visibleApps() = Bots.all().filter { it.status == "active" }.flatMap { it.apps.values }.filter { it.status == "active" }
    private fun appByIdOrNull(id: String) = Bots.all().flatMap { it.apps.values }.firstOrNull { it.id == id }
    private fun appById(id: String) = appByIdOrNull(id) ?: notFound("Приложение не найдено")
    private fun grant(me: User, a: MiniApp): LinkedHashMap<String, JsonElement> =
        Bots.grants.getOrPut(me.id) { LinkedHashMap() }.getOrPut(a.id) { LinkedHashMap(j("basic" to false, "basicAt" to now(), "writeAccess" to false, "blocked" to false)) }

    private fun launch(c: Ctx): JsonObject {
        val b = c.body
        val a = b.str("appId")?.let { appByIdOrNull(it) }
            ?: b.str("bot")?.let { name -> Bots.find(name).let { bot -> b.str("short")?.let { s -> bot.apps.values.firstOrNull { it.shortName == s } } ?: bot.mainAppId?.let { bot.apps[it] } } }
            ?: notFound("Приложение не найдено")
        if (a.status != "active" || a.bot.status != "active") fail(404, "app_unavailable", "Приложение недоступно", "app" to a.card())
        val g = Bots.grants[c.me.id]?.get(a.id)
        if (g?.get("blocked")?.jsonPrimitive?.booleanOrNull == true) fail(403, "app_blocked", "Вы заблокировали это приложение", "app" to a.card())
        if (g?.get("basic")?.jsonPrimitive?.booleanOrNull != true) fail(409, "consent_required", "Разрешите приложению доступ", "app" to a.card())
        val launchId = newId("launch")
        Bots.launches[launchId] = c.me.id to a
        grant(c.me, a)["lastUsedAt"] = JsonPrimitive(now())
        val user = j("id" to c.me.id, "username" to c.me.username, "first_name" to c.me.displayName)
        val authDate = System.currentTimeMillis() / 1000
        val data = "auth_date=$authDate&launch_id=$launchId&user=" + java.net.URLEncoder.encode(user.toString(), "UTF-8")
        val initData = "$data&hash=" + Bots.hash(data + (a.bot.tokenHash ?: a.bot.user.id))
        val origin = java.net.URI(a.appUrl).let { "${it.scheme}://${it.authority}" }
        a.bot.log("launch", "Запуск приложения", a.shortName)
        return j("launchId" to launchId, "app" to a.card(), "url" to a.appUrl, "allowedOrigins" to listOf(origin),
            "launchMode" to (a.props.str("launchMode") ?: "compact"), "initData" to initData,
            "initDataUnsafe" to j("user" to user, "auth_date" to authDate, "start_param" to b.str("startParam")),
            "canSendData" to (b.str("source") == "keyboard"), "writeAccess" to (g["writeAccess"]?.jsonPrimitive?.booleanOrNull == true), "sdkVersion" to "7.0", "expiresAt" to isoIn(3600))
    }
}
