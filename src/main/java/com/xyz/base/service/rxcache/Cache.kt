package com.xyz.base.service.rxcache

/**
 * @description 开启缓存
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class Cache(
        /**
         * 缓存的前缀
         */
        val cachePrefix: String = "",
        /**
         * 缓存类型
         */
        val strategy: ServiceCacheStrategy = ServiceCacheStrategy.None,

        /**
         * 缓存参数
         */
        val strategyParams: Array<String> = [])
