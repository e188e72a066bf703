/*
 * Runs reports in two ways. Interactive requests are first stored as jobs in an in-memory map
 * under a hashed ID and rendered later by that ID. Scheduled reports are rendered at once and are
 * either emailed as an attachment or written to the scheduled report directory. Each render runs
 * in a read-only transaction at lowered thread priority. It checks the data parameters and fills
 * in their defaults, then either streams raw CSV through a converter or fills a compiled
 * JasperReports template with header, footer and sub-reports. Compiled templates are cached, and
 * one file virtualizer is shared by all renders and is cleaned only when no render is running.
 * Central reporting pulls data from several configured databases, and other methods check each
 * database's reachability and schema version.
 */
package biz.brarorex.pcng.reports;

import static biz.brarorex.pcng.util.Formatter.formatBooleanYesNo;
import static biz.brarorex.pcng.util.Formatter.formatInteger;
import static biz.brarorex.pcng.util.Formatter.formatStandardDate;
import static biz.brarorex.pcng.util.Formatter.formatStandardDateTime;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import biz.brarorex.pcng.component.web.CustomPrinterFieldName;
import biz.brarorex.pcng.domain.AccountLevelEnum;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.domain.ScheduledReportFilter;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.persistence.ScheduledReportDAO;
import biz.brarorex.pcng.persistence.hibernate.ScrollableResultsIterator;
import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.customreports.CustomReport;
import biz.brarorex.pcng.service.customreports.CustomReportRepository;
import biz.brarorex.pcng.service.customreports.RunCustomReportService;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.CustomReportServlet;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.io.PatternFilenameFilter;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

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
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChild;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseTextField;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the ReportManager. Manages report/job data and facilitates
 * the rendering of the requested report.
 */
public class ReportManagerImpl implements ReportManager {

	/**
	 * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000. cleanupReportJobs removes a job once
	 * its age reaches this value, so an ID returned by submitReportJob can only be rendered within
	 * that window.
	 */
	private static final long JOB_EXPIRY_DURATION = 10 * 60 * 1000; // job expires in 10
																	// min
	private static final int MAX_PAGES_IN_MEMORY = 200;
	/**
	 * File name that getPdfFont looks for in the extension home directory when no font is
	 * configured. If that file is readable, its absolute path becomes the PDF font for every text
	 * field.
	 */
	private static final String PDF_EXTENSION_FONT_FILE = "report-font-pdf.ttf";

	/**
	 * Date stamp for scheduled report files that ask for one, giving names like
	 * <fileName>-<yyyy-MM-dd><ext>. FastDateFormat is thread-safe, so this one shared instance
	 * serves every writer.
	 */
	private static final FastDateFormat FILE_DATE_STAMP = FastDateFormat.getInstance("yyyy-MM-dd");

	private static final Logger logger = LoggerFactory.getLogger(ReportManagerImpl.class);

	/**
	 * Report IDs in this list get the header_standard_new and footer_standard_new sub-reports, and
	 * every other report gets header_standard and footer_standard. The template renderer checks
	 * membership using the definition's report ID.
	 */
	private static final List<ReportID> REPORTS_WITH_REFRESHED_DESIGN = Arrays.asList(
			ReportID.USER_LIST,
			ReportID.EXECUTIVE_SUMMARY,
			ReportID.PRINT_COPY_SUMMARY_BY_USER,
			ReportID.PRINT_LOGS_BY_USER,
			ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT,
			ReportID.PRINT_COPY_SUMMARY_BY_GROUP,
			ReportID.PRINT_SUMMARY_BY_PRINTER,
			ReportID.PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X,
			ReportID.TRANSACTION_LOGS,
			ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY,
			ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_GREEN,
			ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING,
			ReportID.USER_CONFIGURATION);

	// counter used when generating job ids
	private long _currentJobCounter;

	/**
	 * Submitted jobs keyed by job ID. Every read, insert and expiry sweep synchronizes on this map
	 * object, because submissions and renders can arrive on different threads.
	 */
	private final Map<String, JobData> _jobMap;
	/**
	 * Directories that loadReport searches in order for <name>.jrxml before it falls back to the
	 * designs bundled on the classpath next to this class.
	 */
	private final List<String> _reportSearchPaths;
	/**
	 * Compiled templates keyed by report name, user locale and JVM default locale. Access is
	 * guarded by synchronizing on the map, and compiling a missing entry also happens under that
	 * lock.
	 */
	private final Map<String, JasperReport> _reportCache;
	/**
	 * Absolute path of the reports folder under java.io.tmpdir. It holds the virtualizer's swapped
	 * page files and the temporary files of emailed scheduled reports.
	 */
	private final String _reportTempDir;
	/**
	 * A single virtualizer shared by every concurrent render. It is cleaned only when
	 * _runningJasperReports drops to zero, so one render finishing cannot clean up while another
	 * is still filling.
	 */
	private final JRAbstractLRUVirtualizer _virtualizer;
	/**
	 * Count of Jasper fills in progress. It is only read and changed while holding this object's
	 * monitor, and it decides when the shared virtualizer and its leftover files may be cleaned.
	 */
	private int _runningJasperReports;

	// Spring injected variables
	private ConfigManager _configManager;
	/**
	 * Every render goes through this helper's runInNewReadOnlyTransaction. If it is not set, no
	 * report can be rendered.
	 */
	private TransactionHelper _transactionHelper;
	private CreditUtilities _creditUtilities;
	private MailManager _mailManager;
	private ReportDefinitions _reportDefinitions;
	private UserManager _userManager;
	private UserAccountConfigManager _userAccountConfigManager;
	private PrinterManager _printerManager;
	private LicenseManager _licenseManager;
	private CustomPrinterFieldName customPrinterFieldName;
	private ScheduledReportDAO _scheduledReportDAO;
	/**
	 * Header text for centralized reports, listing online and offline servers.
	 * setCentralReportsServers writes it and getInfoForCentralReportsHeader reads it, both
	 * synchronized on this object. It is null until first set, and the reader turns null into an
	 * empty string.
	 */
	private String _centralReportsHeaderInfo;
	/**
	 * Time source for schedule period calculations in the email and disk paths. setClock can
	 * replace it.
	 */
	private Clock clock = Clock.systemDefaultZone();
	private ApplicationLogManager _applicationLogManager;
	private CustomReportRepository customReportRepository;
	private RunCustomReportService runCustomReportService;

	/**
	 * Enum denoting the mode in which reports are currently being run.
	 */
	private enum ReportingMode {
		/**
		 * local reads the main database, centralized gathers data from every central reports data
		 * source, and the two testing modes call the data provider's unitTest and runTwice.
		 * Scheduled reports only use local or centralized. renderReport(String, OutputStream)
		 * picks a testing mode from configuration, and only for centralized jobs.
		 */
		local, centralized, testing_unit, testing_double
	}

	/**
	 * Builds the empty job map, template cache and search path list, makes sure the temp and
	 * scheduled report directories exist, and creates the shared virtualizer over the temp
	 * directory. mkdirs returns false both when a directory already exists and when it cannot be
	 * created. Neither case stops construction; only actual creation is logged.
	 */
	public ReportManagerImpl() {
		_jobMap = new HashMap<>();
		_reportCache = new HashMap<>();
		_reportSearchPaths = new ArrayList<>();

		// Setup report temp directory for jasper report virtualization
		File tmpDir = new File(SystemUtils.getJavaIoTmpDir(), "reports");
		if (tmpDir.mkdirs()) {
			logger.debug("Created reports temp directory: {}", tmpDir.getAbsolutePath());
		}
		_reportTempDir = tmpDir.getAbsolutePath();

		// Create scheduled report directory
		File reportDir = new File(ServerConfig.getInstance().getScheduledReportDir());
		if (reportDir.mkdirs()) {
			logger.debug("Created reports scheduled directory: {}", reportDir.getAbsolutePath());
		}

		// Pages beyond MAX_PAGES_IN_MEMORY (200) per report are swapped to files in
		// _reportTempDir. manuallyDeleteReportFiles later removes any of those files that cleanup
		// leaves behind.
		_virtualizer = new JRFileVirtualizer(MAX_PAGES_IN_MEMORY, _reportTempDir);

		// Created once at startup; the instance itself is not kept.
		new JRCsvExporter();
	}

	/**
	 * Best-effort delete: a failure is only logged at debug level and never thrown, so callers can
	 * use it in finally blocks without masking the original outcome.
	 */
	private static void deleteFile(final File file) {
		if (!file.delete()) {
			logger.debug("Failed to delete: {}", file);
		}
	}

	/**
	 * Registers a job and returns its ID without rendering anything. The caller later passes that
	 * ID to renderReport(String, OutputStream) within the expiry window. The counter read, the
	 * sweep, the insert and the counter update all happen under the _jobMap lock, so two
	 * submissions cannot interleave.
	 */
	@Override
	public String submitReportJob(
			ReportID repID,
			String titleOverride,
			DataParams dataParams,
			String submittedBy,
			ReportExportType outputType,
			@Nullable Locale locale,
			boolean centralized) {

		JobData data;

		synchronized (_jobMap) {
			// Compute the job ID from a hash of the submitter, the time and a counter. The
			// counter keeps IDs distinct for jobs submitted within the same millisecond.
			String idToHash = submittedBy + "-" + System.currentTimeMillis() + "-"
					+ _currentJobCounter;
			// For example, submitter admin with counter 5 hashes the string admin-<millis>-5.
			// Expired jobs are swept just below, before the insert, and cleanupReportJobs takes
			// the same lock again, which Java's reentrant monitors allow. The same ID would only
			// repeat if the counter wrapped back within one millisecond for the same submitter.
			String jobID = Checksum.getMD5Sum(idToHash);

			// Before adding the new job, clean up all previous report jobs
			cleanupReportJobs();

			logger.debug("Submitting report job id: {}. ReportID: {}", jobID, repID);
			// JobData records its own submission time when constructed, and that time, not the ID,
			// controls when the job expires.
			data = new JobData(
					jobID, repID, titleOverride, dataParams, submittedBy, outputType, locale,
					centralized);
			_jobMap.put(data.getJobId(), data);

			// Update ID incrementor
			_currentJobCounter++;
			// The counter cycles through 0..1000: the increment after 1000 gives 1001, which
			// resets it to 0, so there are 1001 distinct values.
			if (_currentJobCounter > 1000) {
				_currentJobCounter = 0;
			}
		}

		return data.getJobId();
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public void runScheduledReports(ReportSchedulePeriod schedulePeriod) {

		// The DAO returns only schedules for the requested period. Each schedule runs in its own
		// try block, so one failing report is logged and the loop moves on to the next.
		logger.debug("Running {} scheduled reports.", schedulePeriod.getName());

		// Get reports only for the schedule period requested
		List<ScheduledReport> reports = _scheduledReportDAO.filteredFind(schedulePeriod);

		if (!reports.isEmpty()) {

			// Don't run scheduled reports if license is invalid or expired
			LicenseManager.License license = _licenseManager.getLicenceWithoutChecks();
			// The license is checked only when there is something to run. An INVALID or EXPIRED
			// status stops the whole batch and writes a single error to the application log, not
			// one per report.
			if (license.getStatus() == LicenseManager.LicenseStatusEnum.INVALID
					|| license.getStatus() == LicenseManager.LicenseStatusEnum.EXPIRED) {
				logger.error("Scheduled reports will not be run with invalid license: {}", license.getStatus());
				_applicationLogManager.logRaw(
						null, ApplicationLogLevelEnum.ERROR,
						"Scheduled reports will not be run because your license is currently invalid!");
				return;
			}

			// Read once per batch. While central reports are disabled in server config,
			// centralized schedules are skipped, but local schedules still run.
			boolean centralReportsEnabled = getServerConfig().isCentralReportsEnabled();

			for (ScheduledReport sr : reports) {

				if (sr.isCentralized() && !centralReportsEnabled) {
					logger.debug(
							"Skipping running {} scheduled central report \"{}\" as central reports has been "
									+ "disabled in server.properties.",
							sr.getSchedulePeriod(), sr.getTitle());
					continue;
				}

				try {
					// A delivery method other than EMAIL or WRITE_TO_FILE matches neither branch,
					// so that schedule produces no output and no log entry.
					if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
						emailScheduledReport(sr);
					} else if (sr.getDeliveryMethod()
							== ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
						writeScheduledReportToDisk(sr);
					}
				} catch (Exception e) {
					logger.error(
							"Error running scheduled report. Report ID: {}, title: {}",
							sr.getReportID(), sr.getTitle(), e);
				}
			}

			logger.debug("Ran {} scheduled reports.", reports.size());
		} else {
			logger.debug("No {} scheduled reports to run.", schedulePeriod.getName());
		}
	}

