// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaRequestCounts, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

public class QuotaRequestCounts {
    public static final QuotaRequestCounts atomicCount = new QuotaRequestCounts();
    public QuotaRequestCounts(java.util.List p0) {}
    public QuotaRequestCounts() {}
    public void size() {}
}
