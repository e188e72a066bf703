// Stand-in for the device platform's net.xoaframework.ext.composer.CommonComposerAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ext.composer;

public class CommonComposerAttribute {
    public static final CommonComposerAttribute TOTAL_IMAGES_CONSUMED_ATTR = new CommonComposerAttribute();
}
