/*
 * Lists the main screen's sections, each pairing a filled Material icon with a string resource for
 * its title; declaration order sets each entry's ordinal and its place in entries.
 */
package org.lorvavex.app.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import org.lorvavex.app.R

/** Разделы основного экрана. */
internal enum class Tab(val icon: ImageVector, @StringRes val titleRes: Int) {
    Contacts(Icons.Filled.Person, R.string.tab_contacts),
    Calls(Icons.Filled.Phone, R.string.tab_calls),
    Chats(Icons.Filled.Forum, R.string.tab_chats),
    Settings(Icons.Filled.Settings, R.string.tab_settings),
}
