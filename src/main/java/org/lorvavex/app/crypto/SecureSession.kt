/*
 * Builds a one-shot encrypted message for another device and opens such messages on the receiving
 * side. seal checks the peer's signed prekey, runs three or four X25519 agreements with a fresh
 * ephemeral key, and turns them into a 32-byte AES-GCM key through derive and salt. open repeats
 * the same agreements from its own private keys and the envelope's public keys, so both sides
 * reach one key only if part order and device IDs match. Bundle and Envelope map to and from JSON,
 * and fingerprint gives a digit string both users can compare.
 */
package org.lorvavex.app.crypto

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Verify
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Сквозное шифрование.
 *
 *   DH1 = X25519(мой identity,    signedPreKey собеседника)
 *   DH2 = X25519(ephemeral,       identity собеседника)
 *   DH3 = X25519(ephemeral,       signedPreKey собеседника)
 *   DH4 = X25519(ephemeral,       oneTimeKey собеседника)   (если есть)
 *   root = HKDF-SHA256(DH1 ‖ DH2 ‖ DH3 ‖ DH4?, info = LABEL)
 */
object SecureSession {

    /**
     * Used as the HKDF info on both sides; changing it makes every existing envelope fail to open.
     */
    private const val LABEL = "falcon-black-сквозное-v1"

    private fun decodeBase64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    private fun encodeBase64(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP)

    // ————— модели —————

    /** Набор ключей собеседника. Приватных частей здесь нет — только публичные. */
    data class Bundle(
        val deviceId: String,
        val identityKey: ByteArray,
        val signingKey: ByteArray,
        val signedPreKey: ByteArray,
        val signedPreKeySignature: ByteArray,
        val oneTimeKeyId: Int?,
        val oneTimeKey: ByteArray?
    ) {
        companion object {
            @Throws(JSONException::class)
            fun from(json: JSONObject): Bundle {
                // Without a oneTimeKey object both one-time fields stay null; with one that lacks
                // keyId, optInt yields 0, while a missing publicKey throws JSONException.
                val ot = json.optJSONObject("oneTimeKey")
                return Bundle(
                    deviceId = json.getString("deviceId"),
                    identityKey = decodeBase64(json.getString("identityKey")),
                    signingKey = decodeBase64(json.getString("signingKey")),
                    signedPreKey = decodeBase64(json.getString("signedPreKey")),
                    signedPreKeySignature = decodeBase64(json.getString("signedPreKeySignature")),
                    oneTimeKeyId = ot?.optInt("keyId"),
                    oneTimeKey = ot?.getString("publicKey")?.let { decodeBase64(it) }
                )
            }
        }
    }

