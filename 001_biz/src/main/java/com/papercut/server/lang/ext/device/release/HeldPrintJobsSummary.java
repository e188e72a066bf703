/*
 * Holds an immutable pair of a held-job count and those jobs' page total, set once in the
 * constructor and only read after.
 */
package com.papercut.server.lang.ext.device.release;

/**
 * Count and total pages of a user's held print jobs.
 */
public final class HeldPrintJobsSummary {
    private final int _jobCount;
    private final int _totalPages;

    public HeldPrintJobsSummary(int jobCount, int totalPages) {
        _jobCount = jobCount;
        _totalPages = totalPages;
    }

    public int getJobCount() {
        return _jobCount;
    }

    public int getTotalPages() {
        return _totalPages;
    }

    /**
     * A zero or negative count means no jobs, and the page total is not consulted.
     */
    public boolean hasJobs() {
        return _jobCount > 0;
    }
}
