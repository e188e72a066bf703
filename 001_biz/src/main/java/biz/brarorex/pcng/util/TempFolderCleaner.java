/*
 * Removes stale temporary font files, named with the +~JF prefix and .tmp suffix, from the JVM
 * temp directory. deleteObsoleteFiles lists the regular files there, keeps the font files that are
 * old enough, deletes each one and logs a summary. It catches any exception, so a cleanup error
 * does not reach the caller.
 */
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

    static final String FONT_FILE_PREFIX = "+~JF";
    static final String FONT_FILE_SUFFIX = ".tmp";

    public static void deleteObsoleteFiles(int fontFileMinAgeInDays) {
        try {
            deleteFiles(getFilesToDelete(fontFileMinAgeInDays));

        } catch (Exception e) {
            logger.error("Failed to clean up old files from the temp folder: {}", e, e);
        }
    }

    /**
     * listFiles returns null when the directory cannot be read, and the exception Arrays.stream
     * then throws is caught in deleteObsoleteFiles.
     */
    private static Set<File> getFilesToDelete(final int fontFileMinAgeInDays) {
        final Set<File> allFilesFromTmpFolder = Arrays.stream(
                SystemUtils.getJavaIoTmpDir().listFiles())
                .filter(File::isFile)
                .collect(Collectors.toSet());

        return selectJasperReportFontFilesToDelete(allFilesFromTmpFolder, fontFileMinAgeInDays);
    }

    private static Set<File> selectJasperReportFontFilesToDelete(Set<File> files, int minAgeInDays) {
        final Set<File> fontFiles = files.stream()
                .filter(file -> file.isFile()
                        && file.getName().startsWith(FONT_FILE_PREFIX)
                        && file.getName().endsWith(FONT_FILE_SUFFIX))
                .collect(Collectors.toSet());

        // If minimum age <= 0 days, then delete all font files immediately,
        // without checking their last modification time.
        if (0 < minAgeInDays) {
            try {
                final long now = new Date().getTime();
                // The long factors keep the product from overflowing int: 3 days gives 3 *
                // 86,400,000 = 259,200,000 ms.
                final long minAgeInMs = minAgeInDays * 24L * 60L * 60L * 1000L;

                // A file qualifies when its age is at least the minimum, so with 3 days a file
                // modified exactly 3 days ago is deleted.
                return fontFiles.stream()
                        .filter(file -> minAgeInMs <= (now - file.lastModified()))
                        .collect(Collectors.toSet());

            } catch (SecurityException e) {
                // If modification times cannot be read, the age filter is dropped and every font
                // file is returned for deletion.
                logger.warn(
                        "Failed to determine the age of temporary font files - cleaning up all of them: {}", e, e);
            }
        }

        return fontFiles;
    }

    private static void deleteFiles(Set<File> files) {
        int filesDeleted = 0;
        int filesNotDeleted = 0;

        for (File file : files) {
            try {
                if (file.delete()) {
                    ++filesDeleted;
                } else {
                    // A false return becomes a SecurityException, so that both kinds of failure
                    // reach the same counting catch.
                    throw new SecurityException("file.delete() returned false");
                }

            } catch (SecurityException e) {
                // Do not flood the logs with detailed messages for each non-deleted file.
                if (0 == filesNotDeleted++) {
                    // The post-increment tests the old count, so only the first failure is logged
                    // in detail while every failure is still counted.
                    logger.error("Failed to delete temporary file {}: {}", new Object[]{file.getName(), e, e});
                }
            }
        }

        logStatistics(filesDeleted, filesNotDeleted);
    }

    /**
     * Picks the log level from both counts: debug if nothing was attempted, info on full success,
     * and warn once any deletion failed.
     */
    private static void logStatistics(int filesDeleted, int filesNotDeleted) {
        if (0 == filesDeleted && 0 == filesNotDeleted) {
            logger.debug("No files need to be deleted from the temp folder");

        } else if (0 < filesDeleted && 0 == filesNotDeleted) {
            logger.info("Deleted {} old file(s) from the temp folder", filesDeleted);

        } else if (0 == filesDeleted && 0 < filesNotDeleted) {
            logger.warn("Failed to delete {} old file(s) from the temp folder", filesNotDeleted);

        } else {
            logger.warn("Deleted {} old file(s) from the temp folder, but failed to delete {} more",
                    filesDeleted, filesNotDeleted);
        }
    }
}
