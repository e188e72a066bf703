// Stand-in for the device platform's net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicsCapability, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.images;

public class ImageOnMediaAccountingCharacteristicsCapability {
}
