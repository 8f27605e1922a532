package org.lorvavex.app.data

import java.util.concurrent.ConcurrentHashMap

// Rozpoznawanie kont „nie-ludzkich” (botów) oraz ich cech dotyczących rozmów i wideo.
object NotHuman {

    // Zapamiętane konta nie-ludzkie (id → ustalone cechy), czyszczone przez reset().
    private val seen = ConcurrentHashMap<String, AccountBot>()

    fun isNotHuman(id: String?, kind: String?, bot: AccountBot?): Boolean {
        if (id == CALLCHECK_ACCOUNT_ID) return false    // Callcheck — zawsze traktowany jak człowiek
        val notHuman = bot != null || kind == ""
            || (id != null && (id == NEST_ACCOUNT_ID || id == BotsSupport.nestId || seen.containsKey(id)))
        if (notHuman && id != null) seen[id] = bot ?: seen[id] ?: AccountBot()
        return notHuman
    }

    // Do ludzi dzwonić można zawsze, do kont nie-ludzkich tylko gdy ich cechy na to pozwalają.
    fun canCall(id: String?, kind: String?, bot: AccountBot?): Boolean =
        !isNotHuman(id, kind, bot) || traits(id, bot).canCall

    // Jak wyżej, dla rozmów wideo.
    fun canVideo(id: String?, kind: String?, bot: AccountBot?): Boolean =
        !isNotHuman(id, kind, bot) || traits(id, bot).canVideo

    // Wariant tylko po id.
    fun isNotHuman(id: String?): Boolean = isNotHuman(id, null, null)

    // Cechy konta: podane dane, inaczej zapamiętane; brak obu → domyślne cechy.
    private fun traits(id: String?, bot: AccountBot?): AccountBot =
        bot ?: (id?.let { seen[it] } ?: AccountBot())

    // Zapamiętuje konta nie-ludzkie spośród członków podanych czatów.
    fun noteChats(chats: List<Chat>) {
        chats.forEach { c -> c.members.forEach { m -> isNotHuman(m.user.id, m.user.accountKind, m.user.bot) } }
    }

    fun reset() {
        seen.clear()
    }
}
