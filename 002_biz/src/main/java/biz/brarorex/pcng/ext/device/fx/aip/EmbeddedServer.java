/*
 * Serves a small HTTP interface for the plugin, built on NanoHTTPD, which is bound to the given
 * address and port with the current directory as its root. serve dispatches on method and URI
 * suffix. A GET ending in /log returns the plugin log, any other GET gets a home page linking to
 * the log, a POST ending in /config passes the request parameters to the plugin's
 * notifyPluginConfig, and everything else gets a 400 page. Each request is logged with the plugin
 * descriptor's id.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Logger;

public class EmbeddedServer extends NanoHTTPD {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedServer.class.getName());

    /**
     * Supplies the id that prefixes each log line, receives uploaded config, and selects which log
     * is served.
     */
    final XCPPlugin _plugin;

    public static final int DEFAULT_PORT = 8080;
    public static final String URL_DEVICE_LOG = "/log";
    public static final String URL_DEVICE_CONFIG = "/config";

    public EmbeddedServer(InetAddress bindAddr, int port, XCPPlugin plugin) throws IOException {
        super(bindAddr, port, new File("."));
        _plugin = plugin;
        // A null bind address appears as "localhost" in this message.
        logger.info(_plugin.getDescriptor().getId() + ": Started embedded server on "
                + (bindAddr == null ? "localhost" : bindAddr.toString()) + ", port: " + port);
    }

    public Response serve(String uri, String method, Properties header, Properties params, Properties files) {
        
        logger.info(_plugin.getDescriptor().getId() + ": " + method + " '" + uri + "'");

        if ("GET".equals(method)) {
            // The match is on the suffix, so "/x/log" is handled the same way as "/log".
            if (uri.endsWith(URL_DEVICE_LOG)) {
                // A missing parameter becomes the string "null", which parses as false; only
                // "true", in any letter case, turns download on.
                boolean download = Boolean.valueOf(String.valueOf(params.get("download"))).booleanValue();
                return getPluginLog(download, 0);
            }
            // home
            return homePage();
        } else if ("POST".equals(method)) {
            if (uri.endsWith(URL_DEVICE_CONFIG)) {
                // The parameters are passed on unchanged, and the reply is a 200 with an empty
                // body.
                return configUpload(params);
            }
        }

        // A POST to any other path, and any method other than GET or POST, ends here.
        return notHandled();
    }

    Response configUpload(Properties params) {
    	_plugin.notifyPluginConfig(params);
    	return new Response("200 OK", "text/html", "");
    }

    Response homePage() {
    	StringBuilder sb = new StringBuilder(200);
    	sb.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">");
    	sb.append("<html><head><title>PaperCut MF</title></head><body>");
    	
    	sb.append("<h1>Embedded Services:</h1>"
    	    + "<table>"
    	      + "<tr>"
    	      + "<td><a href=\"" + URL_DEVICE_LOG + "\">View Log</a></td>"
    	      + "<td><a href=\"" + URL_DEVICE_LOG + "?download=true\">Download Log</a></td>"
    	      + "</tr>"
    	   + "</table>");

    	sb.append("</body></html>");
		return new Response("200 OK", "text/html", sb.toString());
	}

    Response notHandled() {
    	StringBuilder nh = new StringBuilder(100);

		nh.append("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n");
		nh.append("<html>\n<head>\n");
		nh.append("   <title>");
		nh.append("400 Bad Request");
		nh.append("</title>\n</head>\n<body>\n");
		nh.append("   <h1>");
		nh.append("Bad Request");
		nh.append("</h1>\n");
		nh.append("   <p>");
		nh.append("Your browser sent a request that this server could not understand.");
		nh.append("<p>\n");
		nh.append("</body>\n</html>");
		
		return new Response("400 Bad Request", "text/html", nh.toString());
	}

    Response getPluginLog(boolean download, int maxLines) {
        // force log flush
        try {
            LoggerFactory.restart(logger.getName());
        } catch (Exception ex) {
            // A failed restart is only logged, and the log is still read and returned.
            logger.severe("Unable to restart log handlers for log collection: " + ex);
        }
        Response rsp = new Response("200 OK", "text/plain", LoggerFactory.getPluginLog(_plugin, maxLines));
        rsp.addHeader("Content-Type", "text/plain");
        if (download) {
            // The "attachment" disposition makes a browser save the log instead of showing it; the
            // home page's "Download Log" link sets download=true to request this.
            rsp.addHeader("Content-Disposition", "attachment");
        }
        return rsp;
    }

}
