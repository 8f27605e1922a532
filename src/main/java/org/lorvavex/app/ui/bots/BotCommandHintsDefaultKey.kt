package org.lorvavex.app.ui.bots

/**
 * Always returns null for any item, since Void? admits no other value.
 */
object BotCommandHintsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
