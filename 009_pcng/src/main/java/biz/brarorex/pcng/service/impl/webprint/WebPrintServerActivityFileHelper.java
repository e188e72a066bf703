/*
 * Reads the Web Print server's activity file from a hot folder into a WebPrintServerActivityFile.
 * It uses the shared line reader and message parser of WebPrintServerFileHelper. Unlike the status
 * helper it keeps no cache, so each call rereads the file.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPrintServerActivityFileHelper extends WebPrintServerFileHelper {
    private static final Log logger = LogFactory.getLog(WebPrintServerActivityFileHelper.class);

    private static final String ACTIVITY_FILE_NAME = "web-print-server.activity";

    private static final String ACTIVITY_KEY_LAST_ACTIVITY = "last-activity";
    private static final String ACTIVITY_KEY_STATUS = "status";

    public WebPrintServerActivityFileHelper() {

    }

    /**
     * Returns null when the file is missing or never ends with the terminator line after the
     * retries in readFile. Otherwise it returns an object whose fields may each be null.
     */
    public WebPrintServerActivityFile getStatus(File hotFolder) {
        File serverActivityFile = new File(hotFolder, ACTIVITY_FILE_NAME);

        logger.debug("Updating Web Print server status from activity file.");

        Properties properties = readFile(serverActivityFile);

        if (properties == null) {
            logger.debug("Web Print server activity file not found or could not be read.");
            return null;
        }

        long fileLastUpdated = serverActivityFile.lastModified();

        Long lastActivityTime = null;
        WebPrintMessage message = null;

        String lastActivityTimeString = properties.getProperty(ACTIVITY_KEY_LAST_ACTIVITY);
        if (lastActivityTimeString != null) {
            try {
                // A value such as "12345" parses. Anything else is logged and leaves the time
                // null, so one bad key does not discard the status message.
                lastActivityTime = Long.valueOf(lastActivityTimeString);
            } catch (NumberFormatException nfe) {
                logger.error("Web Print server started time was not valid: " + lastActivityTimeString);
            }
        }

        String activityStatus = properties.getProperty(ACTIVITY_KEY_STATUS);
        if (activityStatus != null) {
            message = parseMessageLine(activityStatus);
        }

        WebPrintServerActivityFile wpsa = new WebPrintServerActivityFile(lastActivityTime, message);

        if (logger.isDebugEnabled()) {
            logger.debug("Loaded web print server activity: " + wpsa + ".  File last modified: " + fileLastUpdated);
        }

        return wpsa;
    }

}
