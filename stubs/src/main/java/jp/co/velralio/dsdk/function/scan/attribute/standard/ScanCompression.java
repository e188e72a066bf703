// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanCompression, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanCompression implements jp.co.velralio.dsdk.function.Attribute {
    public static final ScanCompression MMR = new ScanCompression();
    public static final ScanCompression JPEG = new ScanCompression();
    public static final ScanCompression JPEG2000 = new ScanCompression();
    public static final ScanCompression JBIG2 = new ScanCompression();
    public static final ScanCompression HCPDF = new ScanCompression();
    public static final ScanCompression NON = new ScanCompression();
}
