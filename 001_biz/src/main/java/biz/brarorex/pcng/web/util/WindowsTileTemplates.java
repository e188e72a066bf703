package biz.brarorex.pcng.web.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Windows live tile notifications. Each template renders, through toString, the tile XML that a
 * Windows client reads from a periodic tile update URL: a "tile" element holding one "visual" with
 * a binding that names the template and carries its images and texts.
 */
public final class WindowsTileTemplates {

    private WindowsTileTemplates() {
    }

    /**
     * Wide tile (310x150) with one image and one line of wrapped text. Older clients use the
     * TileWideImageAndText01 fallback name.
     */
    public static class TileWide310x150ImageAndText01 {
        private final String imageSrc;
        private final String text;

        public TileWide310x150ImageAndText01(final String imageSrc, final String text) {
            this.imageSrc = imageSrc;
            this.text = text;
        }

        @Override
        public String toString() {
            return "<tile><visual version=\"2\">"
                    + "<binding template=\"TileWide310x150ImageAndText01\" fallback=\"TileWideImageAndText01\">"
                    + "<image id=\"1\" src=\"" + StringEscapeUtils.escapeXml(imageSrc) + "\"/>"
                    + "<text id=\"1\">" + StringEscapeUtils.escapeXml(text) + "</text>"
                    + "</binding></visual></tile>";
        }
    }
}
