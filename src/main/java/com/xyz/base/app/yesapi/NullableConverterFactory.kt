/*
 * Decorates another Retrofit converter factory. Response converters are wrapped so that any
 * failure while converting a body yields null instead of an exception, and request converters are
 * wrapped but let errors pass through. When the delegate returns null for a type, this factory
 * returns null too, so Retrofit moves on to its next factory.
 */
package com.xyz.base.app.yesapi

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * 过滤数据处理时可能遇到的堆栈异常，转换失败时返回null
 */
class NullableConverterFactory(private val delegate: Converter.Factory) : Converter.Factory() {
    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<Annotation>,
        methodAnnotations: Array<Annotation>,
        retrofit: Retrofit,
    ): Converter<*, RequestBody>? {
        // The cast only widens the generic type so the wrapper can be built, and a null from the
        // delegate stays null.
        val converter =
            delegate.requestBodyConverter(
                type,
                parameterAnnotations,
                methodAnnotations,
                retrofit
            ) as? Converter<Any, RequestBody>
        return converter?.let { RequestBodyConverterWrapper(it) }
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit,
    ): Converter<ResponseBody, *>? {
        val converter =
            delegate.responseBodyConverter(type, annotations, retrofit) as? Converter<ResponseBody, Any>
        return converter?.let { ResponseBodyConverterWrapper(it) }
    }

    private class ResponseBodyConverterWrapper<T>(private val converter: Converter<ResponseBody, T>) :
        Converter<ResponseBody, T> {
        override fun convert(value: ResponseBody): T? {
            return try {
                converter.convert(value)
            } catch (ignore: Throwable) {
                null
            }
        }
    }

    private class RequestBodyConverterWrapper<T>(private val converter: Converter<T, RequestBody>) :
        Converter<T, RequestBody> {
        /**
         * Request conversion does not swallow errors: a failing conversion is rethrown so the
         * call fails with the original cause.
         */
        override fun convert(value: T): RequestBody? {
            return converter.convert(value)
        }
    }
}
