/*
 * Declares the preferences DataStore named "server", where AppConfig keeps the saved URL.
 */
package org.lorvavex.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.serverStore by preferencesDataStore(name = "server")
