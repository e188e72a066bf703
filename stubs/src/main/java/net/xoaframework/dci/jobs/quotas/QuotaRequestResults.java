// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaRequestResults, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

public class QuotaRequestResults {
    public QuotaRequestResults(int p0, Object p1, int p2, boolean p3) {}
}
