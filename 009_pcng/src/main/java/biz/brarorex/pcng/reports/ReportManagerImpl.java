/*
 * Runs reports on demand and on a schedule, turning report definitions into PDF, CSV or other
 * exports. An interactive request is first stored as a job under a hashed id, then rendered later
 * by that id. Jobs expire after ten minutes and are purged whenever a job is submitted or
 * rendered. Scheduled reports go through the same core render method and are then either emailed
 * as attachments or written to a configured directory. Templates are loaded from search paths or
 * the classpath, compiled, given PDF font and encoding settings from locale and config, and
 * cached. The class also checks each central reports database configuration against the local
 * database and schema version.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.AccountLevelEnum;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.persistence.ScheduledReportDAO;
import biz.brarorex.pcng.persistence.hibernate.ScrollableResultsIterator;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.reports.CentralReportsServerStatus.Status;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.ServerConfig.CentralReportsDatabaseConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.PatternFilenameFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChild;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseTextField;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Collaborating services are injected through the setters at the end of the class, and server
 * settings always come from the ServerConfig singleton. Mutable state falls into three groups,
 * each guarded separately: the job map locks on itself, the template cache locks on itself, and
 * the running-render counter locks on this instance.
 */
public class ReportManagerImpl extends ServiceBase implements ReportManager {

    /**
     * Picks the data source call made in renderReport. local calls getLocalData. centralized calls
     * getCentralizedData across every configured data source key. testing_unit calls unitTest and
     * testing_double calls runTwice. Only the job-id overload of renderReport can choose a testing
     * mode, and only for centralized jobs. Scheduled reports only ever use local or centralized.
     */
    private enum ReportingMode { local, centralized, testing_unit, testing_double }
    
    /**
     * 10 mins (10min x 60secs/min x 1000millis/sec)
     */
    private static final long JOB_EXPIRY_DURATION = 10 * 60 * 1000L;
    /**
     * Number of report pages the virtualizer keeps in memory at one time.
     */
    private static final int MAX_PAGES_IN_MEMORY = 200;
    /**
     * File name looked up in the extension home directory. getPdfFont uses it as the PDF font when
     * no font is configured and the file is readable.
     */
    private static final String PDF_EXTENSION_FONT_FILE = "report-font-pdf.ttf";
    /**
     * Date format used to generate file names for scheduled reports
     * that get {@link ScheduledReport#isAppendDateStamp() appended with a date stamp}.
     */
    private static final FastDateFormat FILE_DATE_STAMP = FastDateFormat.getInstance("yyyy-MM-dd");
    
    private static final Logger logger = Logger.getLogger(ReportManagerImpl.class);

    /**
     * Mixed into the string hashed for each job id and changed only under the _jobMap lock. It
     * counts up to 1000; the increment that takes it to 1001 resets it to 0, so ids are built from
     * the values 0 to 1000.
     */
    private long _currentJobCounter;
    /**
     * Maps a job id to its JobData. All reads and writes in this class synchronize on the map
     * object itself.
     */
    private Map<String,JobData> _jobMap = new HashMap<String,JobData>();

    /**
     * Directories searched in order for a template file named name + ".jrxml" before loadReport
     * falls back to the classpath.
     */
    private List<String> _reportSearchPaths;
    /**
     * Compiled templates keyed by template name, user locale and JVM default locale, because both
     * locales affect the PDF encoding and font baked into the compiled report. Guarded by
     * synchronizing on the map itself.
     */
    private Map<String, JasperReport> _reportCache = new HashMap<String, JasperReport>();
    
    /**
     * Absolute path of a "reports" folder under java.io.tmpdir. It holds the virtualizer's swap
     * files and the temporary files rendered for emailed scheduled reports.
     */
    private String _reportTempDir;
    /**
     * One virtualizer is shared by every concurrent render. Its swap files are only force-cleaned
     * once _runningJasperReports drops to zero.
     */
    private JRAbstractLRUVirtualizer _virtualizer;
    /**
     * Number of JasperReports renders in progress, changed only while synchronized on this
     * instance. The raw CSV path in renderRawCSVReport does not touch it.
     */
    private int _runningJasperReports;
    
    /**
     * The collaborators below are set through setters after construction and stay null until then.
     * Any method that reaches one before wiring fails with a NullPointerException.
     */
    @Nullable
    private ConfigManager _configManager;
    @Nullable
    private CreditUtilities _creditUtilities;
    @Nullable
    private MailManager _mailManager;
    @Nullable
    private NotificationManager _notificationManager;
    @Nullable
    private ReportDefinitions _reportDefinitions;
    @Nullable
    private UserManager _userManager;
    @Nullable
    private UserAccountConfigManager _userAccountConfigManager;
    @Nullable
    private PrinterManager _printerManager;
    @Nullable
    private LicenseManager _licenseManager;
    @Nullable
    private ScheduledReportDAO _scheduledReportDAO;
    
    /**
     * Create a new instance.
     */
    public ReportManagerImpl() {
        // Starts empty rather than null, so loadReport goes straight to the classpath lookup until
        // search paths are set.
        _reportSearchPaths = new ArrayList<String>();
        
        // Set up a temp dir that will be used for the virtualizer engine
        File tmpDir = new File(SystemUtils.getJavaIoTmpDir(), "reports");
        // The return value of mkdirs is ignored. It returns false when the folder already exists,
        // which is the normal case after the first start.
        tmpDir.mkdirs();
        _reportTempDir = tmpDir.getAbsolutePath();

        // Make sure the scheduled report output directory exists
        File reportDir = new File(ServerConfig.getInstance().getScheduledReportDir());
        // Created up front so that writeScheduledReportToDisk can open its output file directly in
        // this folder without checking for it first.
        reportDir.mkdirs();
        
        // Built only after the temp folder exists, because the virtualizer writes its page files
        // there.
        _virtualizer = new JRFileVirtualizer(MAX_PAGES_IN_MEMORY, _reportTempDir);
        
        new JRCsvExporter();
    }

    /**
     * {@inheritDoc}
     */
    public String submitReportJob(ReportID repID, String titleOverride, DataParams dataParams, String submittedBy,
            ReportExportType outputType, Locale locale, boolean centralized) {
        
        // The whole id generation, cleanup, insert and counter update run under one lock on
        // _jobMap. This keeps two threads from hashing the same submitter, millisecond and counter
        // value into one id.
        JobData data;
        synchronized (this._jobMap) {
            // For example, user "admin" at time t with counter 7 hashes the string "admin-t-7".
            // Changing the counter makes the hash input differ even when two jobs from the same
            // user arrive in the same millisecond.
            String idToHash = submittedBy + "-" + System.currentTimeMillis() + "-" +  this._currentJobCounter;
            String jobID = Checksum.getMD5Sum(idToHash);

            // Clean up old jobs
            cleanupReportJobs();

            if (logger.isDebugEnabled()) {
                logger.debug("Submitting report job id: " + jobID + ". ReportID: " + repID);
            }
            
            // The JobData constructor throws a NullPointerException for a null report id or null
            // data params. That happens before the put and before the counter moves, so a rejected
            // job leaves no trace in the map.
            data = new JobData(jobID, repID, titleOverride, dataParams, submittedBy, outputType, locale, centralized);
            this._jobMap.put(data.getJobId(), data);

            // Increment incrementalCounter number
            _currentJobCounter++;
            // Trace: a counter at 1000 increments to 1001, exceeds the bound and drops back to 0.
            // So the next job hashes with 0, while the current one used 1000.
            if (_currentJobCounter > 1000) {
                _currentJobCounter = 0;
            }
        }

        // data is a local set inside the lock, so reading its id here needs no further locking.
        return data.getJobId();
    }
    
