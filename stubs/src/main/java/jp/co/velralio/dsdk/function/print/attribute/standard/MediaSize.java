// Stand-in for the device platform's jp.co.velralio.dsdk.function.print.attribute.standard.MediaSize, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.print.attribute.standard;

public class MediaSize extends jp.co.velralio.dsdk.function.Size2DSyntax {
    public static final MediaSize ISO = new MediaSize();
    public static final MediaSize A5 = new MediaSize();
    public static final MediaSize A4 = new MediaSize();
    public static String getMediaSizeForName(jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName p0) { return null; }
}
