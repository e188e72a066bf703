/*
 * Drives the admin page that lists, adds, copies, edits, deletes, previews and runs scheduled
 * reports, for built-in and custom reports. On each non-rewind render, pageBeginRender builds the
 * report dropdown list and the parameter rows and adds configuration warnings. The edit and copy
 * listeners copy a stored ScheduledReport into the page's abstract form properties. submit reads
 * those properties back, validates recipients or the file name, creates or updates a
 * ScheduledReport, saves it through ReportManager and clears the form with resetForm. The
 * ActionMode and scheduledReportId properties are shared by these steps and decide whether
 * parameters come from the chosen report definition or from the stored schedule.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.reports.ReportScheduleDeliveryMethodEnum;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.reports.ReportSchedulePeriodData;
import biz.brarorex.pcng.reports.ReportUserParam;
import biz.brarorex.pcng.reports.ReportUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.customreports.CustomReport;
import biz.brarorex.pcng.service.customreports.CustomReportRepository;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.CustomReportServlet;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.services.ReportService;
import biz.brarorex.pcng.web.util.DefaultLocalePropertySelectionModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract getter and setter pairs are page properties that the web framework implements.
 * Listeners and render hooks talk to each other only through these properties and the two cached
 * selection models below.
 */
public abstract class ReportSchedule extends ReportsBase implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(ReportSchedule.class);

  /**
   * One table model per page object; its row count cache lives as long as this page instance.
   */
  private final IBasicTableModel _tableModel = new ReportScheduleTableModel();

  /**
   * Flat dropdown list built by makeReportList. It mixes null separator entries, String category
   * header lines and ReportSelectionOption entries; ReportSelectionModel reads it by index.
   */
  public abstract List<Object> getReportList();

  public abstract void setReportList(List<Object> reportList);

  public abstract List<ReportUserParam> getUserParams();

  /**
   * Create, Edit or Copy. resetForm sets Create, and buildUserParams uses it to decide between a
   * fresh parameter list and values loaded from the schedule named by getScheduledReportId.
   */
  public abstract ActionMode getActionMode();

  public abstract void setActionMode(ActionMode actionMode);

  /**
   * Set by copy() to a ReportID name for built-in reports or to a custom report id. submit
   * resolves it with ReportID.getEnum and treats an unresolved value as a custom report id.
   */
  public abstract String getReportIDToCopy();

  public abstract void setReportIDToCopy(String reportIDToCopy);

  public abstract void setUserParams(List<ReportUserParam> userParams);

  public abstract boolean isShowSchedulePanel();

  /**
   * Set by edit() and copy() to the schedule being edited or copied from. It is read by the "save"
   * branch of submit, by buildUserParams and by getReportExportTypeModel, and cleared by
   * resetForm.
   */
  public abstract void setScheduledReportId(Long id);

  @Nullable
  public abstract Long getScheduledReportId();

  public abstract void setShowSchedulePanel(boolean showSchedulePanel);

  @Nullable
  public abstract ReportSelectionOption getSelectedReport();

  public abstract void setSelectedReport(ReportSelectionOption selectedReport);

  public abstract String getReportTitle();

  public abstract void setReportTitle(String reportTitle);

  public abstract ReportExportType getReportExportType();

  public abstract void setReportExportType(ReportExportType reportExportType);

  public abstract ReportSchedulePeriod getReportSchedulePeriod();

  public abstract void setReportSchedulePeriod(
      ReportSchedulePeriod reportSchedulePeriod);

  public abstract String getRecipients();

  public abstract void setRecipients(String recipients);

  public abstract Locale getReportLocale();

  public abstract void setReportLocale(@Nullable Locale reportLocale);

  public abstract ReportScheduleDeliveryMethodEnum getReportScheduleDeliveryMethod();

  public abstract void setReportScheduleDeliveryMethod(ReportScheduleDeliveryMethodEnum reportScheduleDeliveryMethod);

  public abstract String getReportFileName();

  public abstract void setReportFileName(String reportFileName);

  public abstract Boolean getAppendDateStamp();

  public abstract void setAppendDateStamp(Boolean appendDateStamp);

  /**
   * Null when the form was posted only to load the add panel for a chosen report. Otherwise it is
   * one of "add", "copy", "save" or "cancel", which submit dispatches on.
   */
  @Nullable
  public abstract String getSubmitTag();

  /**
   * The all/some printer flags for the printer limit choice; getDataParams reads only
   * isSelectAllPrinters to decide whether a printer-list param is stored.
   */
  public abstract void setSelectAllPrinters(boolean selectAllPrinters);

  public abstract boolean isSelectAllPrinters();

  public abstract void setSelectSomePrinters(boolean selectSomePrinters);

  public abstract boolean isSelectSomePrinters();

  /**
   * One job type selection shared by the "job-type-all" and "device-job-type" parameters;
   * whichever of the two the report defines receives it.
   */
  public abstract List<PrintJobType> getJobTypes();

  public abstract void setJobTypes(List<PrintJobType> jobTypes);

  public abstract ReportDefinitions getReportDefinitions();

  public abstract ReportManager getReportManager();

  public abstract UserManager getUserManager();

  public abstract PrinterManager getPrinterManager();

  public abstract GroupManager getGroupManager();

  public abstract UserAccountConfigManager getUserAccountConfigManager();

  public abstract CustomReportRepository getCustomReportRepository();

  /**
   * Printer rows shown by the selectable printer component; selectedPrinterIds keeps those flagged
   * as selected.
   */
  public abstract void setPrinterList(List<SelectablePrinterList.SelectablePrinter> printerList);

  public abstract List<SelectablePrinterList.SelectablePrinter> getPrinterList();

  /**
   * Built lazily on first use and then reused for the life of this page object.
   */
  @Nullable private IPropertySelectionModel _reportSelectionModel;
  @Nullable private IPropertySelectionModel _reportSchedulePeriodModel;

  /**
   * These defaults are only passed into the invalid-setting warnings together with the matching
   * config key name; this class does not apply them to any schedule.
   */
  private static final String SCHEDULED_REPORT_DAY_OF_WEEK_DEFAULT = "Sun";

  private static final String SCHEDULED_REPORT_DAY_OF_MONTH_DEFAULT = "1";

  private static final String SCHEDULED_REPORT_QUARTERLY_DEFAULT = "Jan";

  private static final String SCHEDULED_REPORT_YEARLY_DEFAULT = "Jan-01";

  /**
   * Runs the setup only when the cycle is not rewinding, so the report list, parameter rows and
   * warnings are rebuilt for rendering rather than while submitted values are read back.
   */
  @Override
  public void pageBeginRender(PageEvent pageEvent) {
    if (!getRequestCycle().isRewinding()) {
      makeReportList();
      buildUserParams();
      // Without a mail server, schedules that e-mail their output cannot be delivered, so a
      // warning is shown; central reports mode uses its own wording.
      if (!isSmtpConfigured()) {
        if (isCentralReportsMode()) {
          addWarningMessage(getMessage("smtp-not-configured-central-reports"));
        } else {
          addWarningMessage(getMessage("smtp-not-configured"));
        }
      }
      validateRecipientsInScheduledReports();
      // The reports-specific cron key wins; when it is blank the general maintenance key is used
      // instead. For example, an empty "schedule.daily-maintenence-reports" makes the code read
      // "schedule.daily-maintenence", and the error message then names that key.
      String cronConfigKey = "schedule.daily-maintenence-reports";
      String reportSchedule = getConfigManager().getStringWithDefault(cronConfigKey, "");
      if (StringUtils.isBlank(reportSchedule)) {
        cronConfigKey = "schedule.daily-maintenence";
        reportSchedule = getConfigManager().getString(cronConfigKey);
      }
      if (!CronExpression.isValidExpression(reportSchedule)) {
        addErrorMessage(format("schedule-config-key-error", cronConfigKey));
      }
      // Calling getRowCount fills the table model's count cache; an empty table opens the add
      // panel straight away.
      if (getTableModel().getRowCount() == 0) {
        // No scheduled reports yet, so show the panel for adding one.
        setShowSchedulePanel(true);
      }
      // Keeps the printer list non-null so selectedPrinterIds can stream it and the component has
      // a list to bind to.
      if (getPrinterList() == null) {
        setPrinterList(new ArrayList<>());
      }
    }
  }

  /**
   * Only warns, with one message per e-mailed schedule that has any invalid recipient. showError is
   * false so the per-recipient errors are not added.
   */
  private void validateRecipientsInScheduledReports() {
    List<ScheduledReport> srList = getReportManager().getScheduledReports();
    for (ScheduledReport sr : srList) {
      // Only e-mail schedules are checked, so file-writing schedules with no recipients raise no
      // warning.
      if (isDeliveryMethodEmail(sr) && !isAllRecipientsValid(sr.getRecipients(), false)) {
        addWarningMessage(format("invalid-recipient-in-scheduled-report", sr.getTitle()));
      }
    }
  }

  /**
   * Listener for the schedule form. A null submit tag only reloads the add panel for the chosen
   * report. "add" and "copy" build a new ScheduledReport, "save" updates the stored one, and
   * "cancel" activates the page again. Any validation failure returns early, which skips resetForm
   * so the user's input stays on the form for correction.
   */
  public void submit(IRequestCycle requestCycle) {
    // When no submitTag present, we're only loading the 'add' panel with report and report type.
    if (getSubmitTag() == null) {
      // Prefills the title with the chosen report's default title in the page locale, whether the
      // report is built-in or custom.
      if (getSelectedReport() != null) {
        setReportTitle(getSelectedReport().getDefaultTitle(getLocale()));
      }
      // The debug line lists each parameter name of the built-in report, marking user-entered ones
      // with " (user)" and ending with a trailing ", ".
      if (logger.isDebugEnabled()
          && getSelectedReport() != null
          && getSelectedReport().isBuiltIn()) {
        StringBuilder sb = new StringBuilder("Selected report allows the following parameters: ");
        for (ParamDefinition p : getSelectedReport().getBuiltIn().getParamDefinitions()) {
          sb.append(p.getName());
          if (p.isUserEntered()) {
            sb.append(" (user)");
          }
          sb.append(", ");
        }
        logger.debug(sb.toString());
      }
      setShowSchedulePanel(true);

    } else {
      if (getSubmitTag().equals("add") || getSubmitTag().equals("copy")) {
        // This button is either an 'add' or a 'copy' button
        setShowSchedulePanel(true);

        ReportSelectionOption selectedReport = getSelectedReport();

        // For a copy, the report comes from the id stored by copy() rather than from the dropdown.
        // A custom report that can no longer be found ends the request before anything is saved.
        if (getSubmitTag().equals("copy")) {
          // When copying, the report to copy is identified by the report ID passed with the form.
          final ReportID reportID = ReportID.getEnum(getReportIDToCopy());
          if (reportID == null) {
            // The schedule refers to a custom report.
            Optional<CustomReport> customReport = getCustomReportRepository().find(getReportIDToCopy());
            if (customReport.isPresent()) {
              selectedReport = new ReportSelectionOption(customReport.get());
            } else {
              // The custom report may have been removed or may no longer be licensed.
              logger.warn("Cannot create a copy of existing schedule, as it " +
                          "refers to a custom report [{}] that either does not exist " +
                          "or is not licensed.", getReportIDToCopy());
              return;
            }
          } else {
            final ReportDefinition builtInReport = getReportDefinitions().getReportDefinition(reportID);
            selectedReport = new ReportSelectionOption(builtInReport);
          }
        }

        // Reached on "add" when the dropdown is left on a header, separator or blank entry, since
        // translateValue gives null for those.
        if (selectedReport == null) {
          addErrorMessage(getMessage("no-report-selected"));
          return;
        }

        if (!validateParams()) {
          return;
        }

        final String title = getReportTitle();

        final ScheduledReport sr;
        if (getReportScheduleDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
          String[] recipients = StringUtils.stripAll(getRecipients().split(","));

          if (!isAllRecipientsValid(recipients, true)) {
            return;
          }

          if (selectedReport.isBuiltIn()) {
            ReportDefinition r = selectedReport.getBuiltIn();
            if (getSubmitTag().equals("copy")) {
              r = getReportDefinitions().getReportDefinition(ReportID.getEnum(getReportIDToCopy()));
            }

            // Built-in schedules also carry the data parameters, the delivery method, the central
            // reports flag and the locale. The custom report constructor below takes only the id,
            // title, export type, period and recipients.
            sr = new ScheduledReport(
                r.getReportID(),
                getDataParams(),
                title,
                getReportExportType(),
                getReportSchedulePeriod(),
                getReportScheduleDeliveryMethod(),
                recipients,
                isCentralReportsMode(),
                getReportLocale());
          } else {
            final String customReportID = selectedReport.getCustom().getId();
            sr = new ScheduledReport(customReportID, title, getReportExportType(), getReportSchedulePeriod(), recipients);
          }
        } else {
          // Null tells isValidFileName this is a new schedule, so any stored schedule with the
          // same file name and export type counts as a clash.
          if (!isValidFileName(null)) {
            return;
          }

          if (selectedReport.isBuiltIn()) {
            ReportDefinition r = selectedReport.getBuiltIn();
            sr =
                new ScheduledReport(
                    r.getReportID(),
                    getDataParams(),
                    title,
                    getReportExportType(),
                    getReportSchedulePeriod(),
                    getReportScheduleDeliveryMethod(),
                    getReportFileName(),
                    getAppendDateStamp(),
                    isCentralReportsMode(),
                    getReportLocale());
          } else {
            final String customReportID = selectedReport.getCustom().getId();
            sr = new ScheduledReport(customReportID, title, getReportExportType(), getReportSchedulePeriod(), getReportFileName(), getAppendDateStamp());
          }
        }

        // Hides the panel after a successful add; resetForm at the end of submit then clears the
        // form properties.
        getReportManager().saveScheduledReport(sr);
        addStatusMessage(getMessage("report-added"));
        setShowSchedulePanel(false);
      } else if (getSubmitTag().equals("save")) {
        // Edits the stored schedule named by the scheduled report ID set in edit(). For a built-in
        // report the selection is then reset to the definition of its report ID before the fields
        // are applied.
        ScheduledReport sr = getReportManager().getScheduledReport(getScheduledReportId());

        // Only built-in schedules have their selection reset from the stored report ID; custom
        // schedules keep whatever selection the form posted.
        if (sr.getCustomReportID() == null) {
          final ReportDefinition builtIn = getReportDefinitions().getReportDefinition(sr.getReportID());
          setSelectedReport(new ReportSelectionOption(builtIn));
        }

        if (!validateParams()) {
          return;
        }

        // Each delivery method updates the shared fields plus its own destination. A method that
        // is neither e-mail nor write-to-file changes no field before the save.
        if (getReportScheduleDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
          String[] recipients = StringUtils.stripAll(getRecipients().split(","));

          // Failed validation keeps the edit panel open and returns before resetForm, so the
          // edited values and scheduledReportId survive for another try.
          if (!isAllRecipientsValid(recipients, true)) {
            setShowSchedulePanel(true);
            return;
          }
          sr.setTitle(getReportTitle());
          sr.setExportType(getReportExportType());
          sr.setSchedulePeriod(getReportSchedulePeriod());
          // The e-mail branch replaces the recipients but does not touch the stored file name or
          // date stamp setting.
          sr.setRecipients(recipients);
          sr.setDataParams(getDataParams());
          sr.setDeliveryMethod(getReportScheduleDeliveryMethod());
          sr.setLocale(getReportLocale());
        } else if (getReportScheduleDeliveryMethod()
            == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
          // Passing the stored schedule lets the duplicate check skip this schedule's own file
          // name.
          if (!isValidFileName(sr)) {
            setShowSchedulePanel(true);
            return;
          }
          sr.setTitle(getReportTitle());
          sr.setExportType(getReportExportType());
          sr.setSchedulePeriod(getReportSchedulePeriod());
          sr.setDataParams(getDataParams());
          sr.setDeliveryMethod(getReportScheduleDeliveryMethod());
          sr.setFileName(getReportFileName());
          sr.setAppendDateStamp(getAppendDateStamp());
          sr.setLocale(getReportLocale());
        }
        getReportManager().saveScheduledReport(sr);
        addStatusMessage(getMessage("report-saved"));
      } else if (getSubmitTag().equals("cancel")) {
        // Cancel activates the ReportSchedule page; resetForm still runs afterwards on this
        // instance, clearing the form state.
        ReportSchedule page = (ReportSchedule) requestCycle.getPage("ReportSchedule");
        requestCycle.activate(page);
      }
      resetForm();
    }
  }

  /**
   * A value without "@" must name an existing user, and the first unknown user ends the check at
   * once. Values with "@" go through WebUtils.isValidEmailAddress, and all bad addresses are
   * collected into one message. For example, ["bob", "x@"] with bob known reports only "x@". With
   * showError false nothing is added to the page, only the boolean comes back.
   */
  private boolean isAllRecipientsValid(String[] recipients, boolean showError) {
    if (recipients.length == 0) {
      if (showError) {
        addErrorMessage(getMessage("no-recipients"));
      }
      return false;
    }
    List<String> invalidRecipients = new ArrayList<String>();
    for (String recipient : recipients) {
      if (!recipient.contains("@")) {
        if (getUserManager().getUser(recipient) == null) {
          if (showError) {
            addErrorMessage(format("user-doesnt-exist", recipient));
          }
          return false;
        }
      } else if (!WebUtils.isValidEmailAddress(recipient)) {
        logger.debug("Scheduled report - this email is invalid: {}", recipient);
        invalidRecipients.add(recipient);
      }
    }
    if (!invalidRecipients.isEmpty()) {
      if (showError) {
        addErrorMessage(format("email-invalid-format", StringUtils.join(invalidRecipients, ", ")));
      }
      return false;
    }
    return true;
  }

  /**
   * Clears the form properties and returns to Create mode. User params, printer list, job types,
   * printer flags and reportIDToCopy are not reset here.
   */
  private void resetForm() {
    setReportTitle(null);
    setReportSchedulePeriod(null);
    setReportExportType(null);
    setRecipients(null);
    setReportLocale(null);
    setScheduledReportId(null);
    setReportScheduleDeliveryMethod(null);
    setReportFileName(null);
    setAppendDateStamp(null);
    setSelectedReport(null);
    setActionMode(ActionMode.Create);
  }

  /**
   * Text shown in the invalid file name error; it lists the same nine characters that
   * isValidFileName rejects, so both must change together.
   */
  private String getInvalidCharacters() {
    return "\\/*:?\"<>|";
  }

  /**
   * Rejects a blank name or one containing any of the listed characters, then rejects a clash with
   * another stored schedule. A clash needs both the same file name and the same export type, so
   * "weekly" as PDF and "weekly" as CSV may coexist because their extensions differ.
   */
  public boolean isValidFileName(@Nullable ScheduledReport sr) {
    // Checks for duplicate filenames and if the filename is not empty.
    if (StringUtils.isBlank(getReportFileName())) {
      addErrorMessage(getMessage("no-filename"));
      return false;
    }
    // file names cannot have any of the characters listed in invalidCharacters
    if (getReportFileName().contains(":")
        || getReportFileName().contains("/")
        || getReportFileName().contains("*")
        || getReportFileName().contains("?")
        || getReportFileName().contains("\\")
        || getReportFileName().contains(">")
        || getReportFileName().contains("<")
        || getReportFileName().contains("|")
        || getReportFileName().contains("\"")) {
      addErrorMessage(format("not-valid-filename", getReportFileName(), getInvalidCharacters()));
      return false;
    }

    List<ScheduledReport> scheduledReports = getReportManager().getScheduledReports();
    for (ScheduledReport report : scheduledReports) {
      // When editing, a stored schedule only clashes if its id differs from sr's, so re-saving a
      // schedule under its own name passes.
      if (sr != null) {
        // cannot have same filename and file extension if it's a different file.
        if (report.getId() != sr.getId()
            && report.getFileName() != null
            && report.getFileName().equals(getReportFileName())
            && report.getExportType() == getReportExportType()) {
          addErrorMessage(
              format(
                  "filename-already-exists",
                  getReportFileName(),
                  getReportExportType().getFileExtension()));
          return false;
        }
      } else {
        if (report.getFileName() != null
            && report.getFileName().equals(getReportFileName())
            && report.getExportType() == getReportExportType()) {
          addErrorMessage(
              format(
                  "filename-already-exists",
                  getReportFileName(),
                  getReportExportType().getFileExtension()));
          return false;
        }
      }
    }

    return true;
  }

  /**
   * A blank or missing "notify.smtp.server" setting counts as not configured.
   */
  private boolean isSmtpConfigured() {
    return StringUtils.isNotEmpty(getConfigManager().getString("notify.smtp.server"));
  }

  /**
   * Preview listener; service parameter 0 holds the schedule id as a Long, and an unknown id does
   * nothing. Built-in reports run through ReportService with their resolved title and the
   * schedule's locale, falling back to the page locale. Custom reports are sent by redirect to the
   * custom report servlet.
   */
  public void showExample(IRequestCycle requestCycle) {
    Long id = (Long) (requestCycle.getServiceParameters()[0]);
    ScheduledReport sr = getReportManager().getScheduledReport(id);
    if (sr == null) {
      return;
    }

    if (sr.getCustomReportID() == null) {
      // Built in report.
      final String title =
              getReportDefinitions()
                      .getReportTitle(
                              sr.getReportID(),
                              sr.getTitle(),
                              getParamsFromScheduledReport(sr),
                              sr.getLocale() != null ? sr.getLocale() : getLocale());
      ReportService.redirectAndRunReport(
              sr.getReportID(),
              getParamsFromScheduledReport(sr),
              title,
              sr.getExportType(),
              sr.getLocale() != null ? sr.getLocale() : getLocale(),
              getPaperCutVisit().getUserName(),
              sr.isCentralized(),
              requestCycle);
    } else {
      // The report to be previewed is a custom report.
      final Optional<CustomReport> customReport = getCustomReportRepository().find(sr.getCustomReportID());
      if (customReport.isPresent()) {
        CustomReportServlet.ExportType exportType;
        // Only PDF and CSV map to the custom report servlet's export types; any other type is
        // logged and the preview is abandoned.
        if (sr.getExportType() == ReportExportType.PDF) {
          exportType = CustomReportServlet.ExportType.PDF;
        } else if (sr.getExportType() == ReportExportType.CSV) {
          exportType = CustomReportServlet.ExportType.CSV;
        } else {
          logger.error("Unexpected export type `{}` for custom report {}.", sr.getExportType(), customReport);
          return;
        }

        CustomReportServlet.DateRange calculatedDateRange = null;
        // Only custom reports that support a date range get one; others are requested with a null
        // range.
        if (customReport.get().getParameters().getDateRangeSupported()) {
          // Use the last period of the schedule as the report's date range.
          final ReportSchedulePeriodData schedulePeriod = createReportSchedulePeriod(sr.getSchedulePeriod());
          calculatedDateRange = new CustomReportServlet.DateRange(schedulePeriod.getLastScheduleReportPeriod().get0(), schedulePeriod.getLastScheduleReportPeriod().get1());
        }

        final CustomReportServlet.RequestedReport params =
                new CustomReportServlet.RequestedReport(customReport.get().getId(), customReport.get().getName(), exportType, calculatedDateRange);

        // The whole request, including id, name, export type and range, is encoded into the path
        // after "/custom-report/".
        final String redirectUrl = "/custom-report/" + CustomReportServlet.encodeRequestedReport(params);
        try {
          logger.trace("Redirecting to `{}`.", redirectUrl);
          requestCycle.getRequestContext().getResponse().sendRedirect(redirectUrl);
        } catch (IOException e) {
          logger.error("An error occurred when redirecting to `{}`.", redirectUrl, e);
        }
      } else {
        // The custom report may have been removed or may no longer be licensed.
        logger.warn("Cannot create an example of the report from {}, as it refers to a custom report that either does not exist or is not licensed.", sr);
      }
    }
  }

  // Runs the scheduled report now from Scheduled Reports page
  public void runNow(IRequestCycle requestCycle) {
    Long id = (Long) (requestCycle.getServiceParameters()[0]);
    ScheduledReport sr = getReportManager().getScheduledReport(id);

    if (logger.isDebugEnabled()) {
      String remoteAddress = "";
      // The remote address is only for the debug line; any failure reading it leaves it empty.
      try {
        remoteAddress = StringUtils.trimToEmpty(requestCycle.getRequestContext().getRequest().getRemoteAddr());
      } catch (Exception ignored) {}
      logger.debug("Requested to run scheduled report now: {}, from address: {}", sr, remoteAddress);
    }

    if(isCentralReportsMode() && !getReportManager().getCentralReportsOverallStatus()) {
      if(ServerConfig.getInstance().isCentralReportsRequireAllServers()) {
        addErrorMessage(getMessage("central-reports-error-server-unavailable"));
        return;
      } else {
        addWarningMessage(getMessage("central-reports-warning-server-unavailable"));
      }
    }

    // Run this report asynchronously.
    if (sr != null) {
      // Create a new thread that runs the scheduled report in the background.
      final Thread thread =
          new Thread(
              () -> {
                try {
                  if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
                    getReportManager().emailScheduledReport(sr);
                  } else if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
                    getReportManager().writeScheduledReportToDisk(sr);
                  }
                } catch (Exception e1) {
                  // Failures in the background run are only logged; the user has already been
                  // shown the outcome message by then.
                  logger.error("Error occurred running report now: {}", e1.getMessage(), e1);
                }
              },
              "scheduled-report-run-now-" + System.currentTimeMillis()
          );
      thread.setDaemon(true);
      thread.start();

      // Found the report and started the thread, so give the user feedback.
      if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
        if (isSmtpConfigured()) {
          addStatusMessage(getMessage("email-scheduled-report"));
        } else {
          addErrorMessage(getMessage("ran-scheduled-report-no-smtp"));
        }
      } else {
        addStatusMessage(getMessage("write-scheduled-report"));
      }
    }
  }

  /**
   * Service parameter 0 holds the schedule id; an id with no stored schedule is ignored without a
   * message.
   */
  public void delete(IRequestCycle requestCycle) {
    Long id = (Long) (requestCycle.getServiceParameters()[0]);
    ScheduledReport sr = getReportManager().getScheduledReport(id);

    if (sr != null) {
      getReportManager().deleteScheduledReport(sr);
      addStatusMessage(getMessage("deleted-scheduled-report"));
    }
  }

  /**
   * Fills the add panel from an existing schedule, with the title prefixed by the "copy-of"
   * message. scheduledReportId is set to the source schedule, so buildUserParams loads the
   * parameter values from it. The locale is not copied. If the schedule's custom report cannot be
   * found, the method returns before the panel or mode is changed, though the id is already set.
   */
  public void copy(IRequestCycle requestCycle) {
    Long id = (Long) (requestCycle.getServiceParameters()[0]);
    setScheduledReportId(id);
    ScheduledReport sr = getReportManager().getScheduledReport(id);

    if (sr != null) {
      final ReportSelectionOption selectedReport;
      final String reportIdToCopy;
      if (sr.getCustomReportID() != null) {
        final Optional<CustomReport> customReport = getCustomReportRepository().find(sr.getCustomReportID());
        if (customReport.isPresent()) {
          selectedReport = new ReportSelectionOption(customReport.get());
          reportIdToCopy = customReport.get().getId();
        } else {
          // The custom report may have been removed or may no longer be licensed.
          logger.warn("Cannot create a copy of existing schedule {}, as it refers to a custom report that either does not exist or is not licensed.", sr);
          return;
        }
      } else {
        final ReportDefinition builtInReport = getReportDefinitions().getReportDefinition(sr.getReportID());
        selectedReport = new ReportSelectionOption(builtInReport);
        // The ReportID name is stored so submit can turn it back into a ReportID with
        // ReportID.getEnum.
        reportIdToCopy = builtInReport.getReportID().getName();
      }

      setSelectedReport(selectedReport);
      setReportTitle(getMessages().getMessage("copy-of") + " " + formatReportTitle(sr, selectedReport));
      setReportSchedulePeriod(sr.getSchedulePeriod());
      setReportExportType(sr.getExportType());
      setReportScheduleDeliveryMethod(sr.getDeliveryMethod());

      setDeliveryMethodDestination(sr);

      DataParams dataParams = getParamsFromScheduledReport(sr);

      setPrinterList(dataParams);
      setJobTypes(dataParams);
      setReportIDToCopy(reportIdToCopy);
    }

    setShowSchedulePanel(true);
    setActionMode(ActionMode.Copy);
  }

  private void setDeliveryMethodDestination(final ScheduledReport sr) {
    if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
      setRecipients(StringUtils.join(sr.getRecipients(), ", "));
    } else if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
      setReportFileName(sr.getFileName());
      setAppendDateStamp(sr.isAppendDateStamp());
    }
  }

  /**
   * Loads a stored schedule into the form for editing, including its locale; the "save" branch of
   * submit later writes the fields back to the schedule with this id. A missing custom report ends
   * the listener before the panel or mode changes.
   */
  public void edit(IRequestCycle requestCycle) {
    Long id = (Long) (requestCycle.getServiceParameters()[0]);
    setScheduledReportId(id);
    ScheduledReport sr = getReportManager().getScheduledReport(id);

    if (sr != null) {
      final ReportSelectionOption selectedReport;
      if (sr.getCustomReportID() == null) {
        ReportDefinition builtIn = getReportDefinitions().getReportDefinition(sr.getReportID());
        selectedReport = new ReportSelectionOption(builtIn);
      } else {
        final Optional<CustomReport> custom = getCustomReportRepository().find(sr.getCustomReportID());
        if (custom.isPresent()) {
          selectedReport = new ReportSelectionOption(custom.get());
        } else {
          // The custom report may have been removed or may no longer be licensed.
          logger.warn("Cannot edit existing schedule {}, as it refers to a custom report that either does not exist or is not licensed.", sr);
          return;
        }
      }
      setSelectedReport(selectedReport);
      setReportTitle(sr.getTitle());
      setReportSchedulePeriod(sr.getSchedulePeriod());
      setReportExportType(sr.getExportType());
      setReportScheduleDeliveryMethod(sr.getDeliveryMethod());

      setDeliveryMethodDestination(sr);

      final DataParams dataParams = getParamsFromScheduledReport(sr);
      setPrinterList(dataParams);
      setJobTypes(dataParams);

      setReportLocale(sr.getLocale());
    }

    setShowSchedulePanel(true);
    setActionMode(ActionMode.Edit);
  }

  /**
   * Separate from the abstract printer list setter. It only switches the printer choice to "some
   * printers" when the stored list is non-empty, and leaves both flags alone when the parameter is
   * missing or empty.
   */
  @SuppressWarnings("unchecked")
  private void setPrinterList(final DataParams dataParams) {
    if(dataParams.paramExists("printer-list")) {
      List<Long> spListIds = (List<Long>) dataParams.getParam("printer-list");
      if(!spListIds.isEmpty()) {
        setSelectSomePrinters(true);
        setSelectAllPrinters(false);
      }
    }
  }

  /**
   * Builds DataParams from the parameter rows. Each non-blank value is stored under its parameter
   * name. The printer list and job type parameters are then overwritten from the printer component
   * and the job type property. For example, with "some printers" chosen and printers 3 and 7
   * ticked, "printer-list" becomes [3, 7]; with "all printers", or none ticked, it becomes null.
   */
  private DataParams getDataParams() {

    // assemble params
    DataParams params = new DataParams();

    for (ReportUserParam param : getUserParams()) {

      if(param.getValue() != null && StringUtils.isNotBlank(param.getValue().toString())) {
        params.setParam(param.getParam().getName(), param.getValue());
      }

      // The printer override only happens when the report actually has a "printer-list" row.
      if(param.getParam().getName().equals("printer-list")) {
        if(!isSelectAllPrinters()) {
          List<Long> selectedPrinterIds = selectedPrinterIds();
          if(!selectedPrinterIds.isEmpty())
              params.setParam("printer-list", selectedPrinterIds);
          else
              params.setParam("printer-list", null);
        } else {
          params.setParam("printer-list", null);
        }
      }

      // An empty job type selection leaves whatever value the row itself held.
      if(param.getParam().getName().equals("job-type-all") && !getJobTypes().isEmpty()) {
        // find which types were selected
        params.setParam("job-type-all", getJobTypes());
      } else if(param.getParam().getName().equals("device-job-type") && !getJobTypes().isEmpty()) {
        params.setParam("device-job-type", getJobTypes());
      }
    }

    return params;
  }

  /**
   * IDs come out in the order of the printer list, keeping only rows flagged as selected.
   */
  private List<Long> selectedPrinterIds() {
    final List<Long> selectedPrinterIds =
        getPrinterList().stream()
            .filter(SelectablePrinterList.SelectablePrinter::isSelected)
            .map(SelectablePrinterList.SelectablePrinter::getId)
            .collect(Collectors.toList());

    return selectedPrinterIds;
  }

  /**
   * Builds the parameter rows shown on the form. With no report chosen there are none. In Create
   * mode a built-in report gets empty rows for its displayable parameters and a custom report gets
   * none. In Edit and Copy mode the rows, printer list and job types are loaded from the schedule
   * named by scheduledReportId.
   */
  private void buildUserParams() {
    if(getSelectedReport() == null) {
      setUserParams(Collections.emptyList());
      return;
    }

    List<ReportUserParam> userParams = new ArrayList<ReportUserParam>();

    // new report panel
    if (getActionMode() == ActionMode.Create) {
      // Only builtIn reports which can be setup here.
      final ReportSelectionOption selectedReport = getSelectedReport();
      if (selectedReport.isBuiltIn()) {
        final ReportDefinition builtIn = selectedReport.getBuiltIn();
        userParams =
            Arrays.stream(builtIn.getParamDefinitions())
                .filter(pd -> isParamForDisplay(builtIn, pd))
                .map(pd -> new ReportUserParam(pd, null))
                .collect(Collectors.toList());
      }
    } else {
      ScheduledReport sr = getReportManager().getScheduledReport(getScheduledReportId());
      if (sr != null) {
        DataParams dataParams = getParamsFromScheduledReport(sr);

        // Stored printer IDs are turned back into selected rows unless "all printers" is chosen.
        // IDs whose printer no longer exists are skipped with a debug line, so they are lost on
        // the next save.
        if(dataParams.paramExists("printer-list") && !isSelectAllPrinters()) {
          List<Long> spListIds = (List<Long>) dataParams.getParam("printer-list");
          List<SelectablePrinterList.SelectablePrinter> selectedPrinters = new ArrayList<>();
          for (Long id : spListIds) {
            Printer p = getPrinterManager().getPrinterById(id);
            if (p == null) {
              logger.debug("Cannot find a printer with ID: {} for report.", id);
              continue;
            }
            selectedPrinters.add(new SelectablePrinterList.SelectablePrinter(p, true, getLocale()));
          }
          setPrinterList(selectedPrinters);
        }
        setJobTypes(dataParams);

        // Create and display the parameters only when it is for a built in report.
        if (sr.getCustomReportID() == null) {
          final ReportDefinition rd = getReportDefinitions().getReportDefinition(sr.getReportID());
          for (ParamDefinition pd : rd.getParamDefinitions()) {

            if (isParamForDisplay(rd, pd)) {
              Object value = dataParams.getParam(pd.getName());
              final ReportUserParam rup = new ReportUserParam(pd, value);
              // Group parameters store a group name; the row shows the group's display name when
              // the group still exists and the raw stored value otherwise.
              if (isParamGroupType(rup)) {
                Group g = getGroupManager().getGroup((String) value);
                if (g != null) {
                  userParams.add(new ReportUserParam(pd, g.getDisplayName()));
                } else {
                  userParams.add(new ReportUserParam(pd, value));
                }
              } else {
                userParams.add(new ReportUserParam(pd, value));
              }
            }
          }
        }
      }
    }

    setUserParams(userParams);
  }

  /**
   * "job-type-all" takes precedence over "device-job-type"; when neither is stored the job type
   * property is left unchanged.
   */
  private void setJobTypes(final DataParams dataParams) {
    if(dataParams.paramExists("job-type-all")) {
      List<PrintJobType> jobTypes = (List<PrintJobType>) dataParams.getParam("job-type-all");
      setJobTypes(jobTypes);
    } else if(dataParams.paramExists("device-job-type")) {
      List<PrintJobType> jobTypes = (List<PrintJobType>) dataParams.getParam("device-job-type");
      setJobTypes(jobTypes);
    }
  }

  public boolean isInEditMode() {
    return getActionMode() == ActionMode.Edit;
  }

  public boolean isInCopyMode() {
    return getActionMode() == ActionMode.Copy;
  }

  /**
   * Offers only print and copy, whereas getJobTypeAllModel offers the full PrintJobType list.
   */
  public IPropertySelectionModel getJobTypeModel() {

    List<PrintJobType> types = new Vector<PrintJobType>();

    types.add(PrintJobType.PRINT);

    types.add(PrintJobType.COPY);

    return new LocalizedEnumPropertySelectionModel(types, getLocale(), true);
  }

  public IPropertySelectionModel getJobTypeAllModel() {
    return new LocalizedEnumPropertySelectionModel(PrintJobType.getEnumList(), getLocale(), false);
  }

  public IPropertySelectionModel getReportScheduleDeliveryMethodModel() {
    return new LocalizedEnumPropertySelectionModel(ReportScheduleDeliveryMethodEnum.getEnumList(), getLocale());
  }

  @Override
  public IPropertySelectionModel getPaperSizeModel() {
    return super.getPaperSizeModel();
  }

  public IPropertySelectionModel getGroupListModel() {
    List<Group> groupList = getGroupManager().getAllGroups();
    return super.createAllGroupModel(groupList);
  }

  public boolean isParamLocalizedEnum(ReportUserParam userParam) {
    Class<?> paramClass = userParam.getParam().getDataType();
    return LocalizedEnum.class.isAssignableFrom(paramClass);
  }

  /**
   * Calls the static getEnumList method of the parameter's data type by reflection; invoke(null)
   * works only because that method is static. A reflection failure or a non-LocalizedEnum type
   * becomes an IllegalArgumentException.
   */
  public IPropertySelectionModel getLocalizedEnumModel(ReportUserParam userParam) {
    Class<?> paramClass = userParam.getParam().getDataType();
    if(LocalizedEnum.class.isAssignableFrom(paramClass)) {
      try {
        Method m = paramClass.getDeclaredMethod("getEnumList");
        List<? extends LocalizedEnum> l = (List<? extends LocalizedEnum>)m.invoke(null);
        return new LocalizedEnumPropertySelectionModel(l, getLocale(), userParam.getParam().isOptional());
      } catch (Exception e) {
        throw new IllegalArgumentException("Problem getting enum list for: " + userParam, e);
      }
    } else {
      throw new IllegalArgumentException("This report param is not a LocalizedEnum: " + paramClass);

    }
  }

  private boolean validateParams() {
    return true;
  }

  /**
   * Template-facing form of the check that follows, looked up by report ID and parameter name.
   */
  public boolean isParamForDisplay(ReportID reportID, String paramName) {
    ReportDefinition report = getReportDefinitions().getReportDefinition(reportID);
    ParamDefinition param = ReportUtils.getParam(report.getParamDefinitions(), paramName);
    return isParamForDisplay(report, param);
  }

  /**
   * A parameter is shown only when its feature is enabled, it is user-entered, it is not one of
   * the date parameters, and its data type is one the form can edit. For example, a user-entered
   * Integer parameter returns false, as does any name not among the user-entered parameters.
   */
  private boolean isParamForDisplay(ReportDefinition report, ParamDefinition param) {
    if ("job-type".equals(param.getName()) && !isEnableExternalDeviceIntegration()) {
      return false;
    }
    if ("personal-account-type".equals(param.getName()) && !isMultiplePersonalAccountEnabled()) {
      return false;
    }

    // only allow report params if they fit the criteria. Otherwise excluded
    for (ParamDefinition reportParam : ReportUtils.getUserEnteredParams(report.getParamDefinitions())) {
      if (reportParam.getName().equals(param.getName())) {
        // date params are set to the schedule period always.
        if (param.getName().equals("from-date")
            || param.getName().equals("to-date")
            || param.getName().equals("period-1-from-date")
            || param.getName().equals("period-2-from-date")
            || param.getName().equals("period-1-to-date")
            || param.getName().equals("period-2-to-date")) {
          return false;
        }
        return param.getDataType() == String.class
            || param.getDataType() == Boolean.class
            || param.getDataType() == Date.class
            || param.getDataType() == Double.class
            // list params are only supported as ArrayList
            || param.getDataType() == ArrayList.class
            || org.apache.commons.lang.enums.Enum.class.isAssignableFrom(param.getDataType());
      }
    }
    return false;
  }

  /**
   * Picks the message for e-mail or file delivery and adds the date range only when both dates are
   * known. getFromDate gives null for custom reports, and && then skips getToDate, which looks up
   * a built-in definition for the schedule's report ID.
   */
  public String getRunConfirmJS(ScheduledReport sr) {
    if (isDeliveryMethodEmail(sr)) {
      if ((getFromDate(sr) != null) && (getToDate(sr) != null)) {
        return createConfirmJs(sr, "run-confirm-email");
      }
      return createConfirmJs("run-confirm-email");
    }
    if ((getFromDate(sr) != null) && (getToDate(sr) != null)) {
      return createConfirmJs(sr, "run-confirm-writing");
    }
    return createConfirmJs("run-confirm-writing");
  }

  /**
   * Produces an inline script string of the form return confirm("...");, joining the action
   * message and the "want-continue" question.
   */
  private String createConfirmJs(final String messageKey) {
    return "return confirm(\""
        + getMessages().getMessage(messageKey)
        + " "
        + getMessages().getMessage("want-continue")
        + "\");";
  }

  /**
   * Daily schedules say the report covers yesterday; other periods show the formatted start and
   * end of the last period. The Java "\\n" becomes \n inside the script string, which the browser
   * shows as a line break.
   */
  private String createConfirmJs(final ScheduledReport sr, final String messageKey) {
    if (sr.getSchedulePeriod() == ReportSchedulePeriod.DAILY) {
      return "return confirm(\""
          + getMessages().getMessage(messageKey)
          + " "
          + getMessages().getMessage("contains-data-yesterday")
          + " \\n \\n"
          + getMessages().getMessage("want-continue")
          + "\");";
    }
    return "return confirm(\""
        + getMessages().getMessage(messageKey)
        + " "
        + format("contains-data-between", getFromDate(sr), getToDate(sr))
        + "\\n \\n"
        + getMessages().getMessage("want-continue")
        + "\");";
  }

  /**
   * Dates are shown only when the report definition has both a from-date and a to-date parameter;
   * the value is the formatted start of the last completed schedule period.
   */
  @Nullable
  private String getFromDate(ScheduledReport sr) {
    if (sr.getCustomReportID() != null) {
      return null;
    }
    final ReportDefinition report = getReportDefinitions().getReportDefinition(sr.getReportID());
    ReportSchedulePeriodData reportSchedulePeriodData = createReportSchedulePeriod(sr.getSchedulePeriod());
    if (sr.hasParam(report.getParamDefinitions(), "from-date")
        && sr.hasParam(report.getParamDefinitions(), "to-date")) {
      final Date fromDate = reportSchedulePeriodData.getLastScheduleReportPeriod().get0();
      return formatDate(fromDate);
    }
    return null;
  }

  /**
   * Same rule as getFromDate, returning the formatted end of the last schedule period; it has no
   * custom report check of its own.
   */
  @Nullable
  private String getToDate(ScheduledReport sr) {
    final ReportDefinition report = getReportDefinitions().getReportDefinition(sr.getReportID());
    ReportSchedulePeriodData reportSchedulePeriodData =
        createReportSchedulePeriod(sr.getSchedulePeriod());
    if (sr.hasParam(report.getParamDefinitions(), "from-date")
        && sr.hasParam(report.getParamDefinitions(), "to-date")) {
      final Date toDate = reportSchedulePeriodData.getLastScheduleReportPeriod().get1();
      return formatDate(toDate);
    }
    return null;
  }

  public String getDeleteConfirmJS() {
    return "return confirm("
        + "\""
        + getMessages().getMessage("delete-confirm")
        + "\");";
  }

  /**
   * This and the following label getters switch to wording that mentions devices when external
   * device integration is enabled.
   */
  public String getPrinterListAllPrintersLabel()
  {
    if(isEnableExternalDeviceIntegration()) {
      return getMessages().getMessage("limit-devices-printers-no");
    }
    return getMessages().getMessage("limit-printers-no");
  }

  public String getPrinterListLimitPrintersLabel() {
    if(isEnableExternalDeviceIntegration()) {
      return getMessages().getMessage("limit-devices-printers-yes");
    }
    return getMessages().getMessage("limit-printers-yes");
  }

  public String getPrinterListFilterDescription() {
    if(isEnableExternalDeviceIntegration()) {
      return getMessages().getMessage("limit-devices-printers");
    }
    return getMessages().getMessage("limit-printers");
  }

  public String getSearchPlaceHolder() {
    if (isEnableExternalDeviceIntegration()) {
      return getMessages().getMessage("search-printer-device-placeholder");
    }
    return getMessages().getMessage("search-printer-placeholder");
  }

  public String getPrinterListFilterLabel() {
    if(isEnableExternalDeviceIntegration()) {
      return getMessages().getMessage("limit-devices-printers-label");
    }
    return getMessages().getMessage("limit-printers-label");
  }

  /**
   * The cached model reads getReportList on each call, so it follows whatever list the last render
   * built.
   */
  public IPropertySelectionModel getReportSelectionModel() {
    if (_reportSelectionModel == null) {
      _reportSelectionModel = new ReportSelectionModel();
    }
    return _reportSelectionModel;
  }

  /**
   * PDF is always offered. CSV is added for custom reports and for every built-in report except
   * the executive summary. With no selection but a schedule being edited, the stored report ID
   * decides; with neither, only PDF is offered.
   */
  public IPropertySelectionModel getReportExportTypeModel() {
    // CSV reports are not available with Executive Summary
    List<ReportExportType> l = new ArrayList<ReportExportType>(2);
    l.add(ReportExportType.PDF);

    final ReportSelectionOption selectedReport = getSelectedReport();
    if (selectedReport != null) {
      if (selectedReport.isBuiltIn()) {
        // CSV reports are not available with Executive Summary
        if (selectedReport.getBuiltIn().getReportID() != ReportID.EXECUTIVE_SUMMARY) {
          l.add(ReportExportType.CSV);
        }
      } else {
        l.add(ReportExportType.CSV);
      }
    } else if (getScheduledReportId() != null) {
      // There is a scheduled report to edit.
      final ScheduledReport editedReport = getReportManager().getScheduledReport(getScheduledReportId());
      // if we are editing an executive summary report, only pdf is available.
      if (editedReport.getReportID() != ReportID.EXECUTIVE_SUMMARY) {
        l.add(ReportExportType.CSV);
      }
    }
    return new LocalizedEnumPropertySelectionModel(l, getLocale());
  }

  /**
   * Built once per page instance with the locale current at that first call, and reused
   * afterwards.
   */
  public IPropertySelectionModel getReportSchedulePeriodModel() {
    if (_reportSchedulePeriodModel == null) {
      _reportSchedulePeriodModel =
          new LocalizedEnumPropertySelectionModel(ReportSchedulePeriod.getEnumList(), getLocale());
    }
    return _reportSchedulePeriodModel;
  }

  /**
   * Inner class so it can use the page's report manager and central reports flag. A count of -1
   * means not yet known.
   */
  class ReportScheduleTableModel implements IBasicTableModel {

    private int _scheduledReportCount = -1;

    @Override
    public int getRowCount() {
      // The count is fetched once and then reused until getCurrentPageRows clears it.
      if (_scheduledReportCount < 0) {
        _scheduledReportCount = getReportManager().countScheduledReports(null);
      }
      return _scheduledReportCount;
    }

    @Override
    public Iterator<ScheduledReport> getCurrentPageRows(
        int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {

      // The sort column name, or null when no column is given, is handed to the report manager as
      // is.
      String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();

      // Resets the count so the next getRowCount queries again after this page of rows was read.
      _scheduledReportCount = -1; // kill cache
      return getReportManager()
              .getScheduledReports(
                  nFirst, nPageSize, sortColumn, bSortOrder, isCentralReportsMode())
              .iterator();
    }
  }

  /**
   * Option values are list indexes as strings. Header strings are shown as their own labels and
   * null separators as empty labels.
   */
  class ReportSelectionModel implements IPropertySelectionModel {

    @Override
    public String getLabel(int i) {
      Object o = getReportList().get(i);
      if (o instanceof ReportSelectionOption) {
        return ((ReportSelectionOption) o).getLabel(getLocale());
      } else if (o instanceof String) {
        return (String) o;
      } else {
        return "";
      }
    }

    @Override
    public Object getOption(int i) {
      return getReportList().get(i);
    }

    @Override
    public int getOptionCount() {
      return getReportList().size();
    }

    @Override
    public String getValue(int i) {
      return String.valueOf(i);
    }

    /**
     * Parses the posted index and looks it up in the current report list. Headers and separators
     * give null, so choosing them leaves no report selected. The mapping is right only if the list
     * still has the order it had when rendered. A non-numeric value makes Integer.parseInt throw.
     */
    @Override
    @Nullable
    public Object translateValue(String s) {
      int i = Integer.parseInt(s);
      Object o = getReportList().get(i);
      if (o instanceof ReportSelectionOption) {
        return o;
      }
      return null;
    }
  }

  /**
   * Represents the user's choice in the report dropdown list. It identifies either a built in report or a custom report from a collection of
   * custom reports.
   */
  private static class ReportSelectionOption {
    @Nullable
    private final ReportDefinition builtIn;
    @Nullable
    private final CustomReport custom;

    ReportSelectionOption(ReportDefinition builtIn) {
      this(builtIn, null);
    }

    ReportSelectionOption(CustomReport custom) {
      this(null, custom);
    }

    /**
     * At least one side must be non-null; the two public constructors each set exactly one, and
     * isCustom and isBuiltIn rely on that.
     */
    private ReportSelectionOption(@Nullable ReportDefinition builtIn, @Nullable CustomReport custom) {
      Preconditions.checkArgument(builtIn != null || custom != null);
      this.custom = custom;
      this.builtIn = builtIn;
    }

    @Nullable
    ReportDefinition getBuiltIn() {
      return builtIn;
    }

    @Nullable
    CustomReport getCustom() {
      return custom;
    }

    /**
     * The label and the default title are the same text: the custom report's name or the built-in
     * report's localized default title.
     */
    String getLabel(Locale locale) {
      if (isCustom()) {
        return custom.getName();
      }
      return builtIn.getDefaultTitle(locale);
    }

    String getDefaultTitle(Locale locale) {
      if (isCustom()) {
        return custom.getName();
      }
      return builtIn.getDefaultTitle(locale);
    }

    boolean isCustom() {
      return custom != null;
    }

    boolean isBuiltIn() {
      return builtIn != null;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ReportSelectionOption that = (ReportSelectionOption) o;
      return Objects.equals(builtIn, that.builtIn) && Objects.equals(custom, that.custom);
    }

    @Override
    public int hashCode() {
      return Objects.hash(builtIn, custom);
    }
  }

  /**
   * For built-in reports the stored parameters are parsed against the definition and the schedule
   * period, evaluated with the system default clock, so date values are relative to the current
   * time. Custom reports yield an empty DataParams, so the printer and job type loaders find
   * nothing.
   */
  public DataParams getParamsFromScheduledReport(ScheduledReport sr) {
    if (sr.getCustomReportID() == null) {
      return sr.parseDataParams(
              getReportDefinitions().getReportDefinition(sr.getReportID()),
              createReportSchedulePeriod(sr.getSchedulePeriod()),
              Clock.systemDefaultZone());
    } else {
      // A custom report's parameters can't be obtained.
      return new DataParams();
    }
  }

  /**
   * Text for the report name column: the built-in report's localized default title, or a fixed
   * "custom report" label for every custom schedule.
   */
  public String formatReportID(ScheduledReport scheduledReport) {
    if (scheduledReport.getCustomReportID() == null) {
      return getReportDefinitions()
          .getReportDefinition(scheduledReport.getReportID())
          .getDefaultTitle(getLocale());
    } else {
      return getMessage("custom-report-type");
    }
  }

  /**
   * Same rule as formatReportID, but for the current dropdown choice; no choice gives an empty
   * string.
   */
  public String formatReportType(@Nullable ReportSelectionOption selectedReport) {
    if (selectedReport == null) {
      return "";
    }
    if (selectedReport.isBuiltIn()) {
      // Built in reports.
      return selectedReport.getDefaultTitle(getLocale());
    } else {
      // A custom report.
      return getMessage("custom-report-type");
    }
  }

  /**
   * Built-in titles go through the report definitions together with the schedule's parsed
   * parameters and the page locale.
   */
  public String formatReportTitle(ScheduledReport scheduledReport) {
    if (scheduledReport.getCustomReportID() == null) {
      return getReportDefinitions()
              .getReportTitle(
                      scheduledReport.getReportID(),
                      scheduledReport.getTitle(),
                      getParamsFromScheduledReport(scheduledReport),
                      getLocale());
    } else {
      // A custom report.
      if (StringUtils.isNotBlank(scheduledReport.getTitle())) {
        // Title of a custom report is optional, but when provided it should be used.
        return scheduledReport.getTitle();
      } else {
        // Fall back to the custom report's name, or empty if it is missing or not licensed.
        return getCustomReportRepository().find(scheduledReport.getCustomReportID()).map(CustomReport::getName).orElse("");
      }
    }
  }

  /**
   * Used by copy(); prefers the stored title and falls back to the report's default title in the
   * page locale.
   */
  private String formatReportTitle(ScheduledReport scheduledReport, ReportSelectionOption option) {
    if (StringUtils.isNotBlank(scheduledReport.getTitle())) {
      // Use the scheduled report's title if present, otherwise the report's default title
      return scheduledReport.getTitle();
    } else {
      return option.getDefaultTitle(getLocale());
    }
  }

  /**
   * Looks up the parameter by name in the report's definition and returns its localized label.
   */
  public String formatParamName(ReportID reportID, String paramName) {
    ReportDefinition report = getReportDefinitions().getReportDefinition(reportID);
    ParamDefinition param = ReportUtils.getParam(report.getParamDefinitions(), paramName);
    return param.getLabel(getLocale());
  }

  /**
   * Builds the list of available accounts for display on the schedule report page
   *
   * @return the personal account type selection model
   */
  public IPropertySelectionModel getPersonalAccountTypeModel() {

    List<String> multipleAccountLabels = new ArrayList<>();

    // Capacity is one larger than the enabled types to hold a leading null entry, which is paired
    // below with an empty label to give a blank first choice. addAll at index 1 then places the
    // enabled types after it.
    List<AccountTypeEnum> enabledPersonalAccountTypes =
        new ArrayList<>(getUserAccountConfigManager().getEnabledAccountTypes().size() + 1);
    enabledPersonalAccountTypes.addFirst(null);
    enabledPersonalAccountTypes.addAll(
        1, getUserAccountConfigManager().getEnabledAccountTypes());

    // Labels are added in the same order as the values, so index i of both lists describes the
    // same option.
    for (AccountTypeEnum personalAccountType : enabledPersonalAccountTypes) {
      if (personalAccountType == null) {
        multipleAccountLabels.add("");
      } else if (personalAccountType.isBuiltInUserAccount()) {
        // Built in accounts have a suffix as well
        multipleAccountLabels.add(
            getUserAccountConfigManager().getUserAccountName(personalAccountType)
                + " "
                + getMessage("built-in"));
      } else {
        multipleAccountLabels.add(
            getUserAccountConfigManager().getUserAccountName(personalAccountType));
      }
    }
    return new ValueAndLabelSelectionModel(enabledPersonalAccountTypes, multipleAccountLabels);
  }

  public boolean isMultiplePersonalAccountEnabled() {
    return getConfigManager().getBoolean("multi-personal-accounts.enable");
  }

  public String formatParamDesc(ReportID reportID, String paramName) {
    ReportDefinition report = getReportDefinitions().getReportDefinition(reportID);
    ParamDefinition param = ReportUtils.getParam(report.getParamDefinitions(), paramName);
    return param.getDescription(getLocale());
  }

  /**
   * Formats a stored parameter value by its runtime type. Unmatched types and null give "".
   * Personal account types use the configured account name instead of the enum's localized name.
   * Printer IDs become display names, skipping printers that no longer exist, so [3, 7] with
   * printer 7 deleted shows only the name of printer 3.
   */
  public String formatParamValue(ScheduledReport report, String paramName) {
    DataParams dp = getParamsFromScheduledReport(report);
    Object value = dp.getParam(paramName);
    if (value instanceof String) {
      return (String) value;
    } else if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue() ? getMessage("yes") : getMessage("no");
    } else if (value instanceof LocalizedEnum) {
      // Personal account type is simply a AccountTypeEnum
      if ("personal-account-type".equals(paramName)) {
        return getUserAccountConfigManager().getUserAccountName((AccountTypeEnum) value);
      }
      return ((LocalizedEnum) value).getLocalizedName(getLocale());
    } else if (value instanceof Date) {
      return formatDate((Date) value);
    } else if (value instanceof Double) {
      return formatBalance((Double) value);
    } else if (paramName.equals("printer-list") && value instanceof List) {
      @SuppressWarnings("unchecked")
      List<Long> spListIds = (List<Long>) value;
      List<String> printerNameList = new ArrayList<>(spListIds.size());
      for (Long printerId : spListIds) {
        Printer p = getPrinterManager().getPrinterById(printerId);
        if (p != null) {
          printerNameList.add(p.getDisplayName());
        }
      }
      return StringUtils.join(printerNameList, ", ");
    } else if ((paramName.equals("job-type-all") || paramName.equals("device-job-type"))
        && value instanceof List) {
      @SuppressWarnings("unchecked")
      List<PrintJobType> jobTypes = (List<PrintJobType>) value;
      List<String> jobTypeNames =
              jobTypes.stream()
                      .map(type -> type.getLocalizedName(getLocale()))
                      .collect(Collectors.toList());
      return StringUtils.join(jobTypeNames, ", ");
    }
    return "";
  }

  /**
   * True only when the formatted value has any non-whitespace text.
   */
  public boolean isFormattedParamValueNotBlank(ScheduledReport report, String paramName) {
    return StringUtils.isNotBlank(formatParamValue(report, paramName));
  }

  public String formatReportExportType(ReportExportType reportExportType) {
    return reportExportType.getLocalizedName(getLocale());
  }

  public String formatReportSchedulePeriod(ReportSchedulePeriod reportSchedulePeriod) {
    return reportSchedulePeriod.getLocalizedName(getLocale());
  }

  public boolean isAppendingDateStamp(ScheduledReport sr) {
    return sr.isAppendDateStamp();
  }

  public boolean isDeliveryMethodEmail(ScheduledReport sr) {
    return sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL;
  }

  public boolean isDeliveryMethodFile(ScheduledReport sr) {
    return sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE;
  }

  public String formatRecipients(String[] recipients) {
    return StringUtils.join(recipients, ", ");
  }

  /**
   * Replaces each occurrence of the install home in the full path with "...". For example, an
   * install home of "/opt/app" turns "/opt/app/reports/x.pdf" into ".../reports/x.pdf". A schedule
   * without a file name gives "".
   */
  public String shortenLocationForDisplay(ScheduledReport sr) {
    if (StringUtils.isNotBlank(sr.getFileName())) {
      String fullLocation = formatFullLocation(sr);
      return fullLocation.replace(ServerConfig.getInstance().getInstallHome(), "...");
    } else {
      return "";
    }
  }

  /**
   * Joins the scheduled report directory, the platform separator, the file name, an optional
   * localized date stamp marker and the export type's extension. The marker is message text for
   * display, not an actual date.
   */
  public String formatFullLocation(ScheduledReport sr) {
    if (StringUtils.isNotBlank(sr.getFileName())) {
      if (sr.isAppendDateStamp()) {
        return getScheduledReportLocation()
            + getFileSeparator()
            + sr.getFileName()
            + getMessage("date-stamp")
            + sr.getExportType().getFileExtension();
      } else {
        return getScheduledReportLocation()
            + getFileSeparator()
            + sr.getFileName()
            + sr.getExportType().getFileExtension();
      }
    } else {
      return "";
    }
  }

  public IBasicTableModel getTableModel() {
    return _tableModel;
  }

  /**
   * Names of the table columns; those starting with "!" cannot be sorted, while the others are
   * passed as the sort column to getScheduledReports.
   */
  public String getTableCols() {
    return "!reportName, reportTitle, !params, reportExportType, reportSchedulePeriod, recipientsLocation, !actions";
  }

  /**
   * Mode of the add/edit panel: Create for new schedules, Edit for changes to a stored one, Copy
   * for a new one prefilled from another.
   */
  public enum ActionMode {
    Create,
    Edit,
    Copy
  }

  public IPropertySelectionModel getLocaleModel() {
    return new DefaultLocalePropertySelectionModel(getLocale());
  }

  private ReportDefinition getReportDef(ReportID reportId) {
    return getReportDefinitions().getReportDefinition(reportId);
  }

  public String getScheduledReportLocation() {
    return ServerConfig.getInstance().getScheduledReportDir();
  }

  public String getFileSeparator() {
    return FileSystems.getDefault().getSeparator();
  }

  /**
   * Each call builds fresh period data from the current system time, so the next-run and
   * last-period values reflect the moment of the call.
   */
  private ReportSchedulePeriodData createReportSchedulePeriod(ReportSchedulePeriod period) {
    return getReportManager().createReportSchedulePeriod(Clock.systemDefaultZone(), period);
  }

  /**
   * The next-run getters each build period data for one schedule period and format its next run
   * time.
   */
  public String getNextRunReportForDaily() {
    return Formatter.formatDateForScheduledReport(
        createReportSchedulePeriod(ReportSchedulePeriod.DAILY).getNextScheduleReportRun());
  }

  public String getNextRunReportForWeekly() {
    return Formatter.formatDateForScheduledReport(
        createReportSchedulePeriod(ReportSchedulePeriod.WEEKLY).getNextScheduleReportRun());
  }

  public String getNextRunReportForFortnightly() {
    return Formatter.formatDateForScheduledReport(
        createReportSchedulePeriod(ReportSchedulePeriod.FORTNIGHTLY).getNextScheduleReportRun());
  }

  public String getNextRunReportForMonthly() {
    return Formatter.formatDateForScheduledReport(
        createReportSchedulePeriod(ReportSchedulePeriod.MONTHLY).getNextScheduleReportRun());
  }

  public String getNextRunReportForQuarterly() {
    return Formatter.formatDateForScheduledReport(
        createReportSchedulePeriod(ReportSchedulePeriod.QUARTERLY)
            .getNextScheduleReportRun());
  }

  public String getNextRunReportForYearly() {
    return Formatter.formatDateForScheduledReport(
        createReportSchedulePeriod(ReportSchedulePeriod.YEARLY).getNextScheduleReportRun());
  }

  /**
   * An empty result means the configured day of week could not be used, so the warning names the
   * default day and the config key; this and the following checks return "" when the setting is
   * usable.
   */
  public String getInvalidDayOfWeekMessage() {
    if (createReportSchedulePeriod(ReportSchedulePeriod.WEEKLY)
        .getWeeklyReportDateOptional()
        .isEmpty()) {
      return format(
          "invalid-report-schedule-weekly-warning",
          SCHEDULED_REPORT_DAY_OF_WEEK_DEFAULT,
          "scheduled-reports.day-of-week");
    }
    return "";
  }

  public String getInvalidDayOfMonthMessage() {
    if (createReportSchedulePeriod(ReportSchedulePeriod.MONTHLY)
        .getMonthlyReportDateOptional()
        .isEmpty()) {
      return format(
          "invalid-report-schedule-monthly-warning",
          SCHEDULED_REPORT_DAY_OF_MONTH_DEFAULT,
          "scheduled-reports.day-of-month");
    }
    return "";
  }

  public String getInvalidQuarterlyMonthMessage() {
    if (createReportSchedulePeriod(ReportSchedulePeriod.QUARTERLY)
        .getStartMonthForQuarterlyReportOptional()
        .isEmpty()) {
      return format(
          "invalid-report-schedule-quarterly-warning",
          SCHEDULED_REPORT_QUARTERLY_DEFAULT,
          "scheduled-reports.quarterly-start-month");
    }
    return "";
  }

  public String getInvalidDayOfYearMessage() {
    if (createReportSchedulePeriod(ReportSchedulePeriod.YEARLY)
        .getYearlyReportDateOptional()
        .isEmpty()) {
      return format(
          "invalid-report-schedule-yearly-warning",
          SCHEDULED_REPORT_YEARLY_DEFAULT,
          "scheduled-reports.yearly-date");
    }
    return "";
  }

  /**
   * Builds the dropdown list. It starts with a null blank entry, then custom reports (outside
   * central reports mode), then built-in reports in category sections. Each section is a
   * three-line header followed by groups ending in a null separator. Sections depend on the print
   * module, central reports mode, external device integration, multiple personal accounts, the web
   * cashier setting and the application edition.
   */
  private void makeReportList() {
    List<Object> r = new ArrayList<Object>();
    boolean hasPrint = getPaperCutGlobal().hasPrintModule();

    r.add(null);

    if (!isCentralReportsMode()) {
      final List<ReportSelectionOption> customReports =
          getCustomReportRepository().findAll()
              .stream()
              .map(ReportSelectionOption::new)
              .toList();

      // The custom section is added only when custom reports exist, so an empty repository adds no
      // header.
      if (!customReports.isEmpty()) {
        addReportCategoryHeader(r, getMessage("custom-reports"));
        r.addAll(customReports);
        r.add(null);
      }
    }

    addReportCategoryHeader(r, getMessage("user-reports"));
    addReportGroup(r, Lists.newArrayList(ReportID.USER_LIST));
    if (hasPrint) {
      List<ReportID> group = Lists.newArrayList();
      group.add(ReportID.EXECUTIVE_SUMMARY);
      group.add(ReportID.PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X);
      group.add(ReportID.PRINT_SUMMARY_BY_USER);
      if (getConfigManager().getBoolean("multi-personal-accounts.enable")) {
        group.add(ReportID.USER_BALANCE);
      }
      if (isEnableExternalDeviceIntegration()) {
        group.add(ReportID.PRINT_COPY_SUMMARY_BY_USER);
      }
      group.add(ReportID.PRINT_SUMMARY_BY_DEPARTMENT);
      group.add(ReportID.PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE);
      if (isEnableExternalDeviceIntegration()) {
        group.add(ReportID.PRINT_COPY_SUMMARY_BY_DEPARTMENT);
      }
      group.add(ReportID.PRINT_SUMMARY_BY_OFFICE);
      group.add(ReportID.PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE);
      if (isEnableExternalDeviceIntegration()) {
        group.add(ReportID.PRINT_COPY_SUMMARY_BY_OFFICE);
      }
      group.add(ReportID.PRINT_SUMMARY_BY_USER_BY_JOB_TYPE);
      group.add(ReportID.PRINT_SUMMARY_BY_USER_BY_PRINTER);
      group.add(ReportID.PRINT_LOGS_BY_USER);
      addReportGroup(r, group);
      addReportGroup(r, Lists.newArrayList(ReportID.DELETED_USER_LIST));
      addReportGroup(r, Lists.newArrayList(ReportID.USER_CONFIGURATION));
    }

    if (hasPrint) {
      addReportCategoryHeader(r, getMessage("printer-reports"));
      addReportGroup(r, Lists.newArrayList(
          ReportID.PRINTER_LIST,
          ReportID.PRINTER_ATTRIBUTES));
      List<ReportID> group = Lists.newArrayList();
      group.add(ReportID.PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X);
      group.add(ReportID.PRINT_SUMMARY_BY_PRINTER);
      if (isEnableExternalDeviceIntegration()) {
        group.add(ReportID.JOB_TYPE_SUMMARY_BY_DEVICE);
      }
      group.add(ReportID.PRINT_SUMMARY_BY_PHYSICAL_PRINTER);
      group.add(ReportID.PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE);
      group.add(ReportID.PRINT_LOGS_BY_PRINTER);
      group.add(ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER);
      group.add(ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE);
      group.add(ReportID.PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA);
      addReportGroup(r, group);
      List<ReportID> group1 = Lists.newArrayList();
      group1.add(ReportID.PRINTER_CONFIGURATION);
      if (isEnableExternalDeviceIntegration()) {
        group1.add(ReportID.DEVICE_CONFIGURATION);
        group1.add(ReportID.DEVICE_LIST);
      }
      addReportGroup(r, group1);
    }

    if (!isCentralReportsMode() && hasPrint) {
      addReportCategoryHeader(r, getMessage("print-log-reports"));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_LOGS_SORT_BY_PAGES_TOP_X,
              ReportID.PRINT_LOGS,
              ReportID.PRINT_LOGS_DENIED));
    }

    if (hasPrint) {
      addReportCategoryHeader(r, getMessage("printer-group-reports"));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP,
              ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE,
              ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER));
    }

    addReportCategoryHeader(r, getMessage("group-reports"));
    addReportGroup(r, Lists.newArrayList(ReportID.GROUP_LIST));
    if (hasPrint) {
      List<ReportID> group = Lists.newArrayList();
      group.add(ReportID.PRINT_SUMMARY_BY_GROUP);
      if (isEnableExternalDeviceIntegration()) {
        group.add(ReportID.PRINT_COPY_SUMMARY_BY_GROUP);
      }
      group.add(ReportID.PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE);
      group.add(ReportID.PRINT_LOGS_BY_GROUP);
      addReportGroup(r, group);
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER,
              ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE,
              ReportID.PRINT_LOGS_BY_GROUP_BY_USER));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER,
              ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE,
              ReportID.PRINT_LOGS_BY_GROUP_BY_PRINTER));
      addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT));
      addReportGroup(r, Lists.newArrayList(ReportID.GROUP_CONFIGURATION));
    }

    if (getPaperCutGlobal().hasPrintModule()) {
      addReportCategoryHeader(r, getMessage("shared-account-reports"));
      addReportGroup(r, Lists.newArrayList(ReportID.SHARED_ACCOUNT_LIST));
      List<ReportID> group = Lists.newArrayList();
      group.add(ReportID.USER_SHARED_ACCOUNT_ACCESS);
      group.add(ReportID.PRINT_SUMMARY_BY_ACCOUNT);
      if (isEnableExternalDeviceIntegration()) {
        group.add(ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT);
      }
      group.add(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE);
      group.add(ReportID.PRINT_LOGS_BY_ACCOUNT);
      addReportGroup(r, group);
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER,
              ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE,
              ReportID.PRINT_LOGS_BY_ACCOUNT_BY_USER));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER,
              ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE,
              ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PRINTER));
      addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA));
      addReportGroup(r, Lists.newArrayList(ReportID.ACCOUNT_CONFIGURATION));
    }

    if (getPaperCutGlobal().hasPrintModule()) {
      addReportCategoryHeader(r, getMessage("invoice-reports"));
      addReportGroup(
          r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE));
      if (isEnableExternalDeviceIntegration()){
        addReportGroup(
                r,
                Lists.newArrayList(
                        ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT));
      }
      addReportGroup(
          r,
          Lists.newArrayList(
                  ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE,
                  ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE));
    }

    if (!isCentralReportsMode()) {
      addReportCategoryHeader(r, getMessage("transaction-reports"));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.TRANSACTION_LOGS,
              ReportID.TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE,
              ReportID.GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE));
      if (isEnableExternalDeviceIntegration()) {
        addReportGroup(r, Lists.newArrayList(ReportID.DEVICE_CASH_RECONCILIATION_SUMMARY));
      }
      if (isWebCashierEnabled()) {
        addReportGroup(
            r,
            Lists.newArrayList(
                ReportID.WEB_CASHIER_TRANSACTION_LOGS,
                ReportID.WEB_CASHIER_PURCHASES_DETAILS,
                ReportID.WEB_CASHIER_ITEM_SUMMARY));
      }
    }

    if (getPaperCutGlobal().hasPrintModule()) {
      addReportCategoryHeader(r, getMessage("environmental-impact-reports"));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY,
              ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_GREEN,
              ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING,
              ReportID.PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY,
              ReportID.DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY,
              ReportID.OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY,
              ReportID.GROUP_ENVIRONMENTAL_IMPACT_SUMMARY,
              ReportID.HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY));
    }

    if (getPaperCutGlobal().hasPrintModule()) {
      addReportCategoryHeader(r, getMessage("ratio-reports"));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.PRINT_RATIOS_BY_ACCOUNT,
              ReportID.PRINT_RATIOS_BY_GROUP,
              ReportID.PRINT_RATIOS_BY_PRINTER));
    }

    if (!isCentralReportsMode()) {
      addReportCategoryHeader(r, ApplicationInfo.getInstance().getTopupCardName());
      addReportGroup(r, Lists.newArrayList(ReportID.TOP_UP_CARD_LIST));
    }

    if (!isCentralReportsMode()
        && ApplicationEdition.MF.equals(ApplicationInfo.getInstance().getApplicationEdition()) && isEnableExternalDeviceIntegration()) {
      addReportCategoryHeader(r, getMessage("scanning-reports"));
      addReportGroup(
          r,
          Lists.newArrayList(
              ReportID.SCANNING_INTEGRATED_NATIVE_BREAKDOWN,
              ReportID.SCANNING_DESTINATION_BREAKDOWN,
              ReportID.SCANNING_DESTINATION_BY_USER));
    }
    setReportList(r);
  }

  /**
   * In central reports mode only definitions that support central reports are kept; otherwise
   * every report is kept.
   */
  private boolean reportShouldBeAdded(ReportID reportId) {
      final ReportDefinition def = getReportDef(reportId);
      return !isCentralReportsMode() || def.isCentralReportsCapable();
  }

  /**
   * Drops reports that fail reportShouldBeAdded. A group left empty adds nothing, not even its
   * separator, so a header can be followed directly by the next header.
   */
  private void addReportGroup(List<Object> list, List<ReportID> reportIds) {
    final List<ReportSelectionOption> group =
            reportIds.stream()
                    .filter(this::reportShouldBeAdded)
                    .map(id -> new ReportSelectionOption(getReportDef(id)))
                    .toList();
    if (!group.isEmpty()) {
      list.addAll(group);
      list.add(null);
    }
  }

  /**
   * Adds a category header to a list. A category header is a block of text that separates certain types of reports from others in the
   * report dropdown list.
   *
   * @param list to add the items to
   * @param categoryName the name of the category
   */
  private void addReportCategoryHeader(List<Object> list, String categoryName) {
    // The three header lines are plain Strings, which ReportSelectionModel shows as their own
    // labels and maps back to null, so they cannot be chosen as a report.
    final String separator = "----------------------------------------";
    list.add(separator);
    list.add("- " + categoryName);
    list.add(separator);
  }
}