    /**
     * {@inheritDoc}
     */
    public void runScheduledReports(ReportSchedulePeriod schedulePeriod) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Running " + schedulePeriod.getName() + " scheduled reports.");
        }
      
        // Fetches every scheduled report for this period. For an empty list the method only writes
        // a debug line.
        List<ScheduledReport> reports = getScheduledReportDAO().filteredFind(schedulePeriod);
        
        if (reports.size() > 0) {

          // The license is read without the user-count check. An INVALID or EXPIRED status stops
          // the whole batch with a single application log error, and any other status lets every
          // report run.
          LicenseManager.License license = getLicenseManager().getLicenceWithoutUserCountCheck();
          if ((license.getStatus()==LicenseManager.LicenseStatusEnum.INVALID)
          || (license.getStatus()==LicenseManager.LicenseStatusEnum.EXPIRED)) {
            getApplicationLogManager().logRaw(null, ApplicationLogLevelEnum.ERROR, "Scheduled reports will not be run because your license is currently invalid!");
            return;
          }
            
            // Read once so every report in this batch sees the same central reports setting.
            boolean centralReportsEnabled = getServerConfig().isCentralReportsEnabled();

            for (ScheduledReport sr : reports) {

                // A centralized report is skipped when central reports are turned off in server
                // config. This is logged only at debug level, so the skip is invisible at normal
                // log levels.
                if (sr.isCentralized() && !centralReportsEnabled) {
                    logger.debug("Skipping running " + sr.getSchedulePeriod() + " scheduled central report \""
                            + sr.getTitle() + "\" as central reports has been disabled in server.properties.");
                    continue;
                }
                
                // Each report gets its own try so one failure does not stop the rest. Both
                // delivery methods catch their own rendering errors. What reaches this catch is
                // mainly failures before their try blocks, such as looking up the report
                // definition.
                try {
                    
                    // A delivery method other than EMAIL or WRITE_TO_FILE matches neither branch
                    // and the report is skipped without any log entry.
                    if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
                        
                        emailScheduledReport(sr);
                        
                    } else if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
                        
                        writeScheduledReportToDisk(sr);
                    }
                    
                } catch (Exception e) {
                    logger.error("Error running scheduled report. Report ID: "  + sr.getReportID() 
                            + ", title: " + sr.getTitle(), e);
                }                
            }
            
            if (logger.isDebugEnabled()) {
                // The count is the number fetched for the period, including any skipped as
                // disabled central reports.
                logger.debug("Ran " + reports.size() + " scheduled reports.");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No " + schedulePeriod.getName() + " scheduled reports to run.");
            }
        }
    }
    
    /* (non-Javadoc)
     * @see biz.brarorex.pcng.reports.ReportManager#emailScheduledReport(biz.brarorex.pcng.domain.ScheduledReport)
     */
    public void emailScheduledReport(final ScheduledReport sr) {

        // Evaluated outside the try, so an unknown report id or missing definition propagates to
        // the caller instead of being logged here.
        ReportDefinition reportDef = getReportDefinitions().getReportDefinition(sr.getReportID());
        // Scheduled reports always use the JVM default locale for the title, dates, messages and
        // rendering, not a per-recipient locale.
        Locale locale = Locale.getDefault();
        String title = sr.getTitle();
        // This fallback title is used for the email subject, body and log messages. renderReport
        // receives the raw title and applies the same fallback itself with the same locale.
        if (StringUtils.isBlank(title)) {
            title = reportDef.getDefaultTitle(locale);
        }

        // The name is built from the report id name, the current millis and the export extension,
        // and the file lives in the shared temp folder. Distinct millis give two runs of the same
        // report distinct files.
        String fileName = sr.getReportID().getName() + "-" + System.currentTimeMillis() + sr.getExportType().getFileExtension();
        File reportFile = new File(_reportTempDir, fileName);
        FileOutputStream fos = null;

        try {

            // The report is rendered to a temporary file which is then attached to the email.

            List<String> addresses = getRecipientEmails(sr.getRecipients(), title);
            if (logger.isDebugEnabled()) {
                logger.debug("Sending scheduled report to: " + addresses + ". Raw rececipients: " + sr.getRawRecipients());
            }

            // Run report
            fos = new FileOutputStream(reportFile);

            // Some params need scheduled rep info
            DataParams params = sr.parseDataParams(reportDef, getDayOfMonthForMonthlyScheduledReports());

            // "[system]" is recorded as the run-by value in the log and in the report's run_by
            // parameter.
            renderReport(sr.getReportID(), 
                    params, 
                    sr.getTitle(), 
                    "[system]", 
                    sr.getExportType(),
                    fos,
                    locale, 
                    sr.isCentralized() ? ReportingMode.centralized : ReportingMode.local);

            // Send email
            List<MailManager.EmailAttachment> attachments = new ArrayList<MailManager.EmailAttachment>();

            // Attachments nearly always get the original report title
            // just so the attachment file name is consistent
            String attachmentName = reportDef.getDefaultTitle(Locale.US) + sr.getExportType().getFileExtension();
            attachments.add(new MailManager.EmailAttachment(attachmentName, reportFile, sr.getExportType().getMimeType()));

            // Create email subject & body
            String subject = "";
            String body = "";
            // Dated wording is chosen only when both the from and to dates format to non-blank
            // text. Otherwise the "2" message variants are used, which take just the title, period
            // name and export type name.
            if (StringUtils.isNotBlank(Formatter.formatStandardDate(params.getFromDate(), locale))
                    && StringUtils.isNotBlank(Formatter.formatStandardDate(params.getToDate(), locale))) {

                subject = Messages.getString(getClass(), locale, "ReportManager.scheduled-report-subject", new String[] {
                        title, sr.getSchedulePeriod().getLocalizedName(locale),
                        Formatter.formatStandardDate(params.getFromDate(), locale),
                        Formatter.formatStandardDate(params.getToDate(), locale), sr.getExportType().getName() });

                body = Messages.getString(getClass(), locale, "ReportManager.scheduled-report-body", new String[] {
                        title,
                        sr.getSchedulePeriod().getLocalizedName(locale),
                        Formatter.formatStandardDate(params.getFromDate(), locale),
                        Formatter.formatStandardDate(params.getToDate(), locale), sr.getExportType().getName() });
            } else {

                subject = Messages
                        .getString(getClass(), locale, "ReportManager.scheduled-report-subject2", new String[] { title,
                                sr.getSchedulePeriod().getLocalizedName(locale), sr.getExportType().getName() });

                body = Messages.getString(getClass(), locale, "ReportManager.scheduled-report-body2", new String[] { title,
                        sr.getSchedulePeriod().getLocalizedName(locale), sr.getExportType().getName() });
            }
            
            // The success entry goes to the application log only when send returns true. A false
            // return writes nothing further here, and the temp file is still deleted in the
            // finally block.
            boolean sent = getMailManager().send(addresses, subject, body, attachments);
            if (sent) {
                getApplicationLogManager().logInfo(ReportManager.class, "ReportManager.sent-scheduled-report", 
                        title, String.valueOf(addresses.size()));
            }
        } catch (Exception e) {
            // Every failure is logged with its stack trace. It also gets an application log entry
            // whose message key depends on whether the report is centralized.
            logger.error("Error running email scheduled report: " + e.getMessage() + " Report: " + sr, e);

            // Central scheduled reports message
            if (sr.isCentralized()) {

                getApplicationLogManager().logError(getClass(), "ReportManager.error-sending-central-scheduled-report",
                        sr.getSchedulePeriod().getLocalizedName(locale), title, e.getMessage());
            } else {
                getApplicationLogManager().logError(getClass(), "ReportManager.error-sending-scheduled-report2",
                        sr.getSchedulePeriod().getLocalizedName(locale), title, e.getMessage());
            }
        } finally {
            // The stream must be closed before the delete because an open file cannot be deleted
            // on some platforms, notably Windows. The temp file is removed whether the send
            // succeeded or failed.
            IOUtils.closeQuietly(fos);
            reportFile.delete();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeScheduledReportToDisk(final ScheduledReport sr) {
        ReportDefinition reportDef = getReportDefinitions().getReportDefinition(sr.getReportID());
        Locale locale = Locale.getDefault();
        String title = sr.getTitle();
        if (StringUtils.isBlank(title)) {
            title = reportDef.getDefaultTitle(locale);
        }

        // With a date stamp, one file per day is produced; a second run on the same day overwrites
        // that day's file. Without the stamp every run overwrites the same file, since
        // FileOutputStream truncates an existing file.
        String fileName = null;
        if (sr.isAppendDateStamp()) {
            fileName = sr.getFileName() + "-" + FILE_DATE_STAMP.format(new Date()) + sr.getExportType().getFileExtension();
        } else {
            fileName = sr.getFileName() + sr.getExportType().getFileExtension();
        }

        // Written straight into the scheduled report folder created in the constructor.
        File reportFile = new File(ServerConfig.getInstance().getScheduledReportDir(), fileName);
        FileOutputStream fos = null;

        try {
            
            // The file is created or truncated here before rendering starts. A failed render
            // leaves it behind holding whatever had been written.
            fos = new FileOutputStream(reportFile);

            // Some params need scheduled rep info
            DataParams params = sr.parseDataParams(reportDef, getDayOfMonthForMonthlyScheduledReports());
            
            renderReport(sr.getReportID(), 
                    params, 
                    sr.getTitle(), 
                    "[system]", 
                    sr.getExportType(),
                    fos,
                    locale,
                    sr.isCentralized() ? ReportingMode.centralized : ReportingMode.local);
            
            getApplicationLogManager().logInfo(ReportManager.class,
                    "ReportManager.written-scheduled-report",
                    ServerConfig.getInstance().getScheduledReportDir(), fileName);

        } catch (Exception e) {
    
            // Central scheduled reports message
            if (sr.isCentralized()) {

                getApplicationLogManager()
                        .logError(getClass(), "ReportManager.error-writing-central-scheduled-report",
                                sr.getSchedulePeriod().getLocalizedName(locale),
                                title,
                                e.getMessage());
            } else {
                logger.error(
                        "Error running report-to-disk scheduled report: "  + e.getMessage() + " Report: " + sr,
                        e);
                
                getApplicationLogManager()
                        .logError(getClass(), "ReportManager.error-writing-scheduled-report2",
                                sr.getSchedulePeriod().getLocalizedName(locale),
                                title,
                                e.getMessage());
            }
        } finally {
            // Only the stream is closed. The file is the deliverable, so unlike the email path it
            // is kept.
            IOUtils.closeQuietly(fos);
        }
    }
    
    /**
     * Turns each raw recipient into an address. An entry containing "@" is used as given with no
     * lookup. Any other non-blank entry is treated as a user name and becomes "Full Name <email>",
     * or "user1 <x@y>" when user1 has a blank full name. Blank entries are skipped. Unknown users,
     * and users whose address is blank or lacks "@", are logged as warnings and left out. A null
     * array fails at the length check.
     */
    private List<String> getRecipientEmails(String[] recipients, String reportTitle) {
        
        List<String> addresses = new ArrayList<String>();

        for (int i = 0; i < recipients.length; i++) {
            
            if (!StringUtils.isBlank(recipients[i])) {

                if (recipients[i].contains("@")) {
                    // If anything looks like an email address, then just
                    // use it without any lookup.
                    addresses.add(recipients[i]);
                } else {

                    User u = getUserManager().getUser(recipients[i]);
                    if (u == null) {
                        getApplicationLogManager().logWarn(getClass(), "ReportManager.user-doesnt-exist", recipients[i],
                                reportTitle);
                    } else {

                        String email = getNotificationManager().getUserEmailAddress(u);
                        if (StringUtils.isBlank(email) || !email.contains("@")) {
                            getApplicationLogManager().logWarn(getClass(), "ReportManager.user-no-email", recipients[i],
                                    reportTitle);
                        } else {
                            String name = u.getFullName();
                            if (StringUtils.isBlank(name)) {
                                name = u.getUserName();
                            }
                            addresses.add(name + " <" + email + ">");
                        }
                    }
                }
            }
        }
        return addresses;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isJobSubmittedBy(String jobId, String user) {
        // An unknown or already purged job yields false rather than an exception.
        JobData data = getJobData(jobId);
        if (data == null) {
            return false;
        }
        
        // Compared ignoring case. Under commons-lang rules two nulls count as equal, so a null
        // user matches a job submitted with a null name.
        return StringUtils.equalsIgnoreCase(user, data.getSubmittedBy());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isJobReportValid(String jobId) {
        // True only while the job is still in the map. A job past its expiry stays valid until a
        // later submit or render runs the cleanup.
        return getJobData(jobId) != null;
    }
    
    /**
     * {@inheritDoc}
     */
    public ReportExportType getJobExportType(String jobId) {
        // Unlike isJobReportValid, an unknown id here raises a ServiceException.
        JobData data = getJobData(jobId);
        if (data == null) {
            throw new ServiceException("Unknown report job id: " + jobId);
        }
        return data.getExportType();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getJobReportFileName(String reportJobId) {
        JobData data = getJobData(reportJobId);
        if (data == null) {
            throw new ServiceException("Unknown report job id: " + reportJobId);
        }
        // Returns the lower-cased report id name with no extension; callers add any extension.
        return data.getReportID().getName().toLowerCase();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getDayOfMonthForMonthlyScheduledReports() {
        // Only values from 2 to 27 are used as given. Anything else, such as 0, negative values or
        // 28 to 31, falls back to 1. For example 15 gives 15, 28 gives 1, and 1 gives 1 by the
        // fallback path.
        final int dayOfMonth = getConfigManager().getInteger("scheduled-reports.day-of-month");
        if (dayOfMonth > 1 && dayOfMonth < 28) {
            return dayOfMonth;
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    public void renderReport(String jobId, OutputStream output) {
        
        // The job is fetched before the cleanup below. A job that expires during this call's
        // cleanup still renders, because its data is already held locally.
        JobData data = getJobData(jobId);
        if (data == null) {
            throw new ServiceException("Unknown report job: " + jobId);
        }

        // Clean up old jobs
        cleanupReportJobs();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Running report job id: " + jobId);
        }

        // The testing setting is read on every render and compared without regard to case. "UNIT"
        // and "DOUBLE" only matter for centralized jobs.
        final boolean unitTest = getConfigManager().getString("central-reports.testing").equalsIgnoreCase("UNIT");
        final boolean doubleTest = getConfigManager().getString("central-reports.testing").equalsIgnoreCase("DOUBLE");
        
        // A centralized job with the setting "double" becomes testing_double, and one with any
        // value other than unit or double becomes centralized. A non-centralized job is always
        // local, whatever the setting says.
        final ReportingMode reportingMode;    
        if(data.isCentralized()) {            
            if (unitTest) {
                reportingMode = ReportingMode.testing_unit;
            }
            else if (doubleTest) {
                reportingMode = ReportingMode.testing_double;
            }
            else {
                reportingMode = ReportingMode.centralized;
            }
        }
        else {
            reportingMode = ReportingMode.local;
        }
        
        // The job's stored DataParams object is handed to the core render, which writes defaults
        // and a max row count into it. A second render of the same job therefore starts from those
        // updated values.
        renderReport(data.getReportID(), 
                data.getDataParams(), 
                data.getTitleOverride(), 
                data.getSubmittedBy(), 
                data.getExportType(), 
                output, 
                data.getLocale(),
                reportingMode);
    }
    
    /**
     * Runs configuration checks in order and returns CONFIG_ERROR at the first failure, with a
     * detail message. Only a fully configured entry leads to a database connection and a schema
     * version comparison.
     */
    @Override
    public CentralReportsServerStatus getCentralReportsServerStatus(String centralReportsDatabaseId) {
        
        // The internal database is rejected before the config id is even looked up.
        if (getServerConfig().isUsingInternalDatabase()) {
            final String detail = Messages.getString(getClass(), "ReportManager.central-reports-no-internal-db", new String[0]);
            return new CentralReportsServerStatus(Status.CONFIG_ERROR, detail);
        }
        
        // An id with no config entry is an error in the caller's input, so it throws rather than
        // returning a status.
        final CentralReportsDatabaseConfig dc = getServerConfig().getCentralReportsDatabaseConfig(centralReportsDatabaseId);
        if (dc == null) {
            throw new ServiceException("Unable to find central reports database config for server id " + centralReportsDatabaseId);
        }

        if (dc.getLabel() == null) {
            final String detail = "missing a value for central-reports.database." + centralReportsDatabaseId + ".label";
            return new CentralReportsServerStatus(Status.CONFIG_ERROR, detail);
        }
        
        final String url = dc.getJdbcUrl();
        if (url == null) {
            final String detail = "missing a value for central-reports.database." + centralReportsDatabaseId + ".url";
            return new CentralReportsServerStatus(Status.CONFIG_ERROR, detail);
        }
        // A URL whose database name cannot be parsed becomes "unknown". So two unparseable URLs
        // compare equal and pass the same-database check below.
        String thisDbName = getServerConfig().getDatabaseNameFromUrl(url);
        if (thisDbName == null) {
            thisDbName = "unknown";
        }
        
        String localDbName = getServerConfig().getDatabaseNameFromUrl(getServerConfig().getDatabaseURL());
        if (localDbName == null) {
            localDbName = "unknown";
        } 
        
        // The central reports URL must name the same database as the local connection. For
        // example, names "pcdb" and "otherdb" return CONFIG_ERROR, with the config key quoted in
        // the message so the setting can be found.
        if (!StringUtils.equals(thisDbName, localDbName)) {
        	final String configKey = "central-reports.database." + centralReportsDatabaseId + ".url";
            final String detail = Messages.getString(getClass(), "ReportManager.central-reports-must-be-same-db", 
                    new String[] {thisDbName, localDbName, configKey});
            return new CentralReportsServerStatus(Status.CONFIG_ERROR, detail);
        }
        
        // No matching check is made for the password; it is passed to openConnection as it is.
        final String username = dc.getUsername();
        if (username == null) {
            final String detail = "missing a value for central-reports.database." + centralReportsDatabaseId + ".username";
            return new CentralReportsServerStatus(Status.CONFIG_ERROR, detail);
        }
        
        // The local schema version comes from config and is compared with the version read from
        // the remote database.
        final int localSchema = getConfigManager().getInteger("system.schema-version");        
        String detail = null;
        final Status status;
        try {
            // A connection failure throws SQLException and is mapped to a status by the catch
            // below.
            final Connection connection = DatabaseUtils.openConnection(dc.getDriver(), url, username, dc.getPassword());
            final int remoteSchema;
            // The inner finally closes the connection even when reading the schema version throws.
            // Close errors are swallowed so they cannot mask that result.
            try {
                remoteSchema = SchemaUtils.getDatabaseSchemaVersion(connection);
            } finally {
                // Release the connection once the schema version has been read
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException ignored) {
                        // ignore
                    }
                }
            }
            // Only needed for the older-schema message, which tells the user which version the
            // remote side must reach.
            String localVersionNumber = ApplicationInfo.getInstance().getMajorMinorVersion();

            // Example: local 120 and remote 121 gives SCHEMA_NEWER, while remote 119 gives
            // SCHEMA_OLDER. Only an exact match is OK.
            if (remoteSchema == localSchema) {
                status = Status.OK;
            } else if (remoteSchema > localSchema) {
                status = Status.SCHEMA_NEWER;
                detail = Messages.getString(getClass(), "ReportManager.central-report-schema-mismatch-remote-newer", 
                        new String[] { dc.getLabel() });
            } else {
                status = Status.SCHEMA_OLDER;
                detail = Messages.getString(getClass(), "ReportManager.central-report-schema-mismatch-remote-older", 
                        new String[] { dc.getLabel(), localVersionNumber });
            }
        } catch (final SQLException sqle) { 
            // The SQL failure is logged with its stack trace. Callers then get a status object
            // instead of an exception.
            logger.warn("Error connecting to central reports server id " + centralReportsDatabaseId, sqle);
            final CentralReportsServerStatus response = determineCentralReportsServerStatusFromCrypticException(sqle);
            
            return response;
        }
        final CentralReportsServerStatus response = new CentralReportsServerStatus(status, detail);               
        return response;
    }
    
    /**
     * Runs only when central reports are enabled and at least one centralized scheduled report
     * exists. It checks each configured server in config order and stops at the first one that is
     * not OK. Only one error is logged, so later servers are not checked in that run. A
     * ServiceException for an unknown id is not caught here.
     */
    public void doScheduledCentralReportsCheck() {
         
        if (!getServerConfig().isCentralReportsEnabled() || getScheduledReportDAO().countCentralReports()<=0) return;
        
        logger.debug("Running scheduled central reports status check...");
        
        final long startTime = System.currentTimeMillis();
        for (final CentralReportsDatabaseConfig dc : getServerConfig().getAllCentralReportsDatabaseConfig()) {
            final CentralReportsServerStatus s = getCentralReportsServerStatus(dc.getId());

            // Stop at the first server that is not OK
            if (s.getStatus() != Status.OK) {
                
                getApplicationLogManager().logError(getClass(),
                        "ReportManager.scheduled-central-reports-check-fail", dc.getLabel(), s.getDetail());
                break; 
            }   
        }
        // Integer division drops the fraction, so for example 1,999 ms is logged as 0 s and 2,500
        // ms as 2 s.
        final long durationSeconds = (System.currentTimeMillis() - startTime)/1000;
        logger.debug("Scheduled central reports status check complete (duration: " + durationSeconds + "s).");
    }
    
    // Unknown hosts are reported as offline; any other SQL error is reported as a generic error.
	private CentralReportsServerStatus determineCentralReportsServerStatusFromCrypticException(final SQLException sqle) {
	
	    final Status status;
	    final String detail;
	    // Only the direct cause is examined. An UnknownHostException nested deeper in the chain is
	    // reported as a generic ERROR.
	    if (sqle.getCause() instanceof UnknownHostException) {
	        status = Status.OFFLINE;
	        // The cause's message is used as the host name placeholder in the offline message.
	        final String mightBeTheHostName = sqle.getCause().getMessage();
	        detail = Messages.getString(getClass(), "ReportManager.unknown-host", new String[] { mightBeTheHostName });
	    } else {
	        status = Status.ERROR;
	        detail = sqle.getLocalizedMessage();
	    }

	    final CentralReportsServerStatus response = new CentralReportsServerStatus(status, detail);
	    return response;
	}
	
	/**
	 * Builds the central report header line by joining every configured database label in config
	 * order. Labels "A" and "B" become "A, B", which is then placed into the "central-report"
	 * message. With no configs the message gets an empty label list.
	 */
	private String getInfoForCentralReportsHeader() {
	    
	    final StringBuilder databaselabels = new StringBuilder();
        final List<CentralReportsDatabaseConfig> dataSourceKeys = getServerConfig()
                .getAllCentralReportsDatabaseConfig();
        for (final CentralReportsDatabaseConfig config : dataSourceKeys) {
            if (databaselabels.length() > 0) {
                databaselabels.append(", ");
            }
            databaselabels.append(config.getLabel());
        }
        return Messages.getString(getClass(), "central-report", new String[] { databaselabels.toString() });
	}

    /**
     * Core render used by interactive jobs and scheduled reports. The steps are: resolve the
     * definition, title and params; validate the caller's params; fill in defaults; then take one
     * of two paths. The raw CSV path is used for CSV when the definition has a converter;
     * otherwise data is fetched per mode and filled into a cached JasperReports template. The
     * caller owns and closes the output stream.
     */
    void renderReport(ReportID reportID, 
            DataParams dataParams, 
            String titleOverride,
            String submittedBy,
            ReportExportType outputType,
            OutputStream output,
            Locale locale, 
            ReportingMode reportingMode) {
        
        // Lower the priority of the thread so report generation affects
        // other services less.
        int originalPriority = -1;
        // Priority is lowered to NORM_PRIORITY minus 2 so long reports compete less with other
        // work. If reading or setting the priority fails, originalPriority stays -1 and the
        // finally block does not try to restore it.
        try {
            originalPriority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY-2);
        } catch (Exception e) {
            logger.warn("Unable to set thread priority for report generation. " + e.getMessage(), e);
        }
        
        StringBuilder msg = new StringBuilder();
        msg.append("Running report ").append(reportID.getName());
        msg.append(", Type: ").append(outputType.getName());
        msg.append(", Params: ").append(dataParams);
        msg.append(", Run by: ").append(submittedBy);
        
        // The mode is only logged when it is not local, which keeps normal log lines short.
        if (reportingMode != ReportingMode.local) {
            msg.append(", Mode: " + reportingMode.name());
        }
        
        logger.info(msg.toString());
        long startTime = System.currentTimeMillis();
        
        try {
            
            if (locale == null) {
                locale = Locale.getDefault();
            }
            
            // Setup
            ReportDefinition def = getReportDefinitions().getReportDefinition(reportID);
            
            // The definition's default report params are used when present; otherwise a fresh
            // empty set is created.
            ReportParams reportParams = def.getDefaultReportParams();
            if (reportParams == null) {
                reportParams = new ReportParams();
            }

            // Report title
            if (StringUtils.isBlank(titleOverride)) {
                reportParams.setReportTitle(def.getDefaultTitle(locale));
            } else {
                reportParams.setReportTitle(titleOverride);
            }
            
            // A null DataParams becomes an empty one so the validation, defaulting and max-row
            // steps below can run on it.
            if (dataParams == null) {
                dataParams = new DataParams();
            }
            
            // Parameter validation
            verifyParams(def, dataParams);

            // Mix in with params any defaults from report definition
            setupParamDefaults(def, dataParams);

            // set max rows param if not set
            if (dataParams.getMaxRows() < 0) {
                dataParams.setMaxRows(getConfigManager().getInteger("reports.max-rows"));
            }
            
            // Execute the report
            ReportModel model = new ReportModel(def.getDataProvider(), dataParams, reportParams);
            
            // Only CSV output from a definition that has a CSV data converter uses the raw CSV
            // writer. CSV from any other definition goes through the JasperReports exporter below.
            if (outputType == ReportExportType.CSV && def.getCsvDataConverter() != null) {
                // The raw CSV path only tells centralized apart from everything else. For it, both
                // testing modes fetch local data.
                renderRawCSVReport(def, model, submittedBy, output, locale, reportingMode);
            } else {
                
                // Built for every mode but only read by the centralized branch of the switch.
                final List<String> dataSourceKeys = getDataSourceKeysForCentralReporting();
                
              
                final Object data;
                // Each mode calls a different data provider method; local falls to the default
                // branch. The resulting data object is wrapped as an OgnlDataSource for the fill.
                switch(reportingMode) {
                    case centralized:
                        data = model.getDataProvider().getCentralizedData(dataParams, dataSourceKeys, this, getConfigManager());
                        break;
                    case testing_double:
                        data = model.getDataProvider().runTwice(dataParams, this, getConfigManager());
                        break;
                    case testing_unit:
                        data = model.getDataProvider().unitTest(dataParams, this, getConfigManager());
                        break;
                    default:
                        data = model.getDataProvider().getLocalData(dataParams);
                }

                // Generate report
                JasperReport report = getCompiledReport(def.getJasperTemplateName(), locale);
                // A copy is made so the entries added below do not go into the report params' own
                // map.
                Map<String, Object> params = new HashMap<String, Object>(reportParams.getMap());                
                ApplicationInfo appInfo = biz.brarorex.pcng.util.ApplicationInfo.getInstance();

                // Set the virtualization engine
                params.put(JRParameter.REPORT_VIRTUALIZER, _virtualizer);
                params.put(JRParameter.REPORT_LOCALE, locale);
                
                // Setup the resource bundle
                params.put(JRParameter.REPORT_RESOURCE_BUNDLE, Messages.loadBundle(getClass(), locale));

                if (outputType == ReportExportType.CSV) {
                    // CSV produced by JasperReports is filled without pagination, so page headers
                    // and footers do not repeat between data rows.
                    params.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);
                }

                // Display parameters on report
                final String paramsForReport = getParametersToDisplayOnReport(def, dataParams, locale, outputType);
                
                // For centralized reports the database label line comes first. A newline is added
                // only when other parameter text follows, so "A, B" alone has no trailing blank
                // line.
                if(reportingMode == ReportingMode.centralized) {
                    
                    String centralReportInfo = getInfoForCentralReportsHeader();
                    
                    // If there are other params for the report then we want a line break so
                    // the description of the other params
                    // start on another row.
                    if (StringUtils.isNotBlank(paramsForReport)) {
                        centralReportInfo += "\n";
                    }
                    params.put("parameters", centralReportInfo + paramsForReport);
                }
                else {
                    params.put("parameters", paramsForReport);
                }
                
                params.put("run_by", submittedBy);
                params.put("run_date", new Date());
                params.put("app_name", appInfo.getApplicationName());
                params.put("app_version", appInfo.getFullVersion());
                // The helper is built from this definition, the model, export type and locale, and
                // is exposed to template expressions as "helper".
                params.put("helper", ReportHelper.createInstance(def,         
                        getConfigManager(),getCreditUtilities(),getUserAccountConfigManager(), model, outputType, locale));

                // Section sub-reports
                params.put("sr_header", getCompiledReport("header_standard", locale));
                params.put("sr_footer", getCompiledReport("footer_standard", locale));
                params.put("sr_executive_summary_graph", getCompiledReport("executive_summary_graph", locale));
                params.put("sr_executive_summary_graph2", getCompiledReport("executive_summary_graph2", locale));
                // Passed through as given and may be null when the caller did not set it.
                params.put("show-print-job-comments", dataParams.getParam("show-print-job-comments"));

                // Sub-reports
                for (Map.Entry<String, String> e : def.getSubreportsToInclude().entrySet()) {
                    params.put(e.getKey(), getCompiledReport(e.getValue(), locale));
                }

                try {
                    // The increment happens before rendering and the matching decrement sits in
                    // finally. A failed render still lowers the count, so cleanup is not blocked
                    // forever.
                    synchronized(this) {
                        _runningJasperReports++;
                    }
                    // A JRException is logged and rethrown as a ServiceException. Other runtime
                    // exceptions pass through unchanged, but the finally still runs.
                    ReportUtils.render(report, outputType, new OgnlDataSource(data), params, output, getCSVCharset());
                } catch (JRException e) {
                    logger.error("Error rendering report: " + def.getReportID(), e);
                    throw new ServiceException("Error rendering report: " + def.getReportID(), e);
                } finally {
                    synchronized(this) {
                        _runningJasperReports--;
                        
                        // Cleanup only runs when no render is in progress. It happens while
                        // holding this lock, so no new render can start and create swap files in
                        // the middle of the deletion.
                        if (_runningJasperReports <= 0) {
                            // If we have no running reports, then we want to force a cleanup
                            _virtualizer.cleanup();
                            
                            // With no reports running, any remaining virtualization files
                            // are orphaned and can be deleted.
                            File[] files = new File(_reportTempDir).listFiles(new PatternFilenameFilter("virt[\\d-_]+"));
                            
                            // Counts every matching file whether or not its delete succeeded,
                            // because the delete result is not checked.
                            int manuallyDeleted = 0;
                            for (File file : files) {
                                file.delete();
                                manuallyDeleted ++;
                            }
                            
                            if (manuallyDeleted > 0) {
                                logger.info("Manually deleted " + manuallyDeleted + " report temporary virtualization files.");
                            }
                        }
                    }
                }
            }
            
            // Whole seconds plus one. 2,500 ms logs 3 s and an exact 3,000 ms logs 4 s.
            long endTime = ((System.currentTimeMillis() - startTime)/1000) + 1; // +1 to round up
            logger.info("Completed report " + reportID.getName() 
                    + ", Type: " + outputType.getName()
                    + ", Params: " + dataParams
                    + ", Run by: " + submittedBy
                    + ", Duration: " + endTime + " secs");    
        } finally {
            
            // Restore thread priority
            if (originalPriority > 0) {
                // Restoring is best effort; a failure to reset the priority is ignored so it
                // cannot hide the render result.
                try {
                    Thread.currentThread().setPriority(originalPriority);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Builds the "Label = value" text for the report header. When a "filter" parameter is present
     * the filter's own fields are described and the definition's params are ignored.
     */
    private String getParametersToDisplayOnReport(ReportDefinition def, DataParams dataParams, Locale locale, 
            ReportExportType outputType) {

        if (dataParams.getParam("filter") != null) {
            return getParametersToDisplayOnReportFromFilter(dataParams, locale, outputType);
        }

        List<ReportUserParam> userParams = new ArrayList<ReportUserParam>();
        // Only user-entered params are described. For output other than CSV the date params are
        // skipped, because the PDF template shows them in its own layout.
        for (ParamDefinition pd : ReportUtils.getUserEnteredParams(def.getParamDefinitions())) {

            if (outputType != ReportExportType.CSV && isParamAlreadyDisplayedOnPDFReport(pd)) {
                // PDF is already showing this
                continue;
            }
            
            // Yes..we need to use the param definition name to lookup the param from dataParams.
            Object value = dataParams.getParam(pd.getName());
            userParams.add(new ReportUserParam(pd, value));
        }

        StringBuilder params = new StringBuilder();
        for (ReportUserParam param : userParams) {
            
            // Acts as a switch for the whole string. Any value other than Boolean.TRUE, including
            // null, returns an empty string and throws away text built from earlier params. TRUE
            // just keeps the flag itself out of the output.
            if ("show-filters-in-header".equals(param.getParam().getName())) {
                
                if ((Boolean)param.getValue() != Boolean.TRUE) {
                    // Return empty string so that nothing will show in the header of the report
                    return "";
                }
                else
                {
                    // Just skip because we don't want to show this in the parameters
                    continue;
                }
            }
            
            // The from-date writes its own trailing ", " and the to-date branch adds no leading
            // separator, so they join as "From = start, To = <now>". A null from-date shows the
            // localized word for start.
            if ("from-date".equals(param.getParam().getName())) {

                params.append(param.getParam().getLabel(locale));
                params.append(" = ");
                if (param.getValue() == null) {
                    params.append(Messages.getString(getClass(), "start", new String[0]));
                } else {                    
                    params.append(Formatter.formatStandardDateTime((Date) param.getValue(), locale));
                }

                params.append(", ");
                
            } else if ("to-date".equals(param.getParam().getName())) {
                
                params.append(param.getParam().getLabel(locale));
                params.append(" = ");                
                if (param.getValue() == null) {
                    params.append(Formatter.formatStandardDateTime(new Date(), locale));
                } else {                    
                    params.append(Formatter.formatStandardDateTime((Date) param.getValue(), locale));
                }
                
            } else if ("printer-list".equals(param.getParam().getName()) && param.getValue()!=null) {
               if (params.length() > 0) {
                   params.append(", ");
               }
               params.append(param.getParam().getLabel(locale));
               params.append(" = ");
               
               @SuppressWarnings("unchecked")
               final List<Long> spListIds = (List<Long>) param.getValue();
               final List<String> printerNameList = new ArrayList<String>(spListIds.size());
               for(final Long printerId : spListIds) {
                   final Printer p = getPrinterManager().getPrinterById(printerId);
                   if (p!=null) {
                       printerNameList.add(p.getDisplayName());
                   }
               }
               params.append(StringUtils.join(printerNameList,", "));
               
            } else if (("department-list".equals(param.getParam().getName()) ||
                        "office-list".equals(param.getParam().getName()) ||
                        "account-name".equals(param.getParam().getName())) && param.getValue() != null &&
                        StringUtils.isNotBlank(param.getValue().toString())) {
                
                if (params.length() > 0) {
                    params.append(", ");
                }
                
                params.append(param.getParam().getLabel(locale));
                params.append(" = ");
                
                List<String> listOfNames = ReportUtils.createListFromReportParam((String) param.getValue());
                
                final StringBuilder combinedNames = new StringBuilder();
                for (String name : listOfNames) {
                    
                    if (combinedNames.length() > 0) {
                        combinedNames.append(", ");
                    }
                    if (name.contains(",")) {
                        // Wrap the names in quotes if it contains commas.
                        combinedNames.append("\"" + name + "\"");
                    } else {
                        combinedNames.append(name);
                    }
                }
                params.append(combinedNames.toString());
                
            } else if ("personal-account-type".equals(param.getParam().getName()) && param.getValue() != null) {
                
                if (params.length() > 0) {
                    params.append(", ");
                }
                
                final String paramValue = getUserAccountConfigManager().getUserAccountName((AccountTypeEnum) param.getValue());
                
                params.append(param.getParam().getLabel(locale));
                params.append(" = ");
                
                params.append(paramValue);
            } else {
                
                // Any other param is formatted by type. A type formatParamValue does not support
                // yields an empty string, and the whole param, label included, is left out.
                if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
                    
                    String paramValue = formatParamValue(param.getValue(), locale);
                    if (StringUtils.isNotBlank(paramValue)) {
                        if (params.length() > 0) {
                            params.append(", ");
                        }
                        params.append(param.getParam().getLabel(locale));
                        params.append(" = ");
                        params.append(paramValue);
                    }
                }
            }
        }

        return params.toString();
    }

    /**
     * Return true if it is a param that is already displayed on the PDF report.
     * @param pd The Param
     * @return true if the param is one of the date params shown on the PDF report
     */
    private boolean isParamAlreadyDisplayedOnPDFReport(ParamDefinition pd) {

        // A definition without a name cannot match any date param, so it is treated as not shown.
        if (pd == null || pd.getName() == null) {
            return false;
        }
        
        String name = pd.getName();
        
        // The from and to dates for single and two-period comparisons are treated as already
        // displayed by the PDF layout.
        if (name.equals("from-date") 
                || name.equals("to-date")
                || name.equals("period-1-from-date")
                || name.equals("period-2-from-date")
                || name.equals("period-1-to-date")
                || name.equals("period-2-to-date")) {
            return true;
        }
        
        return false;
    }

    private String getParametersToDisplayOnReportFromFilter(DataParams params, Locale locale,
            ReportExportType exportType) {
        
        // Each supported filter type appends its non-empty criteria as "Label = value", joined
        // with ", ". A filter object of any other type yields an empty string.
        Object filter = params.getParam("filter");
        StringBuilder filterNamesAndValues = new StringBuilder();
        
        if (filter instanceof PrinterUsageLogFilter) {
            
            PrinterUsageLogFilter f = (PrinterUsageLogFilter) filter;
            
            // Usage log dates are listed only for CSV. The min date is always written, showing the
            // word for start when unset, and the max date only when set.
            if (exportType == ReportExportType.CSV) {
                
                if (f.getMinDate() != null) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(Messages.getString(getClass(), "min-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Formatter.formatStandardDate(f.getMinDate(), locale));
                } else {
                    filterNamesAndValues.append(Messages.getString(getClass(), "min-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Messages.getString(getClass(), "start", new String[0]));
                }
                
                if (f.getMaxDate() != null) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(Messages.getString(getClass(), "max-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Formatter.formatStandardDate(f.getMaxDate(), locale));
                }
            }
            
            if (StringUtils.isNotBlank(f.getGroupName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "group", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getGroupName());
            }
            
            if (f.getUser() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "user", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getUser().getUserName());
            }
            
            if (StringUtils.isNotBlank(f.getLikeServerName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "server", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeServerName());
            }
            if (StringUtils.isNotBlank(f.getLikePrinterName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "printer", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikePrinterName());
            }
            if (StringUtils.isNotBlank(f.getPrinterGroup())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "printer-group", new String[0])); 
                filterNamesAndValues.append(" = ");
                // filter is the same object as f, so this reads the same printer group value that
                // was tested just above.
                filterNamesAndValues.append(((PrinterUsageLogFilter) filter).getPrinterGroup());
            }
            
            if (f.getAssociatedWithType() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "allocated-account-type", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getAssociatedWithType().getLocalizedName(locale));
            }
            
            if (StringUtils.isNotBlank(f.getLikeDocumentName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "document-name", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeDocumentName());
            }
            
            if (f.getMinPages() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "min-pages", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatInteger(f.getMinPages().intValue(), locale));
            }
            if (f.getMaxPages() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "max-pages", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatInteger(f.getMaxPages().intValue(), locale));
            }
            
            if (StringUtils.isNotBlank(f.getLikeClientMachine())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "client", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeClientMachine());
            }
            
            if (f.getDuplex() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "duplex", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getDuplex(), locale));                
            }
            
            if (f.getGrayscale() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "grayscale", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getGrayscale(), locale));                
            }
            
            if (f.getPaperSize() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "paper-size", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getPaperSize().getDisplayName());                
            }
            
            if (f.getProducedPaper() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
               
                filterNamesAndValues.append(Messages.getString(getClass(), "produced-paper", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getProducedPaper(), locale));                
            }
            
            if (f.getCancelled() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "cancelled", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getCancelled(), locale));                
            }

            if (f.getRefundStatus() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "refund-status", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getRefundStatus().getLocalizedName(locale));                
            }
            
            if (f.getDeniedReason() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "denied-reason", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getDeniedReason().getLocalizedName(locale));                
            }
            
            if (f.getInvoicedOnly() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "invoiced", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getInvoicedOnly(), locale));                
            }
            
            if (f.getLikeComment() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "comment", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeComment());                
            }
            
            if (f.getJobType() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "job-type", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getJobType().getLocalizedName(locale));                
            }
            
            // When the protocol criterion is active, the value shows yes only for web print and no
            // for any other protocol.
            if (f.isFilterProtocol()) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "web-print", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getProtocol() == PrintJobProtocol.WEB_PRINT, locale));                
            }
        }
        
        if (filter instanceof UserListFilter) {
            
            UserListFilter f = (UserListFilter) filter;
            
            if (StringUtils.isNotBlank(f.getGroupName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "group", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getGroupName());
            }
            
            // Shown only when the flag is true; an explicit false is treated the same as unset.
            if (f.getUsersWithNoGroupOnly() != null && f.getUsersWithNoGroupOnly()) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "users-not-in-any-groups", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getUsersWithNoGroupOnly(), locale));                
            }
            
            if (f.getMinBalance() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "min-balance", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(getCreditUtilities().formatBalance(f.getMinBalance(), locale));
            }
            
            if (f.getMaxBalance() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "max-balance", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(getCreditUtilities().formatBalance(f.getMaxBalance(), locale));
            }
            
            if (f.getAccountRestrictionStatus() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "restricted", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getAccountRestrictionStatus(), locale));                
            }
            
            if (StringUtils.isNotBlank(f.getDepartmentName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "department", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getDepartmentName());
            }
            
            if (StringUtils.isNotBlank(f.getOfficeName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "office", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getOfficeName());
            }
            
            if (StringUtils.isNotBlank(f.getLikeNotes())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "notes", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeNotes());
            }
            
            // Activity dates are described only when the has-activity criterion is unset. A max
            // date wins over a min date when both are set. The separator is added only if one of
            // the dates will actually follow.
            if (f.getHasActivity() == null) {
                
                if (filterNamesAndValues.length() > 0
                        && (f.getMaxActivityDate() != null || f.getMinActivityDate() != null)) {
                    filterNamesAndValues.append(", ");
                }
                
                if (f.getMaxActivityDate() != null) {
                    filterNamesAndValues.append(Messages.getString(getClass(), "last-activity-before-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Formatter.formatStandardDate(f.getMaxActivityDate(), locale));
                } else if (f.getMinActivityDate() != null) {
                    filterNamesAndValues.append(Messages.getString(getClass(), "last-activity-after-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Formatter.formatStandardDate(f.getMinActivityDate(), locale));
                }
            }
            
            if (f.getDisabledPrinting() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "printing-disabled", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getDisabledPrinting(), locale));
            }
            
            if (f.getDisabledNet() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "net-disabled", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getDisabledNet(), locale));
            }
            
            if (f.isUsersWithNoCardNumber()) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "users-no-card-number", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.isUsersWithNoCardNumber(), locale));
            }
        }
        
        if (filter instanceof SharedAccountFilter) {
            
            SharedAccountFilter f = (SharedAccountFilter) filter;
            
            if (f.getAccountRestrictionStatus() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "restricted", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getAccountRestrictionStatus(), locale));                
            }
            
            if (f.getMinBalance() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "min-balance", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(getCreditUtilities().formatBalance(f.getMinBalance(), locale));
            }
            
            if (f.getMaxBalance() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "max-balance", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(getCreditUtilities().formatBalance(f.getMaxBalance(), locale));
            }
            
            // Only an exclusive choice is described. Parent-only shows the parent level and
            // sub-only shows the sub level; both or neither adds nothing.
            if (f.isIncludeParentAccounts() && !f.isIncludeSubAccounts()) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "show-only", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(AccountLevelEnum.PARENT.getLocalizedName(locale));
            } else if (!f.isIncludeParentAccounts() && f.isIncludeSubAccounts()) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "show-only", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(AccountLevelEnum.SUB.getLocalizedName(locale));
            }
            
            if (StringUtils.isNotBlank(f.getParentCodeLike())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "parent-code", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getParentCodeLike());
            }
            
            if (StringUtils.isNotBlank(f.getSubCodeLike())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "sub-code", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getSubCodeLike());
            }
        }
        
        if (filter instanceof PrinterFilter) {
            PrinterFilter f = (PrinterFilter) filter;
            
            if (StringUtils.isNotBlank(f.getServerName())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "server", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getServerName());
            }
            
            if (f.getDisabled() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "printer-disabled", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(Formatter.formatBooleanYesNo(f.getDisabled(), locale));
            }
            
            if (StringUtils.isNotBlank(f.getLikeLocation())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "location", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeLocation());
            }
            
            if (StringUtils.isNotBlank(f.getPrinterGroup())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "printer-group", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getPrinterGroup());
            }
            
         // Custom printer fields are listed only when the feature is turned on, with a default of
         // off. Each label comes from the printer manager by field number, 1 to 6.
         if (getConfigManager().getBoolean("printer.custom-fields.enable", false)) {
                
                if (StringUtils.isNotBlank(f.getCustomField1())) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(getPrinterManager().getCustomPrinterFieldName(1)); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(f.getCustomField1());
                }
                
                if (StringUtils.isNotBlank(f.getCustomField2())) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(getPrinterManager().getCustomPrinterFieldName(2)); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(f.getCustomField2());
                }
                
                if (StringUtils.isNotBlank(f.getCustomField3())) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(getPrinterManager().getCustomPrinterFieldName(3)); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(f.getCustomField3());
                }
                
                if (StringUtils.isNotBlank(f.getCustomField4())) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(getPrinterManager().getCustomPrinterFieldName(4)); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(f.getCustomField4());
                }
                
                if (StringUtils.isNotBlank(f.getCustomField5())) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(getPrinterManager().getCustomPrinterFieldName(5)); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(f.getCustomField5());
                }
                
                if (StringUtils.isNotBlank(f.getCustomField6())) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(getPrinterManager().getCustomPrinterFieldName(6)); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(f.getCustomField6());
                }
            }
        }
        
        if (filter instanceof AccountTransactionFilter) {
            
            AccountTransactionFilter f = (AccountTransactionFilter) filter;
            
            // Transaction dates are also CSV-only. Unlike the usage log, they are formatted with
            // date and time, and a missing min date shows the word for start.
            if (exportType == ReportExportType.CSV) {
                
                if (f.getMinDate() != null) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(Messages.getString(getClass(), "from-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Formatter.formatStandardDateTime(f.getMinDate(), locale));
                } else {
                    filterNamesAndValues.append(Messages.getString(getClass(), "from-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Messages.getString(getClass(), "start", new String[0]));
                }
                
                if (f.getMaxDate() != null) {
                    if (filterNamesAndValues.length() > 0) {
                        filterNamesAndValues.append(", ");
                    }
                    
                    filterNamesAndValues.append(Messages.getString(getClass(), "to-date", new String[0])); 
                    filterNamesAndValues.append(" = ");
                    filterNamesAndValues.append(Formatter.formatStandardDateTime(f.getMaxDate(), locale));
                }
            }

            if (StringUtils.isNotBlank(f.getTransactedBy())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "transacted-by", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getTransactedBy());
            }
            
            if (f.getTransactionType() != null) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "transaction-type", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getTransactionType().getLocalizedName(locale));
            }
            
            if (StringUtils.isNotBlank(f.getLikeCommentText())) {
                if (filterNamesAndValues.length() > 0) {
                    filterNamesAndValues.append(", ");
                }
                
                filterNamesAndValues.append(Messages.getString(getClass(), "comment-containing", new String[0])); 
                filterNamesAndValues.append(" = ");
                filterNamesAndValues.append(f.getLikeCommentText());
            }
        }
        
        
        return filterNamesAndValues.toString();
        
    }
    
    /**
     * Strings pass through unchanged, Booleans become yes or no, localized enums use their
     * localized name, and Dates use the standard date format. Doubles are formatted as balances.
     * Any other type, such as an Integer, returns an empty string.
     */
    private String formatParamValue(Object value, Locale locale) {
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Boolean) {
            return Formatter.formatBooleanYesNo((Boolean) value, locale);
        } else if (value instanceof LocalizedEnum) {
            return ((LocalizedEnum) value).getLocalizedName(locale);
        } else if (value instanceof Date) {
            return Formatter.formatStandardDate((Date) value, locale);
        } else if (value instanceof Double) {
            return getCreditUtilities().formatBalance((Double) value, locale);
        }
        
        return "";
    }
    
    /**
     * Fills in a definition's default only where the caller's map has no entry or holds null under
     * that name. An explicit non-null value always wins. For example a missing
     * "show-print-job-comments" with default false is set to false.
     */
    private void setupParamDefaults(ReportDefinition reportDef, DataParams params) {
        for (ParamDefinition def : reportDef.getParamDefinitions()) {
            if (def.getDefaultValue() != null && params.getMap().get(def.getName()) == null) {
                // Report parameter not provided, use the default
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting default parameter for report: " + reportDef.getReportID() 
                            + " Param: " + def.getName() + " Value: " + def.getDefaultValue());
                }
                params.getMap().put(def.getName(), def.getDefaultValue());
            }
        }
    }

    /**
     * Verify that the passed in parameters map is ok, in particular it all indicates
     * that valid parameters to the reports have been supplied. 
     * 
     * @param reportDef report definition
     * @param params parameter map.
     */
    private void verifyParams(ReportDefinition reportDef, DataParams params) {
        // Check that the types of dataParams provided match those required by report
        for (ParamDefinition paramDef : reportDef.getParamDefinitions()) {
            // isAssignableFrom accepts subclasses, so a value of a subtype of the declared type
            // passes. Null values are not checked here.
            Object value = params.getMap().get(paramDef.getName());
            if (value != null && !paramDef.getDataType().isAssignableFrom(value.getClass())) {
                throw new ServiceException("Parameter " + paramDef.getName() + " is unexpected type: " + value.getClass().getName()
                        + ". Expecting: " + paramDef.getDataType().getName());
            }
        }
        
        // Check that there are no unknown params
        for (String key : params.getMap().keySet()) {
            
            // These are special reserved params that don't appear in the definitions list
            if (key.equals("sort-col")  
                || key.equals("sort-desc") 
                || key.equals("max-rows")) {
                // These keys carry sorting and row limits, are consumed elsewhere, and have no
                // param definitions, so they are exempt from the unknown-key check.
                continue;
            }
        
            boolean found = false;
            
            for (ParamDefinition def : reportDef.getParamDefinitions()) {
                if (key.equals(def.getName())) {
                    found = true;
                    break;
                }
            }
            
            // Any key with no matching definition fails the whole render, which catches misspelled
            // parameter names early.
            if (!found) {
                throw new ServiceException("Provided report parameter " + key + " does not exist in report definition"
                        + " in report ID: " + reportDef.getReportID());
            }
        }
        
    }

    /**
     * Writes CSV directly from the data provider through the definition's converter, bypassing
     * JasperReports. The order is: optional comment header lines, a row of column headers, then
     * the data rows. The writer is flushed but not closed, so the caller keeps ownership of the
     * output stream.
     */
    private void renderRawCSVReport(ReportDefinition def, ReportModel reportModel, 
            String submittedBy,
            OutputStream output,
            Locale locale,
            final ReportingMode reportingMode) {

        // This is the same DataParams object renderReport prepared, so the reset below replaces
        // the configured max row limit set there.
        DataParams dataParams = reportModel.getDataParams();
        
        // When we are exporting to CSV, we always want ALL the rows
        dataParams.setMaxRows(-1);
        
        final List<String> dataSourceKeys =  getDataSourceKeysForCentralReporting();
        
        // Only centralized mode reads from all data sources. Every other mode, including the
        // testing ones, reads local data.
        final Object data = (reportingMode == ReportingMode.centralized) 
            ? reportModel.getDataProvider().getCentralizedData(
                dataParams, 
                dataSourceKeys, 
                this,
                getConfigManager()) 
            : reportModel.getDataProvider().getLocalData(dataParams);
        
        // Fall back to the default locale if none given
        locale = locale == null ? Locale.getDefault() : locale;
        ReportHelper helper = ReportHelper.createInstance(def, getConfigManager(), getCreditUtilities(), getUserAccountConfigManager(),
                                        reportModel, ReportExportType.CSV, locale);
        // The charset comes from getCSVCharset, so a configured charset such as UTF-8 applies to
        // headers and data alike.
        OutputStreamWriter streamWriter = new OutputStreamWriter(output, getCSVCharset());
        CSVFieldWriter fieldWriter = new CSVFieldWriter(streamWriter, helper);
        CSVDataConverter converter = def.getCsvDataConverter();

        if (logger.isDebugEnabled()) {
            logger.debug("Generating CSV for report: " + def.getReportID());
        }

        try {

            // When comment headers are enabled, each header line starts with "# ". A record break
            // is written even when the title is blank, so the header block always starts with one
            // line.
            if (getConfigManager().getBoolean("reports.csv-display-comment-headers")) {

                // Report Title
                String title = reportModel.getReportParams().getReportTitle();              
                if (StringUtils.isNotBlank(title)) {
                    fieldWriter.write("# " + title);
                }
                fieldWriter.newRecord();
                
                // The central database labels are added only for centralized runs while central
                // reports are still enabled in server config.
                if (reportingMode == ReportingMode.centralized && getServerConfig().isCentralReportsEnabled()) {
            
                    final String centralReportInfo = getInfoForCentralReportsHeader();
                    if (StringUtils.isNotBlank(centralReportInfo)) {
                        fieldWriter.write("# " + centralReportInfo);
                        fieldWriter.newRecord();
                    }
                }

                // Parameters
                final String paramsForReport = getParametersToDisplayOnReport(def, dataParams, locale, ReportExportType.CSV);
                if (StringUtils.isNotBlank(paramsForReport)) {
                    fieldWriter.write("# " + paramsForReport);
                    fieldWriter.newRecord();
                }
            }

            // Headers
            String[] fieldNames = def.getCsvDataConverter().getFieldNames();
            if (fieldNames != null && fieldNames.length > 0) {
                for (String s : fieldNames) {
                    if (s != null && s.charAt(0) == '!') {
                        if (s.length() > 1) {
                            fieldWriter.write(s.substring(1));
                        } else {
                            fieldWriter.write("");
                        }
                    } else {
                        fieldWriter.write(Messages.getString(getClass(), locale, s, new String[0]));
                    }
                }
            }
            // The header record is ended even when there are no field names, so data always starts
            // on a new record.
            fieldWriter.newRecord();

            // Data
            converter.convert(data, fieldWriter, helper);

            // Flushing pushes buffered characters to the caller's stream without closing it.
            streamWriter.flush();

        } catch (Exception e) {
            logger.error("Error rendering CSV report: " + def.getReportID(), e);
            throw new ServiceException("Error rendering CSV report: " + def.getReportID(), e);
            
        } finally {
            // Scrollable results are closed in finally, so the database cursor is released even
            // when writing fails.
            if (data != null && data instanceof ScrollableResultsIterator) {
                ((ScrollableResultsIterator)data).close();
            }
        }
    }

    /**
     * Called on each render, so a change to "reports.csv-charset" applies to the next report. An
     * unknown or invalid charset name is logged as an error and the JVM default charset is kept.
     */
    private Charset getCSVCharset() {
        
        // Start with a sane default
        Charset cs = Charset.defaultCharset();
        
        // See if something was set in config, which will override the default
        String csName = getConfigManager().getString("reports.csv-charset");
        if (StringUtils.isNotBlank(csName)) {
            try {
                cs = Charset.forName(csName);
            } catch (Exception e) {
                logger.error("Unable to set CSV charset: " + csName + ". Using default.", e);
            }
        }
        
        logger.debug("CSV charset: " + cs);
        
        return cs;
    }
    
    private void cleanupReportJobs() {
        logger.debug("Running report job cleanup");
        
        // Example: a job submitted at 1,000,000 ms and a cleanup at 1,600,000 ms gives an expiry
        // time of 1,000,000. Since that is equal to the submit time, the job is removed.
        long expiryTime = System.currentTimeMillis() - JOB_EXPIRY_DURATION;
        synchronized (this._jobMap) {
            Iterator<JobData> iter = this._jobMap.values().iterator();
            
            // Removing through the iterator is the only way to remove entries during this loop
            // without a ConcurrentModificationException.
            while (iter.hasNext()) {
                JobData jobData = iter.next();
                if (expiryTime >= jobData.getSubmittedDate()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing old report: " + jobData.getJobId());
                    }
                    iter.remove();
                }
            }
        }
    }
    
    private JasperReport getCompiledReport(String reportName, Locale userLocale) {
        // The cache lock is held while a template is loaded and compiled. Concurrent renders
        // needing templates that are not yet cached therefore compile one at a time.
        synchronized(_reportCache) {
            JasperReport report;
            
            // Any value of this system property, even an empty one, turns off caching. Templates
            // are then reloaded and recompiled on every use, so edited .jrxml files take effect at
            // once.
            if (System.getProperty("papercut.debug.reports") != null) {
                
                // Debug mode enabled, don't cache the reports
                logger.warn("Not caching report '" + reportName + "', because report debugging is enabled.");
                report = loadReport(reportName, userLocale);
            } 
            else {
            
                // Cache key is report name + user locale + default locale
                String cacheKey = reportName + '.' + userLocale + '.' + Locale.getDefault();
                report = _reportCache.get(cacheKey);
                if (report == null) {
                    // Report not in cache, load and cache it
                    report = loadReport(reportName, userLocale);
                    _reportCache.put(cacheKey, report);
                }
            }
            
            return report;
        }
    }
    
    /**
     * Set the PDF font and encoding to use.
     * <p>
     * NB : If we are using the Identity-H encoding, then we must use a TrueType (*.ttf) font,
     * otherwise the default report encoding is used.
     * 
     * @param report
     * @param userLocale The locale of the user.
     */
    private void setReportPdfFontAndEncoding(JasperReport report, Locale userLocale) {

        String pdfEncoding = getPdfEncoding(userLocale);
        String pdfFont = getPdfFont(pdfEncoding);
        
        // Identity-H needs a TrueType file, so a font that does not end in ".ttf", including a
        // blank one, clears the encoding. For example Identity-H with "MSung-Light" falls back to
        // the template's own encoding.
        if (pdfEncoding.equals("Identity-H")) {

            if (!pdfFont.toLowerCase().endsWith(".ttf")) {
                // Use default encoding instead
                pdfEncoding = "";
                logger.debug("Encoding Identity-H only supports TrueType fonts, using default report encoding instead.");
            }            
        }

        applyPdfFontAndEncoding(report, pdfFont, pdfEncoding);
    }
    
    /**
     * Get the PDF encoding, which will depend on the locale of the user and the system default locale.
     * 
     * @param userLocale The locale of the user.
     * @return The encoding to use, if not detectable and no config set, it returns a blank string.
     */
    private String getPdfEncoding(Locale userLocale) {
        // A configured encoding always wins. Otherwise one is detected from the user locale and
        // then the default locale. The result may be blank, in which case no encoding is applied.
        String encoding = "";
        
        // First check what is set in config, it always overrides one we detect
        String configEncoding = getConfigManager().getString("reports.pdf-char-encoding", "");
        if (StringUtils.isNotBlank(configEncoding)) {
            encoding = configEncoding;
            logger.debug("Character encoding for PDF reports set in config.");
        }
        
        // If the encoding is not set via config, detect it from the locales
        if (StringUtils.isBlank(encoding)) {
    
            String detectedEncoding = "";
            try {
                
                // Detect the encoding via the language and country
                Locale[] locales = new Locale[] { userLocale, Locale.getDefault() };
                for (Locale locale : locales) {
    
                    // getISO3Language and getISO3Country throw MissingResourceException when a
                    // locale has no three-letter code. The catch below then keeps whatever was
                    // detected before the failure.
                    String lang = locale.getISO3Language();
                    String country = locale.getISO3Country();
    
                    if (lang.equals("ara")) {
                        detectedEncoding = "Identity-H";
    
                    } else if (lang.equals("zho")) {
    
                        // Chinese uses the CNS encoding for Taiwan, Hong Kong and Macau, and the
                        // GB encoding for every other country.
                        if (country.equals("TWN") || country.equals("HKG") || country.equals("MAC")) {
                            detectedEncoding = "UniCNS-UCS2-H";
                        } else {
                            detectedEncoding = "UniGB-UCS2-H";
                        }
    
                    } else if (lang.equals("ces")) {
    
                        detectedEncoding = "Identity-H";
    
                    } else if (lang.equals("ell")) {
    
                        detectedEncoding = "Identity-H";
                        
                    } else if (lang.equals("jpn")) {
                        
                        detectedEncoding = "UniJIS-UCS2-H";
                        
                    } else if (lang.equals("kor")) {
    
                        detectedEncoding = "UniKS-UCS2-H";
    
                    } else if (lang.equals("lit")) {
                        
                        detectedEncoding = "Identity-H";
    
                    } else if (lang.equals("pol")) {
    
                        detectedEncoding = "Identity-H";
    
                    } else if (lang.equals("rus")) {
    
                        detectedEncoding = "Identity-H";
    
                    } else if (lang.equals("slv")) {
    
                        detectedEncoding = "Cp1250";
    
                    } else if (lang.equals("tur")) {
    
                        detectedEncoding = "Cp1254";
                    }
                }
            } catch (MissingResourceException mse) {
                // Ignore, probably doesn't exist.
            }
            
            // Set the detected encoding (could still be blank)
            if (StringUtils.isNotBlank(detectedEncoding)) {
                encoding = detectedEncoding;
                logger.debug("Detected best PDF report character encoding based on locale.");
            }
        }
    
        return encoding;
    }

    /**
     * Get the PDF font to use for the report.
     * <p>
     * NB : If we are using the Identity-H encoding, then we must use a TrueType (*.ttf) font.
     * 
     * @param pdfEncoding The encoding used
     * @return The path to the font file or a font name, or a blank string if none could be detected.
     */
    private String getPdfFont(String pdfEncoding) {
        
        // The font is chosen in order of precedence: the configured font, then a readable
        // extension font file, then a font detected from the encoding. The result can still be
        // blank.
        String pdfFont = "";
        
        // First check what is set in config, it always overrides
        String configFont = getConfigManager().getString("reports.pdf-font", "");
        if (StringUtils.isNotBlank(configFont)) {
            pdfFont = configFont;
            logger.debug("Report PDF font set from config.");
        }
        
        // If not set via config, check if the extension font exists in the extension folder and use it
        if (StringUtils.isBlank(pdfFont)) {

            String extensionFont = "";
            try {
                
                // Is a extension font file defined?
                File ttfFile = new File(ServerConfig.getInstance().getExtensionHome(), PDF_EXTENSION_FONT_FILE);
                // canRead is false for a missing file, so an absent extension font simply falls
                // through to detection.
                if (ttfFile.canRead()) {
                    extensionFont = ttfFile.getAbsolutePath();
                }
                
            } catch (Exception ignored) {
                // Ignore, probably doesn't exist.
            }
            if (StringUtils.isNotBlank(extensionFont)) {
                pdfFont = extensionFont;
                logger.debug("TrueType font for PDF reports found in the extension directory.");
            }
        }
        
        // If not set in config or extensions..try and detect a font based on the encoding
        if (StringUtils.isBlank(pdfFont)) {

            String detectedFont = "";
            // The four CJK encodings map to built-in Asian font names, which need no font file.
            if (pdfEncoding.equals("UniCNS-UCS2-H")) {
                
                detectedFont = "MSung-Light";

            } else if (pdfEncoding.equals("UniGB-UCS2-H")) {

                detectedFont = "STSong-Light";

            } else if (pdfEncoding.equals("UniJIS-UCS2-H")) {

                detectedFont = "HeiseiKakuGo-W5";

            } else if (pdfEncoding.equals("UniKS-UCS2-H")) {

                detectedFont = "HYGoThic-Medium";

            } else if (pdfEncoding.equals("Identity-H")) {
                
                // We must use a TrueType font for this encoding (Identity-H)
                
                if (SystemUtils.IS_OS_WINDOWS) {
                    
                    // Windows - use the Tahoma font from the system fonts directory
                    try {
                        File ttfFile = new File(System.getenv("SystemRoot"), "Fonts/tahoma.ttf");
                        if (ttfFile.canRead()) {
                            detectedFont = ttfFile.getAbsolutePath();
                        }
                    } catch (Exception ignored) {
                        // Ignore, system variable will not exist.
                    }
                }
            }

            // Set the detected font (could still be blank)
            if (StringUtils.isNotBlank(detectedFont)) {
                pdfFont = detectedFont;
                logger.debug("Detected best PDF report font based on report encoding.");
            }
        }
        
        return pdfFont;
    }

    /**
     * Apply the specified font and encoding to <b>all text fields</b> in the specified report.
     * <p>
     * A blank font or encoding is not applied.
     * 
     * @param report The report
     * @param pdfFont The font to use
     * @param pdfEncoding The font encoding to use
     */
    private void applyPdfFontAndEncoding(JasperReport report, String pdfFont, String pdfEncoding) {
        
        // Called with a freshly compiled template from loadReport, so the changes are stored in
        // the cached compiled report and apply to every later render from that cache entry.
        if (report == null) {
            return;
        }
        
        boolean setFontName = false;
        boolean setEncoding = false;
        
        // We set the font name for the report if we have a font to use
        if (StringUtils.isNotBlank(pdfFont)) {
            setFontName = true;
            logger.debug("Dynamically setting report text fields to use font: " + pdfFont);
        }
        if (StringUtils.isNotBlank(pdfEncoding)) {
            setEncoding = true;
            logger.debug("Dynamically setting report text fields to use encoding: " + pdfEncoding);
        }
        
        // The template is only walked when there is a font or an encoding to set.
        if (setFontName || setEncoding) {

            // Find all the text fields in the report
            final List<JRChild> children = new ArrayList<JRChild>();            
            // Group headers and footers are collected first, followed by every standard band of
            // the report.
            if (report.getGroups() != null) {
                for (JRGroup group :report.getGroups()) {
                    addAllChildren(children, group.getGroupHeaderSection());
                    addAllChildren(children, group.getGroupFooterSection());
                }
            }
            addAllChildren(children, report.getTitle());
            addAllChildren(children, report.getSummary());
            addAllChildren(children, report.getPageHeader());
            addAllChildren(children, report.getPageFooter());
            addAllChildren(children, report.getColumnHeader());
            addAllChildren(children, report.getColumnFooter());
            addAllChildren(children, report.getDetailSection());
            addAllChildren(children, report.getLastPageFooter());
            
            // Dynamically set the fields within the report itself
            for (JRChild child : children) {                
                // Only text fields are changed; static text and other element types keep their
                // template settings.
                if (child instanceof JRBaseTextField) {
                    JRBaseTextField tf = (JRBaseTextField)child;
                    if (setFontName) {
                        // Embedding is switched on together with the font name, so the chosen font
                        // travels inside the PDF.
                        tf.setPdfEmbedded(true);
                        tf.setPdfFontName(pdfFont);
                    }                    
                    if (setEncoding) {
                        tf.setPdfEncoding(pdfEncoding);
                    }
                }
            }
        }
    }
    
    /**
     * A null section, as for a report without that section, adds nothing. Otherwise each of its
     * bands is collected in turn.
     */
    private void addAllChildren (List<JRChild> items, JRSection section) {
        if (section != null) {
            for(JRBand band :section.getBands()) {
                addAllChildren(items, band);
            }
        }
    }
    
    /**
     * Adds the elements that the band reports directly through getElements.
     */
    private void addAllChildren (List<JRChild> items, JRBand band) {
        if (band != null) {
            List<JRElement> children = Arrays.asList(band.getElements());
            items.addAll(children);
        }
    }
    
    /**
     * Find and compile the report, with specific regards to the logged on user's locale.
     * 
     * @param reportName
     * @param userLocale
     * @return the compiled report
     */
    JasperReport loadReport(String reportName, Locale userLocale) {
        
        // A null locale is replaced here so that getPdfEncoding always receives a locale it can
        // query.
        if (userLocale == null) {
            // Use the default locale if no locale is given
            userLocale = Locale.getDefault();
        }
        String reportDesignSource = null;
        InputStream reportDesign = null;
        try {
            // Search paths are tried in order and the first existing regular file wins. A search
            // path copy therefore takes precedence over the built-in template of the same name.
            if (getReportSearchPaths() != null) {
                for (String path : getReportSearchPaths()) {
                    File reportFile = new File(path, reportName + ".jrxml");
                    if (reportFile.exists() && reportFile.isFile()) {
                        try {
                            reportDesign = new FileInputStream(reportFile);
                            reportDesignSource = reportFile.getAbsolutePath();
                            break;
                        } catch (FileNotFoundException fnfe) {
                            // ignore
                        }
                    }
                }
            }

            // The fallback resource is resolved relative to this class's package, under
            // "report-designs/".
            if (reportDesign == null) {
                URL reportURL = this.getClass().getResource("report-designs/" + reportName + ".jrxml");
                if (reportURL != null) {
                    try {
                        reportDesign = reportURL.openStream();
                        reportDesignSource = reportURL.toExternalForm();
                    } catch (IOException ioe) {
                        logger.error("Unable to open report: " + reportURL.toExternalForm(), ioe);
                    }
                }
            }
            // With no file and no classpath resource, the report name is unknown and the caller
            // gets a ServiceException.
            if (reportDesign == null) {
                throw new ServiceException("Unknown report: " + reportName);
            } else {
        
                JasperReport report;
                try {
                    // Parse and compile errors are rethrown with the source path or URL, so the
                    // failing template can be found.
                    report = ReportUtils.compileReportFromStream(reportDesign);
                } catch (JRException ex) {
                    throw new ServiceException("Could not parse JasperReports report for URL [" + reportDesignSource + "]", ex);
                }    

                // Force JasperReports to be quiet about missing fonts
                report.setProperty("net.sf.jasperreports.awt.ignore.missing.font", String.valueOf(true));

                setReportPdfFontAndEncoding(report, userLocale);

                return report;
            }
            
        } finally {
            // The design stream is closed in every case, including the unknown report and compile
            // failure paths.
            IOUtils.closeQuietly(reportDesign);
        }
    }

    /**
     * Returns null for an unknown or purged id. The read takes the map lock so it never sees the
     * map mid-change from a submit or cleanup.
     */
    @CheckForNull
    private JobData getJobData(String jobId) {
        JobData data;
        synchronized (this._jobMap) {
            data = this._jobMap.get(jobId);
        }
        return data;
    }

    /**
     * Holds data related to a running report job.
     */
    private static class JobData {
        private final String _jobId;
        private final ReportID _reportID;
        private final DataParams _dataParams;
        private final String _titleOverride;
        private final ReportExportType _exportType;
        private final String _submittedBy;
        /**
         * Set once at construction in epoch millis and compared against the expiry time by
         * cleanupReportJobs.
         */
        private final long _submittedDate;
        private final Locale _locale;
        private final boolean _centralized;

        public JobData(String jobId, ReportID repID, String titleOverride, DataParams dataParams, String submittedBy,
                ReportExportType outputType, Locale locale, boolean centralized) {
            // Only the report id and data params are required. Job id, title, submitter, export
            // type and locale may be null, and a null locale is later replaced by the default one.
            Preconditions.checkNotNull(repID);
            Preconditions.checkNotNull(dataParams);
            
            this._jobId = jobId;
            this._reportID = repID;
            this._titleOverride = titleOverride;
            this._dataParams = dataParams;
            this._submittedBy = submittedBy;
            this._submittedDate = System.currentTimeMillis();
            this._exportType = outputType;
            this._locale = locale;
            this._centralized = centralized;
        }

        public String getJobId() {
            return _jobId;
        }

        public ReportID getReportID() {
            return _reportID;
        }

        public String getTitleOverride() {
            return _titleOverride;
        }

        public DataParams getDataParams() {
            return _dataParams;
        }

        public String getSubmittedBy() {
            return _submittedBy;
        }

        public long getSubmittedDate() {
            return _submittedDate;
        }

        public ReportExportType getExportType() {
            return _exportType;
        }

        public Locale getLocale() {
            return _locale;
        }
        
        public boolean isCentralized() {
            return _centralized;
        }
        
    }

    /////// Spring setters ///////
    ///////////////////////////////

    public Map<String, JobData> getJobMap() {
        // Returns the live map, so callers reading or changing it bypass the lock used inside this
        // class.
        return _jobMap;
    }

    public void setJobMap(Map<String, JobData> jobMap) {
        // Replacing the map swaps out every pending job. Later lookups and cleanups synchronize on
        // the new map object.
        this._jobMap = jobMap;
    }
    
    /**
     * Counts all scheduled reports in the store, local and centralized alike.
     */
    public int countScheduledReports() {
        return getScheduledReportDAO().count();
    }
    
    public Map<String, JasperReport> getReportCache() {
        // Returns the live cache map, not a copy.
        return _reportCache;
    }

    public void setReportCache(Map<String, JasperReport> reportCache) {
        // Replacing the map drops all compiled templates, so each is recompiled on its next use.
        this._reportCache = reportCache;
    }

    public List<String> getReportSearchPaths() {
        return _reportSearchPaths;
    }

    /**
     * A null list is allowed, because loadReport checks for null and then goes straight to the
     * classpath.
     */
    public void setReportSearchPaths(List<String> reportSearchPaths) {
        this._reportSearchPaths = reportSearchPaths;
    }

    public ScheduledReport getScheduledReport(long id) {
        // The DAO returns a plain object, which is cast to ScheduledReport.
        return (ScheduledReport) getScheduledReportDAO().getObjectById(id);
    }
    
    public List<ScheduledReport> getScheduledReports() {
        return getScheduledReportDAO().findAll();
    }
    
    public List<ScheduledReport> getScheduledReports(int startIndex, int maxResults, 
    @Nullable String sortField, boolean sortDescending, final boolean isCentralizedReportsMode) {
        // Paging and sorting are handed to the DAO. A null sort field is permitted, and the flag
        // selects central or local scheduled reports.
        return getScheduledReportDAO().findAll(startIndex, maxResults, sortField, sortDescending, isCentralizedReportsMode);
    }
    
    public void saveScheduledReport(ScheduledReport scheduledReport) {
        // Saves new or changed schedules. runScheduledReports reads them back per period on its
        // next run.
        getScheduledReportDAO().saveObject(scheduledReport);        
    }

    public void deleteScheduledReport(ScheduledReport scheduledReport) {
        // Removes the schedule from the store, so it is no longer picked up by later scheduled
        // runs.
        getScheduledReportDAO().deleteObject(scheduledReport);
    }
    
    /**
     * Maps each central reports config id to the data source key used by the data providers.
     * "local" becomes "main" and an id such as "east" becomes "central-reports.east", keeping
     * config order.
     */
    private List<String> getDataSourceKeysForCentralReporting() {
        
        final List<String> dataSourceKeys = Lists.newArrayList();
        
        // The "local" config maps to the main data source, all others are prefixed
        for(final CentralReportsDatabaseConfig config : getServerConfig().getAllCentralReportsDatabaseConfig()) {
            
            final String id = config.getId();
            if (id.equals("local")) {
                
                dataSourceKeys.add("main");
                
            } else {
                
                dataSourceKeys.add("central-reports." + id);
            }
        }
        
        return dataSourceKeys;
    }

    public ConfigManager getConfigManager() {
        // Supplies the many settings read in this class, such as max rows, the CSV charset, PDF
        // font and encoding, and the testing mode.
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }
    
    public CreditUtilities getCreditUtilities() {
        return _creditUtilities;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities) {
        this._creditUtilities = creditUtilities;
    }

    public MailManager getMailManager() {
        // Used only to send scheduled reports by email.
        return _mailManager;
    }

    public void setMailManager(MailManager mailManager) {
        this._mailManager = mailManager;
    }

    public NotificationManager getNotificationManager() {
        // Used only to look up user email addresses for scheduled report recipients.
        return _notificationManager;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this._notificationManager = notificationManager;
    }

    public ReportDefinitions getReportDefinitions() {
        // Looks up definitions by report id for every render and scheduled run.
        return _reportDefinitions;
    }

    public void setReportDefinitions(ReportDefinitions reportDefinitions) {
        this._reportDefinitions = reportDefinitions;
    }

    public ScheduledReportDAO getScheduledReportDAO() {
        // Backs every scheduled report lookup, count, save and delete in this class.
        return _scheduledReportDAO;
    }

    public void setScheduledReportDAO(ScheduledReportDAO scheduledReportDAO) {
        this._scheduledReportDAO = scheduledReportDAO;
    }

    public UserManager getUserManager() {
        // Used to resolve recipients that are user names rather than addresses.
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        this._userManager = userManager;
    }

    public void setPrinterManager(PrinterManager printerManager) {
        // Used to turn printer ids into display names and to name custom printer fields in header
        // text.
        this._printerManager = printerManager;
    }
    

    public PrinterManager getPrinterManager() {
        return this._printerManager;
    }

    /**
     * Used only to read the license status before running scheduled reports.
     */
    public LicenseManager getLicenseManager() {
        return _licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this._licenseManager = licenseManager;
    }

    public ServerConfig getServerConfig() {
        // Always the singleton rather than an injected value, so tests cannot replace it through a
        // setter.
        return ServerConfig.getInstance();
    }
    
    public UserAccountConfigManager getUserAccountConfigManager() {
        // Supplies the personal account type names used in header text, and is passed into the
        // report helper.
        return _userAccountConfigManager;
    }

    public void setUserAccountConfigManager(UserAccountConfigManager userAccountConfigManager) {
        this._userAccountConfigManager = userAccountConfigManager;
    }
    
    
}
