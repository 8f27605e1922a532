package org.lorvavex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate shares one store per process; declaring "folders" elsewhere too breaks DataStore.
 */
val Context.folderStore: DataStore<Preferences> by preferencesDataStore("folders")
