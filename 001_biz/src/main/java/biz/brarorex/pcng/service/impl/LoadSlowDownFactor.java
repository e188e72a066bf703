/*
 * Maps the current count of active RPC threads to a slow-down multiplier of 1, 1.5, 2 or 4. Both
 * public methods compute the same value.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.util.ThreadDetails;

public final class LoadSlowDownFactor {

    public static double forAccountSelectionJob(int maxThreads) {
        return calculateHeldJobFactor(
                getActiveThreads(),
                maxThreads
        );
    }

    public static double forHeldJob(int maxThreads) {
        int activeThreads = getActiveThreads();
        return calculateHeldJobFactor(activeThreads, maxThreads);
    }

    private static int getActiveThreads() {
        Object threadCount = ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
        // A missing count is treated as 0, which gives factor 1.
        return threadCount != null ? (int) threadCount : 0;
    }

    private static double calculateHeldJobFactor(int activeThreads, int maxThreads) {
        // With maxThreads 20 the thresholds are 10, 15 and 18, so 9 active threads give 1, 12 give
        // 1.5 and 18 give 4.
        return activeThreads < maxThreads * 0.5 ? 1 :
                activeThreads < maxThreads * 0.75 ? 1.5 :
                        activeThreads < maxThreads * 0.9 ? 2 :
                                4;
    }

}
