/*
 * Carries an auth response's state code, message and optional login data, and round-trips it as a
 * Base64 string through Java serialization. Reading back uses an ObjectInputStream that resolves
 * only the listed class names. A string from toSerializableString decodes, while a stream naming
 * any other class fails with InvalidClassException.
 */
package com.xyz.aaaservice.bean

import android.util.Base64

import com.xyz.base.service.svc.SvcResponse

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.io.ObjectOutputStream
import java.io.Serializable

data class AuthResult internal constructor(val stateCode: String, val retMsg: String,
                                           val loginResult: LoginResult? = null) : Serializable, SvcResponse {


    companion object {
        /**
         * Fixes the stream version, so stored strings stay readable while this value is unchanged.
         */
        const val serialVersionUID: Long = 1449118572926277440L

        /**
         * Array<ProductInfo> contributes the JVM array class name, needed because LoginResult
         * holds a ProductInfo array.
         */
        private val allowedClassNames: Set<String> = setOf(
                AuthResult::class.java.name,
                LoginResult::class.java.name,
                ProductInfo::class.java.name,
                Array<ProductInfo>::class.java.name,
                String::class.java.name
        )

        fun fromSerializableString(serializableStr: String?): AuthResult {
            val ois = object : ObjectInputStream(ByteArrayInputStream(Base64.decode(serializableStr, Base64.DEFAULT))) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name !in allowedClassNames) {
                        throw InvalidClassException(desc.name, "Unexpected class in serialized AuthResult")
                    }
                    return super.resolveClass(desc)
                }
            }
            // A stream whose root is an allowed class other than AuthResult passes the filter but
            // fails on this cast.
            return ois.readObject() as AuthResult
        }
    }

    override val code: String
        get() = stateCode

    override val msg: String
        get() = retMsg

    fun toSerializableString(): String {
        val baos = ByteArrayOutputStream()
        val oos = ObjectOutputStream(baos)
        oos.writeObject(this)
        // Flushing moves buffered object data into baos before its bytes are read.
        oos.flush()
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

    fun toSupportLibLoginResult(): com.xyz.module.auth.entity.LoginResult? {
        return loginResult?.let { com.xyz.module.auth.entity.LoginResult.fromAaaLoginResult(it) }
    }

}
