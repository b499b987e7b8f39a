/*
 * Retrofit interface that POSTs a SpeechBody to the recognize endpoint with the key as a query
 * parameter and emits the parsed SpeechResult through an RxJava Flowable.
 */
package com.xyz.base.service.gcpspeech.api

import com.xyz.base.service.gcpspeech.bean.SpeechBody
import com.xyz.base.service.gcpspeech.bean.SpeechResult
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface SpeechService {
    @POST("/v1p1beta1/speech:recognize")
    fun recognize(@Query("key") key: String/*密钥*/,
                  @Body body: SpeechBody): Flowable<SpeechResult>
}
