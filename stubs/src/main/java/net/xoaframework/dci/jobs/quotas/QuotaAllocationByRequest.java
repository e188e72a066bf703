// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaAllocationByRequest, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.types.CommonFailureEx;

public interface QuotaAllocationByRequest {
    QuotaRequestResults request(QuotaRequestCounts packetGroupSizes) throws CommonFailureEx;

    QuotaRequestResults requestAsUnits(int unitCount) throws CommonFailureEx;

    void confirm(int confirmedCount) throws CommonFailureEx;

    void cancel(int canceledCount) throws CommonFailureEx;
}
