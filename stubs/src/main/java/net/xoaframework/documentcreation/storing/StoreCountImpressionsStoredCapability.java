// Stand-in for the device platform's net.xoaframework.documentcreation.storing.StoreCountImpressionsStoredCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.documentcreation.storing;

import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicsCapability;

public class StoreCountImpressionsStoredCapability extends CountableItemCapabilityBase {
    public final StoredImageAccountingCharacteristicsCapability characteristics;

    public StoreCountImpressionsStoredCapability(StoredImageAccountingCharacteristicsCapability characteristics) {
        this.characteristics = characteristics;
    }
}
