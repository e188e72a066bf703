/*
 * Backs the error page: it classifies the current exception into a short code by walking its cause
 * chain, turns each cause into a display description, strips brand package prefixes from the
 * message, and assembles a plain-text diagnostics block about the server. The services and the
 * exception come from abstract getters that the concrete page class supplies. getException may
 * return null, and then the cause-chain loops do nothing. Boolean configuration keys, read on each
 * call, decide which diagnostics sections the page includes.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.SupportInfo;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.LoginType;

import com.papercut.server.lang.service.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.util.exception.ExceptionDescription;
import org.apache.tapestry.util.exception.ExceptionProperty;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.springframework.dao.DeadlockLoserDataAccessException;

/**
 * Show error page
 */
public abstract class Error extends BasePaperCutPage {

    public abstract LicenseManager getLicenseManager();

    public abstract SupportInfo getSupportInfo();

    public abstract UserManager getUserManager();

    @Nullable
    public abstract Exception getException();

    public String getSupportEmail() {
        return getSupportInfo().getEmailSupport();
    }

    /**
     * Error page should be accessible from all pages - so null.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return null;
    }

    /**
     * Walks from the outermost exception through each cause and returns the first code whose rule
     * matches. Class checks use equals, so subclasses of the listed types never match. A rule runs
     * only when the message is non-null, so an OutOfMemoryError without a message falls through to
     * OTHER, as do a null exception and a chain with no match.
     */
    public String getErrorType() {
        // Read once, it selects the embedded-database rules or the external-database rules for
        // every cause in the chain.
        boolean isInternalDb = ServerConfig.getInstance().isUsingInternalDatabase();

        for (Throwable ex = getException(); ex != null; ex = ex.getCause()) {
            Class<? extends Throwable> clazz = ex.getClass();
            String message = ex.getMessage();

            if (message != null) {
                // Tapestry report that a 2nd form submit occured
                //   throws ApplicationRuntimeException.class: "Page recorder for page Error is locked after a
                //   commit(), but received a change to property java.lang.Object java.lang.Object.xx."
                if (clazz.equals(ApplicationRuntimeException.class)
                        && message.contains("Page recorder for page")
                        && message.contains("is locked after a commit(), but received a change to")) { //form submit/redirect error
                    return "DOUBLE_SUBMIT";
                }

                // With the embedded database, deadlock messages map to DERBY_DEADLOCK, while a
                // missing conglomerate, a bad page checksum, failed log recovery or a dropped
                // container map to DERBY_CORRUPT.
                if (isInternalDb) {
                    // throws SQLException.class: "A lock could not be obtained due to a deadlock, cycle... victim is (1, 2090, )."
                    if ((clazz.equals(SQLException.class) || clazz.equals(DeadlockLoserDataAccessException.class))
                            && (message.contains("A lock could not be obtained due to a deadlock") ||
                            message.contains("The selected victim is XID"))) {
                        return "DERBY_DEADLOCK";
                    }
                    // throws SQLException.class: "The conglomerate (2,492) requested does not exist..."
                    if (clazz.equals(SQLException.class)
                            && (message.contains("The conglomerate") && message.contains("requested does not exist") ||
                            message.contains("Invalid checksum on Page") ||
                            message.contains("Recovery failed unexpected problem log record is") ||
                            message.contains("cannot be opened; it either has been dropped or does not exist") ||
                            message.contains("either there are log records of this page missing, or this page did not get written out to disk properly"))) {
                        return "DERBY_CORRUPT";
                    }

                } else {
                    // With an external database, connection-open, pool-acquisition, shutdown and
                    // connection-reset messages from these JDBC or Hibernate exception classes map
                    // to EXTERNAL_DB_DOWN.
                    if ((clazz.equals(GenericJDBCException.class) || clazz.equals(JDBCConnectionException.class) || clazz.equals(SQLException.class))
                            && (
                            message.contains("Cannot open connection") ||
                            message.contains("Connections could not be acquired from the underlying database!") || //org.hibernate.exception.JDBCConnectionException
                            message.contains("SHUTDOWN is in progress") ||
                            message.contains("Connection reset by peer"))) {
                        return "EXTERNAL_DB_DOWN";
                    }
                }

                //ServiceException.class - message{User directory encountered error running command}
                if (clazz.equals(ServiceException.class)
                        && message.contains("User directory encountered error running command")) {
                    return "USER_DIR_COMMAND";
                }

                if (clazz.equals(OutOfMemoryError.class)) {
                    return "OUT_OF_MEMORY";
                }
            }
        }
        return "OTHER";
    }

