/*
 * Prunes an archive laid out as numbered year, month and day directories, removing anything older
 * than a cutoff set daysToKeep days before today. The cutoff is today with its time truncated,
 * minus daysToKeep. Day folders in the cutoff month go first, then month folders in the cutoff
 * year, then whole year folders before the cutoff year. Directories with non-numeric names are
 * never touched.
 */
package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FilesArchiveCleaner {
  private static final Logger logger = LoggerFactory.getLogger(FilesArchiveCleaner.class);

  private FilesArchiveCleaner() {}

  public static void invoke(String archivePath, int daysToKeep) {
    // With daysToKeep 7 on day 10 of a month, the cutoff is day 3 of that month, so day folders 1
    // and 2 go and day 3 stays.
    Date deleteOlderThanDate =
        DateTimeUtils.addDays(DateTimeUtils.truncateTime(new Date()), -daysToKeep);
    Calendar olderThan = Calendar.getInstance();
    olderThan.setTime(deleteOlderThanDate);

    logger.debug(
        "Searching for old files to be deleted from `{}`. Older than: {} days (created before: {}).",
        archivePath,
        daysToKeep,
        deleteOlderThanDate);

    // Each pass may delete its base folder once it is empty, so the emptied cutoff month folder is
    // removed before the year pass runs.
    deleteDayFoldersOlderThan(archivePath, olderThan);
    deleteMonthFoldersOlderThan(archivePath, olderThan);
    deleteYearFoldersOlderThan(archivePath, olderThan);

    logger.debug("Completed deleting old files from `{}`.", archivePath);
  }

  private static void deleteDayFoldersOlderThan(String archivePath, Calendar olderThan) {
    // Months may be stored zero-padded or not; month 3 is tried as yyyy/03 and then as yyyy/3. For
    // months 10 to 12 both forms name the same folder, so the second call finds nothing left to
    // delete.
    SimpleDateFormat monthDirFmt = new SimpleDateFormat("yyyy/MM");
    File monthDir = new File(archivePath, monthDirFmt.format(olderThan.getTime()));
    deleteDirsWithIntDirsLessThan(monthDir, olderThan.get(Calendar.DAY_OF_MONTH), true);

    SimpleDateFormat monthDirFmtNoLeadingZero = new SimpleDateFormat("yyyy/M");
    File monthDirNoLeadingZero =
        new File(archivePath, monthDirFmtNoLeadingZero.format(olderThan.getTime()));
    deleteDirsWithIntDirsLessThan(monthDirNoLeadingZero, olderThan.get(Calendar.DAY_OF_MONTH), true);
  }

  private static void deleteMonthFoldersOlderThan(String archivePath, Calendar olderThan) {
    SimpleDateFormat monthDirFmt = new SimpleDateFormat("yyyy");
    File yearDir = new File(archivePath, monthDirFmt.format(olderThan.getTime()));
    // Calendar tracks months as 0 based, so August = 7, but the folders use normal 1 based
    // months, so add the 1
    deleteDirsWithIntDirsLessThan(yearDir, olderThan.get(Calendar.MONTH) + 1, true);
  }

  private static void deleteYearFoldersOlderThan(String archivePath, Calendar olderThan) {
    File archiveDir = new File(archivePath);
    // false keeps the archive root itself from ever being deleted, even when it is empty.
    deleteDirsWithIntDirsLessThan(archiveDir, olderThan.get(Calendar.YEAR), false);
  }

  private static void deleteDirsWithIntDirsLessThan(
      File dir, int deleteDirsLessThan, boolean deleteBaseIfEmpty) {
    if (logger.isDebugEnabled())
      logger.debug(
          "Looking for old files in: `{}`. With dir num < {}", dir, deleteDirsLessThan);

    // Only directories whose whole name parses as an int below the limit match; "05" parses to 5,
    // so zero-padded names compare correctly.
    File[] dirsToDelete =
        dir.listFiles(
            pathname -> {
              if (!pathname.isDirectory()) {
                return false;
              }
              try {
                int day = Integer.parseInt(pathname.getName());
                return day < deleteDirsLessThan;
              } catch (NumberFormatException e1) {
                //  Cannot parse the file name as a number
                return false;
              }
            });

    // listFiles returns null when dir does not exist or is not a directory, so a missing folder is
    // simply skipped.
    if (dirsToDelete != null) {
      for (File dirToDelete : dirsToDelete) {
        try {
          logger.debug("Deleting directory: `{}`", dirToDelete);
          // A failed delete is logged and the loop carries on with the remaining folders.
          FileUtils.deleteDirectory(dirToDelete);
        } catch (IOException e) {
          logger.error("Unable to delete directory: `{}`", dirToDelete);
        }
      }
    }

    // If the folder is empty, delete it as well.
    if (deleteBaseIfEmpty) {
      String[] files = dir.list();
      // A folder that still holds non-numeric entries or undeleted folders is kept.
      if (files != null && files.length == 0) {
        logger.debug("Deleting empty directory: `{}`", dir);
        if (!dir.delete()) {
          logger.error("Unable to delete directory: `{}`", dir);
        }
      }
    }
  }
}
