// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanSourceMode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanSourceMode implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanSourceMode ADF_MODE = new ScanSourceMode();
    public static final ScanSourceMode SADF_MODE = new ScanSourceMode();
    public static final ScanSourceMode MANUAL_MODE = new ScanSourceMode();
}
