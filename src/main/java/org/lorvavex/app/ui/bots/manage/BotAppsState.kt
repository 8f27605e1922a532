package org.lorvavex.app.ui.bots.manage

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppsAnswer
import org.lorvavex.app.data.myBotApps

/** One bot's mini apps as last loaded, with the text of the last load failure. */
class BotAppsState(val botId: String) {
    var answer by mutableStateOf<OwnerAppsAnswer?>(null)
        private set
    var failure by mutableStateOf<String?>(null)
        private set

    // set while a load runs; a call made meanwhile returns at once
    private var loading = false

    /**
     * Loads the bot's apps. A success replaces [answer] and clears [failure]; a failure leaves
     * [answer] as it was and sets [failure] to a readable text.
     */
    suspend fun load(app: AppContainer, context: Context) {
        if (loading) return
        loading = true
        runCatching { app.api.myBotApps(botId) }
            .onSuccess {
                answer = it
                failure = null
            }
            .onFailure { failure = botAppRefusalText(context, it) }
        // runCatching catches whatever myBotApps throws, so this line runs after both outcomes and
        // later loads are not blocked.
        loading = false
    }

    /** The loaded app with this id, or null. */
    fun app(id: String?): OwnerApp? =
        answer?.apps?.firstOrNull { it.id == id }

    /** Puts a saved app into the list, replacing the one with its id or appending it. */
    fun put(updated: OwnerApp) {
        // If nothing is loaded yet, the saved app goes into a fresh default answer, so it is not
        // dropped.
        val answer = answer ?: OwnerAppsAnswer()
        val apps = answer.apps
        // A replaced app keeps its place in the list; a new one goes to the end.
        this.answer =
            if (apps.any { it.id == updated.id }) answer.copy(apps = apps.map { if (it.id == updated.id) updated else it })
            else answer.copy(apps = apps + updated)
    }

    /** Drops the app with this id, and the main app id too if it named that app. */
    fun remove(id: String) {
        // With nothing loaded, there is nothing to drop.
        val answer = answer ?: return
        this.answer = answer.copy(
            apps = answer.apps.filter { it.id != id },
            mainAppId = answer.mainAppId.takeUnless { it == id },
        )
    }

    /** Takes a card's main app and menu button into the answer and marks the main app in the list. */
    fun applyCard(card: BotCard) {
        val answer = answer ?: return
        // Every app's flag is recomputed, so the previous main app loses it; a card without a menu
        // button keeps the current one.
        this.answer = answer.copy(
            apps = answer.apps.map { it.copy(isMain = it.id == card.mainAppId) },
            mainAppId = card.mainAppId,
            menuButton = card.menuButton ?: answer.menuButton,
        )
    }
}
