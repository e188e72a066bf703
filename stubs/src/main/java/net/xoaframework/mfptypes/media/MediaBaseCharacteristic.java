// Stand-in for the device platform's net.xoaframework.mfptypes.media.MediaBaseCharacteristic, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.media;

public class MediaBaseCharacteristic {
    public static final MediaBaseCharacteristic MEDIA_SIZE_CHAR = new MediaBaseCharacteristic();
}
