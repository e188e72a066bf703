// Stand-in for the device platform's jp.co.velralio.dsdk.function.print.attribute.standard.MediaSize, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.function.print.attribute.standard;

import java.util.HashMap;
import java.util.Map;

/** The dimensions of a named paper size. */
public class MediaSize extends jp.co.velralio.dsdk.function.Size2DSyntax {
    private static final Map<MediaSizeName, MediaSize> BY_NAME = new HashMap<>();

    public MediaSize(float x, float y, int units, MediaSizeName name) {
        super(x, y, units);
        if (name != null) {
            BY_NAME.put(name, this);
        }
    }

    public static MediaSize getMediaSizeForName(MediaSizeName name) {
        return BY_NAME.get(name);
    }

    public static final class ISO {
        public static final MediaSize A3 = new MediaSize(297, 420, MM, MediaSizeName.ISO_A3);
        public static final MediaSize A4 = new MediaSize(210, 297, MM, MediaSizeName.ISO_A4);
        public static final MediaSize A5 = new MediaSize(148, 210, MM, MediaSizeName.ISO_A5);
    }

    public static final class NA {
        public static final MediaSize LETTER = new MediaSize(8.5f, 11f, INCH, MediaSizeName.NA_LETTER);
        public static final MediaSize LEGAL = new MediaSize(8.5f, 14f, INCH, MediaSizeName.NA_LEGAL);
    }

    public static final class Other {
        public static final MediaSize LEDGER = new MediaSize(11f, 17f, INCH, MediaSizeName.LEDGER);
    }

    static {
        // Loads the nested classes so that every size is registered by name.
        MediaSize[] all = {ISO.A3, NA.LETTER, Other.LEDGER};
    }
}
