// Stand-in for the device platform's net.xoaframework.dci.jobs.quotas.QuotaSession, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.quotas;

import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.dci.accountingbasics.CountableItemCapability;
import net.xoaframework.dci.accountingbasics.CountableItemTemplate;
import net.xoaframework.types.CommonFailureEx;

public interface QuotaSession {
    CountableItemTemplate itemsOfInterest();

    QuotaAllocationByRequest allocateByRequest(CountableItem itemRequest) throws CommonFailureEx;

    QuotaAllocationByPartialRequest allocateByPartialRequest(CountableItem itemRequest, CountableItemCapability unknownCharacteristics) throws CommonFailureEx;

    QuotaAllocationByDemand allocateByDemand(CountableItem expectedItems) throws CommonFailureEx;

    void disconnect() throws CommonFailureEx;

    void reset() throws CommonFailureEx;
}
