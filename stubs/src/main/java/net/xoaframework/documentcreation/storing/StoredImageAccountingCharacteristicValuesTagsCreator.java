// Stand-in for the device platform's net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicValuesTagsCreator, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.documentcreation.storing;

public class StoredImageAccountingCharacteristicValuesTagsCreator {
    public void add(net.xoaframework.mfptypes.images.ImageAccountingCharacteristic p0) {}
    public void capture() {}
}
