/*
 * Models each row of the new-chat list as a sealed variant that supplies a string key, taken from
 * its own data or fixed for the variant.
 */
package org.lorvavex.app.ui.chats

import androidx.annotation.StringRes
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.newchat.ContactSection
import org.lorvavex.app.ui.newchat.Person

/**
 * One row of the new-chat list.
 */
internal sealed interface NewChatRow {
    val key: String

    /** The first action row uses a fixed key; the others are keyed by their kind's tag. */
    data class Action(val kind: ActionKind, val first: Boolean) : NewChatRow {
        /**
         * A first row gets "newchat.top" whatever its kind, so a kind's key changes when it moves
         * into or out of first place.
         */
        override val key get() = if (first) "newchat.top" else kind.tag
    }

    data object Favorites : NewChatRow {
        override val key = "newchat.favorites"
    }

    data class Letter(val letter: String) : NewChatRow {
        override val key get() = ContactSection.key(letter)
    }

    data class Caps(@StringRes val title: Int) : NewChatRow {
        /**
         * Built from the resource id's number, so an id of 42 gives "caps.42".
         */
        override val key get() = "caps.$title"
    }

    data class Human(val person: Person) : NewChatRow {
        override val key get() = "person.${person.id}"
    }

    data class Hint(@StringRes val text: Int) : NewChatRow {
        /**
         * Fixed whatever the text, so all Hint rows share one key.
         */
        override val key = "hint"
    }

    data class LoadError(val failure: Failure) : NewChatRow {
        override val key = "load-error"
    }

    data class Status(@StringRes val text: Int, val spinning: Boolean) : NewChatRow {
        override val key = "status"
    }
}
