/*
 * Suspends until data loads friends using the given Android context.
 */
package org.lorvavex.app.ui.contacts

import android.content.Context

suspend fun loadContactFriends(data: ContactsData, context: Context) {
    data.loadFriends(context)
}
