// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicValuesTagsCreator, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

public class ImageOnMediaAccountingCharacteristicValuesTagsCreator {
    public void add(net.xoaframework.mfptypes.images.ImageAccountingCharacteristic p0) {}
    public void add(net.xoaframework.mfptypes.media.MediaBaseCharacteristic p0) {}
    public void capture() {}
}
