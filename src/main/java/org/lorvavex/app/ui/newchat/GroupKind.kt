package org.lorvavex.app.ui.newchat

/** Тип создаваемого объединения. */
enum class GroupKind { Group, Channel }
