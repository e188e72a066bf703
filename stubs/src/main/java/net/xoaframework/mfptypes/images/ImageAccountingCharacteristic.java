// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageAccountingCharacteristic, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

import net.xoaframework.types.support.ValueTag;

public class ImageAccountingCharacteristic extends ValueTag<String, Object> {
    public static final ImageAccountingCharacteristic IMAGE_COLOR_USED_CHAR = new ImageAccountingCharacteristic("IMAGE_COLOR_USED_CHAR");
    public static final ImageAccountingCharacteristic IMAGE_PLEX_USED_CHAR = new ImageAccountingCharacteristic("IMAGE_PLEX_USED_CHAR");

    private final String name;

    private ImageAccountingCharacteristic(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
