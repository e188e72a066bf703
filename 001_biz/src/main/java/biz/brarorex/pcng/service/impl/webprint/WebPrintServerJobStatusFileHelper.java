/*
 * Updates one Web Print job from its "<UID>.status" file in the hot folder. Each line except the
 * "#END" terminator becomes a message through the inherited parseMessageLine, and whether the
 * terminator appears and what the last message is decide the job's new status.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintJobData;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web Print Server Job status File Helper.
 *
 */
public class WebPrintServerJobStatusFileHelper extends WebPrintServerFileHelper {
  private static final Logger logger = LoggerFactory.getLogger(WebPrintServerJobStatusFileHelper.class);
  private static final String STATUS_FILE_EXTENSION = "status";

  /**
   * Synchronized on the helper instance, so status updates for different jobs run one at a time; a
   * missing or unreadable file leaves the job unchanged.
   */
  public synchronized void updateStatusFromFile(File hotFolder, WebPrintJobData webPrintJobData) {
    File statusFile = new File(hotFolder, webPrintJobData.getWebPrintUID() + "." + STATUS_FILE_EXTENSION);
    if (!statusFile.exists()) {
      logger.debug("Couldn't find or read the Web Print job status file`: {}. No update will take place.  File does not exist.", statusFile.getAbsolutePath());
      return;
    }
    else if(!statusFile.canRead()){
      logger.debug("Couldn't find or read the Web Print job status file: {}. No update will take place.  File is not readable.", statusFile.getAbsolutePath());
      return;
    }
    // The modification time is recorded before reading, so it is kept even when the read below
    // fails.
    webPrintJobData.setLoadedStatusFileTime(statusFile.lastModified());  // caching last modified time
    logger.debug("Reading job status file: {}", statusFile.getAbsolutePath());
    List<String> lines = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new FileReader(statusFile))) {
      String line;
      while ((line = in.readLine()) != null) {
        lines.add(line);
      }
    } catch (FileNotFoundException fnfe) {
      logger.debug("Could not find the Web Print job status file at: '{}. Web Print server may not have started rendering yet.", statusFile.getAbsolutePath());
      return;
    } catch (IOException ioe) {
      logger.debug("Error reading Web Print job status file. Status will not be updated.");
      return;
    }

    // Messages keep file order, and the terminator is left out wherever it appears.
    List<WebPrintMessage> messages = new ArrayList<>();
    boolean complete = false;
    for (String line : lines) {
      if (line.equals(FILE_TERMINATOR)) {
        complete = true;
      } else {
        messages.add(parseMessageLine(line));
      }
    }

    // Without the terminator the job stays Rendering; with it, a last message that is an error
    // gives Errored, otherwise PDF conversion gives Converted and other jobs remain Rendering. For
    // example "STATUS\tx", "ERROR\ty", "#END" gives Errored.
    WebPrintJobData.WebPrintJobStatus newStatus = WebPrintJobData.WebPrintJobStatus.Rendering;
    if (complete) {
      // End of file. Determine the status
      if (!messages.isEmpty() && messages.getLast().isError()) {
        newStatus = WebPrintJobData.WebPrintJobStatus.Errored;
        webPrintJobData.setProcessed(true);  // job errored so set processed to true
      } else if (webPrintJobData.isConvertToPdf()) {
        newStatus = WebPrintJobData.WebPrintJobStatus.Converted;
      }
    }
    // Called even when the status stays Rendering, so the job always receives the latest message
    // list.
    webPrintJobData.updateStatus(newStatus, messages);
    logger.debug("After job status update: {}", webPrintJobData);
  }
}
