// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanImageCompressibility, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanImageCompressibility implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanImageCompressibility MACHINE_SETTING = new ScanImageCompressibility();
}
