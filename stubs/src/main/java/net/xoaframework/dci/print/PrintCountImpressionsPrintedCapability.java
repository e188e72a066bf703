// Stand-in for the device platform's net.xoaframework.dci.print.PrintCountImpressionsPrintedCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.print;

import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicsCapability;

public class PrintCountImpressionsPrintedCapability extends CountableItemCapabilityBase {
    public final ImageOnMediaAccountingCharacteristicsCapability characteristics;

    public PrintCountImpressionsPrintedCapability(ImageOnMediaAccountingCharacteristicsCapability characteristics) {
        this.characteristics = characteristics;
    }
}
