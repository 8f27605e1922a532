package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// Answer payload carrying an optional mini-app card.
@Serializable
private data class CardAnswer(val app: MiniAppCard? = null)
