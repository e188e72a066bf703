// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageAccountingCharacteristicsCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

import java.util.Set;

import net.xoaframework.types.support.ValueTag;

public class ImageAccountingCharacteristicsCapability {
    public final Set<ValueTag<?, ?>> characteristics;

    public ImageAccountingCharacteristicsCapability(Set<ValueTag<?, ?>> characteristics) {
        this.characteristics = characteristics;
    }
}
