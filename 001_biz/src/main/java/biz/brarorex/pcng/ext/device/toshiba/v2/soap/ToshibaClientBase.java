/*
 * Holds a device host name and the service URI built from it once at construction, from host,
 * port, scheme and context path, for subclasses to use.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Base class for Toshiba clients.
 */
public class ToshibaClientBase {
    /**
     * Pool timeout of 600 seconds, exposed for subclasses.
     */
    protected static final int POOL_TIMEOUT = 600;
    protected static final TimeUnit POOL_TIMEOUT_UNIT = TimeUnit.SECONDS;

    protected final String hostname;
    protected final URI uri;

    protected ToshibaClientBase(final String hostname, final int port, final boolean secure, final String contextPath) {
        this.hostname = hostname;
        this.uri = getServiceURI(hostname, port, secure, contextPath);
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Builds an http or https URL and converts it to a URI. For example, secure true, host h, port
     * 8080 and path /svc give scheme https with that host, port and path. Checked URL or URI
     * errors are rethrown as RuntimeException.
     */
    public static URI getServiceURI(final String hostName, final int port, final boolean secure, final String contextPath) {
        try {
            return new URL(secure ? "https" : "http", hostName, port, contextPath).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
