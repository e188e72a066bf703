// Stand-in for the device platform's jp.co.velralio.dsdk.function.scan.attribute.standard.ScanMediaSize, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.scan.attribute.standard;

import jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName;

/** The paper size to scan and the direction the original is placed in. */
public class ScanMediaSize implements jp.co.velralio.dsdk.function.Attribute {
    private final MediaSizeName mediaSizeName;
    private final String originalDirection;

    public ScanMediaSize(MediaSizeName mediaSizeName, String originalDirection) {
        this.mediaSizeName = mediaSizeName;
        this.originalDirection = originalDirection;
    }

    public MediaSizeName getMediaSizeName() { return mediaSizeName; }

    public String getOriginalDirection() { return originalDirection; }
}
