/*
 * Holds With, a function marker kept at runtime for reflection.
 */
package com.xyz.module.play.core

interface InvocationMate {

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class With
}
