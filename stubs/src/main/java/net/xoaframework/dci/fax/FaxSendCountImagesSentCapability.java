// Stand-in for the device platform's net.xoaframework.dci.fax.FaxSendCountImagesSentCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.fax;

import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicsCapability;

public class FaxSendCountImagesSentCapability extends CountableItemCapabilityBase {
    public final ImageAccountingCharacteristicsCapability characteristics;

    public FaxSendCountImagesSentCapability(ImageAccountingCharacteristicsCapability characteristics) {
        this.characteristics = characteristics;
    }
}
