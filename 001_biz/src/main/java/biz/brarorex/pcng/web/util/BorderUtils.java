package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.ApplicationInfo;

import org.owasp.encoder.Encode;

/**
 * Builds the style sheet and script tags written into page heads. Each URL carries the
 * application's cache serial so that browsers reload the files after an upgrade.
 */
public final class BorderUtils {

    private BorderUtils() {
    }

    public static String getStyleTag(String path) {
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + Encode.forHtmlAttribute(withCacheParam(path))
                + "\" />\n";
    }

    public static String getScriptTag(String path) {
        return "<script type=\"text/javascript\" src=\"" + Encode.forHtmlAttribute(withCacheParam(path))
                + "\"></script>\n";
    }

    /**
     * @return a script that makes the cache serial known to scripts as {@code cacheParam}, for
     *         the URLs they load themselves
     */
    public static String generateCacheParamJS() {
        return "<script type=\"text/javascript\">var cacheParam = '"
                + Encode.forJavaScript(ApplicationInfo.getInstance().getCacheSerial()) + "';</script>\n";
    }

    private static String withCacheParam(String path) {
        return path + (path.indexOf('?') < 0 ? "?" : "&") + ApplicationInfo.getInstance().getCacheSerial();
    }
}
