package com.brasania.rescuer.ai

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM for short secrets (the AI key at rest). [encrypt] gives Base64 of a 12-byte IV followed by
 * the ciphertext and its 128-bit tag; [decrypt] reverses it and throws when the text was not made
 * with this key.
 */
class AesGcmCipher(private val key: SecretKey) {
    fun encrypt(plain: String): String {
        val c = Cipher.getInstance(TRANSFORMATION)
        // The provider picks a fresh random IV (the Android Keystore refuses caller-supplied ones).
        c.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(c.iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(encoded: String): String {
        val bytes = Base64.getDecoder().decode(encoded)
        val c = Cipher.getInstance(TRANSFORMATION)
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(c.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
