/*
 * Backs the application's error page, which anyone may view. It reads the reported exception from
 * getException() and uses it in two ways. getErrorType walks the nested exception chain to pick a
 * type key that the page template uses to choose its message. getErrorDescription shows the
 * exception's own text with the package and product names removed. The other getters supply
 * support contacts, links and a semicolon-separated diagnostics block for the template.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PlatformInfo;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.derby.impl.jdbc.EmbedSQLException;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.util.exception.ExceptionAnalyzer;
import org.apache.tapestry.util.exception.ExceptionDescription;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.springframework.dao.DeadlockLoserDataAccessException;

/**
 * The main error page of the application, shown if something goes wrong.
 */
public abstract class Error extends BasePaperCutPage {

  public abstract LicenseManager getLicenseManager();

  public abstract UserManager getUserManager();

  /**
   * The exception being reported; it may be null, and both getErrorType and getErrorDescription
   * check for that before using it.
   */
  public abstract Exception getException();

  public String getSupportEmail() {
    return ApplicationInfo.getInstance().getSupportEmail();
  }

  @Override
  public AccessRightList getPageAccessRights() {
    return null; // no required access for this page.
  }

  /**
   * Calculate the type of the error based on the configured error. This value
   * is used by the error page template to dynamically build messages.
   *
   * @return the type of the error.
   */
  public String getErrorType() {
    // NOTE: Make sure all returned types are defined in the page template!
    String type = null;
    // Catching Throwable means any failure during classification ends the loop, keeps whatever
    // type was set so far, and never raises a second error from the error page itself.
    try {
      Exception ex = this.getException();
      if (ex != null) {
        String dbType = ServerConfig.getInstance().getDatabaseType();
        ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
        // Tapestry's analyzer returns one description for each exception in the nested cause
        // chain, so causes wrapped inside other exceptions are also checked.
        ExceptionDescription[] descriptions = analyzer.analyze(ex);

        // Every description is tested and later matches overwrite earlier ones, so the match found
        // in the later description in the array decides the type.
        for (ExceptionDescription description : descriptions) {
          String exClassName = description.getExceptionClassName();
          // Trimming to empty lets the contains() checks below run safely when an exception has no
          // message.
          String message = StringUtils.trimToEmpty(description.getMessage());

          // Class names are compared as exact strings, so a subclass of a listed exception does
          // not match.
          if (exClassName.equals(ApplicationRuntimeException.class.getName()) &&
              message.contains("Page recorder for page") &&
              message.contains("is locked after a commit(), but received a change to")) {
            type = "DOUBLE_SUBMIT";
          }

          // Derby-specific checks run only when the configured database type is "Derby", in any
          // letter case; every other type gets the external-database checks instead.
          if (dbType.equalsIgnoreCase("Derby")) {
            if ((exClassName.equals(SQLException.class.getName()) || exClassName.equals(EmbedSQLException.class.getName()) || exClassName.equals(DeadlockLoserDataAccessException.class.getName())) &&
                (message.contains("A lock could not be obtained due to a deadlock") || message.contains("The selected victim is XID"))) {
              type = "DERBY_DEADLOCK";
            }
            // Runs after the deadlock test, so a message matching both tests yields DERBY_CORRUPT.
            // Because && binds tighter than ||, the "conglomerate" phrase needs "requested does
            // not exist" as well, while each other phrase matches on its own.
            if ((exClassName.equals(SQLException.class.getName()) || exClassName.equals(EmbedSQLException.class.getName())) &&
                (message.contains("The conglomerate") && message.contains("requested does not exist") ||
                    message.contains("Invalid checksum on Page") ||
                    message.contains("Recovery failed unexpected problem log record is") ||
                    message.contains("cannot be opened; it either has been dropped or does not exist") ||
                    message.contains("either there are log records of this page missing, or this page did not get written out to disk properly"))
                ) {
              type = "DERBY_CORRUPT";
            }
          } else {
            if ((
                exClassName.equals(GenericJDBCException.class.getName()) || exClassName.equals(JDBCConnectionException.class.getName()) || exClassName.equals(SQLException.class.getName())
            ) &&
                (message.contains("Cannot open connection") || message.contains("Connections could not be acquired from the underlying database!") || message.contains("SHUTDOWN is in progress"))) {
              type = "EXTERNAL_DB_DOWN";
            }
            // A connection reset is treated as a down database only when it arrives as a plain
            // SQLException.
            if (exClassName.equals(SQLException.class.getName()) &&
                (message.contains("Connection reset by peer"))) {
              type = "EXTERNAL_DB_DOWN";
            }
          }

          if (exClassName.equals(ServiceException.class.getName()) && message.contains("User directory encountered error running command")) {
            type = "USER_DIR_COMMAND";
          }
          // Checked last for each description, so an out-of-memory error overrides any other match
          // from that same description.
          if (exClassName.equals(OutOfMemoryError.class.getName())) {
            // this is an Error, not an Exception
            type = "OUT_OF_MEMORY";
          }
        }
      }
    } catch (Throwable t) {
      // ignore
    }

    // "OTHER" covers a null exception, a chain with no recognised pattern, and a failure during
    // analysis.
    return type == null ? "OTHER" : type;
  }

