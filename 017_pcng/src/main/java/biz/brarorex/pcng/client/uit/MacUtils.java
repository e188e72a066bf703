/*
 * Shows a desktop notification by running a growlnotify executable from the working directory,
 * with the client and application names as arguments and the message on standard input. It reports
 * success only on a zero exit code and an empty standard error; I/O failure or interruption
 * returns false.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MacUtils {
    private static final String CLIENT_APP_NAME = "PCClient";
    private static final Logger logger = LoggerFactory.getLogger(MacUtils.class);

    private MacUtils() {
    }

    /*
     * Returns true if growl succeeded in showing this notification otherwise false
     */
    static boolean growlNotify(String message) {
        try {
            logger.debug("trying growl ...");
            // exec splits this string on whitespace, so an application name containing spaces
            // becomes several arguments.
            Process growlNotify = Runtime.getRuntime().exec("./growlnotify --image client-icon.icns  -n "
                    + CLIENT_APP_NAME + " " + ApplicationInfo.getInstance().getApplicationName());
            // Send notification message to standard input
            try (Writer output = new OutputStreamWriter(growlNotify.getOutputStream(), StandardCharsets.UTF_8)) {
                // Closing the writer ends standard input, so growlnotify receives the complete
                // message before its exit is awaited.
                output.write(message);
            }
            // Read any messages from the standard error - return value < 0 means nothing was there
            int bytes;
            try (Reader error = new InputStreamReader(growlNotify.getErrorStream(), StandardCharsets.UTF_8)) {
                // Only one character is read: -1 means standard error closed empty, while any
                // character counts as failure.
                bytes = error.read();
            }
            logger.debug("growlnotify stderr read returned: " + bytes);
            int exitValue = growlNotify.waitFor();
            logger.debug("growlnotify exit value: " + exitValue);
            boolean success = exitValue == 0 && bytes < 0;
            logger.debug("growlnotify success: " + success);
            return success;
        } catch (IOException e) {
            logger.info("Error running growlnotify: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            logger.error("growlNotify waitFor interrupted", e);
            // Restores the interrupt flag so callers can still detect the interruption after false
            // is returned.
            Thread.currentThread().interrupt();
        }

        return false;
    }
}
