/*
 * Retrofit interface that posts a string body to the data collection endpoint and returns a RESULT
 * of ResultBody.
 */
package com.xyz.base.service.reporter.api

import com.xyz.base.service.reporter.bean.ResultBody
import com.xyz.base.service.svc.RESULT

import io.reactivex.Flowable

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ReporterService {

    @POST("/api/data/coll/put")
    fun postData(@Body body: String): Flowable<RESULT<ResultBody>>

    /**
     * Same request as postData, except that it also sends a port header with the value 80.
     */
    @Headers("port:80")
    @POST("/api/data/coll/put")
    fun postDataWithPort80(@Body body: String): Flowable<RESULT<ResultBody>>
}
