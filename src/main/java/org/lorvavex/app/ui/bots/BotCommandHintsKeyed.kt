package org.lorvavex.app.ui.bots

import org.lorvavex.app.data.BotCommand

/**
 * Turns a list index into the key of items[i]. An index outside items throws.
 */
class BotCommandHintsKeyed(private val key: (BotCommand) -> Any, private val items: List<BotCommand>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
