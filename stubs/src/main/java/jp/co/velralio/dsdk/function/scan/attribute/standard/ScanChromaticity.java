// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanChromaticity, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanChromaticity implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanChromaticity COLOR = new ScanChromaticity();
    public static final ScanChromaticity MONOCHROME = new ScanChromaticity();
}
