/*
 * Fetches the API preferences and returns the item stored under the data key.
 */
package org.lorvavex.app.data

private class LinkPreviewPreferenceLoader(private val container: AppContainer) {
    suspend fun load(): PreferenceItem? {
        return container.api.preferences()["data"]
    }
}
