/*
 * Retrofit endpoint that fetches IpApiBean from GET /json with cache strategy OnlyCacheTimeout and
 * @CheckRetCode off, so SvcDecryptConverterFactory skips validateRetCode.
 */
package com.xyz.base.service.locate.api;

import com.xyz.base.service.locate.bean.IpApiBean;
import com.xyz.base.service.rxcache.Cache;
import com.xyz.base.service.rxcache.ServiceCacheStrategy;
import com.xyz.base.service.svc.CheckRetCode;

import io.reactivex.Flowable;

import retrofit2.http.GET;

public interface LocateService {

    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    @CheckRetCode(check = false)
    @GET("/json")
    Flowable<IpApiBean> getIpInfo();
}
