package com.callara.vlive.start

import dalvik.system.DexFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.JarURLConnection
import java.util.Collections
import java.util.Enumeration

/**
 * The JVM has no dex files: ARouter's route loader (ClassUtils) opens the app's "dex" and lists the
 * classes of its generated package, so this DexFile lists that package from the class path instead.
 */
@Implements(DexFile::class)
class ShadowDexFile {
    @Implementation
    protected fun __constructor__(fileName: String?) {}

    @Implementation
    protected fun entries(): Enumeration<String> {
        val dir = "com/alibaba/android/arouter/routes"
        val names = mutableListOf<String>()
        for (url in Collections.list(ShadowDexFile::class.java.classLoader.getResources(dir))) {
            val files = if (url.protocol == "jar") {
                (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name }
            } else {
                File(url.toURI()).list()!!.map { "$dir/$it" }
            }
            files.filter { it.startsWith(dir) && it.endsWith(".class") }
                .mapTo(names) { it.removeSuffix(".class").replace('/', '.') }
        }
        return Collections.enumeration(names)
    }

    @Implementation
    protected fun close() {}
}
