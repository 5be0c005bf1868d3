/*
 * Encrypts and decrypts configuration bytes with AES-GCM, using a 32-byte key built by XOR of
 * three byte shares. encryptConfig draws a fresh random 12-byte nonce and puts it in front of the
 * ciphertext and tag, and decryptConfig reads a stream and splits it at the same offset, so the
 * two only round-trip when both see the same shares.
 */
package com.lorradex.schoolschedule

import java.io.InputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object ConfigCrypto {
    private const val NONCE_LENGTH = 12
    private const val GCM_TAG_BITS = 128
    private const val KEY_LENGTH = 32
    private const val AES_MODE = "AES/GCM/NoPadding"

    // Placeholder key share
    private val K1 = ByteArray(KEY_LENGTH)

    // Placeholder key share
    private val K2 = ByteArray(KEY_LENGTH)

    // Placeholder key share
    private val K3 = ByteArray(KEY_LENGTH)

    // The AES key is the XOR of the three shares.
    private fun deriveKey(): ByteArray {
        // Each call builds a new array, so no shared key buffer outlives a call.
        val key = ByteArray(KEY_LENGTH)
        for (i in 0 until KEY_LENGTH) {
            key[i] = (K1[i].toInt() xor K2[i].toInt() xor K3[i].toInt()).toByte()
        }
        return key
    }

    // Input layout: 12-byte nonce followed by the GCM ciphertext and tag.
    fun decryptConfig(input: InputStream): ByteArray {
        val encrypted = input.use { it.readBytes() }
        // At least one byte must follow the nonce; a remainder shorter than the 16-byte tag still
        // fails later in doFinal.
        require(encrypted.size >= NONCE_LENGTH + 1) { "Encrypted config is too short" }

        val iv = encrypted.copyOfRange(0, NONCE_LENGTH)
        val cipherText = encrypted.copyOfRange(NONCE_LENGTH, encrypted.size)

        val secretKey = SecretKeySpec(deriveKey(), "AES")
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        // doFinal checks the tag first and throws instead of returning plaintext when the bytes or
        // key do not match.
        return cipher.doFinal(cipherText)
    }

    fun encryptConfig(plainText: ByteArray): ByteArray {
        val iv = ByteArray(NONCE_LENGTH)
        // A new nonce per call keeps nonces from repeating under the fixed key.
        SecureRandom().nextBytes(iv)

        val secretKey = SecretKeySpec(deriveKey(), "AES")
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        val cipherText = cipher.doFinal(plainText)

        // For example, 10 plaintext bytes give 12 + 10 + 16 = 38 output bytes.
        return iv + cipherText
    }
}