	/**
	 * Sends the scheduled report by e-mail.
	 *
	 * @param sr the report to send
	 */
	@Override
	public void emailScheduledReport(final ScheduledReport sr) {

		// With no locale on the schedule, the JVM default locale is used for the title, the email
		// wording and the date formatting.
		Locale locale = sr.getLocale() != null ? sr.getLocale() : Locale.getDefault();

		// The temp file name is the built-in report ID name, or the custom report ID, then the
		// current millis and the export extension, as in <id>-<millis><ext>. Runs of the same
		// report at different moments therefore get separate files.
		String fileName = String.format("%s-%d%s",
				sr.getCustomReportID() == null ? sr.getReportID().getName() : sr.getCustomReportID(),
				System.currentTimeMillis(),
				sr.getExportType().getFileExtension());
		File reportFile = new File(_reportTempDir, fileName);
		// The period is resolved with the injected clock. Built-in reports parse their stored
		// parameters against it, and custom reports take their date range from its last schedule
		// report period.
		ReportSchedulePeriodData schedulePeriod = createReportSchedulePeriod(clock, sr.getSchedulePeriod());
		String title = sr.getTitle();

		// The file is written, attached and mailed inside this try. The finally below deletes it
		// whether sending succeeded, failed or returned early.
		try (FileOutputStream fos = new FileOutputStream(reportFile)) {
			final List<String> addresses;
			final boolean sent;

			if (sr.getCustomReportID() == null) {
				// Built-in report path. The definition supplies the default title when the
				// schedule has none, and it supplies the rules that parse the schedule's stored
				// parameters against the period.
				ReportDefinition reportDef = _reportDefinitions.getReportDefinition(sr.getReportID());

				if (StringUtils.isBlank(title)) {
					title = reportDef.getDefaultTitle(locale);
				}

				// Recipients are resolved after the title is settled, because the warnings about
				// unknown users or users without an email include the report title.
				addresses = getRecipientEmails(sr.getRecipients(), title);
				logger.debug(
						"Sending scheduled report to: {}. Raw recipients: {}",
						addresses, sr.getRawRecipients());

				DataParams params = sr.parseDataParams(reportDef, schedulePeriod, clock);
				// Renders as the [system] user, in centralized or local mode according to the
				// schedule. The schedule's own title is passed as the override even when blank,
				// and a blank override makes the renderer fall back to the definition's title.
				renderReport(
						sr.getReportID(), params, sr.getTitle(), "[system]", sr.getExportType(), fos, locale,
						sr.isCentralized() ? ReportingMode.centralized : ReportingMode.local);

				List<MailManager.EmailAttachment> attachments = createEmailAttachments(sr, reportDef, reportFile);
				// Returns the mail manager's send result. Only a true result is recorded below as
				// a sent scheduled report.
				sent = emailScheduledReport(sr, addresses, attachments, locale, title, params);
			} else {
				// Custom report path. A custom report that is missing or not licensed throws
				// ServiceException, which the catch below turns into an application log error.
				CustomReport customReport = customReportRepository.find(sr.getCustomReportID())
						.orElseThrow(() -> new ServiceException("Custom report not found or not licensed."));

				if (StringUtils.isBlank(title)) {
					title = customReport.getName();
				}

				addresses = getRecipientEmails(sr.getRecipients(), title);
				logger.debug(
						"Sending scheduled report to: {}. Raw recipients: {}",
						addresses, sr.getRawRecipients());

				CustomReportServlet.ExportType exportType;
				// Custom reports support only PDF and CSV. Any other export type logs an error and
				// returns early, and the finally still deletes the temp file.
				if (sr.getExportType() == ReportExportType.PDF) {
					exportType = CustomReportServlet.ExportType.PDF;
				} else if (sr.getExportType() == ReportExportType.CSV) {
					exportType = CustomReportServlet.ExportType.CSV;
				} else {
					logger.error("Unexpected export type for custom report in the schedule: {}.", sr);
					return;
				}

				CustomReportServlet.DateRange dateRange = null;
				// Only custom reports whose parameters declare date range support get a range,
				// built from the schedule period's last report period. Otherwise the request
				// carries a null range.
				if (customReport.getParameters().getDateRangeSupported()) {
					dateRange = new CustomReportServlet.DateRange(
							schedulePeriod.getLastScheduleReportPeriod().get0(),
							schedulePeriod.getLastScheduleReportPeriod().get1());
				}

				CustomReportServlet.RequestedReport requestedReport = new CustomReportServlet.RequestedReport(
						customReport.getId(), customReport.getName(), exportType, dateRange);

				// Streams the custom report output directly into the temp file, which is then
				// attached.
				runCustomReportService.invoke(requestedReport, fos);

				List<MailManager.EmailAttachment> attachments = createEmailAttachments(sr, customReport, reportFile);
				sent = emailScheduledCustomReport(sr, addresses, attachments, locale, title, requestedReport);
			}

			// The log entry records the resolved title and the number of addresses. For example,
			// three usable recipients out of four raw entries logs 3.
			if (sent) {
				_applicationLogManager.logInfo(
						ReportManager.class,
						"ReportManager.sent-scheduled-report",
						new String[] { title, String.valueOf(addresses.size()) });
			}
		} catch (Exception e) {

			// Failures from resolving, rendering or mailing all end up here. Centralized and local
			// schedules log under different message keys, both with the localized period, the
			// title and the exception message.
			logger.error("Error running email scheduled report: {} Report: {}", e.getMessage(), sr, e);
			if (sr.isCentralized()) {
				_applicationLogManager.logError(
						getClass(),
						"ReportManager.error-sending-central-scheduled-report",
						new String[] {
								sr.getSchedulePeriod().getLocalizedName(locale), title, e.getMessage() });
			} else {
				_applicationLogManager.logError(
						getClass(),
						"ReportManager.error-sending-scheduled-report2",
						new String[] {
								sr.getSchedulePeriod().getLocalizedName(locale), title, e.getMessage() });
			}

		} finally {
			deleteFile(reportFile);
		}
	}

	/**
	 * Uses the dated subject and body when both the from and to dates format to non-blank text in
	 * the locale. Otherwise it uses the undated wording, which has only title, period and export
	 * type. Returns the mail manager's send result.
	 */
	private boolean emailScheduledReport(
			final ScheduledReport sr,
			final List<String> addresses,
			final List<MailManager.EmailAttachment> emailAttachments,
			final Locale locale,
			final String title,
			final DataParams params) {
		String subject;
		String body;
		if (isNotBlank(formatStandardDate(params.getFromDate(), locale)) &&
				isNotBlank(formatStandardDate(params.getToDate(), locale))) {
			subject = createEmailSubject(sr, locale, title, params);
			body = createEmailBody(sr, locale, title, params);
		} else {
			subject = createEmailSubject2(sr, locale, title);
			body = createEmailBody2(sr, locale, title);
		}

		return _mailManager.send(
				addresses,
				subject,
				body,
				emailAttachments);
	}

	/**
	 * Turns a custom report's optional date range into a DataParams, so the same dated or undated
	 * wording choice as for built-in reports applies. Without a range, the from and to dates stay
	 * unset.
	 */
	private boolean emailScheduledCustomReport(
			ScheduledReport sr,
			List<String> addresses,
			List<MailManager.EmailAttachment> emailAttachments,
			Locale locale,
			String title,
			CustomReportServlet.RequestedReport requestedReport) {

		DataParams params = new DataParams();
		if (requestedReport.getDateRange() != null) {
			params.setFromDate(requestedReport.getDateRange().getFrom());
			params.setToDate(requestedReport.getDateRange().getTo());
		}

		return emailScheduledReport(sr, addresses, emailAttachments, locale, title, params);
	}

	/**
	 * Builds the single attachment for a built-in report: the rendered temp file, with the MIME
	 * type of the schedule's export type.
	 */
	private static List<MailManager.EmailAttachment> createEmailAttachments(
			final ScheduledReport sr,
			final ReportDefinition reportDef,
			final File reportFile) {
		final List<MailManager.EmailAttachment> attachments = new ArrayList<>();
		// The attachment name uses the en_US title of the report
		String attachmentName = reportDef.getDefaultTitle(Locale.US) + sr.getExportType().getFileExtension();
		attachments.add(
				new MailManager.EmailAttachment(
						attachmentName,
						reportFile,
						sr.getExportType().getMimeType()));
		return attachments;
	}

	/**
	 * Custom report version: the attachment is named after the custom report, followed by the
	 * export type's file extension.
	 */
	private static List<MailManager.EmailAttachment> createEmailAttachments(
			ScheduledReport sr, CustomReport customReport, File reportFile) {
		final List<MailManager.EmailAttachment> attachments = new ArrayList<>();
		String attachmentName = customReport.getName() + sr.getExportType().getFileExtension();
		attachments.add(
				new MailManager.EmailAttachment(
						attachmentName,
						reportFile,
						sr.getExportType().getMimeType()));
		return attachments;
	}

	/**
	 * Undated body. Its message arguments are title, localized period name and export type name,
	 * in that order.
	 */
	private String createEmailBody2(final ScheduledReport sr, final Locale locale, final String title) {
		return Messages.getString(
				getClass(),
				locale,
				"ReportManager.scheduled-report-body2",
				new String[] {
						title,
						sr.getSchedulePeriod().getLocalizedName(locale),
						sr.getExportType().getName() });
	}

	/**
	 * Undated subject. It takes the same three arguments in the same order as the undated body.
	 */
	private String createEmailSubject2(final ScheduledReport sr, final Locale locale, final String title) {
		return Messages.getString(
				getClass(),
				locale,
				"ReportManager.scheduled-report-subject2",
				new String[] {
						title,
						sr.getSchedulePeriod().getLocalizedName(locale),
						sr.getExportType().getName() });
	}

	/**
	 * Dated body. It has five arguments: the standard-format from and to dates sit between the
	 * localized period name and the export type name.
	 */
	private String createEmailBody(
			final ScheduledReport sr, final Locale locale, final String title, final DataParams params) {
		return Messages.getString(
				getClass(),
				locale,
				"ReportManager.scheduled-report-body",
				new String[] {
						title,
						sr.getSchedulePeriod().getLocalizedName(locale),
						formatStandardDate(params.getFromDate(), locale),
						formatStandardDate(params.getToDate(), locale),
						sr.getExportType().getName() });
	}

	/**
	 * Dated subject. It takes the same five arguments in the same order as the dated body.
	 */
	private String createEmailSubject(
			final ScheduledReport sr, final Locale locale, final String title, final DataParams params) {
		return Messages.getString(
				getClass(),
				locale,
				"ReportManager.scheduled-report-subject",
				new String[] {
						title,
						sr.getSchedulePeriod().getLocalizedName(locale),
						formatStandardDate(params.getFromDate(), locale),
						formatStandardDate(params.getToDate(), locale),
						sr.getExportType().getName() });
	}

	/**
	 * Writes a scheduled report to disk.
	 *
	 * @param sr the report to write
	 */
	@Override
	public void writeScheduledReportToDisk(ScheduledReport sr) {

		// Unlike the email path, the output goes straight into the scheduled report directory and
		// is kept there. A file of the same name is truncated and overwritten by the
		// FileOutputStream.
		Locale locale = sr.getLocale() != null ? sr.getLocale() : Locale.getDefault();
		String title = sr.getTitle();
		String fileName;

		// With a date stamp, the name becomes <fileName>-<yyyy-MM-dd><ext>, so runs on different
		// days keep separate files. Without it, each run replaces the same file. The stamp reads
		// the system time, not the injected clock.
		if (sr.isAppendDateStamp()) {
			fileName = sr.getFileName() + "-" + FILE_DATE_STAMP.format(new Date())
					+ sr.getExportType().getFileExtension();
		} else {
			fileName = sr.getFileName() + sr.getExportType().getFileExtension();
		}

		ReportSchedulePeriodData schedulePeriod = createReportSchedulePeriod(clock, sr.getSchedulePeriod());
		File reportFile = new File(ServerConfig.getInstance().getScheduledReportDir(), fileName);

		try (FileOutputStream fos = new FileOutputStream(reportFile)) {

			// The built-in and custom branches follow emailScheduledReport, but without recipients
			// or attachments.
			if (sr.getCustomReportID() == null) {
				ReportDefinition reportDef = _reportDefinitions.getReportDefinition(sr.getReportID());

				if (StringUtils.isBlank(title)) {
					title = reportDef.getDefaultTitle(locale);
				}

				DataParams params = sr.parseDataParams(reportDef, schedulePeriod, clock);
				renderReport(
						sr.getReportID(), params, sr.getTitle(), "[system]", sr.getExportType(), fos, locale,
						sr.isCentralized() ? ReportingMode.centralized : ReportingMode.local);
			} else {
				CustomReport customReport = customReportRepository.find(sr.getCustomReportID())
						.orElseThrow(() -> new ServiceException("Custom report not found or not licensed."));

				if (StringUtils.isBlank(title)) {
					title = customReport.getName();
				}

				CustomReportServlet.ExportType exportType;
				if (sr.getExportType() == ReportExportType.PDF) {
					exportType = CustomReportServlet.ExportType.PDF;
				} else if (sr.getExportType() == ReportExportType.CSV) {
					exportType = CustomReportServlet.ExportType.CSV;
				} else {
					logger.error("Unexpected export type for custom report in the schedule: {}.", sr);
					return;
				}

				CustomReportServlet.DateRange dateRange = null;
				if (customReport.getParameters().getDateRangeSupported()) {
					dateRange = new CustomReportServlet.DateRange(
							schedulePeriod.getLastScheduleReportPeriod().get0(),
							schedulePeriod.getLastScheduleReportPeriod().get1());
				}

				CustomReportServlet.RequestedReport requestedReport = new CustomReportServlet.RequestedReport(
						customReport.getId(), customReport.getName(), exportType, dateRange);

				runCustomReportService.invoke(requestedReport, fos);
			}

			// Logged only when rendering finished without throwing. The entry names the scheduled
			// report directory and the final file name.
			_applicationLogManager.logInfo(
					ReportManager.class,
					"ReportManager.written-scheduled-report",
					new String[] { ServerConfig.getInstance().getScheduledReportDir(), fileName });

		} catch (Exception e) {
			// Centralized failures go only to the application log. Local failures are also written
			// to the server log together with the stack trace.
			if (sr.isCentralized()) {
				_applicationLogManager.logError(
						getClass(),
						"ReportManager.error-writing-central-scheduled-report",
						new String[] {
								sr.getSchedulePeriod().getLocalizedName(locale), title, e.getMessage() });
			} else {
				logger.error("Error running report-to-disk scheduled report: {} Report: {}", e.getMessage(), sr, e);
				_applicationLogManager.logError(
						getClass(),
						"ReportManager.error-writing-scheduled-report2",
						new String[] {
								sr.getSchedulePeriod().getLocalizedName(locale), title, e.getMessage() });
			}
		}
	}

