/*
 * Sealed set of theme targets, so exhaustive when expressions need no else branch; Chat carries
 * one chat's id.
 */
package org.lorvavex.app.ui.settings

sealed interface ThemeTarget {
    data object All : ThemeTarget
    data object Groups : ThemeTarget
    data object Channels : ThemeTarget
    data class Chat(val chatId: String) : ThemeTarget
}
