/*
 * Asks the friends store to load itself with a Context; returns nothing.
 */
package org.lorvavex.app.ui.profile

import android.content.Context
import org.lorvavex.app.data.AppContainer

suspend fun AppContainer.loadFriends(context: Context) {
    friends.load(context)
}
