// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: an AES
// KeyGenerator that takes a KeyGenParameterSpec and keeps the key it makes under the spec's alias,
// and a KeyStore "AndroidKeyStore" that shows the keys kept. Tests register it before the jobs run,
// as a device has it before an app starts. No key leaves the JVM.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "stand-in for the device key store") {
    init {
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("KeyStore.AndroidKeyStore", KeyStoreEntries::class.java.name)
    }

    companion object {
        val keys = ConcurrentHashMap<String, Key>()
    }
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?) = needSpec()

    override fun engineInit(keysize: Int, random: SecureRandom?) = needSpec()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: needSpec()
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("KeyGenerator not initialised")
        val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
        // The stored key is a SecretKeySpec whose bytes getEncoded returns, so the test can count
        // 32. A key from the device's AndroidKeyStore gives null from getEncoded because its key
        // material never leaves the key store.
        return SecretKeySpec(bytes, "AES").also { AndroidKeyStoreProvider.keys[spec.keystoreAlias] = it }
    }

    private fun needSpec(): Nothing = throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
}

class KeyStoreEntries : KeyStoreSpi() {
    private val keys = AndroidKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)

    override fun engineSize() = keys.size

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("keys come from the KeyGenerator")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
        throw UnsupportedOperationException("keys come from the KeyGenerator")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("keys come from the KeyGenerator")

    override fun engineStore(stream: OutputStream, password: CharArray?) =
        throw UnsupportedOperationException("the key store is not written out")
}
