package org.lorvavex.app.data

/** Whether an owner's bot app can be opened from the bot's menu button. */
object BotAppLaunch {
    /** An app can be launched once the server has given it an id; a draft without one can't. */
    fun canLaunch(appId: String?): Boolean = !appId.isNullOrBlank()
}
