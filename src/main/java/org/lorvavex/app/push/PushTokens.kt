package org.lorvavex.app.push

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared at top level so the process holds one DataStore for the "push" file.
 */
internal val Context.pushStore: DataStore<Preferences> by preferencesDataStore(name = "push")