	/**
	 * Given the recipient list from the report scheduler tool translate these to a final
	 * recipient list with a valid email address. Where possible we do friendly names.
	 *
	 * @param recipients the list of recipients that are either user names or email
	 *                   address
	 * @return the final list of addresses returned
	 */
	private List<String> getRecipientEmails(String[] recipients, String reportTitle) {

		// Keeps the input order. Each entry yields at most one address, and entries that cannot be
		// resolved are dropped with a warning so the rest of the send goes ahead.
		List<String> addresses = new ArrayList<>();

		for (String recipient : recipients) {

			if (StringUtils.isBlank(recipient)) {
				continue;
			}

			if (recipient.contains("@")) {

				// Raw email address (note it might not be a valid email, we accept it
				// anyway and let the SMTP layer complain.)
				addresses.add(recipient);
			} else {

				// User id. Lookup user name.
				User u = _userManager.getUser(recipient);
				// Any entry without @ is treated as a user name. A user manager lookup that
				// returns null means the user does not exist.
				if (u != null) {

					// Lookup email for user and fetch name from user record.
					String email = NotificationUtils.getUserEmailAddress(_configManager, u);

					// An address that is blank or has no @ counts as missing, so the user is
					// skipped.
					if (StringUtils.isBlank(email) || !email.contains("@")) {
						// The username doesn't have an email on record.
						_applicationLogManager.logWarn(
								getClass(),
								"ReportManager.user-no-email",
								new String[] { recipient, reportTitle });
					} else {
						// The display name falls back to the user name when the full name is
						// blank.
						String name = u.getFullName();
						if (StringUtils.isBlank(name)) {
							name = u.getUserName();
						}

						// Produces the Display Name <address> form. For example, user jdoe with no
						// full name becomes jdoe <address>.
						addresses.add(name + " <" + email + ">");
					}
				} else {
					// The username doesn't exist!
					_applicationLogManager.logWarn(
							getClass(),
							"ReportManager.user-doesnt-exist",
							new String[] { recipient, reportTitle });
				}
			}
		}

		return addresses;
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public boolean isJobSubmittedBy(String jobId, String user) {

		// The submitter comparison ignores case, so ADMIN and admin match. An unknown or swept job
		// returns false.
		JobData data = getJobData(jobId);
		return data != null && StringUtils.equalsIgnoreCase(user, data.getSubmittedBy());
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public boolean isJobReportValid(String jobId) {

		// A job stops being valid once the expiry sweep removes it, ten minutes or more after
		// submission.
		return getJobData(jobId) != null;
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public ReportExportType getJobExportType(String jobId) {

		JobData data = getJobData(jobId);

		// Unknown or already expired IDs throw ServiceException instead of returning null.
		if (data == null) {
			throw new ServiceException("Unknown report job id: " + jobId);
		}

		return data.getExportType();
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public String getJobReportFileName(String reportJobId) {

		JobData data = getJobData(reportJobId);

		if (data == null) {
			throw new ServiceException("Unknown report job id: " + reportJobId);
		}

		// The name is the report ID name in lower case, whatever title override the job carries.
		return data.getReportID().getName().toLowerCase();
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public ReportSchedulePeriodData createReportScheduleDailyPeriod() {

		// Reads the same scheduled-reports settings as createReportSchedulePeriod, but with the
		// period fixed to DAILY and the injected clock as the time source.
		return new ReportSchedulePeriodData(
				_configManager.getString("scheduled-reports.day-of-week"),
				_configManager.getInteger("scheduled-reports.day-of-month"),
				_configManager.getString("scheduled-reports.quarterly-start-month"),
				_configManager.getString("scheduled-reports.yearly-date"),
				_configManager.getString("schedule.daily-maintenence"),
				ReportSchedulePeriod.DAILY,
				clock);
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public ReportSchedulePeriodData createReportSchedulePeriod(Clock clock, ReportSchedulePeriod period) {

		// Combines the day-of-week, day-of-month, quarterly start month and yearly date settings
		// with the daily maintenance schedule. The caller's clock, not the field, sets the current
		// time.
		return new ReportSchedulePeriodData(
				_configManager.getString("scheduled-reports.day-of-week"),
				_configManager.getInteger("scheduled-reports.day-of-month"),
				_configManager.getString("scheduled-reports.quarterly-start-month"),
				_configManager.getString("scheduled-reports.yearly-date"),
				_configManager.getString("schedule.daily-maintenence"),
				period,
				clock);
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public void renderReport(String jobId, OutputStream output) {

		// The lookup happens before the sweep, so a job found here still renders even if it would
		// expire during this call.
		JobData data = getJobData(jobId);

		if (data == null) {
			throw new ServiceException("Unknown report job: " + jobId);
		}

		cleanupReportJobs();

		logger.debug("Running report job id: {}", jobId);

		// The central-reports.testing config value selects a testing mode ('UNIT' or
		// 'DOUBLE') for centralized reports.
		boolean unitTest = _configManager.getString("central-reports.testing").equalsIgnoreCase("UNIT");
		// The testing setting only affects centralized jobs; a local job always renders in local
		// mode. Both flags come from the same configuration value, so at most one can be true.
		boolean doubleTest = _configManager.getString("central-reports.testing").equalsIgnoreCase("DOUBLE");

		final ReportingMode reportingMode;
		if (data.isCentralized()) {
			if (unitTest) {
				reportingMode = ReportingMode.testing_unit;
			} else if (doubleTest) {
				reportingMode = ReportingMode.testing_double;
			} else {
				reportingMode = ReportingMode.centralized;
			}
		} else {
			reportingMode = ReportingMode.local;
		}

		// Passes the job's stored parameters to the private renderer. The job stays in the map
		// afterwards, so the same ID can be rendered again until it is swept.
		renderReport(
				data.getReportID(), data.getDataParams(), data.getTitleOverride(), data.getSubmittedBy(),
				data.getExportType(), output, data.getLocale(), reportingMode);
	}

	/**
	 * Submits a report job and renders it straight away.
	 */
	@Override
	public void renderReport(
			final ReportID reportID,
			final DataParams dataParams,
			final ReportExportType exportType,
			final String titleOverride,
			final String submittedBy,
			@Nullable final Locale locale,
			final OutputStream output) {

		// Shortcut path: registers a local job and renders it at once. Each call therefore also
		// leaves a job entry, which a later sweep removes.
		String jobId = submitReportJob(
				reportID,
				titleOverride,
				dataParams,
				submittedBy,
				exportType,
				locale,
				false);
		renderReport(jobId, output);
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public CentralReportsServerStatus getCentralReportsServerStatus(String centralReportsDatabaseId) {

		// If using an internal database and central reporting is enabled there is a
		// problem.
		if (getServerConfig().isUsingInternalDatabase()) {

			// Checks run in a fixed order and the first problem decides the result: internal
			// database, missing config (which throws), missing label, missing URL, different
			// database name, and finally a live connection with a schema comparison.
			String detail = Messages.getString(
					getClass(), "ReportManager.central-reports-no-internal-db", new String[0]);
			return new CentralReportsServerStatus(CentralReportsServerStatus.Status.CONFIG_ERROR, detail);
		}

		// Get config
		ServerConfig.CentralReportsDatabaseConfig dc = getServerConfig()
				.getCentralReportsDatabaseConfig(centralReportsDatabaseId);

		if (dc == null) {
			throw new ServiceException(
					"Unable to find central reports database config for server id " + centralReportsDatabaseId);
		} else if (dc.getLabel() == null) {

			String detail = "missing a value for central-reports.database."
					+ centralReportsDatabaseId + ".label";
			return new CentralReportsServerStatus(CentralReportsServerStatus.Status.CONFIG_ERROR, detail);
		} else {
			String url = dc.getJdbcUrl();
			if (url == null) {
				String detail = "missing a value for central-reports.database."
						+ centralReportsDatabaseId + ".url";
				return new CentralReportsServerStatus(CentralReportsServerStatus.Status.CONFIG_ERROR, detail);
			} else {

				// Database names are parsed from the JDBC URLs. A name that cannot be parsed
				// becomes unknown, so two unparseable URLs compare as equal.
				String thisDbName = getServerConfig().getDatabaseNameFromUrl(url);
				if (thisDbName == null) {
					thisDbName = "unknown";
				}

				String localDbName = getServerConfig().getDatabaseNameFromUrl(getServerConfig().getDatabaseURL());
				if (localDbName == null) {
					localDbName = "unknown";
				}

				// The central reports URL must point at the same database name as the server's own
				// URL. The message gives both names and the config key to change.
				if (!StringUtils.equals(thisDbName, localDbName)) {
					String configKey = "central-reports.database." + centralReportsDatabaseId + ".url";
					String detail = Messages.getString(
							getClass(),
							"ReportManager.central-reports-must-be-same-db",
							new String[] { thisDbName, localDbName, configKey });
					return new CentralReportsServerStatus(CentralReportsServerStatus.Status.CONFIG_ERROR, detail);
				} else {

					// Now check the schema version and try to connect
					int localSchema = _configManager.getInteger("system.schema-version");
					CentralReportsServerStatus.Status status;
					String detail = null;

					try (Connection connection = DatabaseUtils.openConnection(
							dc.getDriver(), url, dc.getUsername(), dc.getPassword())) {
						int remoteSchema = SchemaUtils.getDatabaseSchemaVersion(connection);
						String localVersionNumber = ApplicationInfo.getInstance().getVersion();
						// Example: remote 110 against local 105 gives SCHEMA_NEWER, and remote 100
						// gives SCHEMA_OLDER with this server's version in the message. Equal
						// versions give OK with a null detail.
						if (remoteSchema == localSchema) {
							status = CentralReportsServerStatus.Status.OK;
						} else if (remoteSchema > localSchema) {
							status = CentralReportsServerStatus.Status.SCHEMA_NEWER;
							detail = Messages.getString(
									getClass(),
									"ReportManager.central-report-schema-mismatch-remote-newer",
									new String[] { dc.getLabel() });
						} else {
							status = CentralReportsServerStatus.Status.SCHEMA_OLDER;
							detail = Messages.getString(
									getClass(),
									"ReportManager.central-report-schema-mismatch-remote-older",
									new String[] { dc.getLabel(), localVersionNumber });
						}
					} catch (SQLException sqle) {
						logger.warn("Error connecting to central reports server id {}", centralReportsDatabaseId, sqle);
						// Connection and query failures are turned into an OFFLINE or ERROR status
						// instead of being thrown.
						return determineCentralReportsServerStatusFromCrypticException(sqle);
					}

					return new CentralReportsServerStatus(status, detail);
				}
			}
		}
	}

	/**
	 * @see ReportManager.java
	 */
	@Override
	public boolean getCentralReportsOverallStatus() {

		// Don't even run checks if central reports are not enabled or not running
		if (getServerConfig().isCentralReportsEnabled()
				&& _scheduledReportDAO.count(new ScheduledReportFilter(true, null)) > 0) {
			// Returns true at once when central reports are disabled or no centralized schedule
			// exists. Otherwise each configured database is checked in turn, each with its own
			// connection, and the first status that is not OK returns false.
			for (ServerConfig.CentralReportsDatabaseConfig dc : getServerConfig().getAllCentralReportsDatabaseConfig()) {
				CentralReportsServerStatus s = getCentralReportsServerStatus(dc.getId());
				if (s.getStatus() != CentralReportsServerStatus.Status.OK) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @see ReportManager.java
	 */
	@Override
	public void doScheduledCentralReportsCheck() {

		// Don't even run checks if central reports are not enabled or not running
		if (getServerConfig().isCentralReportsEnabled()
				&& _scheduledReportDAO.count(new ScheduledReportFilter(true, null)) > 0) {
			// Same preconditions as getCentralReportsOverallStatus, but failures go to the
			// application log. The loop stops at the first failing database, so databases after it
			// are neither checked nor reported in that run.
			logger.debug("Running scheduled central reports status check...");
			long startTime = System.currentTimeMillis();
			for (ServerConfig.CentralReportsDatabaseConfig dc : getServerConfig().getAllCentralReportsDatabaseConfig()) {
				CentralReportsServerStatus s = getCentralReportsServerStatus(dc.getId());
				if (s.getStatus() != CentralReportsServerStatus.Status.OK) {
					_applicationLogManager.logError(
							getClass(),
							"ReportManager.scheduled-central-reports-check-fail",
							new String[] { dc.getLabel(), s.getDetail() });
					break;
				}
			}

			// Integer division truncates; for example, 2999 ms logs as 2s.
			long durationSeconds = (System.currentTimeMillis() - startTime) / 1000;
			logger.debug("Scheduled central reports status check complete (duration: {}s).", durationSeconds);
		}
	}

	/**
	 * Example: online A and B with offline C gives the central-report message filled with "A, B",
	 * followed by the offline message for C in parentheses. Like getInfoForCentralReportsHeader,
	 * this method synchronizes on this object, so rendering threads see the latest text.
	 */
	@Override
	public synchronized void setCentralReportsServers(List<String> onlineServers, List<String> offlineServers) {
		String online = Messages.getString(getClass(), "central-report",
				new String[] { Joiner.on(", ").join(onlineServers) });

		if (offlineServers.isEmpty()) {
			_centralReportsHeaderInfo = online;
		} else {
			String offline = Messages.getString(getClass(), "central-report-offline",
					new String[] { Joiner.on(", ").join(offlineServers) });
			_centralReportsHeaderInfo = online + " (" + offline + ")";
		}
	}

	@Override
	public boolean hasScheduledReportsForReportIds(List<ReportID> reportIds) {
		// Loads every scheduled report once, then checks each requested ID against all of them,
		// returning true at the first match. An empty ID list returns false.
		List<ScheduledReport> allScheduledReports = getScheduledReports();
		return reportIds.stream().anyMatch(id ->
				allScheduledReports.stream().anyMatch(report -> report.getReportID().equals(id)));
	}

	/**
	 * Maps a connection failure to a status. An unknown host is reported as offline, any
	 * other failure as an error.
	 */
	private CentralReportsServerStatus determineCentralReportsServerStatusFromCrypticException(SQLException sqle) {

		// Only an UnknownHostException cause counts as offline, with the cause's message used as
		// the host detail. Every other SQL failure becomes ERROR with the exception's localized
		// message.
		String detail;
		CentralReportsServerStatus.Status status;

		if (sqle.getCause() instanceof UnknownHostException) {
			status = CentralReportsServerStatus.Status.OFFLINE;
			String mightBeTheHostName = sqle.getCause().getMessage();
			detail = Messages.getString(
					getClass(), "ReportManager.unknown-host", new String[] { mightBeTheHostName });
		} else {
			status = CentralReportsServerStatus.Status.ERROR;
			detail = sqle.getLocalizedMessage();
		}

		return new CentralReportsServerStatus(status, detail);
	}

	/**
	 * Returns an empty string when no header text has been set yet.
	 */
	private synchronized String getInfoForCentralReportsHeader() {
		return StringUtils.trimToEmpty(_centralReportsHeaderInfo);
	}

	/**
	 * Method which performs actual report rendering.
	 *
	 * @param reportID     constant denoting the report to run
	 * @param dataParams   parameters used to filter data
	 * @param titleOverride optional title to set instead of report default
	 * @param submittedBy  user running the report
	 * @param outputType   the type of the report output
	 * @param output       output stream which will contain resulting report
	 * @param locale       the locale of the report to be rendered, if {@code null} uses
	 *                     {@link Locale#getDefault()}
	 * @param reportingMode indicates what mode the report is being run in
	 */
	private void renderReport(
			final ReportID reportID,
			@Nullable final DataParams dataParams,
			final String titleOverride,
			final String submittedBy,
			final ReportExportType outputType,
			final OutputStream output,
			@Nullable final Locale locale,
			final ReportingMode reportingMode) {

		// Stays at -1 if reading the priority throws, and the finally checks for that to skip the
		// restore.
		int originalPriority = -1;
		try {
			originalPriority = Thread.currentThread().getPriority();
			// Sets the rendering thread to NORM_PRIORITY - 2, which is 5 - 2 = 3, so long reports
			// run below normal priority. The finally puts the original priority back.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2);
		} catch (Exception e) {
			logger.warn("Unable to set thread priority for report generation. {}", e.getMessage(), e);
		}

		logRunningReport(reportID, dataParams, submittedBy, outputType, reportingMode);
		Stopwatch stopwatch = Stopwatch.createStarted();

		try {
			// Renders the report inside a read-only transaction
			class RenderReportInTx implements Runnable {

				private final Locale locale;
				private final DataParams dataParams;

				/**
				 * Replaces a null locale with the JVM default and null parameters with an empty
				 * DataParams, so the body below never sees either as null.
				 */
				private RenderReportInTx(@Nullable final Locale locale, @Nullable final DataParams dataParams) {
					this.locale = null == locale ? Locale.getDefault() : locale;
					this.dataParams = null == dataParams ? new DataParams() : dataParams;
				}

				@Override
				public void run() {
					// get report and setup model
					ReportDefinition def = _reportDefinitions.getReportDefinition(reportID);

					// Starts from the definition's preset report parameters, or from an empty set
					// when the definition has none. The title is then set on this object.
					ReportParams reportParams = def.getDefaultReportParams();
					if (reportParams == null) {
						reportParams = new ReportParams();
					}

					// A blank override, including a scheduled report's blank title, selects the
					// definition's title in the render locale.
					if (StringUtils.isBlank(titleOverride)) {
						// Get the title of the report for the page header
						reportParams.setReportTitle(def.getDefaultTitle(locale));
					} else {
						reportParams.setReportTitle(titleOverride);
					}

					// verify supplied parameters
					verifyParams(def, dataParams);

					// setup defaults for params
					setupParamDefaults(def, dataParams);

					// if no max rows supplied use default
					if (dataParams.getMaxRows() < 0) {
						// A negative max rows means no limit was given, so the configured
						// reports.max-rows value is used. The raw CSV path later sets it back to
						// -1 for unlimited output.
						dataParams.setMaxRows(
								_configManager.getInteger("reports.max-rows"));
					}

					// Validation runs before defaults are filled in, so caller values are
					// type-checked and unknown keys rejected, while the definition's own defaults
					// are not checked.
					ReportModel model = new ReportModel(def.getDataProvider(), dataParams, reportParams);

					// Raw CSV is used only when the definition has a CSV converter. CSV for any
					// other report goes through the Jasper template with pagination turned off.
					if (outputType == ReportExportType.CSV && def.getCsvDataConverter() != null) {
						renderRawCSVReport(def, model, output, locale, reportingMode);
					} else {
						renderReport(def, reportParams, model, output, locale, reportingMode, outputType, submittedBy);
					}
				}
			}

			// The data fetch and the writing of output both happen inside this one new read-only
			// transaction.
			_transactionHelper.runInNewReadOnlyTransaction(new RenderReportInTx(locale, dataParams));

			// The logged duration is elapsed whole seconds plus one, so a 400 ms render is logged
			// as 1 secs.
			logger.info(
					"Completed report {}, Type: {}, Params: {}, Run by: {}, Duration: {} secs",
					reportID.getName(), outputType.getName(), dataParams, submittedBy,
					stopwatch.elapsed(TimeUnit.SECONDS) + 1);
		} finally {
			// Only a priority that was read successfully, which is always positive, is restored. A
			// failure while restoring is ignored, so it cannot hide an exception from the render.
			if (originalPriority > 0) {
				try {
					Thread.currentThread().setPriority(originalPriority);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Writes one info line per render. The mode is added only for non-local runs, for example
	 * "..., Run by: admin, Mode: centralized".
	 */
	private void logRunningReport(
			final ReportID reportID,
			@Nullable final DataParams dataParams,
			final String submittedBy,
			final ReportExportType outputType,
			final ReportingMode reportingMode) {

		StringBuilder msg = new StringBuilder();
		msg	.append("Running report ").append(reportID.getName())
				.append(", Type: ").append(outputType.getName())
				.append(", Params: ").append(dataParams)
				.append(", Run by: ").append(submittedBy);

		if (reportingMode != ReportingMode.local) {
			msg.append(", Mode: ").append(reportingMode.name());
		}

		logger.info(msg.toString());
	}

	/**
	 * Returns a formatted comma separated list of report filter parameters that is suitable
	 * for displaying on the report.
	 *
	 * @param def         the definition for the report
	 * @param dataParams  the parameter that the user supplied when creating the report
	 * @param locale      the locale to use when formatting the filter
	 * @param exportType  the export type that the user chose
	 * @return a formatted filter parameter list
	 */
	private String getParametersToDisplayOnReport(
			ReportDefinition def, DataParams dataParams, Locale locale, ReportExportType exportType) {

		// When the parameters contain a filter object, it is formatted by
		// getParametersToDisplayOnReportFromFilter, and the per-parameter formatting below is
		// skipped entirely.
		if (dataParams.getParam("filter") != null) {
			return getParametersToDisplayOnReportFromFilter(dataParams, locale, exportType);
		}

		List<ReportUserParam> userParams = new ArrayList<>();

		// Get the parameters that were entered by the user
		for (ParamDefinition pd : ReportUtils.getUserEnteredParams(def.getParamDefinitions())) {

			// For non-CSV output, the date parameters named in isParamAlreadyDisplayedOnPDFReport
			// are left out; CSV output keeps them.
			if (exportType != ReportExportType.CSV && isParamAlreadyDisplayedOnPDFReport(pd)) {
				continue;
			}

			Object value = dataParams.getParam(pd.getName());
			userParams.add(new ReportUserParam(pd, value));
		}

		StringBuilder params = new StringBuilder();

		for (ReportUserParam param : userParams) {

			// If show-filters-in-header is anything other than TRUE, the whole result is an empty
			// string, and anything appended from earlier parameters is discarded. The definition's
			// parameter order decides what came before it.
			if ("show-filters-in-header".equals(param.getParam().getName())) {
				if (!Boolean.TRUE.equals(param.getValue())) {
					return "";
				}
			} else if ("from-date".equals(param.getParam().getName())) {
				// The from-date entry always ends with a comma and a space, and the to-date entry
				// adds no separator of its own. With both unset this reads "From = <start label>,
				// To = <current time>".
				params.append(param.getParam().getLabel(locale)).append(" = ");

				if (param.getValue() == null) {
					params.append(Messages.getString(getClass(), "start"));
				} else {
					params.append(formatStandardDateTime((Date) param.getValue(), locale));
				}

				params.append(", ");
			} else if ("to-date".equals(param.getParam().getName())) {
				params.append(param.getParam().getLabel(locale)).append(" = ");

				if (param.getValue() == null) {
					params.append(formatStandardDateTime(new Date(), locale));
				} else {
					params.append(formatStandardDateTime((Date) param.getValue(), locale));
				}
			} else if ("printer-list".equals(param.getParam().getName()) && param.getValue() != null) {
				if (!params.isEmpty()) {
					params.append(", ");
				}

				params.append(param.getParam().getLabel(locale)).append(" = ");

				// Printer IDs are turned into display names. An ID with no matching printer is
				// dropped without any message.
				List<Long> spListIds = (List) param.getValue();
				List<String> printerNameList = new ArrayList<>(spListIds.size());
				for (Long printerId : spListIds) {
					Printer p = _printerManager.getPrinterById(printerId);
					if (p != null) {
						printerNameList.add(p.getDisplayName()); // use friendlier name
					}
				}

				params.append(StringUtils.join(printerNameList, ", "));
			} else if (("department-list".equals(param.getParam().getName())
					|| "office-list".equals(param.getParam().getName())
					|| "account-name".equals(param.getParam().getName()))
					&& param.getValue() != null
					&& StringUtils.isNotBlank(param.getValue().toString())) {

				if (!params.isEmpty()) {
					params.append(", ");
				}

				params.append(param.getParam().getLabel(locale)).append(" = ");

				// Names are split out of the stored parameter string and joined again with commas.
				// Any name that itself contains a comma is quoted, so A and "B, C" become A, "B,
				// C".
				List<String> listOfNames = ReportUtils.createListFromReportParam(
						(String) param.getValue());

				StringBuilder combinedNames = new StringBuilder();
				for (String name : listOfNames) {
					if (!combinedNames.isEmpty()) {
						combinedNames.append(", ");
					}
					if (name.contains(",")) {
						combinedNames.append("\"").append(name).append("\"");
					} else {
						combinedNames.append(name);
					}
				}
				params.append(combinedNames);
			} else if ("personal-account-type".equals(param.getParam().getName()) && param.getValue() != null) {

				if (!params.isEmpty()) {
					params.append(", ");
				}

				// The account type value is shown as its configured personal account name.
				String paramValue = _userAccountConfigManager.getUserAccountName((AccountTypeEnum) param.getValue());

				params.append(param.getParam().getLabel(locale)).append(" = ").append(paramValue);
			} else if (("job-type-all".equals(param.getParam().getName()) && param.getValue() != null)
					|| "device-job-type".equals(param.getParam().getName()) && param.getValue() != null) {
				// Job types are shown by their localized names joined with commas, and only when
				// the list is not empty.
				var jobTypes = (List<PrintJobType>) param.getValue();
				var jobTypeNames = jobTypes.stream()
						.map(type -> type.getLocalizedName(locale))
						.collect(Collectors.toList());

				if (!params.isEmpty()) {
					params.append(", ");
				}

				// include value in export only if present
				if (!jobTypes.isEmpty()) {
					params.append(param.getParam().getLabel(locale))
							.append(" = ")
							.append(StringUtils.join(jobTypeNames, ", "));
				}
			} else if (param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {

				// Catch-all case: the value is formatted by its type. Types that formatParamValue
				// cannot show produce an empty string and are left out together with their label.
				String paramValue = formatParamValue(param.getValue(), locale);

				if (StringUtils.isNotBlank(paramValue)) {

					if (!params.isEmpty()) {
						params.append(", ");
					}

					params.append(param.getParam().getLabel(locale))
							.append(" = ")
							.append(paramValue);
				}
			}
		}

		return params.toString();
	}

	/**
	 * Names the paired date parameters, including both comparison periods. A null definition or a
	 * null name counts as not displayed.
	 */
	private boolean isParamAlreadyDisplayedOnPDFReport(@Nullable ParamDefinition pd) {

		if (pd == null || pd.getName() == null) {
			return false;
		}

		String name = pd.getName();

		return name.equals("from-date")
				|| name.equals("to-date")
				|| name.equals("period-1-from-date")
				|| name.equals("period-2-from-date")
				|| name.equals("period-1-to-date")
				|| name.equals("period-2-to-date");
	}

	/**
	 * Get the report's filter criteria and reformat them to be suitable for display
	 * on the report
	 * @param params     The report parameters
	 * @param locale     For formatting the filter criteria
	 * @param exportType CSV or PDF output?
	 * @return The report's filter criteria formatted for display on reports
	 */
	private String getParametersToDisplayOnReportFromFilter(DataParams params, Locale locale, ReportExportType exportType) {

		// Each filter type it recognizes appends only the criteria that are set, as label = value,
		// separated by a comma and a space. For usage log and transaction filters the date range
		// appears only in CSV output.
		Object filter = params.getParam("filter");
		StringBuilder filterNamesAndValues = new StringBuilder();

		if (filter instanceof PrinterUsageLogFilter printerUsageLogFilter) {

			if (exportType == ReportExportType.CSV) {
				// This is the first criterion written for this filter, so when the min date is
				// missing, the start label is written with no separator check.
				if (printerUsageLogFilter.getMinDate() != null) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(Messages.getString(getClass(), "min-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(formatStandardDate(printerUsageLogFilter.getMinDate(), locale));
				} else {
					filterNamesAndValues.append(Messages.getString(getClass(), "min-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(Messages.getString(getClass(), "start"));
				}

				// An unset max date adds nothing, so an open-ended range shows only its start.
				if (printerUsageLogFilter.getMaxDate() != null) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(Messages.getString(getClass(), "max-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(formatStandardDate(printerUsageLogFilter.getMaxDate(), locale));
				}
			}

			if (isNotBlank(printerUsageLogFilter.getGroupName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "group"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getGroupName());
			}

			if (printerUsageLogFilter.getUser() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "user"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getUser().getUserName()); // use friendlier name
			}

			if (isNotBlank(printerUsageLogFilter.getLikeServerName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "server"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getLikeServerName());
			}

			if (isNotBlank(printerUsageLogFilter.getLikePrinterName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "printer"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getLikePrinterName());
			}

			if (isNotBlank(printerUsageLogFilter.getPrinterGroup())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "printer-group"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getPrinterGroup());
			}

			if (printerUsageLogFilter.getAssociatedWithType() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "allocated-account-type"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						printerUsageLogFilter.getAssociatedWithType().getLocalizedName(locale));
			}

			if (isNotBlank(printerUsageLogFilter.getLikeDocumentName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "document-name"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getLikeDocumentName());
			}

			if (printerUsageLogFilter.getMinPages() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "min-pages"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(formatInteger(printerUsageLogFilter.getMinPages(), locale));
			}

			if (printerUsageLogFilter.getMaxPages() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "max-pages"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(formatInteger(printerUsageLogFilter.getMaxPages(), locale));
			}

			if (isNotBlank(printerUsageLogFilter.getLikeClientMachine())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "client"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getLikeClientMachine());
			}

			if (printerUsageLogFilter.getDuplex() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "duplex"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(printerUsageLogFilter.getDuplex(), locale));
			}

			if (printerUsageLogFilter.getGrayscale() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "grayscale"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(printerUsageLogFilter.getGrayscale(), locale));
			}

			if (printerUsageLogFilter.getPaperSize() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "paper-size"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getPaperSize().getDisplayName());
			}

			if (printerUsageLogFilter.getProducedPaper() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "produced-paper"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(printerUsageLogFilter.getProducedPaper(), locale));
			}

			if (printerUsageLogFilter.getCancelled() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "cancelled"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(printerUsageLogFilter.getCancelled(), locale));
			}

			if (printerUsageLogFilter.getRefundStatus() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "refund-status"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						printerUsageLogFilter.getRefundStatus().getLocalizedName(locale));
			}

			if (printerUsageLogFilter.getDeniedReason() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "denied-reason"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						printerUsageLogFilter.getDeniedReason().getLocalizedName(locale));
			}

			if (printerUsageLogFilter.getInvoicedOnly() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "invoiced"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(printerUsageLogFilter.getInvoicedOnly(), locale));
			}

			if (printerUsageLogFilter.getProtocol() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "protocol"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						printerUsageLogFilter.getProtocol().getLocalizedName(locale));
			}

			if (printerUsageLogFilter.getLikeComment() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "comment"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerUsageLogFilter.getLikeComment());
			}

			if (printerUsageLogFilter.getJobTypes() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "job-type"));
				filterNamesAndValues.append(" = ");

				List<PrintJobType> list = new ArrayList<>(printerUsageLogFilter.getJobTypes());

				filterNamesAndValues.append(list.getFirst().getLocalizedName(locale));
			}
		}

		// User list filters show group names joined by commas. The no-group criterion appears only
		// when it is set and true.
		if (filter instanceof UserListFilter userListFilter) {

			if (!userListFilter.getGroupNames().isEmpty()) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "group"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						Joiner.on(", ").join(userListFilter.getGroupNames()));
			}

			if (userListFilter.getUsersWithNoGroupOnly() != null
					&& userListFilter.getUsersWithNoGroupOnly()) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "users-not-in-any-groups"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(userListFilter.getUsersWithNoGroupOnly(), locale));
			}

			// Balances are formatted with currency by the credit utilities, and the shared helpers
			// add the label and the separator.
			if (userListFilter.getMinBalance() != null) {
				filterWithMinBalance(_creditUtilities.formatBalance(userListFilter.getMinBalance(), locale), filterNamesAndValues);
			}

			if (userListFilter.getMaxBalance() != null) {
				filterWithMaxBalance(_creditUtilities.formatBalance(userListFilter.getMaxBalance(), locale), filterNamesAndValues);
			}

			if (userListFilter.getAccountRestrictionStatus() != null) {
				filterWithAccountRestrictionStatus(formatBooleanYesNo(userListFilter.getAccountRestrictionStatus(), locale), filterNamesAndValues);
			}

			if (isNotBlank(userListFilter.getDepartmentName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "department"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(userListFilter.getDepartmentName());
			}

			if (isNotBlank(userListFilter.getOfficeName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "office"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(userListFilter.getOfficeName());
			}

			if (isNotBlank(userListFilter.getLikeNotes())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "notes"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(userListFilter.getLikeNotes());
			}

			// Activity dates appear only when the has-activity criterion is unset, and then only
			// one of them: the before date wins when both are set.
			if (userListFilter.getHasActivity() == null) {
				if (!filterNamesAndValues.isEmpty() && (userListFilter.getMaxActivityDate() != null
						|| userListFilter.getMinActivityDate() != null)) {
					filterNamesAndValues.append(", ");
				}

				if (userListFilter.getMaxActivityDate() != null) {
					filterNamesAndValues.append(Messages.getString(getClass(), "last-activity-before-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(
							formatStandardDate(userListFilter.getMaxActivityDate(), locale));
				} else if (userListFilter.getMinActivityDate() != null) {
					filterNamesAndValues.append(Messages.getString(getClass(), "last-activity-after-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(
							formatStandardDate(userListFilter.getMinActivityDate(), locale));
				}
			}

			if (userListFilter.getDisabledPrinting() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "printing-disabled"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(userListFilter.getDisabledPrinting(), locale));
			}

			if (userListFilter.isUsersWithNoCardNumber()) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "users-no-card-number"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(userListFilter.isUsersWithNoCardNumber(), locale));
			}
		}

		if (filter instanceof SharedAccountFilter sharedAccountFilter) {
			if (sharedAccountFilter.getAccountRestrictionStatus() != null) {
				filterWithAccountRestrictionStatus(formatBooleanYesNo(sharedAccountFilter.getAccountRestrictionStatus(), locale), filterNamesAndValues);
			}

			if (sharedAccountFilter.getMinBalance() != null) {
				filterWithMinBalance(_creditUtilities.formatBalance(sharedAccountFilter.getMinBalance(), locale), filterNamesAndValues);
			}

			if (sharedAccountFilter.getMaxBalance() != null) {
				filterWithMaxBalance(_creditUtilities.formatBalance(sharedAccountFilter.getMaxBalance(), locale), filterNamesAndValues);
			}

			// Show-only appears when exactly one of parent or sub accounts is included. When both
			// or neither are included, nothing is added.
			if (sharedAccountFilter.isIncludeParentAccounts() && !sharedAccountFilter.isIncludeSubAccounts()) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "show-only"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(AccountLevelEnum.PARENT.getLocalizedName(locale));
			} else if (!sharedAccountFilter.isIncludeParentAccounts() && sharedAccountFilter.isIncludeSubAccounts()) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "show-only"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(AccountLevelEnum.SUB.getLocalizedName(locale));
			}

			if (isNotBlank(sharedAccountFilter.getParentCodeLike())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "parent-code"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(sharedAccountFilter.getParentCodeLike());
			}

			if (isNotBlank(sharedAccountFilter.getSubCodeLike())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "sub-code"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(sharedAccountFilter.getSubCodeLike());
			}
		}

