package org.lorvavex.app.data

/** Куда открыть экран бота: мои боты или бот-приложение. */
sealed interface BotOpen {
    /**
     * Carries the bot app whose screen should open.
     */
    data class App(val app: BotMainApp) : BotOpen
    /**
     * Holds no data, so one object covers every use.
     */
    data object MyBots : BotOpen
}
