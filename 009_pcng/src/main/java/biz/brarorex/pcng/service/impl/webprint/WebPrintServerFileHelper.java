/*
 * Base class for reading the plain-text files the Web Print server leaves in a hot folder.
 * readFile turns "key=value" lines into Properties and counts a file as complete only when its
 * last line is the terminator. parseMessageLine turns one status or error line into a
 * WebPrintMessage. The activity, job status and server status helpers extend it and call both.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPrintServerFileHelper {

    private static final Log logger = LogFactory.getLog(WebPrintServerFileHelper.class);

    protected static final String MESSAGE_STATUS = "STATUS";
    protected static final String MESSAGE_STATUS_RAW = "STATUS-RAW";
    protected static final String MESSAGE_ERROR = "ERROR";
    protected static final String MESSAGE_ERROR_RAW = "ERROR-RAW";

    protected static final String FILE_TERMINATOR = "#END";

    protected static final String OK_TEXT = "OK";
    protected static final String UNAVAILABLE_TEXT = "UNAVAILABLE";

    /**
     * Tries up to three times, sleeping 500 ms after each attempt that did not succeed, so a file
     * still being written can be read once complete. A missing file ends the loop at once. Returns
     * null unless the terminator was seen.
     */
    protected Properties readFile(File file) {
        BufferedReader in = null;
        Properties properties = new Properties();

        int attempts = 3;
        boolean readSuccess = false;

        do {
            try {
                in = new BufferedReader(new FileReader(file));

                String line;
                String lastLine = null;

                while ((line = in.readLine()) != null) {
                    // Splits at the first "=": "a=b=c" gives key "a" and value "b=c". A line with
                    // no "=" becomes a key with an empty value.
                    String key = StringUtils.substringBefore(line, "=");
                    String value = StringUtils.substringAfter(line, "=");
                    if (!FILE_TERMINATOR.equals(key)) {
                        properties.setProperty(key, value);
                    }

                    lastLine = line;
                }

                // Only a final line of exactly "#END" marks success. A terminator followed by more
                // lines does not count.
                if ((lastLine != null) && lastLine.equals(FILE_TERMINATOR)) {
                    readSuccess = true;
                }

            } catch (FileNotFoundException fnfe) {
                logger.debug("Could not find Web Print server file at: '" + file.getAbsolutePath());
                break;
            } catch (IOException ioe) {
                logger.debug("Error reading the Web Print server status file. Keeping existing status.", ioe);
            } finally {
                IOUtils.closeQuietly(in);
                if (!readSuccess) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } while (!readSuccess & (--attempts > 0));

        return readSuccess ? properties : null;
    }

    protected WebPrintMessage parseMessageLine(String line) {
        boolean raw = false;
        boolean error = false;
        String messageAndArgs;

        // STATUS-RAW and ERROR-RAW are tested before STATUS and ERROR because they share those
        // prefixes. Otherwise "STATUS-RAW x" would match STATUS and leave the text "-RAW x".
        if (line.startsWith(MESSAGE_STATUS_RAW)) {
            messageAndArgs = StringUtils.trimToEmpty(StringUtils.substringAfter(line, MESSAGE_STATUS_RAW));
            raw = true;
        } else if (line.startsWith(MESSAGE_STATUS)) {
            messageAndArgs = StringUtils.trimToEmpty(StringUtils.substringAfter(line, MESSAGE_STATUS));
        } else if (line.startsWith(MESSAGE_ERROR_RAW)) {
            messageAndArgs = StringUtils.trimToEmpty(StringUtils.substringAfter(line, MESSAGE_ERROR_RAW));
            raw = true;
            error = true;
        } else if (line.startsWith(MESSAGE_ERROR)) {
            messageAndArgs = StringUtils.trimToEmpty(StringUtils.substringAfter(line, MESSAGE_ERROR));
            error = true;
        } else {
            logger.error("Unrecognised message: '" + line + "'. Treating as a raw status message.");
            messageAndArgs = StringUtils.trimToEmpty(line);
            raw = true;
        }

        WebPrintMessage msg;
        if (raw) {
            msg = new WebPrintMessage(messageAndArgs, error);
        } else {
            // Non-raw text is a key followed by tab-separated arguments. For example,
            // "STATUS\tkey\ta\tb" trims to "key\ta\tb", giving key "key" and args [a, b]. Empty
            // tokens from adjacent tabs are dropped, and when there are no arguments args becomes
            // null.
            String key = StringUtils.substringBefore(messageAndArgs, "\t");
            String[] args = StringUtils.split(StringUtils.substringAfter(messageAndArgs, "\t"), "\t");

            if (args.length == 0) {
                args = null;
            }
            msg = new WebPrintMessage(key, args, error);
        }

        return msg;
    }

}
