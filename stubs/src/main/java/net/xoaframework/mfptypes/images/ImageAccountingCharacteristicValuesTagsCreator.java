// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageAccountingCharacteristicValuesTagsCreator, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

public class ImageAccountingCharacteristicValuesTagsCreator {
    public void add(net.xoaframework.mfptypes.images.ImageAccountingCharacteristic p0) {}
    public void capture() {}
}
