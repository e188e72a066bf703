// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanPixelDepth, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanPixelDepth implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanPixelDepth DEPTH_BITS_8 = new ScanPixelDepth();
    public static final ScanPixelDepth DEPTH_BITS_1 = new ScanPixelDepth();
}
