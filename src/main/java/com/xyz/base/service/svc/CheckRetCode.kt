/*
 * Function annotation kept at runtime, carrying one boolean flag, check, for code that reads it by
 * reflection.
 */
package com.xyz.base.service.svc

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class CheckRetCode(val check: Boolean)
