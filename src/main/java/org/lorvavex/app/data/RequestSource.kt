package org.lorvavex.app.data

/** По какой ссылке пришла заявка на вступление. */
sealed interface RequestSource {
    /** Основная ссылка чата. */
    data object Main : RequestSource
    /** Дополнительная ссылка без имени. */
    data object Extra : RequestSource
    /** Своя ссылка с именем [name]. */
    data class Named(val name: String) : RequestSource
    /** Ссылка другого админа. */
    data class Admin(val name: String) : RequestSource
    /** Ссылка бота. */
    data class Bot(val name: String) : RequestSource
}
