/*
 * Wraps a list of strings as the serialized field hashes, which has no default and must be
 * present.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class HashesBody(val hashes: List<String>)
