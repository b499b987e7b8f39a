/*
 * Provides string helpers for MD5 hex digests, Base64, a digit-string wrapper around DES and URL
 * encoding, plus a background MD5 of a file. The file checksum reads on an ExecutorService and
 * posts every ProgressListener callback through the given Handler, so the listener runs on that
 * handler's thread. Callbacks arrive in the order onStart, then onProgress, then onMd5Complete or
 * onError.
 */
package com.xyz.base.utils

import android.net.Uri
import android.os.Handler
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

object EncodeUtil {
    fun md5Encode16(input: String): String {
        val md5 = md5Encode32(input)
        // The 32-character hex digest is cut to characters 8 through 23 inclusive, which is 16
        // characters.
        return md5.substring(8..23)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun md5Encode32(input: ByteArray): String = MessageDigest.getInstance("md5").digest(input).joinToString("") { "%02x".format(it) }

    fun md5Encode32(input: String): String {
        // Hashes the UTF-8 bytes; "%02x" renders each signed byte as two hex digits, so -1 becomes
        // "ff".
        val md5Bytes = MessageDigest.getInstance("md5").digest(input.toByteArray())
        return md5Bytes.joinToString("") { "%02x".format(it) }
    }

    fun base64Encode(input: String): String {
        val bytes = input.toByteArray()
        return Base64.encode(bytes, Base64.NO_WRAP).toString(Charsets.UTF_8).trim()
    }

    fun base64Decode(input: String): String {
        val bytes = input.toByteArray()
        return Base64.decode(bytes, Base64.DEFAULT).toString(Charsets.UTF_8).trim()
    }

    fun isBase64(str: String): Boolean {
        if (str.length % 4 != 0)
            return false

        // Only uppercase letters are listed because each character is uppercased before the
        // lookup, so lowercase letters also pass.
        val base64Chars = ('0'..'9') + ('A'..'Z') + '+' + '/' + '='

        for (char in str)
            if (!base64Chars.contains(char.uppercaseChar()))
                return false

        return true
    }

    fun desDecrypt(key: String, input: String): String {
        // Each encrypted byte is stored as three decimal digits, shifted by 255
        val ret = (0 until input.length / 3).map { i ->
            val temp = input.substring(i * 3, i * 3 + 3)
            temp.trim().toInt()
        }.map { i ->
            i - 255
        }
        // A group such as "127" becomes 127 - 255 = -128, the lowest byte value.
        val data = ret.map { it.toByte() }.toByteArray()
        // The key is cut down to a multiple of eight characters, so a 20-character key uses its
        // first 16.
        val trueKey = key.substring(0, key.length / 8 * 8)
        val decrypt = DES.decrypt(data, trueKey)
        // Decodes with the platform default charset, while desEncrypt encodes its input as UTF-8.
        val resultStr = String(decrypt, Charset.defaultCharset())
        return resultStr
    }

    fun desEncrypt(key: String, input: String): String {
        val data = input.toByteArray(charset = Charsets.UTF_8)
        val trueKey = key.substring(0, key.length / 8 * 8)
        val encryptBytes = DES.encrypt(data, trueKey)
        // Each signed byte is offset by 255, giving 127 for -128, 255 for 0 and 382 for 127, so
        // every byte yields exactly three digits, which desDecrypt splits back apart.
        return encryptBytes.joinToString("") { (255 + it).toString() }
    }

    fun urlEncode(input: String): String {
        val parse = Uri.parse(input)
        val scheme = parse.scheme
        // Without a scheme the whole input is form-encoded, so "a b/c" becomes "a+b%2Fc".
        return if (scheme == null) {
            URLEncoder.encode(input, Charsets.UTF_8.name())
        } else {
            val authority = parse.authority
            val path = parse.path
            // Only query values are encoded and names stay as parsed; a name with several values
            // yields one name=value pair per value, all joined with "&".
            val params = parse.queryParameterNames.joinToString("&") { name ->
                parse.getQueryParameters(name).joinToString("&") { v ->
                    val value = URLEncoder.encode(v, Charsets.UTF_8.name())
                    "${name}=$value"
                }
            }
            "$scheme://$authority$path?$params"
        }
    }

    fun asyncFileMd5Checksum(file: File, progressListener: ProgressListener, executorService: ExecutorService, handler: Handler): Future<*> {
        return executorService.submit {
            // A missing path or a directory ends the task with onError and no onStart.
            if (!file.isFile || !file.exists()) {
                handler.post { progressListener.onError(file, FileNotFoundException()) }
                return@submit
            }
            var fileInputStream: FileInputStream? = null
            val sb = StringBuilder()
            handler.post { progressListener.onStart(file) }
            try {
                val buf = ByteArray(1024)
                var len: Int
                val length: Long = file.length()
                var current = 0L
                var lastProgress = 0.0f
                val md5 = MessageDigest.getInstance("MD5")
                fileInputStream = FileInputStream(file)
                while (-1 != fileInputStream.read(buf).also { len = it }) {
                    md5.update(buf, 0, len)
                    current += len.toLong()
                    val progress = (current * 1.0f / length)
                    // Progress is posted at 0, at 1, or once it has moved at least 0.01 since the
                    // last post, so a 204800-byte file read in 1024-byte chunks reports about
                    // every second chunk.
                    if (progress == 0.0f || progress - lastProgress >= 0.01f || progress == 1.0f) {
                        lastProgress = progress
                        handler.post { progressListener.onProgress(file, progress) }
                    }
                }
                sb.append(md5.digest().joinToString("") { "%02x".format(it) })
            } catch (e: Exception) {
                handler.post { progressListener.onError(file, e) }
                e.printStackTrace()
                // Returning here skips onMd5Complete; the finally block still closes the stream.
                return@submit
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close()
                    } catch (e: IOException) {
                        handler.post { progressListener.onError(file, e) }
                        e.printStackTrace()
                    }
                }
            }
            handler.post { progressListener.onMd5Complete(file, sb.toString()) }
        }
    }

    interface ProgressListener {
        fun onStart(file: File)
        fun onProgress(file: File, progress: Float)
        fun onError(file: File, throwable: Throwable)
        fun onMd5Complete(file: File, md5: String)
    }
}
