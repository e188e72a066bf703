/*
 * Refreshes one print job's status from its "<uid>.status" file in the hot folder. The job's
 * stored last-action time acts as a guard: the file is read only when its modification time is
 * newer, and that time is saved before reading. Each line becomes a message through
 * parseMessageLine, and the job's status and message list are then replaced together.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebPrintServerJobStatusFileHelper extends WebPrintServerFileHelper {
    private static final Log logger = LogFactory.getLog(WebPrintServerJobStatusFileHelper.class);

    private static final String STATUS_FILE_EXTENSION = "status";

    public WebPrintServerJobStatusFileHelper() {

    }

    public void updateStatus(File hotFolder, WebPrintJobData webPrintJobData) {
        File statusFile = new File(hotFolder, webPrintJobData.getWebPrintUID() + "." + STATUS_FILE_EXTENSION);

        if (!statusFile.exists()) {
            logger.debug("Couldn't find or read the Web Print job status file: " + statusFile.getAbsolutePath() + ". No update will take place.  File does not exist.");

            return;
        } else if (!statusFile.canRead()) {
            logger.debug("Couldn't find or read the Web Print job status file: " + statusFile.getAbsolutePath() + ". No update will take place.  File is not readable.");

            return;
        } else if (statusFile.lastModified() <= webPrintJobData.getLastWebPrintServerActionTime()) {
            logger.debug("Not re-reading Web Print job status file as modification time hasn't changed.");

            return;
        }

        webPrintJobData.setLastWebPrintServerActionTime(statusFile.lastModified());

        if (logger.isDebugEnabled()) {
            logger.debug("Reading job status file: " + statusFile.getAbsolutePath());
        }

        // All lines are buffered first, so a read error returns before the job's status and
        // messages are touched.
        BufferedReader in = null;
        List<String> lines = new ArrayList<String>();
        try {
            in = new BufferedReader(new FileReader(statusFile));

            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (FileNotFoundException fnfe) {
            logger.debug("Could not find the Web Print job status file at: '" + statusFile.getAbsolutePath() + ". Web Print server may not have started rendering yet.");
            return;
        } catch (IOException fnfe) {
            logger.debug("Error reading Web Print job status file. Status will not be updated.");
            return;
        } finally {
            IOUtils.closeQuietly(in);
        }

        List<WebPrintMessage> messages = new ArrayList<WebPrintMessage>();

        boolean complete = false;
        for (String line : lines) {
            // The terminator line is not a message; seeing it anywhere in the file marks the file
            // complete.
            if (line.equals(FILE_TERMINATOR)) {
                complete = true;
            } else {
                messages.add(parseMessageLine(line));
            }
        }

        // A job becomes Errored, and is marked processed, only when the file is complete and its
        // last message is an error. For example, a status line, then an error line, then the
        // terminator gives Errored, while the same two lines without the terminator stay
        // Rendering.
        WebPrintJobData.WebPrintJobStatus newStatus = WebPrintJobData.WebPrintJobStatus.Rendering;
        if (complete && !messages.isEmpty() && messages.get(messages.size() - 1).isError()) {
            newStatus = WebPrintJobData.WebPrintJobStatus.Errored;
            webPrintJobData.setProcessed(true);
        }

        webPrintJobData.setStatus(newStatus);
        webPrintJobData.setStatusMessages(messages);

        if (logger.isDebugEnabled()) {
            logger.debug("Updated job status: " + webPrintJobData);
        }
    }

}