		if (filter instanceof PrinterFilter printerFilter) {

			if (isNotBlank(printerFilter.getServerName())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "server"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerFilter.getServerName());
			}

			if (printerFilter.getDisabled() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "printer-disabled"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						formatBooleanYesNo(printerFilter.getDisabled(), locale));
			}

			if (isNotBlank(printerFilter.getLikeLocation())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "location"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerFilter.getLikeLocation());
			}

			if (isNotBlank(printerFilter.getPrinterGroup())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "printer-group"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(printerFilter.getPrinterGroup());
			}

			// Custom printer fields are listed only when the feature is enabled in config. Each of
			// slots 1 to 6 is labelled with its configured field name.
			if (_configManager.getBoolean("printer.custom-fields.enable", false)) {

				if (isNotBlank(printerFilter.getCustomField1())) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(_printerManager.getCustomPrinterFieldName(1));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(printerFilter.getCustomField1());
				}

				if (isNotBlank(printerFilter.getCustomField2())) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(_printerManager.getCustomPrinterFieldName(2));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(printerFilter.getCustomField2());
				}

				if (isNotBlank(printerFilter.getCustomField3())) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(_printerManager.getCustomPrinterFieldName(3));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(printerFilter.getCustomField3());
				}

				if (isNotBlank(printerFilter.getCustomField4())) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(_printerManager.getCustomPrinterFieldName(4));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(printerFilter.getCustomField4());
				}

				if (isNotBlank(printerFilter.getCustomField5())) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(_printerManager.getCustomPrinterFieldName(5));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(printerFilter.getCustomField5());
				}

				if (isNotBlank(printerFilter.getCustomField6())) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(_printerManager.getCustomPrinterFieldName(6));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(printerFilter.getCustomField6());
				}
			}
		}

		// Transaction filter dates are formatted with the time included, unlike the date-only
		// format used for usage log filters.
		if (filter instanceof AccountTransactionFilter accountTransactionFilter) {

			if (exportType == ReportExportType.CSV) {
				if (accountTransactionFilter.getMinDate() != null) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(Messages.getString(getClass(), "from-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(formatStandardDateTime(accountTransactionFilter.getMinDate(), locale));
				} else {
					filterNamesAndValues.append(Messages.getString(getClass(), "from-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(Messages.getString(getClass(), "start"));
				}

				if (accountTransactionFilter.getMaxDate() != null) {
					if (!filterNamesAndValues.isEmpty()) {
						filterNamesAndValues.append(", ");
					}
					filterNamesAndValues.append(Messages.getString(getClass(), "to-date"));
					filterNamesAndValues.append(" = ");
					filterNamesAndValues.append(
							formatStandardDateTime(accountTransactionFilter.getMaxDate(), locale));
				}
			}

			if (isNotBlank(accountTransactionFilter.getTransactedBy())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "transacted-by"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(accountTransactionFilter.getTransactedBy());
			}

			if (accountTransactionFilter.getTransactionType() != null) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "transaction-type"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(
						accountTransactionFilter.getTransactionType().getLocalizedName(locale));
			}

			if (isNotBlank(accountTransactionFilter.getLikeCommentText())) {
				if (!filterNamesAndValues.isEmpty()) {
					filterNamesAndValues.append(", ");
				}
				filterNamesAndValues.append(Messages.getString(getClass(), "comment-containing"));
				filterNamesAndValues.append(" = ");
				filterNamesAndValues.append(accountTransactionFilter.getLikeCommentText());
			}
		}
		// Empty when the filter is not one of the handled types or none of its criteria are set.
		return filterNamesAndValues.toString();
	}

	/**
	 * Shared by user list and shared account filters, so both label balance limits the same way.
	 */
	private void filterWithMaxBalance(final String formattedBalance, final StringBuilder filterNamesAndValues) {
		if (!filterNamesAndValues.isEmpty()) {
			filterNamesAndValues.append(", ");
		}
		filterNamesAndValues.append(Messages.getString(getClass(), "max-balance"));
		filterNamesAndValues.append(" = ");
		filterNamesAndValues.append(formattedBalance);
	}

	private void filterWithMinBalance(final String formattedBalance, final StringBuilder filterNamesAndValues) {
		if (!filterNamesAndValues.isEmpty()) {
			filterNamesAndValues.append(", ");
		}
		filterNamesAndValues.append(Messages.getString(getClass(), "min-balance"));
		filterNamesAndValues.append(" = ");
		filterNamesAndValues.append(formattedBalance);
	}

	/**
	 * Appends the restricted label with its formatted yes or no value. Used by both user list and
	 * shared account filters.
	 */
	private void filterWithAccountRestrictionStatus(final String restrictionStatus, final StringBuilder filterNamesAndValues) {
		if (!filterNamesAndValues.isEmpty()) {
			filterNamesAndValues.append(", ");
		}
		filterNamesAndValues.append(Messages.getString(getClass(), "restricted"));
		filterNamesAndValues.append(" = ");
		filterNamesAndValues.append(restrictionStatus);
	}

	/**
	 * Convert a specific user value (a String, Boolean, LocalizedEnum, Date or Double)
	 * into a legible label to be used as a value in a report filter.
	 */
	private String formatParamValue(Object value, Locale locale) {
		// A pattern switch on the runtime type, checked in order. For example, Boolean true
		// becomes the localized yes and a Double becomes a formatted balance, while an Integer or
		// a List falls to the default and is dropped by the caller.
		return switch (value) {
			case String s -> s;
			case Boolean b -> formatBooleanYesNo(b, locale);
			case LocalizedEnum localizedEnum -> localizedEnum.getLocalizedName(locale);
			case Date date -> formatStandardDate(date, locale);
			case Double v -> _creditUtilities.formatBalance(v, locale);
			// any other type is shown as empty
			default -> "";
		};
	}

	/**
	 * Sets up parameters defaults if not supplied by the user.
	 */
	private void setupParamDefaults(ReportDefinition reportDef, DataParams params) {

		// Fills in each definition default only where the key is missing or mapped to null. A
		// caller value is kept even when it is an empty string.
		for (var def : reportDef.getParamDefinitions()) {

			if (def.getDefaultValue() != null && params.getMap().get(def.getName()) == null) {
				logger.debug(
						"Setting default parameter for report: {} Param: {} Value: {}",
						reportDef.getReportID(), def.getName(), def.getDefaultValue());
				params.getMap().put(def.getName(), def.getDefaultValue());
			}
		}
	}

	/**
	 * Verify that the report definition is valid and the parameters supplied by the user
	 * are acceptable.
	 */
	private void verifyParams(ReportDefinition reportDef, DataParams params) {
		// Works in two passes. First, every non-null value must be an instance of the declared
		// data type, so a String given for a Date parameter throws. Second, every supplied key
		// must be defined, except the sort and row limit keys.
		for (ParamDefinition paramDef : reportDef.getParamDefinitions()) {

			Object value = params.getMap().get(paramDef.getName());

			if (value != null) {
				//  Verify that the parameter supplied to the report matches what is in the
				//  parameter definition for the report.
				if (!paramDef.getDataType().isAssignableFrom(value.getClass())) {
					throw new ServiceException(
							"Parameter " + paramDef.getName()
									+ " is unexpected type: " + value.getClass().getName()
									+ ". Expecting: " + paramDef.getDataType().getName());
				}
			}
		}

		//  Verify that you don't have parameters supplied by the user/caller which aren't
		//  defined in the report definition (e.g,. someone accidentally supplied a "Doh"
		//  parameter).
		for (String key : params.getMap().keySet()) {

			// skip infrastructure parameters
			if (key.equals("sort-col")
					|| key.equals("sort-desc")
					|| key.equals("max-rows")) {
				// These sort and row limit keys are infrastructure settings that no definition
				// declares.
				continue;
			}

			// A linear scan of the definitions for each key, stopping at the first name that
			// matches.
			boolean found = false;
			for (ParamDefinition def : reportDef.getParamDefinitions()) {
				if (key.equals(def.getName())) {
					found = true;
					break;
				}
			}

			if (!found) {
				throw new ServiceException("Provided report parameter " + key
						+ " does not exist in report definition in report ID: "
						+ reportDef.getReportID());
			}
		}
	}

	/**
	 * Renders a report. Uses JasperReports to render the report for the output type
	 * specified.
	 *
	 * @param def           the report definition
	 * @param reportParams  the report parameters
	 * @param model         the model for the report
	 * @param output        the output where the resulting report will be saved
	 * @param locale        the Locale of the report to be rendered
	 * @param reportingMode mode of reporting
	 * @param outputType    the type of the report to be generated
	 * @param submittedBy   the user who submitted the report
	 */
	private void renderReport(
			final ReportDefinition def,
			final ReportParams reportParams,
			final ReportModel model,
			final OutputStream output,
			final Locale locale,
			final ReportingMode reportingMode,
			final ReportExportType outputType,
			final String submittedBy) {

		// Builds the Jasper parameter map from the preset report parameters plus infrastructure
		// entries and the compiled header, footer and sub-report templates, then fills the
		// template and exports it to output.
		DataParams dataParams = model.getDataParams();

		// The keys are computed for every render, although only the centralized data path uses
		// them.
		List<String> dataSourceKeys = getDataSourceKeysForCentralReporting();

		// Get report data from customised data provider
		Object data = getData(model, reportingMode, dataParams, dataSourceKeys);

		// Get compiled report
		JasperReport report = getCompiledReport(def.getJasperTemplateName(), locale);

		// Merge report pre-defined parameters
		Map<String, Object> params = new HashMap<>(reportParams.getMap());

		// setup jasper infrastructure parameters
		ApplicationInfo appInfo = ApplicationInfo.getInstance();
		// Jasper built-in parameters: the shared virtualizer swaps large fills to disk, the locale
		// drives formatting, and the resource bundle resolves the message keys used inside
		// templates.
		params.put("REPORT_VIRTUALIZER", _virtualizer);
		params.put("REPORT_LOCALE", getJasperReportsLocale(outputType, locale));
		params.put("REPORT_RESOURCE_BUNDLE", Messages.loadBundle(getClass(), locale));
		// CSV generated through the template ignores pagination, so the template fills as one
		// continuous page.
		if (outputType == ReportExportType.CSV) {
			params.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
		}

		// Get the parameters that were run with the report to display on the report
		String paramsForReport = getParametersToDisplayOnReport(def, dataParams, locale, outputType);

		// Centralized reports put the server header first, with a newline before the filter text
		// only when there is filter text.
		if (reportingMode == ReportingMode.centralized) {

			// For centralized reports display database info in the report header.
			String centralReportInfo = getInfoForCentralReportsHeader();
			if (StringUtils.isNotBlank(paramsForReport)) {
				centralReportInfo += "\n";
			}
			params.put("parameters", centralReportInfo + paramsForReport);
		} else {
			params.put("parameters", paramsForReport);
		}

		params.put("run_by", submittedBy);
		params.put("run_date", new Date());
		params.put("app_name", appInfo.getApplicationName());
		params.put("app_version", appInfo.getDisplayVersion());
		// The helper gives template expressions access to config, balance formatting, account
		// names and custom printer field names for this output type and locale.
		params.put(
				"helper",
				ReportHelper.createInstance(
						def,
						_configManager,
						_creditUtilities,
						_userAccountConfigManager,
						model,
						outputType,
						locale,
						customPrinterFieldName));

		if (REPORTS_WITH_REFRESHED_DESIGN.contains(def.getReportID())) {
			params.put("sr_header", getCompiledReport("header_standard_new", locale));
			params.put("sr_footer", getCompiledReport("footer_standard_new", locale));
		} else {
			params.put("sr_header", getCompiledReport("header_standard", locale));
			params.put("sr_footer", getCompiledReport("footer_standard", locale));
		}

		// The executive summary graph sub-reports are passed to every report, and they come from
		// the cache after their first compile.
		params.put("sr_executive_summary_graph", getCompiledReport("executive_summary_graph", locale));
		params.put("sr_executive_summary_graph2", getCompiledReport("executive_summary_graph2", locale));

		params.put("show-print-job-comments", dataParams.getParam("show-print-job-comments"));

		// setup any sub-reports
		for (Map.Entry<String, String> e : def.getSubreportsToInclude().entrySet()) {
			// Definition-specific sub-reports are passed under the parameter names given by the
			// definition, each compiled for the same locale.
			params.put(e.getKey(), getCompiledReport(e.getValue(), locale));
		}

		try {
			// The count goes up before the fill and down in the finally, so a failed render still
			// lets the cleanup happen.
			synchronized (this) {
				_runningJasperReports++;
			}
			renderReportFromData(report, data, params, outputType, output);
		} catch (JRException e) {
			logger.error("Error rendering report: {}", def.getReportID(), e);
			// JasperReports failures are logged and rethrown as ServiceException with the report
			// ID.
			throw new ServiceException("Error rendering report: " + def.getReportID(), e);
		} finally {
			synchronized (this) {
				// Cleanup final files when no reports are running
				_runningJasperReports--;
				// Because the virtualizer is shared, only the last render to finish cleans it and
				// removes any leftover page files from the temp directory.
				if (_runningJasperReports <= 0) {
					_virtualizer.cleanup();
					manuallyDeleteReportFiles(_reportTempDir);
				}
			}
		}
	}

	/**
	 * PDF output uses the reports.pdf-locale setting. DEFAULT, an empty value or an unparseable
	 * value all end up at the JVM default locale, because a null from map leaves the Optional
	 * empty. Other export types keep the user's locale.
	 */
	private Locale getJasperReportsLocale(
			final ReportExportType reportExportType, final Locale userLocale) {

		if (ReportExportType.PDF == reportExportType) {

			return Optional.ofNullable(_configManager.getString("reports.pdf-locale", "DEFAULT"))
					.filter(value -> !"DEFAULT".equals(value))
					.filter(value -> !value.isEmpty())
					.map(string -> {
						Locale locale = LocaleUtils.getLocaleFromString(string);
						if (null == locale) {
							logger.warn(
									"The report.pdf-locale config value {} is not a valid locale", string);
						}
						return locale;
					})
					.orElseGet(Locale::getDefault);
		} else { // For non-PDF exports stick with the user's preference
			return userLocale;
		}
	}

	/**
	 * Lists files whose whole name is virt followed by digits, hyphens or underscores. listFiles
	 * returns null for a missing or unreadable directory, and firstNonNull turns that into an
	 * empty array.
	 */
	private static void manuallyDeleteReportFiles(final String reportTempDir) {
		int manuallyDeleted = 0;

		// Virtualization files can remain on disk after the virtualizer cleanup, so
		// delete any leftovers here.
		File[] files = MoreObjects.firstNonNull(
				new File(reportTempDir).listFiles(new PatternFilenameFilter("virt[\\d-_]+")),
				new File[0]);

		for (File file : files) {
			deleteFile(file);
			manuallyDeleted++;
		}

		if (manuallyDeleted > 0) {
			logger.info(
					"Manually deleted {} report temporary virtualization files.", manuallyDeleted);
		}
	}

	/**
	 * Method which generates report from data supplied.
	 *
	 * @param report     the report
	 * @param data       the data
	 * @param params     the report parameters
	 * @param exportType the type of report to be generated
	 * @param output     the stream where the rendered report is written
	 * @throws JRException if the report cannot be rendered
	 */
	private void renderReportFromData(
			final JasperReport report,
			final Object data,
			final Map<String, Object> params,
			final ReportExportType exportType,
			final OutputStream output) throws JRException {

		// Render report using data
		ReportUtils.render(report, exportType, new OgnlDataSource(data), params, output, getCSVCharset());
	}

	/**
	 * Fetches the data source that is used by the report.
	 *
	 * @param model         the report model
	 * @param dataParams    the report parameters
	 * @param dataSourceKeys the data source keys to be used
	 * @return the data used for the report
	 */
	private Object getData(
			final ReportModel model,
			final ReportingMode reportingMode,
			final DataParams dataParams,
			final List<String> dataSourceKeys) {
		// Centralized data is gathered across the given data source keys, and the testing modes
		// pass this manager and the config to the provider. Any other mode reads local data.
		return switch (reportingMode) {
			case centralized -> model.getDataProvider()
					.getCentralizedData(dataParams, dataSourceKeys, this, _configManager);
			case testing_unit -> model.getDataProvider().unitTest(dataParams, this, _configManager);
			case testing_double -> model.getDataProvider().runTwice(dataParams, this, _configManager);
			default -> model.getDataProvider().getLocalData(dataParams);
		};
	}

	/**
	 * This method is used to render a CSV which is the full un-paginated dataset.
	 *
	 * @param def          report definition
	 * @param reportModel  report model
	 * @param output       the output stream
	 * @param locale       the locale to be used
	 * @param reportingMode mode of reporting
	 */
	private void renderRawCSVReport(
			ReportDefinition def,
			ReportModel reportModel,
			OutputStream output,
			@Nullable Locale locale,
			ReportingMode reportingMode) {

		// Writes rows directly through the definition's CSV converter without filling a template.
		// Only centralized mode reads central data here; every other mode, including the testing
		// modes, reads local data.
		DataParams dataParams = reportModel.getDataParams();

		// Never paginate on CSV export
		dataParams.setMaxRows(-1);

		List<String> dataSourceKeys = getDataSourceKeysForCentralReporting();

		Object data = reportingMode == ReportingMode.centralized
				? reportModel.getDataProvider()
						.getCentralizedData(dataParams, dataSourceKeys, this, _configManager)
				: reportModel.getDataProvider().getLocalData(dataParams);

		// Reassigns the parameter. Calls from RenderReportInTx already pass a non-null locale.
		locale = locale == null ? Locale.getDefault() : locale;

		ReportHelper helper = ReportHelper.createInstance(
				def,
				_configManager,
				_creditUtilities,
				_userAccountConfigManager,
				reportModel,
				ReportExportType.CSV,
				locale,
				customPrinterFieldName);
		// The writer uses the configured CSV charset. It is flushed below but never closed, so the
		// caller's stream stays open.
		OutputStreamWriter streamWriter = new OutputStreamWriter(output, getCSVCharset());
		CSVFieldWriter fieldWriter = new CSVFieldWriter(streamWriter, helper);
		CSVDataConverter converter = def.getCsvDataConverter();

		logger.debug("Generating CSV for report: {}", def.getReportID());

		try {
			// If displaying comment headers then setup comments
			if (_configManager.getBoolean("reports.csv-display-comment-headers")) {
				// Display title as a comment header row
				String title = reportModel.getReportParams().getReportTitle();
				// With comment headers enabled, a "# <title>" row is written when a title exists,
				// and the record break follows either way, so a missing title leaves an empty row.
				if (StringUtils.isNotBlank(title)) {
					fieldWriter.write("# " + title);
				}
				fieldWriter.newRecord();

				// Central server information is added only in centralized mode and only while
				// central reports are enabled in server config.
				if (reportingMode == ReportingMode.centralized
						&& getServerConfig().isCentralReportsEnabled()) {
					String centralReportInfo = getInfoForCentralReportsHeader();
					if (StringUtils.isNotBlank(centralReportInfo)) {
						fieldWriter.write("# " + centralReportInfo);
						fieldWriter.newRecord();
					}
				}

				// Display filtering parameters as a comment row
				String paramsForReport = getParametersToDisplayOnReport(
						def, dataParams, locale, ReportExportType.CSV);
				if (StringUtils.isNotBlank(paramsForReport)) {
					fieldWriter.write("# " + paramsForReport);
					fieldWriter.newRecord();
				}
			}

			// Generate column headers
			String[] fieldNames = def.getCsvDataConverter().getFieldNames();
			// For example, "!ID" writes ID as is, a lone "!" writes an empty header, and any other
			// name is looked up as a message key in the report locale. The header record is closed
			// even when there are no field names.
			if (ArrayUtils.getLength(fieldNames) > 0) {
				for (String s : fieldNames) {
					if (StringUtils.indexOf(s, '!') == 0) { // starts with a '!'
						// no further transformation performed on this column name!
						if (s.length() > 1) {
							fieldWriter.write(s.substring(1));
						} else {
							fieldWriter.write("");
						}
					} else {
						fieldWriter.write(Messages.getString(getClass(), locale, s));
					}
				}
			}
			fieldWriter.newRecord();

			// Render data
			converter.convert(data, fieldWriter, helper);

			// Flushes the buffered writer so every converted row reaches the output before the
			// method returns.
			streamWriter.flush();
		} catch (Exception e) {
			logger.error("Error rendering CSV report: {}", def.getReportID(), e);
			throw new ServiceException("Error rendering CSV report: " + def.getReportID(), e);
		} finally {
			// Free scroller resource
			if (data instanceof ScrollableResultsIterator) {
				((ScrollableResultsIterator) data).close();
			}
		}
	}

	/**
	 * Starts from the platform default charset. A non-blank reports.csv-charset that
	 * Charset.forName rejects is logged, and the default is kept.
	 */
	private Charset getCSVCharset() {
		Charset cs = Charset.defaultCharset();

		// Check CSV charset config variable
		String csName = _configManager.getString("reports.csv-charset");
		if (StringUtils.isNotBlank(csName)) {
			try {
				cs = Charset.forName(csName);
			} catch (Exception e) {
				logger.error("Unable to set CSV charset: {}. Using default.", csName, e);
			}
		}

		logger.debug("CSV charset: {}", cs);
		return cs;
	}

	/**
	 * Traverses the running report map and removes all old expired job reports. This
	 * method should be called regularly to ensure there are not persistent memory leaks.
	 */
	private void cleanupReportJobs() {

		logger.debug("Running report job cleanup");

		// Any job submitted at or before this moment is expired.
		long expiryTime = System.currentTimeMillis() - JOB_EXPIRY_DURATION;

		synchronized (_jobMap) {

			// Removing through the values iterator is what lets entries leave the HashMap during
			// iteration without a ConcurrentModificationException.
			for (Iterator<JobData> iter = _jobMap.values().iterator(); iter.hasNext(); ) {

				JobData jobData = iter.next();

				// Example: a job submitted at time T is removed by any sweep at T + 600000 ms or
				// later, because expiryTime = now - 600000 is then >= T.
				if (expiryTime >= jobData.getSubmittedDate()) {
					logger.debug("Removing old report: {}", jobData.getJobId());
					iter.remove();
				}
			}
		}
	}

	/**
	 * Retrieves a compiled report by from the cache or loads report into cache if it
	 * doesn't exist.
	 */
	private JasperReport getCompiledReport(String reportName, Locale userLocale) {

		// The whole lookup, including compiling a missing template, holds the cache lock.
		// Concurrent first requests for the same key therefore compile it once, and all other
		// lookups wait meanwhile.
		synchronized (_reportCache) {
			
			JasperReport reportToUse;
			
			// While the report debugging system property is set, every call reloads and recompiles
			// the design and nothing is cached, so changes to a design are picked up on the next
			// render.
			if (System.getProperty("papercut.debug.reports") != null) {
				logger.warn(
						"Not caching report '{}', because report debugging is enabled.", reportName);
				reportToUse = loadReport(reportName, userLocale);
			} else {
				// Example key: header_standard.fr_FR.en_US. The user locale is part of the key
				// because loadReport applies the PDF font and encoding for that locale when
				// compiling.
				String cacheKey = reportName + "." + userLocale + "." + Locale.getDefault();
				reportToUse = _reportCache.computeIfAbsent(cacheKey, k -> loadReport(reportName, userLocale));
			}
			return reportToUse;
		}
	}

	/**
	 * Attempts to find a TrueType font for use in PDF reports to allow for multi-lingual
	 * PDF reports. This method performs extra checks before setting the PDF encoding.
	 */
	private void setReportPdfFontAndEncoding(JasperReport report, Locale userLocale) {

		// Example: with no encoding or font configured and no extension font file, the encoding is
		// Identity-H and the font is empty. The empty font fails the .ttf test, so both end up
		// blank and the template's text fields are left unchanged.
		String pdfEncoding = getPdfEncoding(userLocale);
		String pdfFont = getPdfFont(pdfEncoding);

		if (pdfEncoding.equals("Identity-H") && !pdfFont.toLowerCase().endsWith(".ttf")) {
			pdfEncoding = ""; // Identity-H needs a TrueType font; fall back to the
							  // default report encoding.
			logger.debug("Encoding Identity-H only supports TrueType fonts, using default report encoding instead.");
		}

		applyPdfFontAndEncoding(report, pdfFont, pdfEncoding);
	}

	/**
	 * Get the PDF character encoding from the config file, or determine the "best" based
	 * on the user's locale.
	 *
	 * @param userLocale       The user's locale
	 * @return the encoding to use
	 */
	private String getPdfEncoding(Locale userLocale) {

		// Check for specific encoding config variable
		String encoding = "";
		// A configured encoding wins, and locale-based detection only runs when the setting is
		// blank.
		String configEncoding = _configManager.getString("reports.pdf-char-encoding");
		if (StringUtils.isNotBlank(configEncoding)) {
			encoding = configEncoding;
			logger.debug("Character encoding for PDF reports set in config: {}", configEncoding);
		}

		// If no config override present then make best local-based selection
		if (StringUtils.isBlank(encoding)) {

			String detectedEncoding = "";

			try {
				// The user locale is listed before the JVM default.
				Locale[] locales = new Locale[] { userLocale, Locale.getDefault() };
				detectedEncoding = detectPdfEncoding(detectedEncoding, locales);
			} catch (MissingResourceException e) {
				// ignored; no encoding is detected
			}

			if (StringUtils.isNotBlank(detectedEncoding)) {
				encoding = detectedEncoding;
				logger.debug("Detected best PDF report character encoding based on locale.");
			}
		}

		return encoding;
	}

	// Always uses Identity-H, whatever the locales.
	private static String detectPdfEncoding(final String detectedEncoding, final Locale... inLocales) {

		return "Identity-H";
	}

	/**
	 * Get the PDF font to use - first look at the config file, otherwise determine
	 * from the location of the TrueType font files.
	 *
	 * @param pdfEncoding pdf encoding in use for this report
	 * @return the font to use for this report
	 */
	private String getPdfFont(String pdfEncoding) {

		// Check for specific font config variable
		String pdfFont = "";

		// A configured font name or path wins. Otherwise the extension font file is used only if
		// it is readable, and any error while locating it leaves the font blank.
		String configFont = _configManager.getString("reports.pdf-font");
		if (StringUtils.isNotBlank(configFont)) {
			pdfFont = configFont;
			logger.debug("Report PDF font set from config.");
		}

		// If no config override present then check for font in extension dir
		if (StringUtils.isBlank(pdfFont)) {

			String extensionFont = "";

			try {

				// Font not set in config, check extension directory for font file
				File ttfFile = new File(
						ServerConfig.getInstance().getExtensionHome(), PDF_EXTENSION_FONT_FILE);
				if (ttfFile.canRead()) {
					extensionFont = ttfFile.getAbsolutePath();
				}
			} catch (Exception e) {
			}

			if (StringUtils.isNotBlank(extensionFont)) {
				pdfFont = extensionFont;
				logger.debug("TrueType font for PDF reports found in the extension directory.");
			}
		}

		return pdfFont;
	}

	/**
	 * Apply given pdfFont / pdfEncoding combination to specified report.
	 *
	 * @param report   the report to apply settings to (null safe)
	 * @param pdfFont     the name of the font to use
	 * @param pdfEncoding the pdf encoding to use
	 */
	private void applyPdfFontAndEncoding(
			@Nullable JasperReport report, String pdfFont, String pdfEncoding) {

		// Does nothing for a null report. A blank font or encoding leaves that property unchanged
		// in the template.
		if (report == null) {
			return;
		}

		boolean setFontName = false;
		boolean setEncoding = false;

		if (StringUtils.isNotBlank(pdfFont)) {
			setFontName = true;
			logger.debug("Dynamically setting report text fields to use font: {}", pdfFont);
		}

		if (StringUtils.isNotBlank(pdfEncoding)) {
			setEncoding = true;
			logger.debug("Dynamically setting report text fields to use encoding: {}", pdfEncoding);
		}

		if (setFontName || setEncoding) {

			// Get children from all report parts
			List<JRChild> children = new ArrayList<>();
			// Groups contribute their header and footer sections, and the remaining report parts
			// are gathered by the overloaded addAllChildren. Only the elements placed directly on
			// each band are collected.
			if (report.getGroups() != null) {
				for (JRGroup group : report.getGroups()) {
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

			// Set font and encoding on all text fields
			for (JRChild child : children) {

				// Only text fields are changed. Setting a font also marks the field for PDF
				// embedding.
				if (child instanceof JRBaseTextField tf) {

					if (setFontName) {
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
	 * Add all elements to the specific child list supplied.
	 */
	private void addAllChildren(List<JRChild> items, @Nullable JRSection section) {

		// A null section, such as a report part that is not defined, adds nothing.
		if (section != null) {
			for (JRBand band : section.getBands()) {
				addAllChildren(items, band);
			}
		}
	}

	/**
	 * Add all elements to the specific child list supplied.
	 */
	private void addAllChildren(List<JRChild> items, @Nullable JRBand band) {

		if (band != null) {
			// Adds every element of the band to the list; a null band adds nothing.
			List<JRElement> children = Arrays.asList(band.getElements());
			items.addAll(children);
		}
	}

	/**
	 * Loads a JasperReports report from a source design.
	 *
	 * @param reportName the name of the report to load
	 * @return the loaded report. Never null.
	 */
	JasperReport loadReport(String reportName, @Nullable Locale userLocale) {

		// Lookup order: the first search path that holds <name>.jrxml as a regular file, then
		// report-designs/<name>.jrxml on the classpath next to this class. If neither is found, it
		// throws "Unknown report". A null locale becomes the JVM default.
		if (userLocale == null) {
			userLocale = Locale.getDefault();
		}

		// Get the report
		String reportDesignSource = null;
		InputStream reportDesign = null;

		try {

			// First search any additional directories for a @ReportID.jrxml
			if (getReportSearchPaths() != null) {
				for (String path : getReportSearchPaths()) {
					File reportFile = new File(path, reportName + ".jrxml");
					if (reportFile.exists() && reportFile.isFile()) {
						try {
							// A file that disappears between the exists check and the open is
							// skipped, and the next path is tried.
							reportDesign = new FileInputStream(reportFile);
							reportDesignSource = reportFile.getAbsolutePath();
							break;
						} catch (FileNotFoundException ignored) {
						}
					}
				}
			}

			// If no report stream acquired assume report is inside jar
			if (reportDesign == null) {
				URL reportURL = getClass().getResource("report-designs/" + reportName + ".jrxml");
				if (reportURL != null) {
					try {
						reportDesign = reportURL.openStream();
						reportDesignSource = reportURL.toExternalForm();
					} catch (IOException e) {
						// A classpath design that cannot be opened is logged, and then reported as
						// unknown below.
						logger.error("Unable to open report: {}", reportURL.toExternalForm(), e);
					}
				}
			}

			if (reportDesign == null) {
				throw new ServiceException("Unknown report: " + reportName);
			}

			try {
				// Compiles the design, sets the property that makes JasperReports ignore missing
				// fonts instead of failing, then applies the locale's PDF font and encoding to the
				// text fields.
				JasperReport compiledReport = ReportUtils.compileReportFromStream(reportDesign);

				// Setup to deal with missing fonts to avoid exceptions
				compiledReport.setProperty(
						"net.sf.jasperreports.awt.ignore.missing.font", String.valueOf(true));

				setReportPdfFontAndEncoding(compiledReport, userLocale);

				return compiledReport;
			} catch (JRException jre) {
				throw new ServiceException(
						"Could not parse JasperReports report for URL [" + reportDesignSource + "]", jre);
			}
		} finally {
			// Closes whichever stream was opened, on both success and failure.
			IOUtils.closeQuietly(reportDesign);
		}
	}

	/**
	 * Read under the map lock. Returns null for an ID that was never issued or has already been
	 * swept.
	 */
	@Nullable
	private JobData getJobData(String jobId) {

		JobData data;

		synchronized (_jobMap) {
			data = _jobMap.get(jobId);
		}

		return data;
	}

	/**
	 * Returns a count of the scheduled reports that relate to the period specified.
	 */
	@Override
	public int countScheduledReports(@Nullable ReportSchedulePeriod period) {

		// Only the period is set in the filter; the first filter argument stays null here, whereas
		// the central checks pass true.
		return _scheduledReportDAO.count(new ScheduledReportFilter(null, period));
	}

	/**
	 * Simple class used for storing job data between report submission and generation
	 * phases.
	 */
	private static class JobData {

		/**
		 * Holds a submission between registration and rendering. The DataParams reference is
		 * stored exactly as passed in, so the render uses that same object.
		 */
		private final String _jobId;
		private final ReportID _reportID;
		private final DataParams _dataParams;
		private final String _titleOverride;
		private final ReportExportType _exportType;
		private final String _submittedBy;
		/**
		 * Milliseconds at construction time; cleanupReportJobs compares it against the current
		 * time minus ten minutes.
		 */
		private final long _submittedDate;
		private final Locale _locale;
		private final boolean _centralized;

		JobData(
				String jobId,
				ReportID repID,
				String titleOverride,
				DataParams dataParams,
				String submittedBy,
				ReportExportType outputType,
				@Nullable Locale locale,
				boolean centralized) {

			// Report ID and data parameters are required and throw NullPointerException when null.
			// Title, submitter, locale and export type are stored as given.
			Preconditions.checkNotNull(repID);
			Preconditions.checkNotNull(dataParams);

			_jobId = jobId;
			_reportID = repID;
			_titleOverride = titleOverride;
			_dataParams = dataParams;
			_submittedBy = submittedBy;
			_submittedDate = System.currentTimeMillis();
			_exportType = outputType;
			_locale = locale;
			_centralized = centralized;
		}

		String getJobId() {
			return _jobId;
		}

		ReportID getReportID() {
			return _reportID;
		}

		String getTitleOverride() {
			return _titleOverride;
		}

		DataParams getDataParams() {
			return _dataParams;
		}

		String getSubmittedBy() {
			return _submittedBy;
		}

		long getSubmittedDate() {
			return _submittedDate;
		}

		ReportExportType getExportType() {
			return _exportType;
		}

		/**
		 * Null means the render uses the JVM default locale.
		 */
		@Nullable
		Locale getLocale() { return _locale; }

		boolean isCentralized() {
			return _centralized;
		}
	}

	// ====================================
	// Getters and setters
	// ====================================

	/**
	 * Return a list of search paths.
	 * <p>
	 * If a report resolves to a file within a search path, the search path report is
	 * preferred over the internal report.
	 *
	 * @return a list of search paths
	 */
	@Nullable
	List<String> getReportSearchPaths() {
		// Returns the live list held by this manager, so anything added to it is searched by later
		// loadReport calls.
		return _reportSearchPaths;
	}

	/**
	 * @see ReportManager
	 */
	@Override
	@Nullable
	public ScheduledReport getScheduledReport(long id) {
		// Null when no schedule has this ID.
		return _scheduledReportDAO.findById(id);
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public List<ScheduledReport> getScheduledReports() {
		return _scheduledReportDAO.findAll();
	}

	/**
	 * @see ReportManager#getScheduledReports
	 */
	@Override
	public List<ScheduledReport> getScheduledReports(
			final int startIndex,
			final int maxResults,
			@Nullable final String sortField,
			final boolean sortDescending,
			final boolean isCentralizedReportsMode) {
		// Paging and sorting arguments are passed straight through to the DAO.
		return _scheduledReportDAO.findAll(
				startIndex,
				maxResults,
				sortField,
				sortDescending,
				isCentralizedReportsMode);
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public void saveScheduledReport(ScheduledReport scheduledReport) {
		_scheduledReportDAO.save(scheduledReport);
	}

	/**
	 * @see ReportManager
	 */
	@Override
	public void deleteScheduledReport(ScheduledReport scheduledReport) {
		_scheduledReportDAO.delete(scheduledReport);
	}

	/**
	 * Get all the data source keys to obtain data from when running the report in central
	 * reporting mode.
	 * <p>
	 * The local database is keyed as "main".
	 */
	private List<String> getDataSourceKeysForCentralReporting() {
		// Example: config IDs local and east give the keys main and central-reports.east, in
		// config order.
		List<String> dataSourceKeys = Lists.newArrayList();

		for (ServerConfig.CentralReportsDatabaseConfig config : getServerConfig().getAllCentralReportsDatabaseConfig()) {
			String id = config.getId();

			if (id.equals("local")) {
				dataSourceKeys.add("main");
			} else {
				dataSourceKeys.add("central-reports." + id);
			}
		}
		return dataSourceKeys;
	}

	// ====================================
	// Spring injected beans below...
	// ====================================

	@Autowired
	public void setConfigManager(ConfigManager configManager) {
		// Almost every method reads settings through this manager, so it must be set before any
		// report or schedule call.
		_configManager = configManager;
	}

	@Autowired
	public void setCreditUtilities(CreditUtilities creditUtilities) {
		_creditUtilities = creditUtilities;
	}

	@Autowired
	public void setMailManager(MailManager mailManager) {
		_mailManager = mailManager;
	}

	@Autowired
	public void setReportDefinitions(ReportDefinitions reportDefinitions) {
		_reportDefinitions = reportDefinitions;
	}

	@Autowired
	public void setScheduledReportDAO(ScheduledReportDAO scheduledReportDAO) {
		_scheduledReportDAO = scheduledReportDAO;
	}

	@Autowired
	public void setUserManager(UserManager userManager) {
		_userManager = userManager;
	}

	@Autowired
	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}

	@Autowired
	public void setLicenseManager(LicenseManager licenseManager) {
		_licenseManager = licenseManager;
	}

	/**
	 * Fetched from the singleton on every call rather than stored in a field.
	 */
	public ServerConfig getServerConfig() {
		return ServerConfig.getInstance();
	}

	@Autowired
	public void setUserAccountConfigManager(UserAccountConfigManager userAccountConfigManager) {
		_userAccountConfigManager = userAccountConfigManager;
	}

	@Autowired
	public void setCustomPrinterFieldName(final CustomPrinterFieldName customPrinterFieldName) {
		this.customPrinterFieldName = customPrinterFieldName;
	}

	/**
	 * Rendering always goes through runInNewReadOnlyTransaction on this helper.
	 */
	public void setTransactionHelper(TransactionHelper transactionHelper) {
		_transactionHelper = transactionHelper;
	}

	/**
	 * Replaces the time source used to compute schedule periods for emailed and disk-written
	 * reports.
	 */
	public void setClock(final Clock clock) {
		this.clock = clock;
	}

	public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
		_applicationLogManager = applicationLogManager;
	}

	@Autowired
	public void setCustomReportRepository(CustomReportRepository customReportRepository) {
		this.customReportRepository = customReportRepository;
	}

	@Autowired
	public void setRunCustomReportService(RunCustomReportService runCustomReportService) {
		this.runCustomReportService = runCustomReportService;
	}
}
