package org.lorvavex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Сохранённые аккаунты и их токены. Список аккаунтов лежит в prefs открыто, а
// токен каждого — отдельной записью, зашифрованной ключом AES-GCM из AndroidKeyStore.
class AccountsStore(context: Context) {

  private val app = context.applicationContext

  private val prefs = app.getSharedPreferences(STORE, Context.MODE_PRIVATE)

  private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
  }

  private val _saved = MutableStateFlow(load())

  /** Уже запомненные аккаунты. */
  val saved: StateFlow<List<SavedAccount>> = _saved.asStateFlow()

  /**
   * Токены, запомненные в этом процессе, по id — дешёвый дедуп для remember().
   */
  private val remembered = ConcurrentHashMap<String, String>()

  /**
   * Запомнить аккаунт: обновить его запись в списке и слот его токена. Повторный
   * вход с тем же id обновляет запись, а не добавляет новую.
   */
  // true — аккаунт с токеном сохранён.
  fun remember(user: User, token: String): Boolean {
    if (user.id.isBlank() || token.isBlank()) return false
    val entry = SavedAccount(user.id, user.username, user.displayName, user.avatar)

    // Быстрый путь: тот же id, тот же токен и та же запись — seal() (вызов Keystore)
    // повторно не зовём.
    if (remembered[user.id] == token && _saved.value.any { it == entry }) return true

    // Не получилось запечатать — не пишем.
    val sealed = seal(token) ?: run {
      Log.w(TAG, "Keystore не зашифровал ключ — запись не сохраняем")
      return false
    }

    val list = _saved.value.toMutableList()
    val i = list.indexOfFirst { it.id == user.id }
    // An existing account keeps its place in the list, and a new one is appended at the end.
    if (i >= 0) list[i] = entry else list.add(entry)

    // The list and the token slot go in one edit, so they are committed together. apply() writes
    // to disk in the background.
    prefs.edit()
      .putString(LIST, json.encodeToString(ListSerializer(SavedAccount.serializer()), list))
      .putString(keyName(user.id), sealed)
      .apply()
    remembered[user.id] = token
    _saved.value = list
    return true
  }

  /** Забыть аккаунт: убрать из списка вместе с токеном. */
  fun forget(id: String) {
    val list = _saved.value.filterNot { it.id == id }
    prefs.edit()
      .putString(LIST, json.encodeToString(ListSerializer(SavedAccount.serializer()), list))
      .remove(keyName(id))
      .apply()
    remembered.remove(id)
    // Стикерные данные этого аккаунта тоже забываем.
    StickerStore(app).forget(id)
    _saved.value = list
  }

  /**
   * Результат чтения токена сохранённого аккаунта: Found — токен расшифрован;
   * Gone — слота или ключа нет, запись не разбирается или сбой Keystore постоянный;
   * Busy — временный сбой Keystore.
   */
  sealed interface Key {
    data class Found(val token: String) : Key
    data object Gone : Key
    data object Busy : Key
  }

  fun key(id: String): Key {
    val stored = prefs.getString(keyName(id), null) ?: return Key.Gone
    return unseal(stored)
  }

  private fun load(): List<SavedAccount> {
    val raw = prefs.getString(LIST, null) ?: return emptyList()
    return runCatching {
        json.decodeFromString(ListSerializer(SavedAccount.serializer()), raw)
      }
      .getOrElse {
        // Token slots stay in prefs even when the list cannot be parsed.
        Log.w(TAG, "список записей не разобрался: ${it.message}")
        emptyList()
      }
  }

  private fun keyName(id: String) = "key.$id"

  private fun secretKey(): SecretKey {
    val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
      return it.secretKey
    }
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
      .apply {
        init(
          KeyGenParameterSpec.Builder(
              KEY_ALIAS,
              KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build()
        )
      }
      .generateKey()
  }

  private fun seal(plain: String): String? =
    runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed in. The Keystore picks a fresh one on every encrypt, and cipher.iv reads
        // it back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // IV всегда 12 байт — фиксированный размер на запись, разделитель не нужен.
        Base64.encodeToString(cipher.iv + ct, Base64.NO_WRAP)
      }
      .getOrElse {
        Log.w(TAG, "Keystore не зашифровал ключ записи: ${it.message}")
        null
      }

  /**
   * Расшифровывает токен. Постоянный сбой Keystore даёт Gone, любой другой — Busy:
   * запись при этом не трогаем.
   */
  private fun unseal(stored: String): Key {
    // An entry of exactly 12 bytes holds only an IV and no ciphertext, so it is rejected along
    // with non-base64 text.
    val raw = runCatching { Base64.decode(stored, Base64.NO_WRAP) }
      .getOrNull()
      ?.takeIf { it.size > IV_BYTES }
    // Не base64 или не длиннее IV — такую запись не расшифровать.
    if (raw == null) {
      return Key.Gone
    }
    return try {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing key means Gone, and no new key is generated here: a fresh key could not open
        // tokens sealed by the old one.
        val key = (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
          ?: return Key.Gone
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
          Cipher.DECRYPT_MODE,
          key,
          GCMParameterSpec(GCM_TAG_BITS, raw, 0, IV_BYTES),
        )
        // Sealed layout is IV then ciphertext with the 16-byte GCM tag at its end. For a 40-byte
        // token, raw is 12 + 40 + 16 = 68 bytes, and bytes 12..67 are decrypted.
        Key.Found(String(cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES), Charsets.UTF_8))
      } catch (e: Exception) {
        Log.w(TAG, "Keystore не расшифровал ключ записи: $e")
        // The stored entry is kept in both cases, so a Busy result can be retried by calling key()
        // again.
        if (isPermanentKeystoreFailure(e)) Key.Gone else Key.Busy
      }
  }

  private companion object {
    const val TAG = "AccountsStore"
    const val STORE = "falcon_accounts"
    const val LIST = "list"
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    const val KEY_ALIAS = "falcon_accounts_key"
    /**
     * Must match the block mode and padding the key was generated with.
     */
    const val TRANSFORMATION = "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/${KeyProperties.ENCRYPTION_PADDING_NONE}"
    const val IV_BYTES = 12
    const val GCM_TAG_BITS = 128
  }
}
