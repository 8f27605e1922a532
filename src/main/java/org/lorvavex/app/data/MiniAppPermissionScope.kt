package org.lorvavex.app.data

/** Что снимает пользователь с mini app: доступ ([permission] для `/grants/:perm`) или блокировку. */
enum class MiniAppPermissionScope(val permission: String?) {
    Basic("basic"),
    Write("write_access"),
    Blocked(null),
}
