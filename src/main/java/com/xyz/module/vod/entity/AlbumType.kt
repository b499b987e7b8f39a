/*
 * Parameterless marker annotation retained at runtime and visible to reflection.
 */
package com.xyz.module.vod.entity

@Retention(AnnotationRetention.RUNTIME)
annotation class AlbumType()
