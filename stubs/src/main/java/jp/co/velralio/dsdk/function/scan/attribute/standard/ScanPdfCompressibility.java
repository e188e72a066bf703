// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanPdfCompressibility, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanPdfCompressibility implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanPdfCompressibility STD_PDF = new ScanPdfCompressibility();
}
