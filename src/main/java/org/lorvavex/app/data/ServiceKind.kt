package org.lorvavex.app.data

/** Тип системного сообщения; [key] — его строковый ключ. */
enum class ServiceKind(val key: String) {
    /**
     * Keys are separate from constant names, so renaming a constant keeps its key.
     */
    Created("created"),
    Title("title"),
    Photo("photo"),
    PhotoRemoved("photo_removed"),
    Pinned("pinned"),
}
