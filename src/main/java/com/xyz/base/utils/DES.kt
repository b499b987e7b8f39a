/*
 * Encrypts and decrypts byte arrays with single DES, using the provider's default mode and padding
 * for "DES". The key comes from the password's bytes through DESKeySpec.
 */
package com.xyz.base.utils

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object DES {

  fun encrypt(datasource: ByteArray, password: String): ByteArray {
    try {
      val random = SecureRandom()
      // DESKeySpec needs at least eight bytes and uses only the first eight, so shorter passwords
      // throw and passwords that share those eight bytes give the same key.
      val desKey = DESKeySpec(password.toByteArray())
      val keyFactory = SecretKeyFactory.getInstance("DES")
      val securekey: SecretKey = keyFactory.generateSecret(desKey)
      val cipher = Cipher.getInstance("DES")
      cipher.init(Cipher.ENCRYPT_MODE, securekey, random)
      return cipher.doFinal(datasource)
    } catch (e: Throwable) {
      e.printStackTrace()
      throw e
    }
  }

  fun decrypt(src: ByteArray, password: String): ByteArray {
    val random = SecureRandom()
    val desKey = DESKeySpec(password.toByteArray())
    val keyFactory = SecretKeyFactory.getInstance("DES")
    val securekey: SecretKey = keyFactory.generateSecret(desKey)
    val cipher = Cipher.getInstance("DES")
    cipher.init(Cipher.DECRYPT_MODE, securekey, random)
    return cipher.doFinal(src)
  }
}
