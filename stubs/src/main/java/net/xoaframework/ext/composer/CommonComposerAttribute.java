// Stand-in for the device platform's net.xoaframework.ext.composer.CommonComposerAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ext.composer;

import net.xoaframework.types.support.ValueTag;

public class CommonComposerAttribute extends ValueTag<String, Object> {
    public static final CommonComposerAttribute TOTAL_IMAGES_CONSUMED_ATTR = new CommonComposerAttribute("TOTAL_IMAGES_CONSUMED_ATTR");

    private final String name;

    private CommonComposerAttribute(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
