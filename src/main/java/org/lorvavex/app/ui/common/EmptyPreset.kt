package org.lorvavex.app.ui.common

/** Presets for the empty states. */
enum class EmptyPreset { Chats, Calls, Contacts, Plain }
