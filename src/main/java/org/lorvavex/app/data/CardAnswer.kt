package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// Answer payload carrying an optional mini-app card.
@Serializable
internal data class CardAnswer(val app: MiniAppCard? = null)
