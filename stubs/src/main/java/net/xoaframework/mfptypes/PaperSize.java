// Stand-in for the device platform's net.xoaframework.mfptypes.PaperSize, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes;

public class PaperSize {
    public static final PaperSize dimensions = new PaperSize();
    public static final PaperSize w = new PaperSize();
    public static final PaperSize h = new PaperSize();
    public Object getAsMM() { return null; }
}
