package org.lorvavex.app.ui.search

/** Bir botu açma kuralı. */
internal data class BotOpenRule(val nest: String, val manage1: Boolean, val miniapps: Boolean)
