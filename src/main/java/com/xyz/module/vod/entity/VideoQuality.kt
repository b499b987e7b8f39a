/*
 * Parameterless marker annotation retained at runtime for reflective lookup.
 */
package com.xyz.module.vod.entity

@Retention(AnnotationRetention.RUNTIME)
annotation class VideoQuality()
