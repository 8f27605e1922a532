package org.lorvavex.app.data

import android.content.Context
import android.os.Build
import android.security.KeyStoreException
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException

/**
 * DataStore allows one active instance per file, hence a single top-level delegate.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "falcon")

/**
 * True when [e] or one of its first causes reports that the Keystore key can
 * no longer be used.
 *
 * Two signal paths:
 *
 *  1. On API 33+, the outermost `android.security.KeyStoreException` in the
 *     cause chain decides: a failure that is neither transient nor a system
 *     error counts as permanent.
 *
 *  2. Otherwise the chain is scanned for:
 *       - `KeyPermanentlyInvalidatedException`.
 *       - `AEADBadTagException`.
 *       - `UnrecoverableKeyException` without a cause.
 */
internal fun isPermanentKeystoreFailure(e: Throwable): Boolean {
    // Capped at eight links, so a cause cycle cannot make the walk endless.
    val chain = generateSequence(e) { it.cause }.take(8).toList()
    // generateSequence yields outermost-first, so firstOrNull picks the
    // outermost KeyStoreException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val classified = chain.filterIsInstance<KeyStoreException>().firstOrNull()
        // Without a KeyStoreException in the chain, the type scan below still applies.
        if (classified != null) {
            // Anything that is neither transient nor a system error is
            // permanent. Trust the classifier when present.
            return !classified.isTransientFailure && !classified.isSystemError
        }
    }
    // An UnrecoverableKeyException with a cause is skipped; that cause is judged later in the
    // chain.
    return chain.any { t ->
        t is KeyPermanentlyInvalidatedException ||
            t is AEADBadTagException ||
            t is UnrecoverableKeyException && t.cause == null
    }
}
