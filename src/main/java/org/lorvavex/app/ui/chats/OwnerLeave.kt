package org.lorvavex.app.ui.chats

// How leaving a chat is handled depending on the user's ownership.
enum class OwnerLeave { NotOwner, PassOwnership, LastAdmin }
