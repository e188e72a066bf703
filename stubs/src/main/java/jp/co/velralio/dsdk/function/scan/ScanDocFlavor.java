// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.ScanDocFlavor, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan;

public class ScanDocFlavor {
    public static final ScanDocFlavor OUTPUT_FILES = new ScanDocFlavor();
    public static final ScanDocFlavor JPEG = new ScanDocFlavor();
    public static final ScanDocFlavor TIFF = new ScanDocFlavor();
    public static final ScanDocFlavor HCPDF = new ScanDocFlavor();
    public static final ScanDocFlavor PDF_A = new ScanDocFlavor();
    public static final ScanDocFlavor PDF = new ScanDocFlavor();
    public String getName() { return null; }
}
