package com.xyz.base.service.rxcache

/**
 * The cache strategy a service method asks for with @Cache.
 */
enum class ServiceCacheStrategy {
    None, CacheAndRemote, OnlyCache, OnlyCacheTimeout, OnlyRemote
}
