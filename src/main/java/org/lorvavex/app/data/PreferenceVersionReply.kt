/*
 * Module-internal serializable reply carrying one version number, zero when absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PreferenceVersionReply(
    val version: Int = 0,
)
