package com.papercut.server.tapestry;

import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;

/**
 * Links and redirects into the Tapestry web application mounted at <code>/app</code>.
 */
public final class TapestryWebUtils {

    private TapestryWebUtils() {
    }

    /**
     * Stops browsers and proxies from caching the response.
     */
    public static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * @return the link of the direct service to the given component (the listener's link) of a page
     */
    public static String getDirectLinkFor(String pageName, String componentId) {
        return "/app?service=direct/0/" + pageName + "/" + componentId;
    }

    /**
     * Ends the request cycle with a redirect to the URL.
     */
    public static void redirectToURL(IRequestCycle cycle, String url) {
        setNoCacheHeaders(cycle.getRequestContext().getResponse());
        throw new RedirectException(url);
    }
}
