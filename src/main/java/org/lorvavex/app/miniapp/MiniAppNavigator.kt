/*
 * Navigation actions: opening a bot, external or Falcon links, and sharing text.
 */
package org.lorvavex.app.miniapp

interface MiniAppNavigator {
    fun openBot(botId: String)
    fun openExternal(url: String): Boolean
    fun openFalconLink(url: String)
    fun shareText(text: String)
}
