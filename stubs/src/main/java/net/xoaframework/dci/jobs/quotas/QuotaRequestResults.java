// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaRequestResults, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

public class QuotaRequestResults {
    public final int allocatedGroupCount;
    public final QuotaAllocationResult result;
    public final int allocatedAtomicCount;
    public final boolean unlimited;

    public QuotaRequestResults(int allocatedGroupCount, QuotaAllocationResult result, int allocatedAtomicCount, boolean unlimited) {
        this.allocatedGroupCount = allocatedGroupCount;
        this.result = result;
        this.allocatedAtomicCount = allocatedAtomicCount;
        this.unlimited = unlimited;
    }
}
