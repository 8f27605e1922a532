package org.lorvavex.app.data

/** Политика конфиденциальности в профиле бота: адрес и стандартная ли она. */
data class BotProfilePolicy(val url: String, val standard: Boolean)
