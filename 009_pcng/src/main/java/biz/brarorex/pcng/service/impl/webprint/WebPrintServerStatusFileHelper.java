/*
 * Loads the server status file from a hot folder and caches the result by the file's modification
 * time, so repeated polls reread it only after it changes. Parsing goes through readFile. The
 * server.status line then sets the running, configured and message fields, and every key starting
 * with "handler." becomes an entry in the MIME handler map.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPrintServerStatusFileHelper extends WebPrintServerFileHelper {
    private static final Log logger = LogFactory.getLog(WebPrintServerStatusFileHelper.class);

    private static final String STATUS_FILE_NAME = "web-print-server.status";

    private static final String NOT_CONFIGURED_TEXT = "NOT_CONFIGURED";
    private static final String NOT_RUNNING_TEXT = "NOT_RUNNING";

    private static final String STATUS_KEY_STARTED = "server.started";
    private static final String STATUS_KEY_VERSION = "server.version";
    private static final String STATUS_KEY_MACHINE = "server.machine";
    private static final String STATUS_KEY_LOG_FILE = "server.log-file";
    private static final String STATUS_KEY_STATUS = "server.status";
    private static final String STATUS_KEY_MIME_HANDLER_PREFIX = "handler.";

    /**
     * Both fields are read and written only inside the synchronized getStatus, which keeps the
     * stored time and the cached result in step.
     */
    private volatile long _serverStatusFileLastModTime = 0L;
    private volatile WebPrintServerStatusFile _cachedStatus;

    public WebPrintServerStatusFileHelper() {

    }

    public synchronized WebPrintServerStatusFile getStatus(File hotFolder) {
        File serverStatusFile = new File(hotFolder, STATUS_FILE_NAME);

        Long lastMod = null;

        try {
            // File.lastModified returns 0 for a missing or unreadable file, which the check below
            // treats as a failure.
            lastMod = serverStatusFile.lastModified();
        } catch (Exception e) {
        }

        if ((lastMod == null) || (lastMod == 0)) {
            logger.error("Web Print server status file not found or could not be read.");
            return null;
        }

        WebPrintServerStatusFile status;
        // Only a strictly newer time triggers a reread. For example, a stored time of 1000 with a
        // file time of 1000 returns the cached status, while a file time of 1500 rereads the file
        // and stores 1500.
        if (lastMod > _serverStatusFileLastModTime) {
            _serverStatusFileLastModTime = lastMod;
            status = updateStatus(serverStatusFile);
            _cachedStatus = status;
        } else {
            logger.debug("Using cached Web Print server status from status file (file mod time unchanged).");
            status = _cachedStatus;
        }

        return status;
    }

    private WebPrintServerStatusFile updateStatus(File serverStatusFile) {
        logger.debug("Updating Web Print server status from status file.");

        Properties properties = readFile(serverStatusFile);

        if (properties == null) {
            logger.error("Web Print server status file not found or could not be read.");
            return null;
        }

        long fileLastUpdated = serverStatusFile.lastModified();

        // Both start true. The status prefixes are tested in order and only the first match
        // applies, so at most one of them can be cleared.
        boolean running = true;
        boolean configured = true;
        Long startedTime = null;
        WebPrintMessage message = null;
        Map<String, String> mimeHandlerStatus = new HashMap<String, String>();

        String startedTimeString = properties.getProperty(STATUS_KEY_STARTED);
        if (startedTimeString != null) {
            try {
                startedTime = Long.valueOf(startedTimeString);
            } catch (NumberFormatException nfe) {
                logger.error("Web Print server started time was not valid: " + startedTimeString);
            }
        }

        String version = properties.getProperty(STATUS_KEY_VERSION);
        String machine = properties.getProperty(STATUS_KEY_MACHINE);
        String logFile = properties.getProperty(STATUS_KEY_LOG_FILE);
        String startupStatus = properties.getProperty(STATUS_KEY_STATUS);
        if (startupStatus != null) {
            // An OK status yields a non-error message with a null key. NOT_RUNNING and
            // NOT_CONFIGURED leave the message null, and any other text is parsed as a STATUS or
            // ERROR line.
            if (startupStatus.startsWith(OK_TEXT)) {
                message = new WebPrintMessage(null, false);
            } else if (startupStatus.startsWith(NOT_RUNNING_TEXT)) {
                running = false;
            } else if (startupStatus.startsWith(NOT_CONFIGURED_TEXT)) {
                configured = false;
            } else {
                message = parseMessageLine(startupStatus);
            }
        }

        Iterator<Map.Entry<Object, Object>> i = properties.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Object, Object> e = i.next();

            String key = (String) e.getKey();
            String value = (String) e.getValue();

            if (!key.startsWith(STATUS_KEY_MIME_HANDLER_PREFIX)) {
                continue;
            }

            // For example, "handler.pdf=OK" stores pdf with null, and "handler.pdf=UNAVAILABLE
            // missing viewer" stores pdf with "missing viewer".
            String mimeType = StringUtils.substringAfter(key, STATUS_KEY_MIME_HANDLER_PREFIX);

            if (StringUtils.isBlank(mimeType) || StringUtils.isBlank(value)) {
                logger.error("Invalid Web Print MIME handler status. Type: " + mimeType + ", status: " + value);
                continue;
            }

            if (value.startsWith(OK_TEXT)) {
                mimeHandlerStatus.put(mimeType, null);
            } else {
                // Takes the text after the last UNAVAILABLE. A value without that word, or with
                // nothing after it, stores an empty string, which still marks the handler as not
                // OK.
                String errorMessage = StringUtils.trimToEmpty(StringUtils.substringAfterLast(value, UNAVAILABLE_TEXT));
                mimeHandlerStatus.put(mimeType, errorMessage);
            }
        }
        // Wrapped as unmodifiable because the result is cached and handed out on later calls.
        mimeHandlerStatus = Collections.unmodifiableMap(mimeHandlerStatus);

        WebPrintServerStatusFile wpss = new WebPrintServerStatusFile(running, configured, startedTime, version,
                machine, logFile, message, mimeHandlerStatus);

        if (logger.isDebugEnabled()) {
            logger.debug("Loaded web print status: " + wpss + ". File last updated: " + fileLastUpdated);
        }

        return wpss;
    }

}
