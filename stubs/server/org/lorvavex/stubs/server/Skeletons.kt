package org.lorvavex.stubs.server
object InviteRoutes { fun install() {}; fun primary(chat: Chat, uid: String) {} }
object StoryRoutes { fun install() {} }
object StickerRoutes { fun install() {} }
object MiscRoutes { fun install() {} }
object BotRoutes { fun install() {} }
class Bot { val stoppedBy = mutableSetOf<String>(); var canCall = false; fun accountBot(): kotlinx.serialization.json.JsonObject = j(); fun chatInfo(v: User): kotlinx.serialization.json.JsonObject = j() }
object Bots { fun press(me: User, m: String?, b: String?): Any = OK; fun onMessage(chat: Chat, m: Message) {} }
