package org.lorvavex.app.push

import kotlinx.coroutines.launch
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.design.AppLocale

/**
 * While the UI is not on screen, incoming chat messages and comment alerts
 * from the socket's local event flow raise a local system notification.
 */
object BackgroundMessages {

    /**
     * Collects for the lifetime of the container scope; each notification runs in its own
     * coroutine, so a slow cache read never delays later events.
     */
    fun watch(app: FalconApp) {
        val c = app.container
        c.scope.launch {
            c.socket.events.collect { event ->
                if (c.uiVisible.value) return@collect
                if (event is SocketEvent.CommentAlert) {
                    c.scope.launch { notifyComment(app, event) }
                    return@collect
                }
                if (event !is SocketEvent.NewMessage) return@collect
                val m = event.message
                // Call messages never raise a chat notification here.
                if (m.type == "call") return@collect
                c.scope.launch { notify(app, m) }
            }
        }
    }

    /**
     * Shows the alert's own title/body (falling back to defaults), on the
     * silent channel while a call is in progress.
     */
    internal fun notifyComment(app: FalconApp, alert: SocketEvent.CommentAlert) {
        val c = app.container
        // Any call state other than Idle counts as in a call.
        val inCall = c.calls.state.value !is CallState.Idle
        val notice = commentNotice(
            alert,
            uiVisible = c.uiVisible.value,
            inCall = inCall,
            fallbackTitle = "Falcon Black",
            fallbackBody = AppLocale.texts(app).getString(R.string.in_app_new_comment),
        ) ?: return
        Notifications.showMessage(
            app, notice.title, notice.body, notice.chatId, notice.channel, notice.postId
        )
    }

    internal suspend fun notify(app: FalconApp, m: org.lorvavex.app.data.Message) {
        val c = app.container
        val me = c.tokens.currentUserId() ?: return
        if (m.senderId == me) return
        // A muted chat stays quiet unless the message mentions the user;
        // a mention still raises, but silently.
        val chat = runCatching { c.cache.loadChats() }.getOrNull()
            ?.firstOrNull { it.id == m.chatId }
        val myMember = chat?.members?.firstOrNull { it.userId == me }
        // A failed cache read or an unknown chat counts as not muted.
        val muted = myMember?.mutedNow() == true
        if (muted && !mentions(m.content, myMember?.user?.username)) return
        // Checked again because the cache read above suspends and the UI may have come on screen
        // meanwhile.
        if (c.uiVisible.value) return
        // Blank names are skipped: display name, then username, then the chat member's display
        // name.
        val sender = m.sender?.displayName?.ifBlank { null }
            ?: m.sender?.username?.ifBlank { null }
            ?: chat?.members?.firstOrNull { it.userId == m.senderId }?.user?.displayName?.ifBlank { null }
        val groupName = chat?.name
        // For example, group "Ops" with sender "Sam" gives "Ops · Sam".
        val title = when {
            chat?.type == "group" && !groupName.isNullOrBlank() && sender != null ->
                "$groupName · $sender"
            chat?.type == "group" && !groupName.isNullOrBlank() -> groupName
            sender != null -> sender
            !groupName.isNullOrBlank() -> groupName
            else -> "Falcon Black"
        }
        // A call in progress or an active mute uses the silent channel;
        // otherwise the per-kind channel for the configured sound.
        val hasCall = c.calls.state.value !is CallState.Idle
        val kind = org.lorvavex.app.ui.settings.NotificationKindId.ofChatType(chat?.type)
        val silent = muted || hasCall
        val channel = if (silent) "messages_silent"
        else NotificationChannels.id(kind, c.notificationSettings.cached().of(kind).sound)
        // The body is always generic text; message content never appears.
        Notifications.showMessage(app, title, AppLocale.texts(app).getString(R.string.in_app_new_message), m.chatId, channel)
    }
}
