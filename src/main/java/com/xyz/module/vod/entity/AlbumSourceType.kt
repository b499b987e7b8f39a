/*
 * Marker annotation with source retention, so it is discarded at compile time.
 */
package com.xyz.module.vod.entity

@Retention(AnnotationRetention.SOURCE)
annotation class AlbumSourceType
