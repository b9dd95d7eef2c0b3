package app.belvovia.inputmethod.cloud

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The cloud API key at rest: AES-256-GCM under an Android Keystore key. Only
 * the ciphertext is kept in app-private SharedPreferences.
 */
object SecretStore {
    private const val ALIAS = "belvovia-cloud"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private const val KEY_CIPHER = "api_key_cipher"

    /** The app-private prefs holding the [KEY_CIPHER] blob. */
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    fun save(context: Context, secret: String) =
        prefs(context).edit().putString(KEY_CIPHER, seal(secret)).apply()

    /** The stored secret, or null if none is set or it can't be decrypted. */
    fun load(context: Context): String? =
        prefs(context).getString(KEY_CIPHER, null)?.let { stored -> open(stored) }

    /** The IV-prefixed base64 envelope the Keystore key decrypts. */
    fun seal(secret: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // Envelope is IV then ciphertext with the 16-byte tag appended. A 10-byte secret gives 12
        // + 10 + 16 = 38 bytes, which is 52 base64 chars.
        val envelope = cipher.iv + cipher.doFinal(secret.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(envelope, Base64.NO_WRAP)
    }

    /** Null on any failure (missing keystore key, tampered blob), so an
     *  undecryptable key reads as unset instead of crashing. */
    fun open(stored: String): String? = runCatching {
        val envelope = Base64.decode(stored, Base64.NO_WRAP)
        // IV_BYTES must equal the IV length the GCM cipher generated in [seal]. A blob shorter
        // than that throws here and yields null.
        val iv = envelope.copyOfRange(0, IV_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv)) }
        // Any altered byte fails the GCM tag check and throws, so [open] returns null.
        String(cipher.doFinal(envelope, IV_BYTES, envelope.size - IV_BYTES), Charsets.UTF_8)
    }.getOrNull()

    /**
     * Only the blob is removed. The Keystore key stays, and the next [save] reuses it.
     */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_CIPHER).apply()
    }

    /** Creates the AES-256 key inside the Keystore on first use. */
    private fun key(): SecretKey {
        // The AndroidKeyStore must be loaded with null before use.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }
}
