// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaRequestCounts, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

import java.util.List;

public class QuotaRequestCounts {
    public final List<Integer> atomicCount;

    public QuotaRequestCounts(List<Integer> atomicCount) {
        this.atomicCount = atomicCount;
    }
}
