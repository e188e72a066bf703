/*
 * Takes the log lines that the device plugin posts as JSON and appends them as UTF-8 to a
 * papercut.log file in the temp directory for that device. The work runs inside withDevice. It
 * resolves the file path from the printer name. If the file has already grown past 1 MiB, it
 * shifts the numbered backups up by one, then appends the new lines. An I/O failure is only
 * logged, and the call still answers OK.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;
import biz.brarorex.pcng.ext.device.fx.aip.FujiXeroxUtils;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.Files;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to save log lines uploaded by the device plugin.
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/logFiles")
public class LogFiles extends BaseHandler {

  private static final Logger logger = LoggerFactory.getLogger(LogFiles.class);

  private static final String LINE_SEPARATOR = System.lineSeparator();

  private static final String PLUGIN_LOG = "papercut.log";

  public static class LogLines {
    /** Log list */
    List<String> lines;
  }

  /**
   * Appends the posted log lines to the device's plugin log file.
   * 
   * @param deviceId
   *          the device id
   * @param lines
   *          the log lines
   * @return An OK response.
   */
  @POST
  @Consumes("application/json")
  @Produces("application/json")
  public Response uploadLines(@PathParam("device_id") final long deviceId, final LogFiles.LogLines lines) {
    // When the body has no list, the count is logged as 0.
    logger.debug("uploadLines: deviceId={}, lines={}", deviceId, lines.lines == null ? 0 : lines.lines.size());

    return withDevice(deviceId, new DeviceRunnable() {
      @Override
      public Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession xeroxDevice,
          final RequestModel model) {
        try {

          // Each line gets a trailing separator, so the next upload starts on a fresh line;
          // ["a","b"] on Unix becomes "a\nb\n".
          String joined = Joiner.on(LINE_SEPARATOR).join(lines.lines).concat(LINE_SEPARATOR);
          File filePath = new File(getLogFilePath());

          logger.debug("Saving {} lines of log output to {}", lines.lines.size(), filePath);

          // The size is checked before the append, so the live file can end up larger than 1 MiB
          // by one upload.
          if (isLogSizeExceeded(filePath)) {
            // Uses the device config value for the number of files to keep, with 10 as the
            // default.
            rotateLogFiles(xeroxDevice.getDeviceConfig(
                "ext-device.fuji_xerox_aip.plugin.log-file-max-number",
                Integer.valueOf(10)));
          }

          // After a rotation the live file no longer exists, and the append creates it again.
          Files.append(joined, filePath, Charsets.UTF_8);

        } catch (IOException e) {
          logger.error("Failed to save log file content: {}", String.valueOf(e));
        }

        return Response.ok().build();
      }

      private boolean isLogSizeExceeded(final File filePath) {
        // 1048576 is 1024 × 1024 bytes. length() gives 0 for a missing file, so the first upload
        // never rotates.
        return filePath.length() > 1048576;
      }

      private String getDeviceName(final long deviceId) {
        return getPrinterManager()
            .getPrinterById(deviceId)
            .getPrinterName();
      }

      private String getLogFilePath() {
        // The path is worked out again on every call, and each call looks up the printer by id.
        String deviceFilePath = FujiXeroxUtils.getDeploymentArtifactTempDir(deviceId, getDeviceName(deviceId));

        return FilenameUtils.concat(deviceFilePath, PLUGIN_LOG);
      }

      private void rotateLogFiles(int maxLogFiles) {
        logger.debug("roateLogFiles: maxLogFiles={}", maxLogFiles);

        // With maxLogFiles 10, i runs from 8 down to 0: .8 moves to .9, and so on, down to
        // papercut.log moving to .1. That leaves the live file plus .1 to .9, ten files in all.
        // Going from the highest index down frees each target before it is filled.
        for (int i = maxLogFiles - 2; i >= 0; i--) {
          // Index 0 is the live file, which has no suffix.
          String suffix1 = i == 0 ? "" : "." + i;
          String suffix2 = "." + (i + 1);

          File f1 = new File(getLogFilePath().concat(suffix1));
          File f2 = new File(getLogFilePath().concat(suffix2));

          if (f1.exists()) {

            // The existing target is removed first, because File.renameTo does not reliably
            // replace an existing file on every platform.
            if (f2.exists()) {
              if (!f2.delete()) {
                logger.error("Failed to delete file: {}", f2);
              }
            }

            logger.debug("Rotate log file: {} to {}", f1, f2);

            // If the rename fails, the live file stays in place, and the new lines are appended to
            // it anyway.
            if (!f1.renameTo(f2)) {
              logger.error("Failed to move file: {} to {}", f1, f2);
            }
          }
        }
      }
    });
  }
}
