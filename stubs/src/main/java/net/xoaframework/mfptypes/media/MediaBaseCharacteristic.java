// Stand-in for the device platform's net.xoaframework.mfptypes.media.MediaBaseCharacteristic, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes.media;

import net.xoaframework.types.support.ValueTag;

public class MediaBaseCharacteristic extends ValueTag<String, Object> {
    public static final MediaBaseCharacteristic MEDIA_SIZE_CHAR = new MediaBaseCharacteristic("MEDIA_SIZE_CHAR");

    private final String name;

    private MediaBaseCharacteristic(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
