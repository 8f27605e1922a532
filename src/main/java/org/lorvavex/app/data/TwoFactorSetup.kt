/*
 * Serializable pair of a secret and a url, both required when decoding.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorSetup(val secret: String, val url: String)
