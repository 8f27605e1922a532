package org.lorvavex.app.data

/**
 * Markup (reply keyboard, inline keyboard, force reply or keyboard removal) attached to a
 * bot message.
 */
public sealed interface BotMarkup {
    /** A reply keyboard under the input box. */
    public data class Keyboard(val keyboard: BotKeyboard) : BotMarkup
    /** Inline buttons attached to a bot message. */
    public data class Inline(val rows: List<List<BotButton>>) : BotMarkup
    /** Asks for a reply input - optionally with a placeholder. */
    public data class ForceReply(val placeholder: String?) : BotMarkup
    /** Removes the reply keyboard. */
    public data object RemoveKeyboard : BotMarkup
}
