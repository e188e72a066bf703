// Stand-in for the device platform's net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicsCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.documentcreation.storing;

import java.util.Set;

import net.xoaframework.types.support.ValueTag;

public class StoredImageAccountingCharacteristicsCapability {
    public final Set<ValueTag<?, ?>> characteristics;

    public StoredImageAccountingCharacteristicsCapability(Set<ValueTag<?, ?>> characteristics) {
        this.characteristics = characteristics;
    }
}
