// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanMediaSize, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

public class ScanMediaSize {
    public ScanMediaSize(jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName p0, java.lang.String p1) {}
    public String getMediaSizeName() { return null; }
    public Object getOriginalDirection() { return null; }
}
