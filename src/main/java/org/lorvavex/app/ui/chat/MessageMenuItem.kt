/*
 * Names every row a message's context menu can hold; the plan builders choose and order those that
 * appear.
 */
package org.lorvavex.app.ui.chat

enum class MessageMenuItem {
    Reply,
    Copy,
    Edit,
    Pin,
    Unpin,
    Forward,
    SaveGif,
    UnsaveGif,
    Delete,
    RemoveFromGroup,
    DeleteForMe,
    Report,
    Select,
    Readers,
    ReadTime,
    Discard,
    Comments,
    SelectAll,
    Retry,
    SaveMedia,
    CopyLink,
}
