/*
 * A serializable wrapper around a list of grants.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * If the grants field is missing, decoding gives an empty list.
 */
@Serializable
data class MiniAppGrants(val grants: List<MiniAppGrant> = emptyList())
