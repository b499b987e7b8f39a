/*
 * Retrofit interface that fetches the product list for a given product key as a Flowable of
 * RESULT, with the call marked for the OnlyCacheTimeout cache strategy.
 */
package com.xyz.base.service.product.api

import com.xyz.base.service.product.bean.ProductBean
import com.xyz.base.service.rxcache.Cache
import com.xyz.base.service.rxcache.ServiceCacheStrategy
import com.xyz.base.service.svc.RESULT

import io.reactivex.Flowable

import retrofit2.http.GET
import retrofit2.http.Query

interface ProductService {

    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    @GET("/productmanage/getProducts.json")
    fun getProducts(@Query("productKey") productKey: String): Flowable<RESULT<List<ProductBean>>>

}
