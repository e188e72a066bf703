/*
 * Holds the path segments that controllers share and checks whether a request path is in canonical
 * form. canonicalUrlPath rebuilds the request's path info with okhttp's URL builder. Callers
 * compare the result with the raw path info and reject requests where the two differ.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import javax.servlet.http.HttpServletRequest;

import okhttp3.HttpUrl;

public class AppPaths {
    private static final String APP_PATH = "/";
    public static final String MOBILITY_PRINT = APP_PATH + "mobility-print";
    public static final String JARRAH_PATH = "job-ticketing";
    public static final String JARRAH_API_PATH = "jarrah";
    public static final String PRINT_DEPLOY_PATH = "print-deploy";
    public static final String UNIVERSAL_PRINT_PATH = "universal-print";
    public static final String REMOTE_SUPPORT = "remote-support";


    /**
     * The leading slash is stripped so the first segment is not empty. okhttp resolves dot
     * segments and re-encodes characters, so /a/../b comes back as /b and no longer equals its
     * input. Scheme, host and port are set only because the builder needs them.
     */
    static String canonicalUrlPath(HttpServletRequest req) {
        String path = req.getPathInfo();
        HttpUrl url = new HttpUrl.Builder()
                .scheme(req.getScheme())
                .host(req.getServerName())
                .port(req.getServerPort())
                // rebuild the path so it comes back in canonical encoded form
                .addPathSegments(path.replaceFirst("^/", ""))
                .build();

        return url.encodedPath();
    }

}
