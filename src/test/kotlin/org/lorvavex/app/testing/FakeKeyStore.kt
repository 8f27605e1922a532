/*
 * Registers a JCA provider under the name the app's keystore code asks for, and backs both its
 * KeyStore and its AES KeyGenerator with one map from alias to SecretKey. Generator puts each new
 * key into the map, and Store reads, lists and deletes from the same map. The map is process-wide
 * and outlives each test until wipe clears it.
 */
package org.lorvavex.app.testing

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import android.security.keystore.KeyGenParameterSpec

/**
 * Test stand-in for Android's "AndroidKeyStore" provider, which Robolectric does not have: AES keys
 * made by `KeyGenerator.getInstance("AES", "AndroidKeyStore")` are plain in-memory keys stored by
 * alias, readable through `KeyStore.getInstance("AndroidKeyStore")`. Call [install] before the app
 * seals a token.
 */
object FakeKeyStore {
    /**
     * Kept on the object rather than in Store or Generator, so every instance the provider creates
     * sees the same keys. The concurrent map lets app threads and the test thread use it together.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        // Adding only when the name is absent keeps repeated calls from stacking providers.
        // Position in the provider order does not matter, because callers name the provider.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(TheProvider())
    }

    /** Drops every key, as a reset Keystore would. */
    fun wipe() = keys.clear()

    private class TheProvider : Provider("AndroidKeyStore", "1.0", "test Keystore") {
        init {
            // The JCA turns these service names into SPI class names and builds the classes by
            // reflection, so Store and Generator must stay public with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        /**
         * Certificates and creation dates are never kept; only secret key entries exist.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            // The key is cast straight to SecretKey, so only secret keys can be stored this way.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so the usual KeyStore.load(null) before first use succeeds,
         * and nothing persists beyond the map.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias is taken from the spec. Any other spec type leaves alias null, and
            // the key is then returned without being stored.
            alias = (params as? KeyGenParameterSpec)?.keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey {
            // A real 256-bit AES key from the JDK's SunJCE, named explicitly so the lookup cannot
            // land back on this provider's own AES generator.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            alias?.let { keys[it] = key }
            return key
        }
    }
}
