// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaAllocationResult, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

public class QuotaAllocationResult {
    public static final QuotaAllocationResult QAR_AVAILABLE = new QuotaAllocationResult("QAR_AVAILABLE");
    public static final QuotaAllocationResult QAR_DENIED = new QuotaAllocationResult("QAR_DENIED");

    private final String name;

    private QuotaAllocationResult(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
