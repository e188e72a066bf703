/*
 * Shared reading of the files Web Print servers write into a hot folder. readFile loads
 * "key=value" lines and accepts the content only when the file's last line is the "#END"
 * terminator, retrying while it is not. parseMessageLine turns a STATUS or ERROR line into a
 * WebPrintMessage. readAllFiles applies a reader to every file with a given suffix and keys the
 * results by the server name taken from the file name.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.domain.webprint.WebPrintMessage;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web Print Server File Helper.
 *
 */
public class WebPrintServerFileHelper {

  private static final Logger logger = LoggerFactory.getLogger(WebPrintServerFileHelper.class);

  private static final String MESSAGE_STATUS = "STATUS";
  private static final String MESSAGE_STATUS_RAW = "STATUS-RAW";
  private static final String MESSAGE_ERROR = "ERROR";
  private static final String MESSAGE_ERROR_RAW = "ERROR-RAW";

  /**
   * Last line of a fully written file; readers treat content without it as incomplete.
   */
  static final String FILE_TERMINATOR = "#END";
  static final String OK_TEXT = "OK";
  static final String UNAVAILABLE_TEXT = "UNAVAILABLE";

  /**
   * Server name given to a file named exactly as the suffix, with no server prefix.
   */
  public static final String LEGACY_WEB_PRINT_SERVICE_NAME = "web print server running as a service";
  public static final String MODERN_WEB_PRINT_SERVICE_NAME = "pc-web-print-service";

  /**
   * Tries up to three times, sleeping 500 ms after each attempt that lacks the terminator, and
   * returns null if none succeeds. "a=b=c" loads as key "a" with value "b=c"; a line with no "="
   * loads as that whole line with an empty value. The same Properties object is reused, so keys
   * from an incomplete earlier attempt remain after a later successful one.
   */
  Properties readFile(File file) {
    Properties properties = new Properties();
    int attempts = 3;
    boolean readSuccess;
    do {
      readSuccess = false;
      try (BufferedReader in = new BufferedReader(new FileReader(file))) {
        String line;
        String lastLine = null;
        while ((line = in.readLine()) != null) {
          String key = StringUtils.substringBefore(line, "=");
          String value = StringUtils.substringAfter(line, "=");
          if (!FILE_TERMINATOR.equals(key)) {
            properties.setProperty(key, value);
          }
          lastLine = line;
        }
        if (lastLine != null && lastLine.equals(FILE_TERMINATOR)) {
          readSuccess = true;
        }
      } catch (FileNotFoundException fnfe) {
        logger.debug("Could not find Web Print server file at: '{}", file.getAbsolutePath());
        // A missing file ends the retries at once, though the finally block still sleeps 500 ms
        // first.
        break;
      } catch (IOException ioe) {
        logger.debug("Error reading the Web Print server status file. Keeping existing status.", ioe);
      } finally {
        if (!readSuccess) {
          Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        }
      }
    } while (!readSuccess && --attempts > 0);

    return readSuccess ? properties : null;
  }

  /**
   * Parse a message line.
   *
   * @param line to parse
   * @return {@link WebPrintMessage} containing the parsed object.
   */
  WebPrintMessage parseMessageLine(String line) {
    boolean raw = false;
    boolean error = false;
    String messageAndArgs;
    // The RAW prefixes must be tested before STATUS and ERROR, which are their prefixes;
    // "ERROR-RAW disk full" gives the raw error text "disk full".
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
      // Unrecognised lines are treated as non-error raw messages
      logger.error("Unrecognised message: '{}'. Treating as a raw status message.", line);
      messageAndArgs = StringUtils.trimToEmpty(line);
      raw = true;
    }

    WebPrintMessage msg;
    if (raw) {
      msg = new WebPrintMessage(messageAndArgs, error);
    } else {
      // "STATUS\tjob.done\t3\tA4" gives key "job.done" with arguments ["3", "A4"]; a line without
      // arguments yields an empty array, which becomes null.
      String key = StringUtils.substringBefore(messageAndArgs, "\t");
      String[] args = StringUtils.split(StringUtils.substringAfter(messageAndArgs, "\t"), "\t");
      if (args.length == 0) {
        args = null;
      }
      msg = new WebPrintMessage(key, args, error);
    }
    return msg;
  }

  <T> Map<String, T> readAllFiles(File hotFolder, String fileNameSuffix, BiFunction<String, File, Optional<T>> fileReader) {
    // listFiles returns null when the folder cannot be listed, which produces an empty map; files
    // for which the reader returns an empty Optional are left out.
    return Optional.ofNullable(hotFolder.listFiles((dir, name) -> name.endsWith(fileNameSuffix)))
        .stream().flatMap(Arrays::stream)
        .map(f -> {
          String serverName = serverNameFromFileName(fileNameSuffix, f.getName());
          return Maps.<String, Optional<T>>immutableEntry(serverName, fileReader.apply(serverName, f));
        })
        .filter(e -> e.getValue().isPresent())
        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get()));
  }

  private String serverNameFromFileName(String fileNameSuffix, String fileName) {
    // With suffix "web-print-server.status", "srv1.web-print-server.status" gives "srv1", and a
    // file named just "web-print-server.status" gives the legacy name.
    return fileName.contains("." + fileNameSuffix)
        ? StringUtils.substringBefore(fileName, "." + fileNameSuffix)
        : LEGACY_WEB_PRINT_SERVICE_NAME;
  }
}
