package org.lorvavex.app.data

/** Канал или группа: от этого зависит формулировка текстов о ссылках и заявках. */
enum class InviteChatKind {
    Channel,
    Group;

    companion object {
        /** По типу чата: `group` — группа, всё остальное — канал. */
        fun from(type: String?): InviteChatKind = if (type == "group") Group else Channel
    }
}
