/*
 * Talks to a GlobalScan NX service by posting small XML requests over HTTPS to SERVER on port
 * 51443, then pulling the text of the <result> element out of each reply. login, logout and
 * forceLogout each build a request, send it through callGlobalScannSSO and hand the reply to
 * parseResult. isGlobalScanRunning uses a logout call as a probe. A non-200 status or a transport
 * failure surfaces as IOException.
 */
package biz.brarorex.ricohmfd.utils;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.X509TrustManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GlobalScanNX {

    private static final Logger logger = Logger.getLogger(GlobalScanNX.class);

    /**
     * Host for every request. It is package-visible and not final, so code in the same package can
     * point the calls elsewhere.
     */
    static String SERVER = "127.0.0.1";

    /**
     * Any Throwable from the logout probe, including the IOException for a non-200 status, counts
     * as not running. An empty or unexpected result still counts as running.
     */
    public static boolean isGlobalScanRunning() {
        logger.debug("Check if globalscan is running (by performing a logout request)");
        try {
            // send a logout message, will not do much, but will tell us if
            // globalscan is running
            logout();
            return true;

        } catch (Throwable t) {
            logger.debug("GlobalScan does not appear to be running. Error: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Logs the user on in GlobalScan and returns the result code from the
     * response.
     */
    public static String login(String userName, String password, String email, String domain, String homeDirectory)
            throws IOException {
        // Build XML request.
        StringBuffer sb = new StringBuffer(500);
        // Each value is XML-escaped. The password, email, home directory and domain elements are
        // left out when blank, while the userName element is always written.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<request>");
        sb.append("    <subject>");
        sb.append("        <principal>");
        sb.append("            <type>APP</type>");
        sb.append("            <userName>").append(StringEscapeUtils.escapeXml(userName)).append("</userName>");
        if (StringUtils.isNotBlank(password)) {
            sb.append("            <password>").append(StringEscapeUtils.escapeXml(password)).append("</password>");
        }
        if (StringUtils.isNotBlank(email)) {
            sb.append("            <emailAddress>").append(StringEscapeUtils.escapeXml(email)).append("</emailAddress>");
        }
        if (StringUtils.isNotBlank(homeDirectory)) {
            sb.append("            <homeDirectory>").append(StringEscapeUtils.escapeXml(homeDirectory))
                    .append("</homeDirectory>");
        }
        if (StringUtils.isNotBlank(domain)) {
            sb.append("            <domain>").append(StringEscapeUtils.escapeXml(domain)).append("</domain>");
        }
        sb.append("        </principal>");
        sb.append("    </subject>");
        sb.append("</request>");

        logger.debug("GSNX login: " + userName + " email: " + email + " password: (masked)" + " domain: " + domain
                + " homeDir: " + homeDirectory);

        // Call XML mechanism
        String resultXML = callGlobalScannSSO("/gsnx/SDKService/Login", sb.toString());

        // Parse result.
        // Very simplistic StringParser.
        // Relies on the <result> tag only being in one place.
        String r = parseResult(resultXML);

        logger.debug("GSNX login result: " + r);
        return r;
    }

    /** Force logout. */
    public static String forceLogout() throws IOException {
        // The body is only an XML declaration and an empty request element. logout below sends the
        // same body to a different path.
        StringBuffer sb = new StringBuffer(100);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<request/>");

        String resultXML = callGlobalScannSSO("/gsnx/SDKService/ForceLogout", sb.toString());

        String r = parseResult(resultXML);

        logger.debug("GSNX force logout result: " + r);
        return r;
    }

    /** Log out. */
    public static String logout() throws IOException {
        StringBuffer sb = new StringBuffer(100);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<request/>");

        String resultXML = callGlobalScannSSO("/gsnx/SDKService/Logout", sb.toString());

        String r = parseResult(resultXML);

        logger.debug("GSNX logout result: " + r);
        return r;
    }

    /** Parses results. */
    private static String parseResult(String resultXML)
    {
        // Takes the first "<result>" and first "</result>" anywhere in the reply and returns the
        // trimmed text between them, e.g. "<r><result> 0 </result></r>" gives "0". If either tag
        // is missing, or the input is null, it logs a warning and returns an empty string.
        int resultElOpen = StringUtils.indexOf(resultXML, "<result>");
        int resultElClose = StringUtils.indexOf(resultXML, "</result>");
        String r = "";
        if (resultElOpen >= 0 && resultElClose >= 0) {
            int start = resultElOpen + "<result>".length();
            r = resultXML.substring(start, resultElClose).trim();
        } else {
            logger.warn("Unexpected result: " + resultXML);
        }
        return r;
    }

    private static String callGlobalScannSSO(String path, String data) throws IOException {
        // Every call goes to SERVER on port 51443 over HTTPS, with the path chosen by the caller.
        URL url = new URL("https", SERVER, 51443, path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The socket factory and hostname verifier must be set before anything is written, because
        // writing opens the connection.
        setupSSLConnection(conn);

        // Request body is XML
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

        if (logger.isDebugEnabled()) {
            // On debug mode this is good to know
            logger.debug("SSO request: " + url);
        }

        // Write data
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The body is written as UTF-8 to match the Content-Type charset. Closing the writer
        // completes the request before the status is read.
        Writer output = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        try {
            output.write(data);
            output.flush();
        } finally {
            output.close();
        }

        // Get response data
        boolean httpSuccess = false;
        // Only status 200 counts as success. Any other code, redirects included, reads the error
        // stream and then throws.
        int responseCode = conn.getResponseCode();
        if (responseCode == 200) {
            // Normal response we would expect
            httpSuccess = true;
        }
        // read result - input comes from error stream if not http success
        InputStream is = (httpSuccess) ? conn.getInputStream() : conn.getErrorStream();

        String responseText;
        if (is != null) {
            StringBuffer sb = new StringBuffer();
            BufferedReader input = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int charsRead;
                // Reads chunks of 1024 characters until end of stream, appending only chunks that
                // held characters.
                while ((charsRead = input.read(buffer)) >= 0) {
                    if (charsRead > 0) {
                        sb.append(buffer, 0, charsRead);
                    }
                }
            } finally {
                input.close();
            }
            responseText = sb.toString();
        } else {
            // A bit strange, probably the errorstream is null, but we may as
            // well treat as empty
            responseText = "";
        }

        // The error body is drained but not put in the exception. The exception carries the URL,
        // the status code and the status message.
        if (!httpSuccess) {
            throw new IOException("Error calling GlobalScan-NX: " + url + " - Response: " + responseCode + " ("
                    + conn.getResponseMessage() + ")");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SSO result: " + responseText);
        }
        return responseText;

    }

    /** Configure SSL connection parameters. */
    private static void setupSSLConnection(HttpURLConnection conn) {
        try {
            HttpsURLConnection sslConn = (HttpsURLConnection) conn;
            SSLContext sslctx = SSLContext.getInstance("SSL");
            sslctx.init(null,
                    new X509TrustManager[] {
                            new TrustAllTrustManager()
                    },
                    null);
            sslConn.setSSLSocketFactory(sslctx.getSocketFactory());
            sslConn.setHostnameVerifier(new TrustAllHostnameVerifier());
        } catch (Throwable t) {
            logger.error(
                    "Unable to setup SSL connection to switch off cert verification. Will try without. "
                            + t.getMessage(), t);
        }
    }

    protected static class TrustAllHostnameVerifier implements HostnameVerifier {
        public boolean verify(java.lang.String hostname, java.lang.String session) {
            return true;
        }
    };

    protected static class TrustAllTrustManager implements X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public boolean isClientTrusted(X509Certificate[] chain) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            return true;
        }
    };

}
