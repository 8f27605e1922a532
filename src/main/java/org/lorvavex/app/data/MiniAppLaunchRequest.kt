package org.lorvavex.app.data

/** Parameters the host supplies when requesting a launch. */
data class MiniAppLaunchRequest(
    val source: String,
    val appId: String? = null,
    val chatId: String? = null,
    val messageId: String? = null,
    val buttonId: String? = null,
    val row: Int? = null,
    val col: Int? = null,
    val bot: String? = null,
    val short: String? = null,
    val startParam: String? = null,
    val hint: MiniAppRef? = null,
)