    /**
     * Produces one entry per exception in the chain, outermost first, each with no extra
     * properties; a null exception gives an empty array.
     */
    public ExceptionDescription[] getErrorDisplay() {
        // one description per exception in the cause chain
        List<ExceptionDescription> descriptions = new ArrayList<>();

        for (Throwable ex = getException(); ex != null; ex = ex.getCause()) {
            descriptions.add(new ExceptionDescription(ex.getClass().getName(),
                    ex.getMessage(),
                    new ExceptionProperty[0],
                    ExceptionUtils.getStackFrames(ex)));
        }

        return descriptions.toArray(ExceptionDescription[]::new);
    }

    public String getErrorDescription() {
        String desc;
        // A null exception or an empty message falls back to the localised unknown-exception text.
        if (getException() != null && StringUtils.isNotEmpty(getException().getMessage())) {
            desc = getException().getMessage();
        } else {
            desc = getMessages().getMessage("unknown-exception");
        }

        // The package prefixes must be removed before the bare word, for example
        // "biz.brarorex.pcng.Foo failed" becomes "Foo failed". Reversing the order would leave
        // "biz..pcng.Foo". Matching ignores case.
        desc = desc.replaceAll("(?i)com\\.papercut\\.pcng\\.?", "");
        // Each pattern ignores case and also removes one dot that follows it, so a prefix and its
        // separator go together; a bare brand word is removed wherever it appears, even inside a
        // longer word.
        desc = desc.replaceAll("(?i)biz\\.papercut\\.pcng\\.?", "");
        desc = desc.replaceAll("(?i)papercut", "");

        return desc;
    }

    public boolean isPaperCutBrand() {
        return ApplicationInfo.getInstance().isPaperCutBrand();
    }

    public boolean hasErrorReportURL() {
        return StringUtils.isNotBlank(getApplicationInfo().getErrorReportURL());
    }

    public String getErrorReportURL() {
        return getApplicationInfo().getErrorReportURL();
    }

    public String getShortVersionInformation() {
        ApplicationInfo appInfo = getApplicationInfo();
        return appInfo.getApplicationName() + " " + appInfo.getDisplayVersion();
    }

    /**
     * Defaults when a key is unset: diagnostics are shown, while system info and request context
     * stay hidden.
     */
    public boolean getIncludeDiagnostics() {
        return getConfigManager().getBoolean("web.error-page.include-diagnostics", true);
    }

    public boolean getIncludeDiagnosticsSystemInfo() {
        return getConfigManager().getBoolean("web.error-page.include-diagnostics.system-info", false);
    }

    public boolean getIncludeDiagnosticsRequestContext() {
        return getConfigManager().getBoolean("web.error-page.include-diagnostics.request-context", false);
    }

    /**
     * Builds one "Label: value;" line for each item, each ending in a newline.
     */
    public String getVersionInformation() {
        ApplicationInfo appInfo = getApplicationInfo();

        StringBuilder vi = new StringBuilder();
        vi.append("Version: ").append(appInfo.getApplicationName()).append(" ").append(appInfo.getDisplayVersion()).append(";\n");

        vi.append("Platform: ").append(PlatformInfo.getPlatformInfo()).append(";\n");
        vi.append("Database: ").append(ServerConfig.getInstance().getDatabaseType()).append(";\n");
        // Converts the maximum heap from bytes to megabytes with one decimal in US format, so the
        // separator does not depend on the viewer's locale; for example, 2147483648 bytes is 2048
        // megabytes before formatting.
        vi.append("Max memory: ").append(
                Formatter.formatNumber(((double) Runtime.getRuntime().maxMemory()) / 1024.0 / 1024.0, 1, Locale.US)).append(" MB;\n"
        );
        vi.append("Processors: ").append(Runtime.getRuntime().availableProcessors()).append(";\n");

        // Any throwable from the statistics or licence lookups abandons the remaining lines of
        // this block, possibly after a label has already been appended, while the Locale line
        // below is still written.
        try {
            vi.append("Users: ").append(getConfigManager().getInteger("stats.user-count")).append(";\n");
            vi.append("Print Logs: ").append(getConfigManager().getInteger("db-stats.print-log-count")).append(";\n");
            vi.append("Acct Txn Logs: ").append(getConfigManager().getInteger("db-stats.account-trans-count")).append(";\n");

            vi.append("Org: ").append(getLicenseManager().getLicenceWithoutChecks().getOrganizationName()).append(";\n");
        } catch (Throwable e) {
            // Ignore
        }
        vi.append("Locale: ").append(getLocale().toString()).append(";\n");

        return vi.toString();
    }

    /**
     * Looks up the LogoutRedirector page from the request cycle and logs out with the User login
     * type.
     */
    public void logout(IRequestCycle cycle) {
        LogoutRedirector redirector = (LogoutRedirector) cycle.getPage("LogoutRedirector");
        redirector.doLogout(LoginType.User);
    }

    /**
     * Resolves the update-check link through ExternalLicenseURL.
     */
    public String getUpgradeCheckURL() {
        return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.UpdateCheck);
    }
}
