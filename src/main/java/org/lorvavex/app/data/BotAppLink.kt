package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Short name and link URL of a bot app. */
@Serializable
data class BotAppLink(val shortName: String = "", val url: String = "")
