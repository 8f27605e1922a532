/*
 * Stores JSON under the data preference key with an expected version, returning the version the
 * API gives back.
 */
package org.lorvavex.app.data

import kotlinx.serialization.json.JsonObject

private class LinkPreviewPreferenceSaver(private val container: AppContainer) {
    suspend operator fun invoke(json: JsonObject, expectedVersion: Int?): Int? {
        return container.api.putPreference("data", json, expectedVersion)
    }
}
