/*
 * Channel edit rows, each with a constant tag; Delete's tag lacks the "row" segment.
 */
package org.lorvavex.app.ui.chats

enum class ChannelEditRow(val tag: String) {
    Type("edit.row.type"),
    Reactions("edit.row.reactions"),
    Admins("edit.row.admins"),
    Subscribers("edit.row.subscribers"),
    Delete("edit.delete"),
}
