package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class MacUtils {

    private MacUtils() {
        // entire class is Utility only
    }

    private static final Log logger = LogFactory.getLog(MacUtils.class);

    private static final String CLIENT_APP_NAME = "PCClient";


    /**
     * Shows text via the growlnotify tool in the working directory; true only on exit code 0 with
     * no stderr output, false on any I/O error or interruption.
     */
    static boolean growlNotify(final String text) {
        try {
            logger.debug("trying growl ...");

            // The "-n" argument denotes which preference section Growl will apply
            // to these notifications in its preferences GUI.
            // The notification text itself is written to the process's stdin.
            Process growlNotifyProc = Runtime.getRuntime().exec(
                    "./growlnotify --image client-icon.icns  -n "
                    + CLIENT_APP_NAME + " " + ApplicationInfo.getInstance().getApplicationName()
            );


            // Closing the writer closes the tool's stdin and ends its input; this must come before
            // the stderr read and waitFor, which could otherwise wait on a tool still expecting
            // text.
            try (Writer out =
                    new OutputStreamWriter(growlNotifyProc.getOutputStream(), StandardCharsets.UTF_8)) {
                out.write(text);
            } catch (IOException e) {
                growlNotifyProc.destroy();
                throw e;
            }

            // A single read tells whether growlnotify wrote anything to stderr
            // (-1 means the stream ended without any output).
            int num;
            try (Reader error = new InputStreamReader(growlNotifyProc.getErrorStream(), StandardCharsets.UTF_8)) {
                // Blocks until the tool writes to stderr or closes it.
                num = error.read();
            }

            logger.debug("growlnotify stderr read returned: " + num);

            int exitValue = growlNotifyProc.waitFor();
            growlNotifyProc.getInputStream().close();

            logger.debug("growlnotify exit value: " + exitValue);

            // success means a zero exit code and nothing written to the standard error

            final boolean errorStreamUnusedAndNoException = exitValue == 0 && num < 0;

            logger.debug("growlnotify success: " + errorStreamUnusedAndNoException);

            return errorStreamUnusedAndNoException;
        } catch (IOException e) {
            logger.info("Error running growlnotify: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            logger.error("growlNotify waitFor interrupted", e);
            Thread.currentThread().interrupt();
        }

        return false;
    }


}
