/*
 * Embedded NanoHTTPD server that answers /hc itself and logs every other request. It then passes
 * each of those requests to the registered handlers, falling back to NanoHTTPD's default response
 * when none answers. A custom async runner keeps one future per client connection so each can be
 * cancelled.
 */
package com.xyz.lib.server

import com.xyz.base.utils.L
import com.xyz.base.utils.kt.returnFirstNotNull
import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class LocalServer @JvmOverloads constructor(port: Int = 0) : NanoHTTPD(port) {

    private val handlers = mutableListOf<RequestHandler>()

    init {
        setAsyncRunner(object: AsyncRunner {

            private var executor: ExecutorService = Executors.newCachedThreadPool()
            private val futuresLazy = lazy { hashMapOf<ClientHandler, Future<*>>() }

            override fun closeAll() {
                // force close direct all the sessions
                executor.shutdownNow()
                // A fresh pool is needed because a shut-down executor rejects new tasks, and the
                // server may be started again after stop.
                executor = Executors.newCachedThreadPool()
            }

            @Synchronized
            override fun exec(code: ClientHandler) {
                // Cancels any earlier future for the same handler before recording the new one, so
                // the map holds at most one per connection.
                closed(code)
                executor.submit(code).also {
                    futuresLazy.value[code] = it
                }
            }

            @Synchronized
            override fun closed(clientHandler: ClientHandler) {
                // cancel(true) interrupts the connection's thread if it is still running.
                futuresLazy.value.remove(clientHandler)?.cancel(true)
            }
        })
    }

    fun addRequestHandler(requestHandler: RequestHandler) {
        // Duplicates, judged by equals, are ignored so that no handler is asked twice.
        if (handlers.contains(requestHandler)) {
            return
        }
        handlers.add(requestHandler)
    }

    interface RequestHandler {
        fun handle(session: IHTTPSession): Response?
    }

    override fun serve(session: IHTTPSession): Response = with(session) {
        // Health check endpoint polled by HealthChecker
        if (uri.endsWith("/hc")) {
            return newFixedLengthResponse("Check Fine")
        }

        val log = L::debug
        log("=========================================================================================")
        log("On Request >>> " + method + " " + uri)
        parms.forEach { (k, v) ->
            log("        [Params] $k: $v")
        }
        headers.forEach { (k, v) ->
            log("        [Header] $k: $v")
        }
        log("=========================================================================================")

        handlers.returnFirstNotNull { _, handler ->
            handler.handle(session)
        } ?: super.serve(session)
    }
}
