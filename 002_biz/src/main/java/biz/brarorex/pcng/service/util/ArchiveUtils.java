/*
 * Removes print archive directories older than a retention period from a tree laid out as
 * year/month/day under a base path. deleteOldArchiveDirs computes a cutoff date and calls
 * deleteDirsWithIntDirsLessThan three times: on the cutoff month's directory for day folders, on
 * the cutoff year's directory for month folders, and on the base path for whole years.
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

/**
 * Various Statics for Archiving
 * 
 */
public final class ArchiveUtils {

  private static final Logger logger = LoggerFactory.getLogger(ArchiveUtils.class);

  private ArchiveUtils() {
  }

  public static void deleteOldArchiveDirs(String archivePath, int daysToKeep) {
    Calendar deleteOlderThanCal;
    // The cutoff is midnight today minus daysToKeep. For example, a cutoff on day 5 of month 03 in
    // year Y removes Y/03/1 to Y/03/4, then Y/01 and Y/02, then every year below Y.
    Date deleteOlderThanDate = DateTimeUtils.addDays(DateTimeUtils.truncateTime(new Date()), -daysToKeep);

    deleteOlderThanCal = Calendar.getInstance();
    deleteOlderThanCal.setTime(deleteOlderThanDate);

    logger.debug("Searching for old/uneeded print archive files to delete. Older than: " + daysToKeep + " days (Archived before: " + deleteOlderThanDate + ")");

    // Delete the obvious month/date path
    SimpleDateFormat monthDirFmt = new SimpleDateFormat("yyyy/MM");
    File monthDir = new File(archivePath, monthDirFmt.format(deleteOlderThanDate));
    // Passing true also removes the cutoff month's directory if the day pass leaves it empty.
    deleteDirsWithIntDirsLessThan(monthDir, deleteOlderThanCal.get(Calendar.DAY_OF_MONTH), true);

    // Delete year/(month/day directories are removed from previous deletion
    // if posible (bases are empty)
    SimpleDateFormat yearDirFmt = new SimpleDateFormat("yyyy");
    File yearDir = new File(archivePath, yearDirFmt.format(deleteOlderThanDate));
    // Calendar.MONTH is zero-based, so 1 is added to match the MM directory names.
    deleteDirsWithIntDirsLessThan(yearDir, deleteOlderThanCal.get(Calendar.MONTH) + 1, true);

    // Delete archive base with for any un-neeraded years
    File archiveDir = new File(archivePath);
    // The base archive directory is kept even when it is empty.
    deleteDirsWithIntDirsLessThan(archiveDir, deleteOlderThanCal.get(Calendar.YEAR), false);
    logger.debug("Completed deletion of old/unneeded print archive files.");

  }

  /**
   * Deletes the dirs of a specific parent matching a int value like 2008 2009
   * etc
   * 
   * @param dir
   * @param deleteDirsLessThan
   * @param deleteBaseIfEmpty
   *          - if dir is empty, remove it
   */
  private static void deleteDirsWithIntDirsLessThan(File dir, final int deleteDirsLessThan, boolean deleteBaseIfEmpty) {
    if (logger.isDebugEnabled()) {
      logger.debug("Looking for old archives in: " + dir + ". With dir num < " + deleteDirsLessThan);
    }

    // Only subdirectories whose whole name parses as an int below the limit are selected; plain
    // files and names like "tmp" are skipped.
    File[] dirsToDelete = dir.listFiles(pathname -> {
      if (!pathname.isDirectory()) {
        return false;
      }
      try {
        int day = Integer.parseInt(pathname.getName());
        return (day < deleteDirsLessThan);

      } catch (NumberFormatException e) {
        return false;
      }
    });

    // listFiles returns null when dir is missing or is not a directory, so an absent month or year
    // deletes nothing.
    if (dirsToDelete != null) {
      for (File dirToDelete : dirsToDelete) {
        try {
          logger.debug("Deleting old print archive directory: " + dirToDelete);
          FileUtils.deleteDirectory(dirToDelete);
        } catch (IOException e) {
          logger.error("Unable to delete old print archive dir: " + dirToDelete);
        }
      }
    }

    if (deleteBaseIfEmpty) {
      String[] files = dir.list();
      if ((files != null) && (files.length == 0)) {
        logger.debug("Deleted empty base dir: " + dir);
        if (!dir.delete()) {
          logger.error("Unable to delete old print archive dir: " + dir);
        }
      }
    }
  }

}
