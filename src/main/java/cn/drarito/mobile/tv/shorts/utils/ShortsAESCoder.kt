/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding under a key and IV both derived from
 * KEY. The one-argument aesEncrypt and aesDecrypt compute them, then delegate to the
 * three-argument overloads, which build a fresh Cipher via createCipher on every call, so no
 * cipher state carries over between calls. Encryption returns raw ciphertext bytes while
 * decryption expects Base64 text, so a round trip needs Base64 encoding in between.
 */
package cn.drarito.mobile.tv.shorts.utils

import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ShortsAESCoder {

    const val KEY = "AES_KEY_PLACEHOLDER"

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    /**
     * The key must be 16, 24 or 32 bytes and the IV exactly 16 bytes, or init throws
     * InvalidKeyException or InvalidAlgorithmParameterException.
     */
    private fun createCipher(keyByteArray: ByteArray, ivByteArray: ByteArray, cipherMode: Int): Cipher {
        val keySpec = SecretKeySpec(keyByteArray, "AES")
        val ivSpec = IvParameterSpec(ivByteArray)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(cipherMode, keySpec, ivSpec)
        return cipher
    }

    // Key is the MD5 digest of KEY; IV is taken from the dash-separated hex form of that digest
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aesDecrypt(originalString: String): ByteArray {
        val md = MessageDigest.getInstance("MD5")
        val keyByteArray = md.digest(KEY.toByteArray(StandardCharsets.UTF_8))
        // The hex form of a 16-byte digest is 47 chars (32 hex digits plus 15 dashes); chars 8 to
        // 23 run from the dash after byte 2 to the dash after byte 7, e.g. "-1A-2B-3C-4D-5E-",
        // giving 16 ASCII bytes, the AES block size.
        val ivByteArray =  keyBytesToHexString(keyByteArray)
            .substring(8, 24)
            .toByteArray(StandardCharsets.UTF_8)
        return aesDecrypt(originalString, keyByteArray, ivByteArray)
    }

    /**
     * With PKCS5 padding the output length is the next multiple of 16 above the UTF-8 length, e.g.
     * 5 bytes give 16 and 16 bytes give 32.
     */
    fun aesEncrypt(originalString: String): ByteArray {
        val md = MessageDigest.getInstance("MD5")
        val keyByteArray = md.digest(KEY.toByteArray(StandardCharsets.UTF_8))
        val ivByteArray =  keyBytesToHexString(keyByteArray)
            .substring(8, 24)
            .toByteArray(StandardCharsets.UTF_8)
        return aesEncrypt(originalString, keyByteArray, ivByteArray)
    }

    fun keyBytesToHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (i in bytes.indices) {
            // %02X on a Byte formats negative values as unsigned, so -1 gives "FF" and every byte
            // yields exactly two uppercase digits.
            val strHex = String.format("%02X", bytes[i])
            sb.append(strHex)
            if (i < bytes.size - 1) sb.append("-")
        }
        return sb.toString()
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aesDecrypt(originalString: String, keyByteArray: ByteArray, ivByteArray: ByteArray): ByteArray {
        val cipher = createCipher(keyByteArray, ivByteArray, Cipher.DECRYPT_MODE)
        // The ciphertext travels as Base64 text, as ShortsVideoAdapter sends what aesEncrypt gives.
        val originalStringByteArray = Base64.decode(originalString, Base64.NO_WRAP)
        // Ciphertext whose length is not a multiple of 16 throws IllegalBlockSizeException, and a
        // wrong key usually fails the padding check with BadPaddingException.
        return cipher.doFinal(originalStringByteArray)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aesEncrypt(originalString: String, keyByteArray: ByteArray, ivByteArray: ByteArray): ByteArray {
        val cipher = createCipher(keyByteArray, ivByteArray, Cipher.ENCRYPT_MODE)
        val originalStringByteArray = originalString.toByteArray(StandardCharsets.UTF_8)
        return cipher.doFinal(originalStringByteArray)
    }


}
