/*
 * Decides whether a license archive covers the current release: main takes the archive path from
 * its first argument, loadLicenseProps loads the properties in the archive's license.txt entry,
 * and three checks run in turn. The first check that passes prints a message and returns normally.
 * If none passes, the process exits with status 50 so the caller can show an upgrade warning.
 * Setup failures exit with 100, 101 to 103 or 105 instead.
 */
package biz.brarorex.pcng.install;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LicenseCheck {

  private static final int STATUS_DISPLAY_UPGRADE_WARNING = 50;

  private static final int CURRENT_VERSION = 13;
  private static final String RELEASE_DATE = "2013-01-24";

  private static final String GRACE_START_DATE = "2012-10-01";

  public static void main(String[] args) {
    if (args.length < 1) {
      System.err.println("License file argument not provided.");
      System.exit(100);
      return;
    }

    Date releaseDate;
    Date graceStartDate;
    try {
      // Parsing the constants before any file is opened means a malformed built-in date stops with
      // status 105 before any license is read.
      releaseDate = parseDate(RELEASE_DATE);
      graceStartDate = parseDate(GRACE_START_DATE);
    } catch (ParseException e) {
      e.printStackTrace();
      System.exit(105);
      return;
    }

    Properties props = loadLicenseProps(args[0]);

    // Step 1 - Check licensed version
    // If valid, print message and immediately end check
    String value = props.getProperty("licensed-version");
    int licensedVersion = Integer.parseInt(value);
    if (licensedVersion >= CURRENT_VERSION) {
      System.out.println("Licensed for the current version. Licensed version: " + licensedVersion);
      return;
    }

    // Step 2 - Check support expiry date
    value = props.getProperty("support-expiry-date");
    if ((value != null) && (value.trim().length() > 0)) {
      try {
        Date supportExpDate = parseDate(value);
        // Passes when support expires on or after the release day: an expiry of 2013-01-24 passes
        // because after() is false for equal dates, while 2013-01-23 fails.
        if (!releaseDate.after(supportExpDate)) {
          System.out.println("Current support at release. Support Exp: " + supportExpDate + " Release date: "
              + releaseDate);
          return;
        }
      } catch (ParseException e) {
        // An unparseable expiry does not end the check, and neither does a blank one; control goes
        // on to step 3.
        System.err.println("Invalid support exp date: " + value);
        e.printStackTrace();
      }
    }

    // Step 3 Check license 'issued-date'
    // Version 12 licenses issued within the grace period
    value = props.getProperty("issued-date");
    if ((value != null) && (value.trim().length() > 0)) {
      try {
        Date issuedDate = parseDate(value);
        // Only applies to version 12, and both comparisons are strict on midnight dates, so issued
        // 2012-10-01 or 2013-01-24 fails while 2012-11-15 passes.
        if ((licensedVersion == 12) && issuedDate.after(graceStartDate) && issuedDate.before(releaseDate)) {
          // Valid - version 12 license issued during the grace period
          System.out.println("License issued within grace period (" + GRACE_START_DATE + " to " + RELEASE_DATE + ").");
          return;
        }
      } catch (ParseException e) {
        System.err.println("Invalid issued date: " + value);
        e.printStackTrace();
      }
    }

    // FAILURE - license requires upgrade!
    System.out.println("May require upgrade, display warning");
    System.exit(STATUS_DISPLAY_UPGRADE_WARNING);
  }

  private static Date parseDate(String date) throws ParseException {
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // Non-lenient parsing rejects impossible dates such as 2013-02-30 with ParseException instead
    // of rolling them into March.
    formatter.setLenient(false);

    return formatter.parse(date);
  }

  private static Properties loadLicenseProps(String fileName) {
    File file = new File(fileName);
    if (!file.exists() || !file.isFile()) {
      System.err.println("License file " + fileName + " doesn't exist.");
      System.exit(101);
    }

    Properties props = null;
    ZipFile zipFile = null;
    InputStream licenseStream = null;
    try {
      zipFile = new ZipFile(file);
      ZipEntry licenseEntry = zipFile.getEntry("license.txt");
      licenseStream = (licenseEntry == null) ? null : zipFile.getInputStream(licenseEntry);
      if (licenseStream == null) {
        System.err.println("Cannot fine license.txt file within license file.");
        System.exit(102);
      }
      props = new Properties();
      props.load(licenseStream);

      return props;
    } catch (Exception e) {
      // Reached when the file is not a zip archive or Properties.load fails on read; all such
      // cases share status 103.
      System.err.println("Invalid license file format. " + e.getMessage());
      e.printStackTrace();
      System.exit(103);
      return null;
    } finally {
      // Closing the ZipFile also closes the entry stream opened from it, so licenseStream needs no
      // separate close.
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }

}
