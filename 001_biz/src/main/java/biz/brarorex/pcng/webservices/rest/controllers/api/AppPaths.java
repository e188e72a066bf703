package biz.brarorex.pcng.webservices.rest.controllers.api;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * Constants related to the supported rest paths
 */
public class AppPaths {

    private static final String APP_PATH = "/";

    public static final String MOBILITY_PRINT = "/mobility-print";
    public static final String JARRAH_PATH = "job-ticketing";
    public static final String JARRAH_API_PATH = "jarrah";
    public static final String PRINT_DEPLOY_PATH = "print-deploy";
    public static final String UNIVERSAL_PRINT_PATH = "universal-print";
    public static final String REMOTE_SUPPORT = "remote-support";
    public static final String SHARP_OSA3_UI_PATH = "device/sharp_osa3/ui";
    public static final String SHARP_OSA_UI_PATH = "device/sharp_osa/ui";

    // Allowed path characters, with dots only permitted between other characters
    private static final Pattern URL_PATH_MATCHER = Pattern.compile("^[/a-zA-Z0-9#~_-]*(?:\\.[a-zA-Z0-9#~_-]+)*$");

    public static boolean matchesAny(String path) {

        // NOTE: extra processing occurs here for extra security in terms of validating the path.
        var matches = path.startsWith(APP_PATH + AppPaths.JARRAH_PATH + APP_PATH) ||
                path.startsWith(APP_PATH + AppPaths.PRINT_DEPLOY_PATH + APP_PATH) ||
                path.startsWith(APP_PATH + AppPaths.UNIVERSAL_PRINT_PATH + APP_PATH) ||
                path.startsWith(APP_PATH + AppPaths.REMOTE_SUPPORT + APP_PATH);

        if (!matches) {
            return false;
        }

        // Legitimate calls to the job ticketing/universal print API's should have a small URL length
        if (path.length() > 256) {
            return false;
        }

        // Job ticketing/universal print paths do not have any URL encoding i/e should only see a-z, 0-9 and the
        // following special characters ~ # - . _ used for identifiers, and the path separator /. Also we allow .
        // but only in between characters so that we don't have things like ../
        if (!URL_PATH_MATCHER.matcher(path).matches()) {
            return false;
        }

        // Request paths should only have required path segments in them. If normalising results in resolving path
        // segments (directory traversal) then the path is rejected.
        try {
            // A path that changes under normalisation, such as one containing "." or ".."
            // segments, is rejected. A malformed URI is rejected too.
            return URI.create(path).normalize().toString().equals(path);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Scheme, host and port are set only so HttpUrl can be built; only the encoded path is
     * returned.
     */
    static String canonicalUrlPath(HttpServletRequest req) {
        String path = req.getPathInfo();
        HttpUrl url = new HttpUrl.Builder()
                .scheme(req.getScheme())
                .host(req.getServerName())
                .port(req.getServerPort())
                .addPathSegments(path.replaceFirst("^/", "")) // remove leading slash because addPathSegments adds it
                .build();
        // Returns the percent-encoded form, so a space in a segment comes back as %20.
        return url.encodedPath();
    }

}
