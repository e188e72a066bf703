// Stand-in for the device platform's net.xoaframework.dci.print.PrintCountImpressionsPrinted, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.print;

public class PrintCountImpressionsPrinted {
    public static final PrintCountImpressionsPrinted imageCharacteristics = new PrintCountImpressionsPrinted();
    public static final PrintCountImpressionsPrinted values = new PrintCountImpressionsPrinted();
    public Object get(net.xoaframework.mfptypes.images.ImageAccountingCharacteristic p0) { return null; }
    public Object get(net.xoaframework.mfptypes.media.MediaBaseCharacteristic p0) { return null; }
}
