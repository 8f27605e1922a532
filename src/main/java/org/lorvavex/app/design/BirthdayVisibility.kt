/*
 * Enumerates who may see a birthday, each with a stored id and a title resource.
 */
package org.lorvavex.app.design

import androidx.annotation.StringRes
import org.lorvavex.app.R

enum class BirthdayVisibility(val id: String, @param:StringRes val titleRes: Int) {
    Everyone("everyone", R.string.birthday_everyone),
    Friends("friends", R.string.birthday_friends),
    Nobody("nobody", R.string.birthday_nobody),
    ;

    companion object {
        /**
         * A null or unknown id defaults to Friends.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id } ?: Friends
    }
}