    /** Зашифрованное сообщение вместе с тем, что нужно для его расшифровки. */
    data class Envelope(
        val deviceId: String,
        /** Эфемерный ключ инициатора — нужен получателю, чтобы повторить DH. */
        val ephemeralKey: String,
        /** Публичный identity ключ отправителя — нужен получателю для DH1. */
        val senderIdentityKey: String,
        val oneTimeKeyId: Int?,
        /** nonce ‖ ciphertext ‖ tag */
        val ciphertext: String
    ) {
        /**
         * A null oneTimeKeyId is written as JSONObject.NULL, which from reads back as null through
         * isNull.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("deviceId", deviceId)
            .put("ephemeralKey", ephemeralKey)
            .put("senderIdentityKey", senderIdentityKey)
            .put("oneTimeKeyId", oneTimeKeyId ?: JSONObject.NULL)
            .put("ciphertext", ciphertext)

        companion object {
            @Throws(JSONException::class)
            fun from(json: JSONObject) = Envelope(
                deviceId = json.getString("deviceId"),
                ephemeralKey = json.getString("ephemeralKey"),
                senderIdentityKey = json.getString("senderIdentityKey"),
                oneTimeKeyId = if (json.isNull("oneTimeKeyId")) null else json.getInt("oneTimeKeyId"),
                ciphertext = json.getString("ciphertext")
            )
        }
    }

    // ————— отпечаток —————

    /**
     * Короткий отпечаток публичных ключей обоих устройств.
     * Порядок не важен: отпечаток одинаков с любой стороны.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun fingerprint(mine: String, theirs: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting makes the input independent of argument order, so both devices compute the same
        // string.
        val joined = listOf(mine, theirs).sorted().joinToString("")
        val hash = digest.digest(joined.toByteArray(Charsets.UTF_8))
        // Each of the 32 hash bytes becomes three digits: for example 0xFF is 255, 255 % 100 is
        // 55, written as 055, so digits has 96 characters.
        val digits = hash.joinToString("") { byte -> String.format(Locale.ROOT, "%03d", (byte.toInt() and 0xFF) % 100) }
        // Offsets 0, 5, ..., 55 give twelve groups of five digits, taken from the first 60 digits
        // only.
        return (0 until 60 step 5).joinToString(" ") { offset -> digits.drop(offset).take(5) }
    }

    // ————— отправка —————

    @Throws(IOException::class, GeneralSecurityException::class, Forged::class)
    fun seal(context: Context, plaintext: String, bundle: Bundle): Envelope {
        // Подделанный PreKey = перехват. Отказываемся писать.
        try {
            // Any failure here, including a malformed signing key, is reported as Forged before
            // any secret is computed.
            Ed25519Verify(bundle.signingKey).verify(bundle.signedPreKeySignature, bundle.signedPreKey)
        } catch (e: Exception) {
            throw Forged()
        }

        val myIdentity = SecureKeys.identity(context)
        val ephemeral = X25519.generatePrivateKey()

        // The order DH1, DH2, DH3 must match open, where the same key pairs appear from the
        // receiver's side; X25519 gives the same secret whichever side holds the private half.
        val material = mutableListOf(
            X25519.computeSharedSecret(myIdentity, bundle.signedPreKey),
            X25519.computeSharedSecret(ephemeral, bundle.identityKey),
            X25519.computeSharedSecret(ephemeral, bundle.signedPreKey)
        )
        // DH4 is appended only when the bundle has a one-time key; the envelope then carries its
        // ID so the receiver adds the same fourth part.
        bundle.oneTimeKey?.let { material += X25519.computeSharedSecret(ephemeral, it) }

        // Own device ID comes first here and the sender's first in open; salt sorts them, so both
        // orders yield the same bytes.
        val key = derive(material, salt(SecureKeys.deviceId(context), bundle.deviceId))

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks its own; it is read back from cipher.iv when
        // building the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

        return Envelope(
            deviceId = bundle.deviceId,
            ephemeralKey = encodeBase64(X25519.publicFromPrivate(ephemeral)),
            senderIdentityKey = encodeBase64(X25519.publicFromPrivate(myIdentity)),
            oneTimeKeyId = bundle.oneTimeKeyId,
            // cipher.doFinal уже вернул шифртекст с прицепленным GCM-тегом,
            // IV при ENCRYPT_MODE выбирается системой и кладётся сюда отдельно
            ciphertext = encodeBase64(cipher.iv + ciphertext)
        )
    }

    // ————— получение —————

    @Throws(IOException::class, GeneralSecurityException::class, Unreadable::class)
    fun open(context: Context, envelope: Envelope, senderDeviceId: String): String {
        val theirIdentity = decodeBase64(envelope.senderIdentityKey)
        val theirEphemeral = decodeBase64(envelope.ephemeralKey)

        val material = mutableListOf(
            X25519.computeSharedSecret(SecureKeys.signedPre(context), theirIdentity),
            X25519.computeSharedSecret(SecureKeys.identity(context), theirEphemeral),
            X25519.computeSharedSecret(SecureKeys.signedPre(context), theirEphemeral)
        )
        // If the sender used a one-time key, the receiver needs the matching private key; when
        // SecureKeys.oneTime returns null, the message is reported as unreadable.
        envelope.oneTimeKeyId?.let { id ->
            // The key is only read here. It is consumed once the message has decrypted, so an
            // envelope that fails cannot use up the key of the genuine one.
            val oneTime = SecureKeys.oneTime(context, id) ?: throw Unreadable()
            material += X25519.computeSharedSecret(oneTime, theirEphemeral)
        }

        // The sender's device ID comes from the caller, since Envelope.deviceId holds the
        // recipient's; a wrong ID gives a different salt and the tag check fails.
        val key = derive(material, salt(senderDeviceId, SecureKeys.deviceId(context)))

        return try {
            val raw = decodeBase64(envelope.ciphertext)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are taken as the nonce and the tag as 128 bits, matching the
            // nonce ‖ ciphertext ‖ tag layout seal writes.
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, raw, 0, 12)
            )
            // Input shorter than 12 bytes gives a negative length and throws, which the catch
            // turns into Unreadable; the one-time key is consumed only after doFinal succeeds.
            String(cipher.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
                .also { envelope.oneTimeKeyId?.let { SecureKeys.consumeOneTime(context, it) } }
        } catch (e: Exception) {
            // Тег не сошёлся — сообщение подменено или ключи разъехались.
            throw Unreadable()
        }
    }

    // ————— вывод ключа —————

    @Throws(GeneralSecurityException::class)
    private fun derive(parts: List<ByteArray>, salt: ByteArray): ByteArray {
        // Plain concatenation in list order; the list always holds three or four parts, so reduce
        // never sees an empty list.
        val ikm = parts.reduce { acc, bytes -> acc + bytes }
        // 32 output bytes make an AES-256 key for both seal and open.
        return Hkdf.computeHkdf("HMACSHA256", ikm, salt, LABEL.toByteArray(Charsets.UTF_8), 32)
    }

    // Соль симметрична: обе стороны независимо получают одну и ту же соль.
    @Throws(NoSuchAlgorithmException::class)
    private fun salt(a: String, b: String): ByteArray =
        MessageDigest.getInstance("SHA-256")
            .digest(listOf(a, b).sorted().joinToString("|").toByteArray(Charsets.UTF_8))

    /**
     * Thrown by seal when the signed prekey's signature does not verify against the signing key.
     */
    class Forged : Exception("Ключи собеседника не прошли проверку подлинности")
    class BadKeys : Exception("Ключи собеседника не читаются")
    /**
     * Thrown by open for a missing one-time key or any decryption failure, without exposing the
     * underlying cause.
     */
    class Unreadable : Exception("Сообщение не расшифровывается")
}
