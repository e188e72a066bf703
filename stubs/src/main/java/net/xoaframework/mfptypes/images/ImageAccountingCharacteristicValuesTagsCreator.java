// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageAccountingCharacteristicValuesTagsCreator, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

import java.util.LinkedHashSet;
import java.util.Set;

import net.xoaframework.types.support.ValueTag;

public class ImageAccountingCharacteristicValuesTagsCreator {
    private final Set<ValueTag<?, ?>> tags = new LinkedHashSet<ValueTag<?, ?>>();

    public void add(ValueTag<?, ?> tag) {
        tags.add(tag);
    }

    public Set<ValueTag<?, ?>> capture() {
        return new LinkedHashSet<ValueTag<?, ?>>(tags);
    }
}
