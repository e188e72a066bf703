// Stand-in for the device platform's net.xoaframework.mfptypes.PaperSize, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes;

import net.xoaframework.types.UniversalSizeValue;

public class PaperSize {
    public Dimensions dimensions;

    public static class Dimensions {
        public UniversalSizeValue w;
        public UniversalSizeValue h;
    }
}
