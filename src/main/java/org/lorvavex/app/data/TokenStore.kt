package org.lorvavex.app.data

import android.content.Context
import android.os.Build
import android.security.KeyStoreException
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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

/**
 * Хранилище сессии: токен (зашифрованный ключом AES-GCM из AndroidKeyStore) и id
 * пользователя в DataStore `falcon`.
 *
 * Токен, который Keystore больше не откроет ([isPermanentKeystoreFailure]), стирается:
 * сессии нет. Временный сбой Keystore бросается из [current], запись остаётся.
 */
class TokenStore(context: Context) {

    private val store = context.applicationContext.dataStore

    /** Расшифрованный токен этого процесса; [loaded] — он уже прочитан с диска. */
    @Volatile
    private var cached: String? = null

    @Volatile
    private var loaded = false

    private val lock = Mutex()

    /** Id пользователя текущей сессии; null без сессии. */
    val userId: Flow<String?> = store.data.map { it[USER_ID] }

    /** Текущий токен; null без сессии. */
    suspend fun current(): String? {
        if (loaded) return cached
        return lock.withLock {
            if (!loaded) {
                val sealed = store.data.first()[TOKEN]
                val plain = sealed?.let { s ->
                    try {
                        unseal(s)
                    } catch (e: Exception) {
                        if (!isPermanentKeystoreFailure(e)) throw e
                        Log.w(TAG, "токен не открыть: $e")
                        null
                    }
                }
                // A token that can no longer be opened ends the session: the user id goes with it.
                if (sealed != null && plain == null) store.edit { it.remove(TOKEN); it.remove(USER_ID) }
                cached = plain
                loaded = true
            }
            cached
        }
    }

    suspend fun currentUserId(): String? = userId.first()

    /** Тот же ли [token], что в сессии сейчас (без чтения с диска, если токен уже прочитан). */
    fun isCurrent(token: String): Boolean =
        if (loaded) cached == token else runBlocking { runCatching { current() }.getOrNull() } == token

    /** Запомнить сессию. Бросает, если Keystore не зашифровал токен. */
    suspend fun save(token: String, userId: String) {
        val sealed = seal(token)
        lock.withLock {
            store.edit { it[TOKEN] = sealed; it[USER_ID] = userId }
            cached = token
            loaded = true
        }
    }

    suspend fun clear() {
        lock.withLock {
            store.edit { it.remove(TOKEN); it.remove(USER_ID) }
            cached = null
            loaded = true
        }
    }

    private fun key(create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        if (!create) return null
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
            init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
        }.generateKey()
    }

    private fun seal(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv + ct, Base64.NO_WRAP)
    }

    /** Null, если записи не разобрать или ключа нет: такой токен уже не открыть. */
    private fun unseal(stored: String): String? {
        val raw = runCatching { Base64.decode(stored, Base64.NO_WRAP) }.getOrNull()
            ?.takeIf { it.size > IV_BYTES } ?: return null
        val key = key(create = false) ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, raw, 0, IV_BYTES))
        return String(cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES), Charsets.UTF_8)
    }

    private companion object {
        const val TAG = "TokenStore"
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("userId")
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "falcon_token_key"
        const val TRANSFORMATION = "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"
        const val IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
