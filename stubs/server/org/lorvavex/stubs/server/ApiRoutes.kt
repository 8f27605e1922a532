/*
 * Part of the in-memory server replacement in stubs/ (a stand-in for the app's real server, written from
 * shared/PROTOCOL.md). Installs every route group once.
 */
package org.lorvavex.stubs.server

object ApiRoutes {
    private var done = false
    fun install() {
        if (done) return
        done = true
        AuthRoutes.install()
        UserRoutes.install()
        ChatRoutes.install()
        MessageRoutes.install()
        InviteRoutes.install()
        SocialRoutes.install()
        StoryRoutes.install()
        StickerRoutes.install()
        BotRoutes.install()
        MiscRoutes.install()
    }
}
