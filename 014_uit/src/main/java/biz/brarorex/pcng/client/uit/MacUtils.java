/*
 * Holds macOS helpers. growlNotify posts a notification through a growlnotify program in the
 * working directory, and requestForeground asks the desktop to bring the application and a window
 * to the front. Both log their failures instead of throwing. growlNotify reports success only when
 * the program exits with zero and writes nothing to stderr.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.awt.Desktop;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MacUtils {
    /**
     * Passed to growlnotify as the notification name after -n.
     */
    private static final String CLIENT_APP_NAME = "PCClient";

    private static final Logger logger =
            LoggerFactory.getLogger(MacUtils.class);

    private MacUtils() {
    }

    /**
     * Invoke growlnotify if present on the local system to display a
     * notification with the given message.
     * 
     * @param msg
     *            The message for the notification
     * @return true if the message could be displayed on the local system using
     *         growlnotify
     */
    static boolean growlNotify(String msg) {
        try {
            // growlnotify --image <Mac application icon .icns file>
            // -n <notification name e.g application name> <title>
            // The notification text is written to its stdin.
            logger.debug("trying growl ...");
            // Runtime.exec splits this string on whitespace, so an application name containing
            // spaces reaches growlnotify as several arguments.
            Process growlNotify =
                    Runtime.getRuntime().exec(
                                    "./growlnotify --image client-icon.icns  -n "
                                                    +
                                                    CLIENT_APP_NAME + " " +
                                                    ApplicationInfo
                                                                    .getInstance()
                                                                    .getApplicationName());
            try (Writer output =
                            new OutputStreamWriter(
                                            growlNotify.getOutputStream(),
                                            StandardCharsets.UTF_8)) {
                output.write(msg);
            } catch (IOException e) {
                // If the message can't be written, the process is destroyed and the error is
                // rethrown to the outer catch, which returns false.
                growlNotify.destroy();
                throw e;
            }
            int bytes;
            try (Reader error =
                            new InputStreamReader(growlNotify.getErrorStream(),
                                            StandardCharsets.UTF_8)) {
                // A single read is enough: -1 means stderr was empty, and any character means
                // growlnotify printed something there.
                bytes = error.read();
            }
            logger.debug("growlnotify stderr read returned: {}", bytes);

            int exitValue = growlNotify.waitFor();
            growlNotify.getInputStream().close();
            logger.debug("growlnotify exit value: {}", exitValue);
            // Both conditions are needed. For example, exit value 0 with output on stderr still
            // returns false.
            boolean success = exitValue == 0 && bytes < 0;
            logger.debug("growlnotify success: {}", success);
            return success;
        } catch (IOException e) {
            logger.info("Error running growlnotify: {}", e.getMessage(), e);
        } catch (InterruptedException e) {
            logger.error("growlNotify waitFor interrupted", e);
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    static void requestForeground(Window window) {
        try {
            if (Desktop.isDesktopSupported()) {
                // The true argument asks for all of the application's windows. window.toFront
                // below runs whether or not Desktop is supported.
                Desktop.getDesktop().requestForeground(true);
            }
            window.toFront();
        } catch (RuntimeException e) {
            // Runtime errors, such as an unsupported desktop action, are logged rather than
            // thrown.
            logger.error("Error requesting MacOS foreground for window", e);
        }
    }
}
