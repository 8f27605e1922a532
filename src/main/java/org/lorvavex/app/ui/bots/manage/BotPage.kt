package org.lorvavex.app.ui.bots.manage

/** The pages of the bot manager. */
enum class BotPage { Main, Info, Commands, Key, MiniApps, MenuButton, MainApp, AppEdit, AppPreviews, BotSettings, Log }
