/*
 * Callback interface whose single method receives one Int named hasBatchData.
 */
package com.xyz.base.reporter.listener

interface BatchDataChangeListener {
    fun onBatchDataChanged(hasBatchData: Int)
}
