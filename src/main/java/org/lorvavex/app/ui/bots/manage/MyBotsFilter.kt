package org.lorvavex.app.ui.bots.manage

import org.lorvavex.app.data.MyBot

object MyBotsFilter {
    // Matches the query (without a leading "@") against the bot's name or username, case-insensitively.
    fun matches(bot: MyBot, query: String): Boolean {
        val nq = query.trim().removePrefix("@").lowercase()
        // An empty query, a blank one or just "@" matches every bot.
        return nq.isEmpty() || bot.name.lowercase().contains(nq) || bot.username.lowercase().contains(nq)
    }
}
