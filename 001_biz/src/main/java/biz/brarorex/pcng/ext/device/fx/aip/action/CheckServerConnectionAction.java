/*
 * Tests whether a server answers at a given URL by sending one HEAD request and reports the
 * outcome as strings in a result map. The constructor parses the URL and optional timeout,
 * rejecting bad values with code -200, and for an https URL installs a new default SSL socket
 * factory. execute treats status 200 to 399 as success and turns any IOException into a failure
 * carrying the exception text. Proxy settings are only logged.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

class CheckServerConnectionAction implements Action {

    private static final Logger logger = LoggerFactory.getLogger(CheckServerConnectionAction.class.getName());

    public static final String TYPE = "checkServerConnection";
    public static final String RESULT = "result";
    public static final String MESSAGE = "msg";
    public static final String URL = "URL";
    public static final String TIMEOUT = "timeout";

    public static final int DEFAULT_TIMEOUT = 5000;

    private final URL url;
    private final int timeout;

    /**
     * Read once when the class loads, so proxy properties set later do not appear in the log.
     */
    static final String HTTPS_PROXY = toHostString(System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));
    static final String HTTP_PROXY = toHostString(System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));

    public CheckServerConnectionAction(String type, Map args) throws ActionException {

        if (!TYPE.equals(type))
            throw new ActionException("Action type mismatch: " + type, -100);

        try {
            url = new URL((String)args.get(URL));
        }
        catch (Exception e) {
            throw new ActionException(type + ": Invalid URL arg: " + args.get(URL), -200);
        }

        try {
            // A missing timeout falls back to 5000 ms; a non-numeric one such as "5s" fails
            // Integer.valueOf and is reported with code -200.
            if (args.get(TIMEOUT) != null)
                timeout = Integer.valueOf((String)args.get(TIMEOUT));
            else
                timeout = DEFAULT_TIMEOUT;
        }
        catch (Exception e) {
            throw new ActionException(type + ": Invalid timeout arg: " + args.get(TIMEOUT), -200);
        }

        setupSSLConnection();
    }

    /**
     * Builds host:port text for logging; the port is only considered once a host has been
     * appended, and when nothing was appended the text is "N/A". Example: host "proxy" with port
     * "8080" gives "proxy:8080".
     */
    static String toHostString(String host, String port) {

        StringBuilder sb = new StringBuilder(128);

        if (!XCPUtils.isEmpty(host))
            sb.append(host);
        // A port is only shown when a host is set
        String portVal = sb.length() == 0 ? "" : port;
        if (!XCPUtils.isEmpty(portVal))
            sb.append(':').append(portVal);
        sb.append(sb.length() == 0 ? "N/A" : "");

        return sb.toString();
    }

    public Map execute() throws ActionException {

        logger.info("Verify connection to URL: " + url
                + ", HTTP Proxy: " + HTTP_PROXY
                + ", HTTPS Proxy: " + HTTPS_PROXY
                + ", Timeout: " + timeout + "ms");

        String msg = "";
        boolean success;

        try {
            // The cast needs an http or https URL, since only those open an HttpURLConnection.
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();

            urlConn.setRequestMethod("HEAD");
            // A negative timeout skips both setters and keeps the connection's defaults; 0 is
            // passed on, which HttpURLConnection treats as no timeout.
            if (timeout >= 0) {
                urlConn.setConnectTimeout(timeout);
                urlConn.setReadTimeout(timeout);
            }

            try {
                urlConn.connect();
                msg = "HTTP status: " + urlConn.getResponseCode() + " " + urlConn.getResponseMessage();
                // Redirects count as success: 302 passes, while 404 or 500 fail.
                success = urlConn.getResponseCode() >= 200 && urlConn.getResponseCode() < 400;
            }
            finally {
                // Runs even when reading the status throws, releasing the connection before the
                // IOException reaches the outer catch.
                urlConn.disconnect();
            }
        }
        catch (IOException e) {
            // Timeouts, refused connections and unknown hosts all land here as failures.
            msg = e.getLocalizedMessage();
            success = false;
        }

        logger.info("Connection result: " + (success ? "success" : "failure") + ", " + msg);

        Map ret = new HashMap();
        ret.put(RESULT, Boolean.toString(success));
        ret.put(MESSAGE, msg);
        ret.put(URL, url.toString());
        return ret;
    }

    /**
     * Only for https URLs: the null arguments make the SSLContext use the platform's default key
     * and trust managers, and its factory becomes the default for every later HttpsURLConnection
     * in the JVM, not just this one. A failure is logged at fine level and leaves the previous
     * default in place.
     */
    void setupSSLConnection() {
        if ("HTTPS".equalsIgnoreCase(url.getProtocol())) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }
            catch (GeneralSecurityException e) {
                logger.fine("SSL setup failed: " + e);
            }
        }
    }

    public URL getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    static class TrustAllTrustManager implements X509TrustManager {

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    }
}
