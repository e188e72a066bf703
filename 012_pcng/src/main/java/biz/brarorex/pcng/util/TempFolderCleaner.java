package biz.brarorex.pcng.util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempFolderCleaner {

  private static final Logger logger = LoggerFactory.getLogger(TempFolderCleaner.class);

  // Name pattern of the temporary font files that get cleaned up.
  static final String FONT_FILE_PREFIX = "+~JF";
  static final String FONT_FILE_SUFFIX = ".tmp";

  /**
   * Any failure is logged and never reaches the caller.
   */
  public static void deleteObsoleteFiles(int fontFileMinAgeInDays) {
    try {
      deleteFiles(getFilesToDelete(fontFileMinAgeInDays));
    } catch (Exception exception) {
      logger.error("Failed to clean up old files from the temp folder: {}", exception, exception);
    }
  }

  private static Set<File> getFilesToDelete(int fontFileMinAgeInDays) {
    // listFiles returns null if the temp dir cannot be listed. Arrays.stream then throws, and
    // deleteObsoleteFiles catches and logs that.
    Set<File> allFiles = Arrays.stream(
            SystemUtils.getJavaIoTmpDir().listFiles((dir, name) -> name.startsWith(FONT_FILE_PREFIX) && name.endsWith(FONT_FILE_SUFFIX))
    )
            .filter(File::isFile)
            .collect(Collectors.toSet());

    return selectFilesToDelete(allFiles, fontFileMinAgeInDays);
  }

  /**
   * Selects all the given files that are old enough, i.e. have not been last modified within the
   * given number of days ago. If this fails (for example when we do not have permission to read
   * attributes) it returns all the incoming files.
   *
   * @param files  the files to consider.
   * @param minAgeInDays  the minimum age, in days, the files need to be, in order to get selected.
   * @return all of the files we found which are old enough. If we cannot read file attributes, it
   * returns all the incoming files (i.e. if the {@code minAgeInDays} number is greater than zero).
   */
  private static Set<File> selectFilesToDelete(Set<File> files, int minAgeInDays) {
    // Zero or negative days skips the age check and selects every matching file.
    if (minAgeInDays > 0) {
      try {
        long now = (new Date()).getTime();
        // The 24L makes this multiplication run in long. In int, any value of 25 days or more
        // would overflow. For example, 30 days is 2_592_000_000 ms, which is above
        // Integer.MAX_VALUE.
        long minAgeInMs = minAgeInDays * 24L * 60L * 60L * 1_000L;
        // lastModified returns 0 when it cannot read the time, so such a file counts as old
        // enough.
        return files.stream()
                .filter(file -> now - file.lastModified() >= minAgeInMs)
                .collect(Collectors.toSet());
      } catch (SecurityException exception) {
        logger.warn(
                "Failed to determine the age of temporary files - cleaning up all of them: {}",
                exception, exception);
      }
    }
    return files;
  }

  private static void deleteFiles(Set<File> files) {
    int deleted = 0;
    int failed = 0;
    for (File file : files) {
      try {
        if (file.delete()) {
          ++deleted;
        } else {
          // A false return is turned into an exception so both kinds of failure share the counting
          // below.
          throw new SecurityException("file.delete() returned false");
        }
      } catch (SecurityException exception) {
        // The comparison uses the value before the increment, so every failure is counted but only
        // the first is logged.
        if (0 == failed++) {
          // Prevent log noise - only the first failure is logged individually.
          logger.error(
                  "Failed to delete temporary file {}: {}", file.getName(), exception, exception);
        }
      }
    }
    logStatistics(deleted, failed);
  }

  private static void logStatistics(int deleted, int failed) {
    if ( (0 == deleted) && (0 == failed) ) {
      logger.debug("No files need to be deleted from the temp folder");
    } else if ( (0 < deleted) && (0 == failed) ) {
      logger.info("Deleted {} old file(s) from the temp folder", deleted);
    } else if ( (0 == deleted) && (0 < failed) ) {
      logger.warn("Failed to delete {} old file(s) from the temp folder", failed);
    } else {
      logger.warn("Deleted {} old file(s) from the temp folder, but failed to delete {} more",
              deleted, failed);
    }
  }

}
