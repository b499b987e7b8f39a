/*
 * Holds a username and password that readers wait for, and can swap them for an auth-service user
 * id and token. setCredentials stores the product and fills both values. login then takes them,
 * clears them and calls the auth service, so the username and password getters block until that
 * call succeeds with the new pair or fails and restores the old one. setCredentials has to run
 * first, or login blocks its thread.
 */
package com.xyz.module.tvbus

import com.xyz.base.service.ServiceProvider
import com.xyz.base.utils.L
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class TvbusAccount{

    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * A single value that readers wait for: null means not yet set, and each waiting reader parks
     * on its own latch registered under the latches lock.
     */
    private class BlockingValue<T>(initValue:T? = null){

        private val atomicReference by lazy { AtomicReference<T>(initValue) }

        private val latches = ArrayList<CountDownLatch>()

        fun clear(){
            atomicReference.set(null)
        }

        // Blocks the calling thread until a value has been set
        fun awaitValue() : T{
            // Checking for null and registering the latch in one synchronized block means a
            // setValue cannot slip in between and leave the latch never counted down.
            val latch = synchronized(latches) {
                if (atomicReference.get() == null) CountDownLatch(1).also { latches.add(it) } else null
            }
            return if (latch != null){
                latch.await()
                // Reads again after waking because clear may have reset the value to null before
                // this thread resumed.
                awaitValue()
            }else{
                atomicReference.get()
            }!!
        }

        fun setValue(t : T){
            val list = synchronized(latches) {
                atomicReference.set(t)
                // Latches are copied and cleared under the lock, then released outside it, so a
                // reader arriving later registers a fresh latch.
                ArrayList(latches).also { latches.clear() }
            }
            for (latch in list){
                latch.countDown()
            }
        }
    }


    private val blockingUsername by lazy { BlockingValue<String>() }
    private val blockingPassword by lazy { BlockingValue<String>() }

    private var product: String? = null

    fun login(){
        val u = blockingUsername.awaitValue()
        val p = blockingPassword.awaitValue()
        // Clearing makes later getter calls block until the auth result or the restore in the
        // error branch sets them again.
        blockingUsername.clear()
        blockingPassword.clear()
        val currentProduct = product
        if (currentProduct == null){
            L.warn("Product is null, do not login")
            return
        }
        compositeDisposable.add(ServiceProvider.getAuthService().login(currentProduct)
                .subscribe({result -> blockingUsername.setValue("${result.result.userId}")
                    blockingPassword.setValue(result.result.token)
                },{t: Throwable ->
                    t.printStackTrace()
                    blockingUsername.setValue(u)
                    blockingPassword.setValue(p)
                }))
    }

    val password: String get() = blockingPassword.awaitValue()
    val username: String get() = blockingUsername.awaitValue()

    fun dispose(){
        compositeDisposable.dispose()
    }

    fun setCredentials(product: String, username: String, password: String) {
        this.product = product
        blockingUsername.setValue(username)
        blockingPassword.setValue(password)
    }


}
