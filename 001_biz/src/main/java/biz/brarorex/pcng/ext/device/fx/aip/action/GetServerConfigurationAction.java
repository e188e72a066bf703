/*
 * Fetches a configuration document with an HTTP GET from the URL that the
 * CheckServerConnectionAction base provides, using its timeout and proxy settings. A body is
 * parsed into Properties with XCPUtils.parseConfigResponse. The application-server base URL is
 * added to those properties. They are then handed to the plugin registry and posted to a local web
 * server. The returned map holds result and msg, and success is decided first by the HTTP status
 * and then by the parse and notify steps.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPluginRegistry;
import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.ActionException;

import org.json.simple.parser.ParseException;

class GetServerConfigurationAction extends CheckServerConnectionAction {

    public final static Logger logger = LoggerFactory.getLogger(GetServerConfigurationAction.class.getName());

    public final static String TYPE = "getServerConfiguration";

    /**
     * The base constructor gets the fixed type "checkServerConnection", not the type passed in,
     * together with args.
     */
    public GetServerConfigurationAction(String type, Map args) throws ActionException {
        super("checkServerConnection", args);
    }

    @Override
    public Map execute() throws ActionException {
        logger.info("Get configuration from URL: " + getUrl() + ", HTTP Proxy: " + HTTP_PROXY + ", HTTPS Proxy: " + HTTPS_PROXY);
        boolean success = false;
        String msg = "";

        String contentType = null;
        String response = null;
        try {
            HttpURLConnection urlConn = (HttpURLConnection) getUrl().openConnection();
            urlConn.setRequestMethod("GET");
            // A negative timeout keeps the connection's defaults, while zero is passed through,
            // which HttpURLConnection treats as no timeout.
            if (getTimeout() >= 0) {
                urlConn.setConnectTimeout(getTimeout());
                urlConn.setReadTimeout(getTimeout());
            }
            urlConn.connect();
            try {
                msg = "HTTP status: " + urlConn.getResponseCode() + " " + urlConn.getResponseMessage();
                // Example: status 302 counts as success and 404 does not. For status 400 or above,
                // getInputStream throws IOException, so the catch below replaces msg and no body
                // is parsed.
                success = urlConn.getResponseCode() >= 200 && urlConn.getResponseCode() < 400;
                contentType = urlConn.getContentType();
                response = XCPUtils.trimNonAscii(XCPUtils.getString(urlConn.getInputStream()));
            } finally {
                // Runs even when reading the body throws, so the connection is released on every
                // path out of the inner try.
                urlConn.disconnect();
            }
        } catch (IOException ex) {
            // An IOException here leaves response null, so the parse and notify step below is
            // skipped.
            logger.severe("Failed to get server config: " + ex);
            msg = ex.getLocalizedMessage();
        }
        
        // The parse and notify steps run only when a body was read. A failed parse or notify sets
        // success to false.
        if (response != null) {
            try {
                Properties properties = XCPUtils.parseConfigResponse(contentType, response);
                // The application server base is the config URL without its last path segment.
                String baseURL = getUrl().toExternalForm();
                properties.put("plugin.application-server",
                        baseURL.substring(0, baseURL.lastIndexOf('/')));
                notifyPluginProperties(properties);
                // A body that parses and is delivered to both receivers marks success, whatever
                // the status check set.
                success = true;
            } catch (ParseException ex) {
                logger.severe("Failed to parse server config: " + ex);
                success = false;
                msg = ex.getLocalizedMessage();
            } catch (IOException ex) {
                logger.severe("Failed to notify server config: " + ex);
                success = false;
                msg = ex.getLocalizedMessage();
            }
        }

        logger.info("Operation result: " + (success ? "success" : "failure") + ", " + msg);

        Map ret = new HashMap();
        ret.put("result", Boolean.toString(success));
        ret.put("msg", msg);
        return ret;
    }

    /**
     * Delivers properties in two steps: first to the plugin registry, then as an HTTP POST. The
     * POST is made only after the registry call returns. An IOException from the POST reaches
     * execute as a notify failure, even though the registry has already been given the properties.
     */
    static void notifyPluginProperties(Properties properties) throws IOException {
        // Pass the props to the plugin
        XCPPluginRegistry.getInstance().notifyPluginConfig(properties);

        // Also post the props to the local web server
        String url = "http://localhost:" + String.valueOf(8081) + "/config";
        // Targets the fixed address localhost port 8081, path /config.
        XCPUtils.httpPost(new URL(url), properties);
    }
}
