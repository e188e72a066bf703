/*
 * Shared base for device SOAP clients that keeps the host name and builds the service URI once, at
 * construction, from the scheme, host, port and path suffix. POOL_TIMEOUT and its unit give
 * subclasses a 600-second pool timeout.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ToshibaClientBase {

    protected static final int POOL_TIMEOUT = 600;
    protected static final TimeUnit POOL_TIMEOUT_UNIT = TimeUnit.SECONDS;

    protected final String hostname;
    protected final URI uri;

    protected ToshibaClientBase(String hostname, int port, boolean accessViaSsl, String serviceUriSuffix) {
        this.hostname = hostname;
        uri = getServiceURI(hostname, port, accessViaSsl, serviceUriSuffix);
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Uses https when accessViaSsl is set, otherwise http. A malformed host or suffix surfaces as
     * an unchecked RuntimeException carrying the original cause.
     */
    public static URI getServiceURI(String hostName, int port, boolean accessViaSsl, String serviceUriSuffix) {
        try {
            String protocol = accessViaSsl ? "https" : "http";
            return new URL(protocol, hostName, port, serviceUriSuffix).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
