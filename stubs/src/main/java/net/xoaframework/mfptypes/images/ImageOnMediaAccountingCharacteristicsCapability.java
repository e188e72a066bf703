// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicsCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

import java.util.Set;

import net.xoaframework.types.support.ValueTag;

public class ImageOnMediaAccountingCharacteristicsCapability {
    public final Set<ValueTag<?, ?>> characteristics;

    public ImageOnMediaAccountingCharacteristicsCapability(Set<ValueTag<?, ?>> characteristics) {
        this.characteristics = characteristics;
    }
}
