package org.lorvavex.app.ui.bots

import org.lorvavex.app.data.BotCommand

/**
 * Turns a list index into the content type of items[i]. An index outside items throws.
 */
class BotCommandHintsContentType(private val contentType: (BotCommand) -> Any?, private val items: List<BotCommand>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
