/*
 * Maps the RPC active-thread count (0 when unset) to a slow-down multiplier against a thread
 * limit; both public functions use the same bands.
 */
@file:JvmName("LoadSlowDownFactor")

package biz.brarorex.pcng.service.impl

import biz.brarorex.pcng.util.ThreadDetails

fun forAccountSelectionJob(maxThreads: Int): Double = calculateHeldJobFactor(getActiveThreads(), maxThreads)

fun forHeldJob(maxThreads: Int): Double = calculateHeldJobFactor(getActiveThreads(), maxThreads)

private fun getActiveThreads(): Int = (ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT") as Int?) ?: 0

private fun calculateHeldJobFactor(activeThreads: Int, maxThreads: Int): Double {
    // For example, with maxThreads 20: 9 active gives 1.0, 12 gives 1.5, 17 gives 2.0, and 18 or
    // more gives 4.0.
    return if (activeThreads < maxThreads * 0.5) {
        1.0
    } else if (activeThreads < maxThreads * 0.75) {
        1.5
    } else if (activeThreads < maxThreads * 0.9) {
        2.0
    } else {
        4.0
    }
}
