/*
 * encrypt turns a password into the prefix followed by Base64 of a random 12-byte IV and the
 * AES-GCM ciphertext with its 128-bit tag, and decryptIfNeeded splits that apart again under the
 * same lazily created key.
 */
package com.bririro.data.security

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CredentialDecryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Encrypts stored provider passwords with AES-GCM under a key kept in the app's no-backup storage.
 * Encrypted values carry a prefix, so values stored before encryption still read as plain text.
 */
class CredentialCrypto(context: Context) {
    private val keyFile = File(context.noBackupFilesDir, "credential.key")
    private val random = SecureRandom()

    /**
     * 32 random bytes, an AES-256 key, written on first use and read back on every later start. If
     * the file is lost or replaced, every stored prefixed value fails to decrypt.
     */
    private val key: SecretKeySpec by lazy {
        synchronized(this) {
            if (!keyFile.exists()) {
                keyFile.writeBytes(ByteArray(32).also(random::nextBytes))
            }
            SecretKeySpec(keyFile.readBytes(), "AES")
        }
    }

    fun encrypt(plain: String): String {
        // Empty and already prefixed values come back unchanged, so a stored value is never
        // wrapped twice.
        if (plain.isEmpty() || plain.startsWith(PREFIX)) return plain
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // Example: an 8-byte password gives 12 + 8 + 16 = 36 bytes, or 48 Base64 characters.
        return PREFIX + Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    fun decryptIfNeeded(stored: String): String {
        if (!stored.startsWith(PREFIX)) return stored
        return try {
            val bytes = Base64.decode(stored.removePrefix(PREFIX), Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12))
        } catch (e: Exception) {
            // A wrong key, damaged text or a failed tag check all surface as this one exception.
            throw CredentialDecryptionException("Stored credentials can no longer be decrypted", e)
        }
    }

    private companion object {
        const val PREFIX = "enc:v1:"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
