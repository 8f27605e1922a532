package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.InviteLink

/** Confirmation the screen asks for before acting on invite links. */
sealed interface LinkAsk {
    data class Delete(val link: InviteLink) : LinkAsk
    data class Revoke(val link: InviteLink) : LinkAsk
    data class RevokeOther(val link: InviteLink) : LinkAsk
    data class DeleteAll(val by: String?) : LinkAsk
    /**
     * Carries no link, unlike the other cases, so one shared instance serves every use.
     */
    data object Reset : LinkAsk
}
