/*
 * Points a JAX-WS port at a given URL and applies SSL settings and timeouts. The two-argument form
 * uses a 30-second request timeout, while the three-argument form takes the request timeout in
 * milliseconds; the connect timeout stays at 10 seconds either way.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.helper.WsClientSslConfig;

import java.net.URL;
import java.util.Map;

import jakarta.xml.ws.BindingProvider;

public class XeroxUtil {

    private static final int CONNECTION_TIMEOUT_MS = 10 * 1000; // 10 seconds
    private static final int REQUEST_TIMEOUT_MS = 30 * 1000; // 30 seconds

    private XeroxUtil() {}
    
    public static void configurePort(BindingProvider port, final URL url) {
        
        configurePort(port, url, REQUEST_TIMEOUT_MS);
    }

    public static void configurePort(BindingProvider port, final URL url, int timeout) {

        try {
            WsClientSslConfig.configureNoTrustAndHostnameChecks(port);
        } catch (Exception ex) {
            // Any failure during SSL setup is rethrown unchecked as ApplicationException, before
            // the endpoint or timeouts are set.
            throw new ApplicationException(ex);
        }

        // Set endpoint URL
        Map<String, Object> requestContext = port.getRequestContext();
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
        
        // Set the connect and request timeouts
        requestContext.put("com.sun.xml.ws.connect.timeout", CONNECTION_TIMEOUT_MS);
        // The caller's timeout is in milliseconds, so 60000 gives one minute.
        requestContext.put("com.sun.xml.ws.request.timeout", timeout);
    }
}
