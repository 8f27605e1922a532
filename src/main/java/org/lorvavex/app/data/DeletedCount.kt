/*
 * Serializable count of deleted items; zero when the field is absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeletedCount(val deleted: Int = 0)
