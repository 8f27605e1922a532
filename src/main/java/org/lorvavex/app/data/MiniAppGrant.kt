/*
 * A serializable grant record for one mini app, with access flags that default to false and
 * optional timestamp strings.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds even when any of them is absent.
 */
@Serializable
data class MiniAppGrant(
    val app: MiniAppCard = MiniAppCard(),
    val basic: Boolean = false,
    val basicAt: String? = null,
    val writeAccess: Boolean = false,
    val blocked: Boolean = false,
    val lastUsedAt: String? = null,
)
