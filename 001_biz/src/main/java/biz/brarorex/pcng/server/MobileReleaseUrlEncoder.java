/*
 * Builds a job's mobile release URL, carrying the job path in the fragment.
 */
package biz.brarorex.pcng.server;

import java.net.URI;
import java.net.URISyntaxException;

public class MobileReleaseUrlEncoder {
    private MobileReleaseUrlEncoder() {
    }

    static String encode(final boolean useHttps, final String hostName, final int port, final String jobName) throws URISyntaxException {
        final URI uri = new URI(
            useHttps ? "https" : "http",
            null, // userInfo
            hostName,
            port,
            "/mobile/release", // path
            null, // query
            "/jobs/" + jobName //fragment
        );
        return uri.toASCIIString();
    }
}
