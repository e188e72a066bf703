/*
 * Spring component that reports each Web Print server's state from its status file in the hot
 * folder. getStatus runs readStatusFile on every file ending in "web-print-server.status" through
 * readAllFiles. readStatusFile reparses a file only when its modification time has moved past the
 * one cached for it, and otherwise returns the cached result. updateStatus turns the file's
 * properties into a WebPrintServerStatusFile; both caches are concurrent maps keyed by file name.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Web Print Server Status File Helper.
 *
 */
@Component
public class WebPrintServerStatusFileHelper extends WebPrintServerFileHelper {
  private static final Logger logger = LoggerFactory.getLogger(WebPrintServerStatusFileHelper.class);
  private static final String STATUS_FILE_NAME = "web-print-server.status";
  private static final String NOT_CONFIGURED_TEXT = "NOT_CONFIGURED";
  private static final String NOT_RUNNING_TEXT = "NOT_RUNNING";

  private static final String STATUS_KEY_STARTED = "server.started";
  private static final String STATUS_KEY_VERSION = "server.version";
  private static final String STATUS_KEY_CAPABILITY = "server.capability";
  private static final String STATUS_KEY_MACHINE = "server.machine";
  private static final String STATUS_KEY_LOG_FILE = "server.log-file";
  private static final String STATUS_KEY_STATUS = "server.status";
  private static final String STATUS_KEY_MIME_HANDLER_PREFIX = "handler.";

  /**
   * Keyed by file name, not server name; this class only adds or replaces entries, never removes
   * them.
   */
  private final Map<String, Long> serverStatusFileLastModTimes = new ConcurrentHashMap<>();
  private final Map<String, WebPrintServerStatusFile> cachedStatuses = new ConcurrentHashMap<>();

  private static final String STATUS_KEY_USE_ACROBAT = "pdf.usesacrobat";

  public Map<String, WebPrintServerStatusFile> getStatus(File hotFolder) {
    Map<String, WebPrintServerStatusFile> status = readAllFiles(hotFolder, STATUS_FILE_NAME, this::readStatusFile);
    logger.debug("Processed status files for {} web-print servers", status.size());
    return status;
  }

  /**
   * java.io.File reports 0 for a missing file or an I/O error, which gives an empty result. When a
   * reparse fails, the previous cached status is returned, or empty if the file has never been
   * read successfully.
   */
  private Optional<WebPrintServerStatusFile> readStatusFile(String serverName, File serverStatusFile) {
    logger.debug("Reading status file for server '{}': {}", serverName, serverStatusFile);
    Long lastMod = null;
    try { lastMod = serverStatusFile.lastModified(); } catch (Exception ignore) {}
    if ((lastMod != null) && (lastMod != 0)) {
      String fileName = serverStatusFile.getName();
      Long lastUpdateTime = serverStatusFileLastModTimes.get(fileName);
      // With a cached time of 1000, a file time of 1000 reuses the cache while 1500 reparses the
      // file.
      if (lastUpdateTime != null && lastMod <= lastUpdateTime) {
          // File hasn't been changed so no need to read it
          logger.debug("Using cached Web Print server status from status file (file mod time unchanged).");
      }
      else {
        WebPrintServerStatusFile newStatus = updateStatus(serverStatusFile);
        if(newStatus != null) {
          serverStatusFileLastModTimes.put(fileName, lastMod);
          cachedStatuses.put(fileName, newStatus);
        }
      }
      return Optional.ofNullable(cachedStatuses.get(fileName));
    } else {
      logger.error("Web Print server status file not found or could not be read.");
      return Optional.empty();
    }
  }

  /**
   * Returns null when readFile finds no terminated content after its retries.
   */
  private WebPrintServerStatusFile updateStatus(File serverStatusFile) {
      logger.debug("Updating Web Print server status from status file.");
      Properties properties = readFile(serverStatusFile);
      if (properties == null) {
          logger.error("Web Print server status file not found or could not be read.");
          return null;
      }

      long fileLastUpdated = serverStatusFile.lastModified();
      boolean running = true;
      boolean configured = true;
      Long startedTime = null;
      WebPrintMessage message = null;
      Set<String> mimeHandlerStatus = new HashSet<>();

      // Server start time
      String startedTimeString = properties.getProperty(STATUS_KEY_STARTED);
      if (startedTimeString != null) {
          try {
              startedTime = Long.valueOf(startedTimeString);
          } catch (NumberFormatException nfe) {
              logger.error("Web Print server started time was not valid: {}", startedTimeString);
          }
      }

      // Parse the server version and capability
      String version = properties.getProperty(STATUS_KEY_VERSION);
      // "0" or "-3" becomes 1, and a missing value makes parseInt(null) throw
      // NumberFormatException, which also gives 1.
      int capability;
      try {
          capability = Integer.parseInt(properties.getProperty(STATUS_KEY_CAPABILITY));
          // Assume a non positive capability is equivalent to 1
          if (capability < 1) {
              capability = 1;
          }
      } catch (NumberFormatException nfe) {
          // Missing or invalid capability defaults to 1
          capability = 1;
      }

      String machine = properties.getProperty(STATUS_KEY_MACHINE);
      String logFile = properties.getProperty(STATUS_KEY_LOG_FILE);

      // Parse startup status
      String startupStatus = properties.getProperty(STATUS_KEY_STATUS);
      // "OK..." gives a non-error message with no key, "NOT_RUNNING" clears running and
      // "NOT_CONFIGURED" clears configured, each leaving message null; any other text is parsed as
      // a message line. A missing status keeps running and configured true with a null message.
      if (startupStatus != null) {
          if (startupStatus.startsWith(OK_TEXT)) {
              message = new WebPrintMessage(null, false); // Non error message without any text
          } else if (startupStatus.startsWith(NOT_RUNNING_TEXT)) {
              running = false;
          } else if (startupStatus.startsWith(NOT_CONFIGURED_TEXT)) {
              configured = false;
          } else {
              message = parseMessageLine(startupStatus);
          }
      }

      // Add the MIME handlers to the set if appropriate.
      for (Map.Entry<Object, Object> e : properties.entrySet()) {
          // "handler.application/pdf=OK" adds "application/pdf" to the supported set; any other
          // non-blank value is only logged with the text after its last "UNAVAILABLE".
          String key = (String) e.getKey();
          String value = (String) e.getValue();
          if (key.startsWith(STATUS_KEY_MIME_HANDLER_PREFIX)) {
              String mimeType = StringUtils.substringAfter(key, STATUS_KEY_MIME_HANDLER_PREFIX);
              if (StringUtils.isBlank(mimeType) || StringUtils.isBlank(value)) {
                  logger.error("Invalid Web Print MIME handler status. Type: {}, status: {}", mimeType, value);
              } else if (value.startsWith(OK_TEXT)) {
                  mimeHandlerStatus.add(mimeType);
              } else {
                  String errorMessage = StringUtils.trimToEmpty(StringUtils.substringAfterLast(value, UNAVAILABLE_TEXT));
                  logger.debug("MIME handler {} not supported, reason : {}", mimeType, errorMessage);
              }
          }
      }

      // A missing key counts as true; any value other than "true", ignoring case, gives false.
      boolean usingAcrobat = Boolean.parseBoolean(properties.getProperty(STATUS_KEY_USE_ACROBAT, "true"));

      WebPrintServerStatusFile wpss = new WebPrintServerStatusFile(running, configured, startedTime, version, capability,
              machine, logFile, message, mimeHandlerStatus, usingAcrobat);
      logger.debug("Loaded web print status: {}. File last updated: {}", wpss, fileLastUpdated);
      return wpss;
  }
}
