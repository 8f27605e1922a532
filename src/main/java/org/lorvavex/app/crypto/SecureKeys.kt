/*
 * Keeps this device's key material encrypted at rest. Each value is sealed with an AES-GCM key
 * held in the Android Keystore, then stored as Base64 in private shared preferences. The accessors
 * for the device id, the X25519 identity, the Ed25519 signing key and the signed prekey each
 * create and save a value on the first read, then return the stored one. One-time X25519 keys are
 * kept together as a JSON object that maps each numeric id to a Base64 private key, sealed as a
 * single entry. publicBundle draws on all of these to build the JSON of public values, and it
 * mints fresh one-time keys on every call.
 */
package org.lorvavex.app.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.X25519
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

object SecureKeys {
  private const val ANDROID_KEYSTORE = "AndroidKeyStore"
  private const val MASTER = "falcon_master_key"
  private const val PREFS = "falcon_keys"

  private const val DEVICE = "device"
  private const val IDENTITY = "identity"
  private const val SIGNING = "signing"
  private const val SIGNED_PRE = "signed_pre"
  private const val ONE_TIME = "one_time"

  /**
   * Fetches the AES key stored under MASTER, or generates it on first use. All of seal and unseal
   * go through it, so deleting it makes every stored value unreadable.
   */
  private fun masterKey(): SecretKey {
    val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    val existing = ks.getEntry(MASTER, null) as? KeyStore.SecretKeyEntry
    if (existing != null) return existing.secretKey

    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    gen.init(
      KeyGenParameterSpec.Builder(
        MASTER,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setUserAuthenticationRequired(false)
        .build()
    )
    return gen.generateKey()
  }

  /**
   * The cipher is initialised without parameters, so the provider picks the IV. The IV is placed
   * in front of the ciphertext and tag so that unseal can recover it.
   */
  private fun seal(plain: ByteArray): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, masterKey())
    val encrypted = cipher.doFinal(plain)
    return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
  }

  /**
   * Any failure gives null: bad Base64, input shorter than 12 bytes, a missing or different key,
   * or a failed tag check. Callers treat null like a missing entry and generate a replacement.
   */
  private fun unseal(stored: String): ByteArray? {
    return runCatching {
      // Stored layout: 12-byte GCM IV followed by the ciphertext
      val all = Base64.decode(stored, Base64.NO_WRAP)
      val iv = all.copyOfRange(0, 12)
      val data = all.copyOfRange(12, all.size)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(128, iv))
      cipher.doFinal(data)
    }.getOrNull()
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun put(context: Context, name: String, value: ByteArray) {
    prefs(context).edit().putString(name, seal(value)).apply()
  }

  private fun get(context: Context, name: String): ByteArray? {
    val stored = prefs(context).getString(name, null) ?: return null
    return unseal(stored)
  }

  /**
   * String(existing) and toByteArray both use the default charset, so a stored id reads back as
   * the same string.
   */
  fun deviceId(context: Context): String {
    val existing = get(context, DEVICE)
    if (existing != null) return String(existing)
    val created = UUID.randomUUID().toString()
    put(context, DEVICE, created.toByteArray())
    return created
  }

  /**
   * If the entry is missing or cannot be unsealed, a new private key overwrites it, which also
   * changes the public identity key.
   */
  fun identity(context: Context): ByteArray {
    return get(context, IDENTITY) ?: X25519.generatePrivateKey().also { put(context, IDENTITY, it) }
  }

  fun signing(context: Context): ByteArray {
    return get(context, SIGNING)
      ?: Ed25519Sign.KeyPair.newKeyPair().privateKey.also { put(context, SIGNING, it) }
  }

  fun signedPre(context: Context): ByteArray {
    return get(context, SIGNED_PRE) ?: rotateSignedPre(context)
  }

  /**
   * Overwrites the stored key unconditionally. Signatures in bundles built earlier cover the old
   * public key.
   */
  fun rotateSignedPre(context: Context): ByteArray {
    return X25519.generatePrivateKey().also { put(context, SIGNED_PRE, it) }
  }

  /**
   * A store that cannot be unsealed or parsed is treated as empty, and the next save replaces it.
   */
  private fun oneTimeStore(context: Context): JSONObject {
    val data = get(context, ONE_TIME) ?: return JSONObject()
    return runCatching { JSONObject(String(data)) }.getOrDefault(JSONObject())
  }

  private fun saveOneTime(context: Context, value: JSONObject) {
    put(context, ONE_TIME, value.toString().toByteArray())
  }

  fun makeOneTimeKeys(context: Context, count: Int = 60): List<Pair<Int, ByteArray>> {
    val store = oneTimeStore(context)
    // New ids continue after the highest id already stored
    val base = store.keys().asSequence().mapNotNull { it.toIntOrNull() }.maxOrNull()?.plus(1) ?: 0
    val result = mutableListOf<Pair<Int, ByteArray>>()

    // Only the public key leaves this method. A count of zero or less adds nothing, but the store
    // is still saved.
    for (i in 0 until count) {
      val id = base + i
      val privateKey = X25519.generatePrivateKey()
      store.put(id.toString(), Base64.encodeToString(privateKey, Base64.NO_WRAP))
      result.add(id to X25519.publicFromPrivate(privateKey))
    }

    saveOneTime(context, store)
    return result
  }

  /** The private one-time key of [id] without removing it, or null for an unknown id. */
  fun oneTime(context: Context, id: Int): ByteArray? =
    oneTimeStore(context).optString(id.toString(), "").ifEmpty { null }
      ?.let { Base64.decode(it, Base64.NO_WRAP) }

  /**
   * The entry is removed and saved before the key is returned, so a second call with the same id
   * returns null.
   */
  fun consumeOneTime(context: Context, id: Int): ByteArray? {
    val store = oneTimeStore(context)
    val encoded = store.optString(id.toString(), "")
    if (encoded.isEmpty()) return null
    store.remove(id.toString())
    saveOneTime(context, store)
    return Base64.decode(encoded, Base64.NO_WRAP)
  }

  fun oneTimeRemaining(context: Context): Int = oneTimeStore(context).length()

  private fun b64(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)

  /**
   * Every call adds oneTimeCount new one-time keys to the store, so repeated calls make it grow.
   * The signature covers the raw signed-prekey public bytes.
   */
  fun publicBundle(context: Context, oneTimeCount: Int = 60): JSONObject {
    val spk = signedPre(context)
    val spkPublic = X25519.publicFromPrivate(spk)
    val signature = Ed25519Sign(signing(context)).sign(spkPublic)

    val oneTimes = JSONArray()
    for (oneTime in makeOneTimeKeys(context, oneTimeCount)) {
      oneTimes.put(
        JSONObject()
          .put("keyId", oneTime.first)
          .put("publicKey", b64(oneTime.second))
      )
    }

    return JSONObject()
      .put("deviceId", deviceId(context))
      .put("identityKey", b64(X25519.publicFromPrivate(identity(context))))
      .put("signingKey", b64(publicFromEd25519(signing(context))))
      .put("signedPreKey", b64(spkPublic))
      .put("signedPreKeySignature", b64(signature))
      .put("oneTimeKeys", oneTimes)
  }

  /**
   * After this, each accessor generates fresh values. A failure while deleting from the keystore
   * is ignored.
   */
  fun wipeEverything(context: Context) {
    prefs(context).edit().clear().apply()
    runCatching {
      val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
      ks.deleteEntry(MASTER)
    }
  }

  /**
   * The stored signing value is the seed from which Ed25519Sign derives the pair, so this recovers
   * the public key that matches signatures made with Ed25519Sign(signing(context)).
   */
  private fun publicFromEd25519(privateKey: ByteArray): ByteArray {
    return Ed25519Sign.KeyPair.newKeyPairFromSeed(privateKey).publicKey
  }
}
