/*
 * Marker annotation retained at runtime, so reflection can read it.
 */
package com.xyz.module.vod.entity

@Retention(AnnotationRetention.RUNTIME)
annotation class AlbumOrientation()
