// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanSides, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanSides implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanSides TOP_FEED_TWO_SIDED_LR = new ScanSides();
    public static final ScanSides TOP_FEED_ONE_SIDED = new ScanSides();
    public static final ScanSides DUPLEX = new ScanSides();
    public static final ScanSides ONE_SIDED = new ScanSides();
}
