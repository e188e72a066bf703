// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageAccountingCharacteristic, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

public class ImageAccountingCharacteristic {
    public static final ImageAccountingCharacteristic IMAGE_PLEX_USED_CHAR = new ImageAccountingCharacteristic();
    public static final ImageAccountingCharacteristic IMAGE_COLOR_USED_CHAR = new ImageAccountingCharacteristic();
}
