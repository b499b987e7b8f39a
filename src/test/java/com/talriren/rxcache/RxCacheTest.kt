/*
 * Checks RxCache's strategies and stores against a temporary disk folder. run composes the source
 * with the cache's transformer and turns each result into "from:data". One string list therefore
 * shows both where each value came from and the order of emission.
 */
package com.talriren.rxcache

import com.talriren.rxcache.data.ResultFrom
import com.talriren.rxcache.diskconverter.SerializableDiskConverter
import com.talriren.rxcache.stategy.CacheStrategy
import com.talriren.rxcache.stategy.IStrategy
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RxCacheTest {

    @get:Rule
    val dir = TemporaryFolder()

    /**
     * The disk is capped at 1024 * 1024 bytes. TemporaryFolder gives each test its own folder, so
     * no value crosses tests.
     */
    private fun cache(memoryMax: Int = 0) = RxCache.Builder().appVersion(1).diskDir(dir.root)
        .diskConverter(SerializableDiskConverter()).diskMax(1024 * 1024).memoryMax(memoryMax).build()

    private fun run(cache: RxCache, strategy: IStrategy, source: Flowable<String>, key: String = "k") =
        source.compose(cache.transformFlowable<String>(key, String::class.java, strategy))
            .map { "${it.from}:${it.data}" }.toList().blockingGet()

    @Test
    fun onlyCacheAnswersFromCacheElseFromSourceAndSaves() {
        val cache = cache()
        assertEquals(listOf("Remote:net"), run(cache, CacheStrategy.onlyCache(), Flowable.just("net")))
        // the remote value is saved in the background
        var saved = cache.load<String>("k", String::class.java).blockingFirst(null)
        for (i in 0 until 100) {
            if (saved != null) break
            Thread.sleep(20)
            saved = cache.load<String>("k", String::class.java).blockingFirst(null)
        }
        assertEquals("net", saved?.data)
        // With a failing source, only-cache now answers from the saved disk copy.
        assertEquals(listOf("Disk:net"), run(cache, CacheStrategy.onlyCache(), Flowable.error(IOException())))
    }

    @Test
    fun cacheAndRemoteGivesBothAndHidesRemoteErrorOnlyWhenCached() {
        val cache = cache()
        cache.save("k", "old", CacheTarget.Disk).blockingFirst()
        // Cache-and-remote emits the cached value first, then the fresh one.
        assertEquals(listOf("Disk:old", "Remote:new"), run(cache, CacheStrategy.cacheAndRemote(), Flowable.just("new")))
        cache.save("k2", "old2", CacheTarget.Disk).blockingFirst()
        // When a cached value exists, the remote error after it is swallowed.
        assertEquals(listOf("Disk:old2"), run(cache, CacheStrategy.cacheAndRemote(), Flowable.error(IOException()), "k2"))
        val empty = RxCache.Builder().build()
        // blockingGet wraps a checked IOException in a RuntimeException, so the cause carries the
        // original type.
        val error = run { try { run(empty, CacheStrategy.cacheAndRemote(), Flowable.error(IOException())); null } catch (e: RuntimeException) { e.cause } }
        assertEquals(IOException::class.java, error?.javaClass)
    }

    @Test
    fun memoryAnswersBeforeDiskAndDiskOutlivesTheInstance() {
        val first = cache(memoryMax = 10)
        first.save("k", "v", CacheTarget.MemoryAndDisk).blockingFirst()
        val fromMemory = first.load<String>("k", String::class.java).blockingFirst()
        assertEquals(ResultFrom.Memory, fromMemory.from)
        // A new instance starts with empty memory, so the key comes from disk, with the timestamp
        // written by the first save.
        val fromDisk = cache(memoryMax = 10).load<String>("k", String::class.java).blockingFirst()
        assertEquals(ResultFrom.Disk, fromDisk.from)
        assertEquals(fromMemory.timestamp, fromDisk.timestamp)
    }
}
