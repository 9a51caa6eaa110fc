/*
 * Builds HMAC-SHA256 and AES-CBC objects keyed from a version string through deriveKey. Because
 * the key is a SHA-256 digest, it is always 32 bytes, so the cipher uses AES-256. The same version
 * string always gives the same key, so a cipher created for decryption reverses one created for
 * encryption with that string.
 */
package nl.galtatia.nfcjmrtd.utils

import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.Provider
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.jmrtd.Util

object CryptoFactory {
    private val provider: Provider = Util.getBouncyCastleProvider()

    // Key is the SHA-256 digest of a fixed prefix followed by the app version
    @Throws(GeneralSecurityException::class)
    private fun deriveKey(versionNameAndCode: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256", provider)
        val seed = "wIFREqUSrEEfmOLlseGBhCgsBqEPjwdk-$versionNameAndCode"
        return digest.digest(seed.toByteArray(StandardCharsets.UTF_8))
    }

    @Throws(GeneralSecurityException::class)
    fun createHmac(versionNameAndCode: String): Mac {
        val hmacKey = SecretKeySpec(deriveKey(versionNameAndCode), "HmacSHA256")
        // Unlike the digest and the cipher, the Mac is looked up among the default providers
        // rather than the BouncyCastle provider.
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(hmacKey)
        return hmac
    }

    @Throws(GeneralSecurityException::class)
    fun createCipher(opMode: Int, versionNameAndCode: String): Cipher {
        val aesKey = SecretKeySpec(deriveKey(versionNameAndCode), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", provider)
        // The IV is built the same way on every call, so the output depends only on the mode, the
        // version string and the input.
        val iv = ByteArray(16)
        cipher.init(opMode, aesKey, IvParameterSpec(iv))
        return cipher
    }
}
