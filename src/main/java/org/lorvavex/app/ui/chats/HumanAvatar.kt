/*
 * Draws a 50 dp avatar from the person's id, title and avatar path.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.lorvavex.app.ui.common.Avatar

@Composable
internal fun HumanAvatar(row: NewChatRow) {
    // Throws ClassCastException unless row is NewChatRow.Human.
    val person = (row as NewChatRow.Human).person
    Avatar(id = person.id, name = person.title, path = person.avatar, size = 50.dp)
}
