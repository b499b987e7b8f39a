/*
 * Holds the one process-wide server and its health checker. ensureRunning starts both, and the
 * checker's listener restarts the server whenever health is anything but GOOD.
 */
package com.xyz.lib.server

object LocalServerManager {

    private var server: LocalServer = LocalServer()
    private var healthState = HealthChecker.HealthState.UNKNOWN
    private val checker = HealthChecker().apply {
        setOnHealthChangedListener(object : HealthChecker.OnHealthChangedListener {
            override fun onHealthChanged(
                old: HealthChecker.HealthState,
                new: HealthChecker.HealthState
            ) {
                healthState = new
                // BAD and UNKNOWN both trigger a stop and start; this runs on the checker thread.
                if (new != HealthChecker.HealthState.GOOD) {
                    server.stop()
                    server.start()
                }
            }
        })
    }

    fun addRequestHandler(requestHandler: LocalServer.RequestHandler) {
        server.addRequestHandler(requestHandler)
    }

    fun getHealthState(): HealthChecker.HealthState {
        return healthState
    }

    /**
     * Read on every poll, because with port 0 the port may differ after a restart.
     */
    fun getPort() = server.listeningPort

    fun isRunning() = server.isAlive

    fun ensureRunning() {
        if (!isRunning()) {
            server.start()
            checker.start()
        }
    }
}
