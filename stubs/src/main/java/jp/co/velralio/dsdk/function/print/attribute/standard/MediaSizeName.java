// Stand-in for the device platform's jp.co.velralio.dsdk.function.print.attribute.standard.MediaSizeName, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.print.attribute.standard;

public class MediaSizeName {
    public static final MediaSizeName ISO_A3 = new MediaSizeName();
    public static final MediaSizeName ISO_A4 = new MediaSizeName();
    public static final MediaSizeName ISO_A5 = new MediaSizeName();
    public static final MediaSizeName LEDGER = new MediaSizeName();
    public static final MediaSizeName NA_LEGAL = new MediaSizeName();
    public static final MediaSizeName NA_LETTER = new MediaSizeName();
}
