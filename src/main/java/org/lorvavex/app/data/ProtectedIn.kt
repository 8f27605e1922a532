package org.lorvavex.app.data

/** Что защищает содержимое: само сообщение, канал или группа. */
enum class ProtectedIn { Message, Channel, Group }