  public String getErrorDescription() {
    String desc;

    // A null or empty exception message falls back to the localized "unknown-exception" text.
    if (this.getException() != null && StringUtils.isNotEmpty(this.getException().getMessage())) {
      desc = this.getException().getMessage();
    } else {
      desc = getMessages().getMessage("unknown-exception");
    }

    // remove the package and product names from the error message.
    desc = desc.replaceAll("(?i)biz\\.papercut\\.pcng\\.?", "");
    // Runs after the package prefix is removed and strips the product name, in any letter case,
    // wherever it still appears, including inside longer words.
    desc = desc.replaceAll("(?i)papercut", "");

    return desc;
  }

  public boolean isPaperCutBrand() {
    return ApplicationInfo.getInstance().isPaperCutBrand();
  }

  public boolean hasErrorReportURL() {
    // A null or whitespace-only URL counts as no report link.
    return StringUtils.isNotBlank(this.getApplicationInfo().getErrorReportURL());
  }

  public String getErrorReportURL() {
    return this.getApplicationInfo().getErrorReportURL();
  }

  public String getShortVersionInformation() {
    ApplicationInfo appInfo = this.getApplicationInfo();
    return appInfo.getApplicationName() + " " + appInfo.getFullVersion();
  }

  public String getVersionInformation() {
    ApplicationInfo appInfo = this.getApplicationInfo();
    StringBuilder vi = new StringBuilder();
    vi.append("Version: " + appInfo.getApplicationName() + " " + appInfo.getFullVersion() + ";\n");
    vi.append("Platform: " + PlatformInfo.getPlatformInfo() + ";\n");
    vi.append("Database: " + ServerConfig.getInstance().getDatabaseType() + ";\n");
    // Converts bytes to megabytes to one decimal place, using the US locale so the separator is a
    // dot; for example, 536870912 bytes becomes "512.0 MB".
    vi.append("Max memory: " + Formatter.formatNumber((double) Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0, 1, Locale.US) + " MB;\n");
    vi.append("Processors: " + Runtime.getRuntime().availableProcessors() + ";\n");
    // These lines need the database and the license. If one fails, it and every later line in this
    // block are dropped, but the output built so far is kept.
    try {
      vi.append("Users: " + this.getConfigManager().getInteger("stats.user-count") + ";\n");

      vi.append("Print Logs: " + this.getConfigManager().getInteger("db-stats.print-log-count") + ";\n");
      vi.append("Acct Txn Logs: " + this.getConfigManager().getInteger("db-stats.account-trans-count") + ";\n");
      vi.append("Org: " + this.getLicenseManager().getLicence().getOrganizationName() + ";\n");
    } catch (Throwable e) {
      // guard against db down error.
    }
    // Outside the try block, so the locale line is added even when the statistics above could not
    // be read.
    vi.append("Locale: " + this.getLocale().toString() + ";\n");

    return vi.toString();
  }

  public String getUpgradeCheckURL() {
    // Returns the relative link to the redirect page for the update check, not the external
    // address itself.
    return ExternalLicenseURL.getURL(ExternalLicenseURL.URLType.UpdateCheck);
  }

}
