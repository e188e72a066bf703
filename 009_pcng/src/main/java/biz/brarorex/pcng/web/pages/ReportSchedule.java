/*
 * Serves the web page where scheduled reports are listed, created, edited, copied, deleted and run
 * at once. Before each render that is not a form rewind, pageBeginRender builds the report
 * drop-down list and the parameter rows. A form submit is then routed by submit according to the
 * button tag. The link listeners edit, copy, delete, runNow and showExample each take a scheduled
 * report ID from the first service parameter. These methods share state through the abstract page
 * properties: edit and copy fill them, submit reads them and, after a save or cancel, clears them.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScheduledReport;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.reports.ReportScheduleDeliveryMethodEnum;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.reports.ReportUserParam;
import biz.brarorex.pcng.reports.ReportUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.services.ReportService;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.collect.Lists;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;

/**
 * Tapestry generates the bodies of the abstract property accessors declared below, and the
 * listener methods pass form state to each other through these properties rather than through
 * arguments.
 */
public abstract class ReportSchedule
	extends
		ReportsBase
	implements
		PageRenderListener {

    private static final Log logger = LogFactory
	    .getLog(ReportSchedule.class);

    /**
     * Decides how buildUserParams fills the parameter rows. Create starts from the selected
     * report's definitions with empty values, while Edit and Copy load values from the stored
     * scheduled report whose ID is in getScheduledReportId.
     */
    public enum ActionMode {
        Create, Edit, Copy
    };

    /**
     * Mixed list behind the report drop-down. String entries are separator lines and section
     * headings, ReportDefinition entries are the reports that can be chosen, and a null entry ends
     * each group. pageBeginRender builds it through makeReportList only while it is null.
     */
    public abstract List<Object> getReportList();

    public abstract void setReportList(List<Object> reportList);
    /**
     * Parameter rows shown on the form. buildUserParams rebuilds them on every render that is not
     * a rewind, and getDataParams turns them back into DataParams on add and save.
     */
    public abstract List<ReportUserParam> getUserParams();
    public abstract ActionMode getActionMode();
    public abstract void setActionMode(ActionMode actionMode);
    /**
     * Set by copy and read only when the submit tag is copy, where it takes the place of the
     * report chosen in the drop-down.
     */
    public abstract ReportID getReportIDToCopy();
    public abstract void setReportIDToCopy(ReportID reportId);
    public abstract void setUserParams(List<ReportUserParam> userParams);
    /**
     * Controls whether the schedule form is shown. It is forced on when the table has no rows, by
     * edit and copy, and on most submit paths that stop with an error.
     */
    public abstract boolean isShowSchedulePanel();
    public abstract void setScheduledReportId(Long scheduledReportId);
    public abstract Long getScheduledReportId();
    public abstract void setShowSchedulePanel(boolean showSchedulePanel);

    @CheckForNull
    public abstract ReportDefinition getSelectedReport() ;
    public abstract void setSelectedReport(ReportDefinition selectedReport);
    public abstract String getReportTitle();
    public abstract void setReportTitle(String reportTitle);
    public abstract ReportExportType getReportExportType();
    public abstract void setReportExportType(ReportExportType exportType);
    public abstract ReportSchedulePeriod getReportSchedulePeriod();
    public abstract void setReportSchedulePeriod(ReportSchedulePeriod schedulePeriod);
    public abstract String getRecipients();
    public abstract void setRecipients(String recipients);
    public abstract ReportScheduleDeliveryMethodEnum getReportScheduleDeliveryMethod();
    public abstract void setReportScheduleDeliveryMethod(ReportScheduleDeliveryMethodEnum deliveryMethod);
    public abstract String getReportFileName();
    public abstract void setReportFileName(String fileName);
    public abstract Boolean getAppendDateStamp();
    public abstract void setAppendDateStamp(Boolean appendDateStamp);
    /**
     * Names the button that submitted the form. submit treats null as a change of the chosen
     * report and acts on add, copy, save and cancel.
     */
    public abstract String getSubmitTag();
    /**
     * Printer scope flags. While all printers is set, getDataParams stores a null printer list and
     * buildUserParams leaves the printer list untouched.
     */
    public abstract void setSelectAllPrinters(boolean selectAllPrinters);
    public abstract boolean isSelectAllPrinters();
    public abstract void setSelectSomePrinters(boolean selectSomePrinters);
	public abstract boolean isSelectSomePrinters();

	public abstract ReportDefinitions getReportDefinitions();
    public abstract ReportManager getReportManager();

    public abstract UserManager getUserManager();
    public abstract PrinterManager getPrinterManager();
    public abstract GroupManager getGroupManager();

    public abstract UserAccountConfigManager getUserAccountConfigManager();

	public abstract void setPrinterList(List<SelectablePrinterList.SelectablePrinter> printerList);
	public abstract List<SelectablePrinterList.SelectablePrinter> getPrinterList();

	/**
	 * One table model per page instance. It keeps the scheduled report count cached until the next
	 * page of rows is fetched.
	 */
	private IBasicTableModel _tableModel = new ReportScheduleTableModel();

    /**
     * Created on first use and then reused. It reads the report list on every call, so it follows
     * any later rebuild of that list.
     */
    @Nullable
	private IPropertySelectionModel _reportSelectionModel;
    /**
     * Replaced on every call to getReportExportTypeModel, because the export types on offer depend
     * on the currently selected report.
     */
    @Nullable
	private IPropertySelectionModel _reportExportTypeModel;
    /**
     * Created on first use with every schedule period, in the locale in force at that time.
     */
    @Nullable
	private IPropertySelectionModel _reportSchedulePeriodModel;

	/**
	 * Runs before each render. During the rewind of a form submit Tapestry replays the form to
	 * collect values, so this set-up is skipped then to leave the submitted values in place.
	 */
	public void pageBeginRender(PageEvent pageEvent) {
		if (!getRequestCycle().isRewinding()) {
			// The list is built only while it is null, so later renders of the same page state
			// reuse it. ReportSelectionModel needs the indexes to stay stable between render and
			// submit.
			if(getReportList() == null) {
				makeReportList();
			}
			// Rebuilt on every render so the rows follow either the report just chosen or the
			// scheduled report being edited or copied.
			buildUserParams();

            if (!isSmtpConfigured()) {
                if(isCentralReportsMode()) {
                    addWarningMessage(getMessage("smtp-not-configured-central-reports"));
                } else {
                    addWarningMessage(getMessage("smtp-not-configured"));
                }
            }

            // With no scheduled reports at all, the form opens without the user having to ask for
            // it.
            if (getTableModel().getRowCount() == 0) {
                setShowSchedulePanel(true);
            }

			// Gives the printer selector an empty list instead of null. buildUserParams, which ran
			// just above, may already have filled it from a stored printer list.
			if(getPrinterList() == null) {
				setPrinterList(new ArrayList<SelectablePrinterList.SelectablePrinter>());
			}
		}
	}

	// By now, we know what button we clicked and what report so deal with it...
	public void submit(IRequestCycle cycle) {
		// Three branches follow. A null tag fills in defaults for a newly chosen report. Any tag
		// other than add or copy takes the middle branch, where only save and cancel do anything.
		// The tags add and copy create a new record.
		if (getSubmitTag() == null) {
            // This is when first report selected
			if(getSelectedReport() != null) {
				// Pre-fills the title field with the report's default title in the page locale;
				// the user may change it before adding.
				setReportTitle(getSelectedReport().getDefaultTitle(getLocale()));
			}
			// The parameter summary is built only when debug logging is on. Every name, the last
			// included, is followed by a comma, and user-entered ones are marked.
			if (logger.isDebugEnabled() && getSelectedReport() != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Selected report allows the following parameters: ");
				for (ParamDefinition p : getSelectedReport().getParamDefinitions()) {
					sb.append(p.getName());
					if (p.isUserEntered()) {
						sb.append(" (user)");
					}
					sb.append(", ");
				}
				logger.debug(sb.toString());
			}

			setShowSchedulePanel(true);

        } else if ((!getSubmitTag().equals("add") && (!getSubmitTag().equals("copy")))) {
			// Save updates the existing record whose ID edit or copy stored in
			// getScheduledReportId. It does not create a new one.
			if (getSubmitTag().equals("save")) {
				// save scheduled report
				final ScheduledReport sr = getReportManager().getScheduledReport(getScheduledReportId());

                // The selected report is taken again from the stored record's report ID, not from
                // the drop-down.
                setSelectedReport(getReportDefinitions().getReportDefinition(sr.getReportID()));

				// validate params
				if (!validateParams()) {
					return;
				}

				// Each delivery method copies only its own fields onto the record. For example,
				// saving as email leaves any stored file name and date-stamp flag as they were.
				if(getReportScheduleDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
					if(StringUtils.isBlank(getRecipients())) {
						addErrorMessage(getMessage("no-recipients"));
						setShowSchedulePanel(true);
						return;
					}

					// Splits on commas and trims each entry, so "jo , kim" gives the two
					// recipients "jo" and "kim". An entry containing @ skips the user lookup.
					String[] recipients = StringUtils.stripAll(getRecipients().split(","));

					// This is not foolproof but should stop users from directly entering invalid users on the page
					for(String recipient : recipients) {
						// If it is not an email address it should be an existing user
						if(!recipient.contains("@") && getUserManager().getUser(recipient) == null) {
							// The first unknown user name stops the save. The form stays open with
							// the error and nothing is written.
							addErrorMessage(format("user-doesnt-exist", recipient));
							setShowSchedulePanel(true);
							return;
						}
					}

					sr.setTitle(getReportTitle());
					sr.setExportType(getReportExportType());
					sr.setSchedulePeriod(getReportSchedulePeriod());
					sr.setRecipients(recipients);
					sr.setDataParams(getDataParams());
					sr.setDeliveryMethod(getReportScheduleDeliveryMethod());
				} else if(getReportScheduleDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {

                    // The record is passed in so that its own stored file name is not counted as a
                    // clash with itself.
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
				}

				// The record is persisted only after every check for its delivery method has
				// passed.
				getReportManager().saveScheduledReport(sr);

				addStatusMessage(getMessage("report-saved"));
				// With the scheduled report ID cleared, the next buildUserParams yields no
				// parameter rows in any mode, and the form fields render empty.
				setReportTitle(null);
				setReportSchedulePeriod(null);
				setReportExportType(null);
				setRecipients(null);
				setScheduledReportId(null);
				setReportScheduleDeliveryMethod(null);
				setReportFileName(null);
                setAppendDateStamp(null);
				setSelectedReport(null);

			} else if (getSubmitTag().equals("cancel")) {
				// Activates the page the cycle returns under the name ReportSchedule for the
				// response. It then clears on this instance the same properties that the save path
				// clears.
				final ReportSchedule page = (ReportSchedule) cycle.getPage("ReportSchedule");
				cycle.activate(page);
				setReportTitle(null);
				setReportSchedulePeriod(null);
				setReportExportType(null);
				setRecipients(null);
				setScheduledReportId(null);
				setReportScheduleDeliveryMethod(null);
				setReportFileName(null);
                setAppendDateStamp(null);
				setSelectedReport(null);
			}

		// add or copy: save the new scheduled report
        } else {

		    // The form is opened before any check, so every early return below leaves the user's
		    // input visible with its error. Only a successful add closes the form again.
		    setShowSchedulePanel(true);

            ReportDefinition r = getSelectedReport();
			// For copy, the report comes from the ID stored by copy instead of from the drop-down
			// selection.
			if (getSubmitTag().equals("copy")) {
				r = getReportDefinitions().getReportDefinition(getReportIDToCopy());
			}

			// Without a report definition there is nothing to schedule, so the error is shown and
			// nothing is saved.
			if (r == null) {
				addErrorMessage(getMessage("no-report-selected"));
				return;
			}

			if (!validateParams()) {
				return;
			}

			final String title = getReportTitle();

			// Assigned by whichever delivery branch below matches the chosen method.
			ScheduledReport sr = null;

			if(getReportScheduleDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
				if(StringUtils.isBlank(getRecipients())) {
					addErrorMessage(getMessage("no-recipients"));
					return;
				}

				String[] recipients = StringUtils.stripAll(getRecipients().split(","));

				// This is not foolproof but should stop users from directly entering invalid users on the page
				for(String recipient : recipients) {
					// If it is not an email address it should be an existing user
					if(!recipient.contains("@") && getUserManager().getUser(recipient) == null) {
						addErrorMessage(format("user-doesnt-exist", recipient));
						return;
					}
				}

				// This constructor takes the recipient list, whereas the file variant below takes
				// a file name and a date-stamp flag. Both record whether central reports mode is
				// on.
				sr = new ScheduledReport(r.getReportID(), getDataParams(),
						title, getReportExportType(), getReportSchedulePeriod(),
						getReportScheduleDeliveryMethod(), recipients, isCentralReportsMode());

			} else if(getReportScheduleDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
                // At this point sr is still null, so isValidFileName compares the name against
                // every stored scheduled report with no exception.
                if (!isValidFileName(sr)) {
                    return;
                }

				sr = new ScheduledReport(r.getReportID(), getDataParams(),
						title, getReportExportType(), getReportSchedulePeriod(),
						getReportScheduleDeliveryMethod(), getReportFileName(),
						getAppendDateStamp(), isCentralReportsMode());

			}

			// Unlike save, a successful add does not clear the form properties. Only the panel is
			// closed and a status message is added.
			getReportManager().saveScheduledReport(sr);

			addStatusMessage(getMessage("report-added"));
		    setShowSchedulePanel(false);

		}

	}

    /**
     * The text listed in the error message. isValidFileName tests for the same nine characters one
     * at a time, so the two must be changed together.
     */
    private String getInvalidCharacters() {
        return "\\/*:?\"<>|"; 
    }

    /**
     * Returns false and adds an error message in three cases: the name is blank, it contains any
     * forbidden character, or another scheduled report already uses it with the same export type.
     * sr is the record being edited, or null when adding. For example, "sales" as PDF clashes with
     * a stored "sales" PDF but not with a stored "sales" CSV.
     */
    public boolean isValidFileName(@Nullable ScheduledReport sr) {

        if (StringUtils.isBlank(getReportFileName())) {
            addErrorMessage(getMessage("no-filename"));
            return false;
        }

        if (getReportFileName().contains(":") ||
            getReportFileName().contains("/") ||
            getReportFileName().contains("*") ||
            getReportFileName().contains("?") ||
            getReportFileName().contains("\\") ||
            getReportFileName().contains(">") ||
            getReportFileName().contains("<") ||
            getReportFileName().contains("|") ||
            getReportFileName().contains("\"")) {
            addErrorMessage(format("not-valid-filename", getReportFileName(), getInvalidCharacters()));
            return false;
        }

        // Check if file name already exists
        final List<ScheduledReport> scheduledReports = getReportManager().getScheduledReports();
        for (final ScheduledReport report : scheduledReports) {
            // When editing, the stored record with the same ID as sr is skipped, so re-saving an
            // unchanged file name passes.
            if (sr != null) {
                // Skip if this has the same id as the scheduled report
                if (report.getId() != sr.getId() &&
                        report.getFileName() != null &&
                        report.getFileName().equals(getReportFileName()) &&
                        report.getExportType() == getReportExportType()) {
                    addErrorMessage(format("filename-already-exists", getReportFileName(),
                            getReportExportType().getFileExtension()));
                    return false;
                }
            } else if (report.getFileName() != null &&
                            report.getFileName().equals(getReportFileName()) &&
                            report.getExportType() == getReportExportType()) {
                addErrorMessage(format("filename-already-exists", getReportFileName(),
                        getReportExportType().getFileExtension()));
                return false;
            }
        }

        return true;
    }

    /**
     * Tests only that the SMTP server setting is a non-empty string. It does not test that mail
     * can actually be sent.
     */
    private boolean isSmtpConfigured() {
		return StringUtils.isNotEmpty(getConfigManager().getString("notify.smtp.server"));
	}

	// run the report with the scheduled report's params and show the result
	public void showExample(IRequestCycle cycle) {

		// The link passes the scheduled report ID as its first service parameter. A missing record
		// makes the method do nothing.
		Long id = (Long) cycle.getServiceParameters()[0];
		ScheduledReport sr = getReportManager().getScheduledReport(id);

		if(sr != null) {
			// The stored parameters are parsed twice, once to render the title and once for the
			// run itself. The report runs with the record's export type, as the user of the
			// current visit.
			String title = getReportDefinitions().getReportTitle(sr.getReportID(),
					sr.getTitle(), getParamsFromScheduledReport(sr), getLocale());

			ReportService.redirectAndRunReport(sr.getReportID(),
					getParamsFromScheduledReport(sr), title,
					sr.getExportType(), getLocale(), getPaperCutVisit()
					.getUserName(), sr.isCentralized(), cycle);
		}
	}

	/**
	 * Starts the report on a background thread so the request returns at once. The status message
	 * therefore says only that the run was started, not how it ended.
	 */
	public void runNow(IRequestCycle cycle) {
		Long id = (Long) cycle.getServiceParameters()[0];

		final ScheduledReport sr = getReportManager().getScheduledReport(id);

		if (logger.isDebugEnabled()) {
			String remoteAddress = "";
			try {
				// The remote address is used only in this debug line. Any failure while reading it
				// is ignored and the address stays empty.
				remoteAddress = StringUtils.trimToEmpty(cycle.getRequestContext().getRequest().getRemoteAddr());
			} catch (Exception e) {
				// ignore this
			}
			logger.debug("Requested to run scheduled report now: "
					+ sr + ", from address: " + remoteAddress);
		}

		if(sr != null) {
			// Exceptions are caught and logged inside the thread because nothing else observes
			// failures on it. A delivery method other than email or file does nothing.
			Thread runner = new Thread(new Runnable() {
				public void run() {
					try {
						if(sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
							getReportManager().emailScheduledReport(sr);
						} else if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
							getReportManager().writeScheduledReportToDisk(sr);
						}
					} catch (Exception e) {
						logger.error("Error occurred running "
								+ "report now: " + e.getMessage(), e);
					}
				}
			}, "scheduled-report-run-now-" + System.currentTimeMillis());
			// As a daemon, the run does not keep the JVM alive at shutdown. The thread name
			// carries the start time in milliseconds to tell runs apart in logs.
			runner.setDaemon(true);
			runner.start();

			// For email, a missing SMTP server setting is reported as an error even though the run
			// has already been started.
			if(sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
				if(isSmtpConfigured()) {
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
	 * Deletes only when the ID still matches a stored record. Otherwise no message is added.
	 */
	public void delete(IRequestCycle cycle) {
		Long id = (Long) cycle.getServiceParameters()[0];
		final ScheduledReport sr = getReportManager().getScheduledReport(id);
		if(sr != null) {
			getReportManager().deleteScheduledReport(sr);
			addStatusMessage(getMessage("deleted-scheduled-report"));
		}
	}

	/**
	 * Loads a stored record into the form properties as the starting point for a new one,
	 * prefixing its title with the copy-of message. The scheduled report ID is also stored, so
	 * buildUserParams in Copy mode fills the parameter rows from the same record.
	 */
	public void copy(IRequestCycle cycle) {
		Long id = (Long) cycle.getServiceParameters()[0];
		setScheduledReportId(id);
		final ScheduledReport sr = getReportManager().getScheduledReport(id);

		if(sr != null) {
			setSelectedReport(getReportDefinitions().getReportDefinition(sr.getReportID()));
			// formatReportTitle renders the stored title through the report definitions, so the
			// copy starts from the title as it is displayed.
			setReportTitle(getMessages().getMessage("copy-of") + " " + formatReportTitle(sr));
			setReportSchedulePeriod(sr.getSchedulePeriod());
			setReportExportType(sr.getExportType());
			setReportScheduleDeliveryMethod(sr.getDeliveryMethod());

			if(sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
				// Recipients are joined with a comma and a space, which the split and strip in
				// submit turn back into the same entries.
				setRecipients(StringUtils.join(sr.getRecipients(), ", "));
			} else if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
				setReportFileName(sr.getFileName());
                setAppendDateStamp(sr.isAppendDateStamp());
			}

			final DataParams dataParams = getParamsFromScheduledReport(sr);
			// A non-empty stored printer list switches the form from all printers to chosen
			// printers. An absent or empty list leaves both flags as they were.
			if (dataParams.paramExists("printer-list")) {
				final List<Long> spListIds = (List<Long>) dataParams.getParam("printer-list");

				if (spListIds.size() != 0) {
					setSelectSomePrinters(true);
					setSelectAllPrinters(false);
				}
			}
			setReportIDToCopy(sr.getReportID());
		}
		setShowSchedulePanel(true);
		setActionMode(ActionMode.Copy);
	}

	/**
	 * Does the same loading as copy but keeps the title unchanged and sets Edit mode, so a later
	 * save submit updates this record in place.
	 */
	public void edit(IRequestCycle cycle) {
		Long id = (Long) cycle.getServiceParameters()[0];
		setScheduledReportId(id);
		final ScheduledReport sr = getReportManager().getScheduledReport(id);

		if(sr != null) {
			setSelectedReport(getReportDefinitions().getReportDefinition(sr.getReportID()));
			setReportTitle(formatReportTitle(sr));
			setReportSchedulePeriod(sr.getSchedulePeriod());
			setReportExportType(sr.getExportType());
			setReportScheduleDeliveryMethod(sr.getDeliveryMethod());

			if(sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
				setRecipients(StringUtils.join(sr.getRecipients(), ", "));
			} else if (sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
				setReportFileName(sr.getFileName());
                setAppendDateStamp(sr.isAppendDateStamp());
			}

			final DataParams dataParams = getParamsFromScheduledReport(sr);
			if (dataParams.paramExists("printer-list")) {
				final List<Long> spListIds = (List<Long>) dataParams.getParam("printer-list");

				if (spListIds.size() != 0) {
					setSelectSomePrinters(true);
					setSelectAllPrinters(false);
				}
			}

		}
		setShowSchedulePanel(true);
		setActionMode(ActionMode.Edit);
	}

	/**
	 * Turns the parameter rows back into DataParams. A row whose value is null or blank as text is
	 * left out. The printer-list row is then replaced by the IDs of the ticked printers,
	 * overwriting any value the row itself set.
	 */
	private DataParams getDataParams() {
		final DataParams params = new DataParams();

		for (final ReportUserParam param : getUserParams()) {

			if (param.getValue() != null
					&& StringUtils.isNotBlank(param.getValue().toString())) {
				params.setParam(param.getParam().getName(), param.getValue());
			}

			if (param.getParam().getName().equals("printer-list")) {
				// For example, with printer 3 ticked, printer 7 not ticked and all printers off,
				// printer-list becomes [3]. With nothing ticked, or with all printers on, it is
				// set to null.
				if (!isSelectAllPrinters()) {
					final List<Long> selectedPrinterIds = new ArrayList<Long>(getPrinterList().size());
					for (final SelectablePrinterList.SelectablePrinter p : getPrinterList()) {
						if (p.isSelected()) {
							selectedPrinterIds.add(Long.valueOf(p.getId()));
						}
					}
					if (!selectedPrinterIds.isEmpty()) {
						params.setParam("printer-list", selectedPrinterIds);
					} else {
						params.setParam("printer-list", null);
					}
				} else {
					params.setParam("printer-list", null);
				}
			}
		}
		return params;
	}

    /**
     * Create mode makes one empty row for each displayable parameter of the selected report, or
     * none when no report is chosen. Any other mode loads values from the stored record when a
     * scheduled report ID is set. Otherwise the rows are empty.
     */
    private void buildUserParams() {
		final List<ReportUserParam> userParams = new ArrayList<ReportUserParam>();

		if (getActionMode() == ActionMode.Create) {
			// populate from params
			if (getSelectedReport() != null) {
				for (final ParamDefinition pd : getSelectedReport()
						.getParamDefinitions()) {
					if (isParamForDisplay(getSelectedReport(), pd)) {
						userParams.add(new ReportUserParam(pd, null));
					}
				}
			}
		} else if (getScheduledReportId() != null) {
			final ScheduledReport sr = getReportManager().getScheduledReport(getScheduledReportId());
			if (sr != null) {
				final DataParams dataParams = getParamsFromScheduledReport(sr);

				// Rebuilds the printer list from the stored IDs, each one ticked. IDs with no
				// matching printer are logged at debug level and dropped.
				if (dataParams.paramExists("printer-list")
						&& !isSelectAllPrinters()) {
					final List<Long> spListIds = (List<Long>) dataParams
							.getParam("printer-list");
					final List<SelectablePrinterList.SelectablePrinter> selectedPrinters = new ArrayList<SelectablePrinterList.SelectablePrinter>();

					for (final Long id : spListIds) {
						final Printer p = getPrinterManager().getPrinterById(id);

						if (p == null) {
							logger.debug("Cannot find a printer with ID: "
									+ id
									+ " for report.");
							continue;
						}

						selectedPrinters
								.add(new SelectablePrinterList.SelectablePrinter(p, true,getLocale()));
					}
					setPrinterList(selectedPrinters);
				}

				final ReportDefinition rd = getReportDefinitions().getReportDefinition(sr.getReportID());
				for (final ParamDefinition pd : rd.getParamDefinitions()) {
					if (isParamForDisplay(rd, pd)) {
						final Object value = dataParams.getParam(pd.getName());
						final ReportUserParam rup = new ReportUserParam(pd, value);

						// Group parameters store a group name. The row shows the group's display
						// name when the group is found, and the raw stored value otherwise.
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

		setUserParams(userParams);
	}

	/**
	 * Like the other isParam checks below, this matches on the parameter's name, not on its data
	 * type.
	 */
	public boolean isParamJobType(ReportUserParam userParam) {
		return "job-type".equals(userParam.getParam().getName());
	}

	public boolean isInEditMode() {
		return getActionMode() == ActionMode.Edit;
	}

	public boolean isInCopyMode() {
		return getActionMode() == ActionMode.Copy;
	}

	/**
	 * Offers only the print and copy job types. A new model is built on every call.
	 */
	public IPropertySelectionModel getJobTypeModel() {
	    final List<PrintJobType> types = new Vector<PrintJobType>();

        types.add(PrintJobType.PRINT);
        types.add(PrintJobType.COPY);

        return new LocalizedEnumPropertySelectionModel(types, getLocale(), true);
	}

    public IPropertySelectionModel getReportScheduleDeliveryMethodModel() {
        return new LocalizedEnumPropertySelectionModel(ReportScheduleDeliveryMethodEnum.getEnumList(),getLocale());
    }

	public boolean isParamPrinterList(ReportUserParam userParam) {
		return "printer-list".equals(userParam.getParam().getName());
	}

	public boolean isParamTransactionType(ReportUserParam userParam) {
		return "transaction-type".equals(userParam.getParam().getName());
	}

	public boolean isParamMinBalance(ReportUserParam userParam) {
		return "min-balance".equals(userParam.getParam().getName());
	}

	public boolean isParamMaxBalance(ReportUserParam userParam) {
		return "max-balance".equals(userParam.getParam().getName());
	}

	/**
	 * Starts from every transaction type and removes those whose feature is off. Print goes
	 * without the print module, net goes without the net module, and escrow and value loader go
	 * when external device integration is disabled.
	 */
	public IPropertySelectionModel getTransactionTypeModel() {
		final List<AccountTransactionType> types = new ArrayList<AccountTransactionType>(
				AccountTransactionType.getEnumList());
		if (!getPaperCutGlobal().hasPrintModule()) {
			types.remove(AccountTransactionType.PRINT);
		}
		if (!getPaperCutGlobal().hasNetModule()) {
			types.remove(AccountTransactionType.NET);
		}
		if (!getConfigManager().getBoolean("ext-device.integration-enabled")) {
			types.remove(AccountTransactionType.ESCROW);
			types.remove(AccountTransactionType.VALUE_LOADER);
		}

		return new LocalizedEnumPropertySelectionModel(types, getLocale(), true);
	}

	/**
	 * Index 0 holds null with an empty label so that no paper size can be chosen. Values and
	 * labels stay aligned by position, so N sizes give two lists of N+1 entries.
	 */
	public IPropertySelectionModel getPaperSizeModel() {
		final List<PaperSizeEnum> paperSizes = new ArrayList<PaperSizeEnum>(
				PaperSizeEnum.getEnumList().size()+1);
		// This null values adds a blank value at the start
		paperSizes.add(0, null);
		paperSizes.addAll(1, PaperSizeEnum.getEnumList());

		final List<String> paperSizeLables = new ArrayList<String>(
				paperSizes.size());
		for (final PaperSizeEnum paperSizeEnum : paperSizes) {
			if (paperSizeEnum == null) {
				paperSizeLables.add("");
			} else {
				paperSizeLables.add(paperSizeEnum.getDisplayName());
			}
		}

		return new ValueAndLabelSelectionModel(paperSizes, paperSizeLables);
	}

	public boolean isParamPaperSize(ReportUserParam userParam) {
		return "paper-size".equals(userParam.getParam().getName());
	}


	/**
	 * The option values are the label strings themselves, so a chosen group reaches the parameter
	 * row as its display text. The all-users group becomes an empty string.
	 */
	public IPropertySelectionModel getGroupListModel() {
		// get list of groups from group manager
		final List<Group> groupList = getGroupManager().getAllGroups();

		final String[] groups = new String[groupList.size()];

		int i = 0;
		for (final Group group : groupList) {
			if (group.isAllUsersGroup()) {
				groups[i++] = "";
			} else {
				groups[i++] = group.getDisplayName(getPage().getLocale());
			}
		}
		final IPropertySelectionModel model = new StringPropertySelectionModel(groups);
		return model;
	}

	public boolean isParamGroupType(ReportUserParam userParam) {
		return "group-name".equals(userParam.getParam().getName());
	}

	/**
	 * True for any data type that implements LocalizedEnum, whatever the parameter is named.
	 */
	public boolean isParamLocalizedEnum(ReportUserParam userParam) {
		/*
		 * There might be other params that are not localizedEnum. If so, rather
		 * than listing each one in here we should reference a list of params
		 * somewhere to determine if it is a localizedEnum
		 */
		final Class<? extends Object> paramClass = userParam.getParam().getDataType();
		return LocalizedEnum.class.isAssignableFrom(paramClass);
	}

	/**
	 * Calls the data type's static getEnumList through reflection. getDeclaredMethod only finds a
	 * method declared on that exact class, not an inherited one. Any reflection failure is wrapped
	 * in IllegalArgumentException. The parameter's optional flag is passed on to the model.
	 */
	public IPropertySelectionModel getLocalizedEnumModel(ReportUserParam userParam) {
		final Class<? extends Object> paramClass = userParam.getParam().getDataType();
		if (LocalizedEnum.class.isAssignableFrom(paramClass)) {
			try {
				final Method m = paramClass.getDeclaredMethod("getEnumList");
				final List<? extends LocalizedEnum> l = (List<? extends LocalizedEnum>) m
						.invoke(null);

				return new LocalizedEnumPropertySelectionModel(l, getLocale(), userParam
						.getParam().isOptional());
			} catch (final Exception e) {
				throw new IllegalArgumentException("Problem getting enum "
						+ "list for: " + userParam, e);
			}
		} else {
			throw new IllegalArgumentException("This report param is not a "
					+ "LocalizedEnum: " + paramClass);
		}
	}

	private boolean validateParams() {
		return true;
	}

	/**
	 * Looks the parameter up by report ID and name, then applies the same display rules as the
	 * private overload.
	 */
	public boolean isParamForDisplay(ReportID reportID, String paramName) {
		ReportDefinition report = getReportDefinitions().getReportDefinition(reportID);
		ParamDefinition param = ReportUtils.getParam(report.getParamDefinitions(), paramName);

		return isParamForDisplay(report, param);
	}


    /**
     * A parameter is shown only if it is user-entered in the report definition, is not a
     * date-range bound and has a supported data type. Job type also needs external device
     * integration, and personal account type needs multiple personal accounts. Dates are kept off
     * the form; getFromDate and getToDate derive the range from the schedule period.
     */
    private boolean isParamForDisplay(ReportDefinition report, ParamDefinition param) {
	    if ("job-type".equals(param.getName())
	            && !isEnableExternalDeviceIntegration()) {
	        return false;
	    }

	    if ("personal-account-type".equals(param.getName()) &&
	            !isMultiplePersonalAccountEnabled()) {
	        return false;
	    }

		List<ParamDefinition> reportParams = ReportUtils.getUserEnteredParams(report.getParamDefinitions());
		for (ParamDefinition reportParam : reportParams) {
			if (reportParam.getName().equals(param.getName())) {
				if (param.getName().equals("from-date")
						|| param.getName().equals("to-date")
						|| param.getName().equals("period-1-from-date")
						|| param.getName().equals("period-2-from-date")
						|| param.getName().equals("period-1-to-date")
						|| param.getName().equals("period-2-to-date")) {
					return false;
				}

				// The supported types are String, Boolean, Date, Double, ArrayList and any
				// commons-lang Enum subclass. For example, a user-entered parameter typed Integer
				// is hidden.
				if ((param.getDataType() != String.class)
						&& (param.getDataType() != Boolean.class)
						&& (param.getDataType() != Date.class)
						&& (param.getDataType() != Double.class)
						&& (param.getDataType() != ArrayList.class)
						&& !org.apache.commons.lang.enums.Enum.class.isAssignableFrom(param.getDataType())) {
					return false;
				}

				return true;
			}
		}

		return false;
	}

    /**
     * Returns a JavaScript statement that returns the user's answer to a confirm dialog. The text
     * depends on the delivery method: email or file. Without a date range there is no range text,
     * DAILY mentions yesterday's data, and other periods show the from and to dates. The doubled
     * backslash-n in the source becomes a line break in the dialog.
     */
    public String getRunConfirmJS(ScheduledReport sr){

        if (isDeliveryMethodEmail(sr)) {
            if (getFromDate(sr) != null && getToDate(sr) != null) {
                if (sr.getSchedulePeriod() == ReportSchedulePeriod.DAILY) {
                    return "return confirm(\""+getMessages().getMessage("run-confirm-email")+" "+getMessages().getMessage("contains-data-yesterday")+" \\n \\n"+ getMessages().getMessage("want-continue")+"\");";
                } else {
                    return "return confirm(\""+getMessages().getMessage("run-confirm-email")+" "+format("contains-data-between", getFromDate(sr), getToDate(sr))+"\\n \\n"+ getMessages().getMessage("want-continue")+"\");";
                }
            } else {
                return "return confirm(\""+getMessages().getMessage("run-confirm-email")+" "+getMessages().getMessage("want-continue")+"\");";
            }
        } else {
            if (getFromDate(sr) != null && getToDate(sr) != null) {
                if (sr.getSchedulePeriod() == ReportSchedulePeriod.DAILY) {
                    return "return confirm(\""+getMessages().getMessage("run-confirm-writing")+" "+getMessages().getMessage("contains-data-yesterday")+" \\n \\n"+ getMessages().getMessage("want-continue")+"\");";
                } else {
                    return "return confirm(\""+getMessages().getMessage("run-confirm-writing")+" "+format("contains-data-between", getFromDate(sr), getToDate(sr))+"\\n \\n"+ getMessages().getMessage("want-continue")+"\");";
                }
            } else {
                return "return confirm(\""+getMessages().getMessage("run-confirm-writing")+" "+getMessages().getMessage("want-continue")+"\");";
            }
        }
    }

    /**
     * Returns null unless the record has both from-date and to-date. Otherwise it gives the start
     * of the period a run made now would cover; for example, DAILY gives the start of yesterday
     * and WEEKLY the start of the last full week.
     */
    @Nullable
    private String getFromDate(ScheduledReport sr) {
        ReportDefinition report = getReportDefinitions().getReportDefinition(sr.getReportID());

        if (sr.hasParam(report.getParamDefinitions(), "from-date") && sr.hasParam(report.getParamDefinitions(), "to-date")) {

            final Date now = Calendar.getInstance().getTime();
            Date fromDate = null;

            if (sr.getSchedulePeriod() == ReportSchedulePeriod.DAILY) {
                fromDate = DateTimeUtils.getStartOfYesterday(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.WEEKLY)) {
                fromDate = DateTimeUtils.getStartOfLastFullWeek(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.FORTNIGHTLY)) {
                fromDate = DateTimeUtils.getStartOfLastFullFortnight(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.MONTHLY)) {
                // A configured day of month from 2 to 28 selects the period computed by
                // getLastMonthPeriod. Any other value, 1 for example, falls back to the calendar
                // month before now.
                final int dayOfMonth = getReportManager().getDayOfMonthForMonthlyScheduledReports();
                if (dayOfMonth >= 2 && dayOfMonth <= 28) {
                    fromDate = DateTimeUtils.getLastMonthPeriod(now, dayOfMonth).get0();
                } else {
                    fromDate = DateTimeUtils.getStartOfLastMonth(now);
                }
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.QUARTERLY)) {
                fromDate = DateTimeUtils.getStartOfLastQuarter(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.YEARLY)) {
                fromDate = DateTimeUtils.getStartOfLastYear(now);
            }

            return formatDate(fromDate);
		}

        return null;
    }

    /**
     * Mirrors getFromDate for the end of the same period. The two must choose periods in step, or
     * the confirm text would show a mismatched range.
     */
    @Nullable
    private String getToDate(ScheduledReport sr) {
        ReportDefinition report = getReportDefinitions().getReportDefinition(sr.getReportID());

        if ( sr.hasParam(report.getParamDefinitions(), "from-date") && sr.hasParam(report.getParamDefinitions(), "to-date")) {

            final Date now = Calendar.getInstance().getTime();
            Date toDate = null;

            if (sr.getSchedulePeriod() == ReportSchedulePeriod.DAILY) {
                toDate = DateTimeUtils.getEndOfYesterday(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.WEEKLY)) {
                toDate = DateTimeUtils.getLastSecondOfLastFullWeek(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.FORTNIGHTLY)) {
                toDate = DateTimeUtils.getLastSecondOfLastFullFortnight(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.MONTHLY)) {
                // Uses the same 2 to 28 test as getFromDate, taking the second element of the same
                // period pair.
                final int dayOfMonth = getReportManager().getDayOfMonthForMonthlyScheduledReports();
                if (dayOfMonth >= 2 && dayOfMonth <= 28) {
                    toDate = DateTimeUtils.getLastMonthPeriod(now, dayOfMonth).get1();
                } else {
                    toDate = DateTimeUtils.getLastSecondOfLastMonth(now);
                }
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.QUARTERLY)) {
                toDate = DateTimeUtils.getEndOfLastQuarter(now);
            } else if (sr.getSchedulePeriod().equals(ReportSchedulePeriod.YEARLY)) {
                toDate = DateTimeUtils.getEndOfLastYear(now);
            }

            return formatDate(toDate);
        }

        return null;
    }

    public String getDeleteConfirmJS(){
		return "return confirm(\""+getMessages().getMessage("delete-confirm")+"\");";
	}

	/**
	 * Created on first use. Its labels and options always come from the current report list.
	 */
	public IPropertySelectionModel getReportSelectionModel() {
		if (_reportSelectionModel == null) {
			_reportSelectionModel = new ReportSelectionModel();
		}
		return _reportSelectionModel;
	}

	/**
	 * PDF is always offered. CSV is also offered unless the selected report is the executive
	 * summary, and when no report is selected both appear.
	 */
	public IPropertySelectionModel getReportExportTypeModel() {
		final List<ReportExportType> l = new ArrayList<ReportExportType>(2);
		l.add(ReportExportType.PDF);
        ReportDefinition selectedReport = getSelectedReport();
        if (selectedReport != null) {
		    if (selectedReport.getReportID() != ReportID.EXECUTIVE_SUMMARY) {
			    l.add(ReportExportType.CSV);
		    }
        } else {
            l.add(ReportExportType.CSV);
        }
		_reportExportTypeModel = new LocalizedEnumPropertySelectionModel(l, getLocale());
		return _reportExportTypeModel;
	}

	public IPropertySelectionModel getReportSchedulePeriodModel() {
		if (_reportSchedulePeriodModel == null) {
			_reportSchedulePeriodModel = new LocalizedEnumPropertySelectionModel(
					ReportSchedulePeriod.getEnumList(), getLocale());
		}

		return _reportSchedulePeriodModel;
	}

	/**
	 * Parses the record's stored parameters against its report definition, also passing the
	 * configured day of month for monthly schedules. The stored text is parsed again on every
	 * call.
	 */
	public DataParams getParamsFromScheduledReport(ScheduledReport sr) {
		return sr.parseDataParams(getReportDefinitions().getReportDefinition(sr.getReportID()),
				getReportManager().getDayOfMonthForMonthlyScheduledReports());
	}

	public String formatReportID(ReportID reportID) {
		return getReportDefinitions().getReportDefinition(reportID).getDefaultTitle(getLocale());
	}

	/**
	 * A null report gives an empty string instead of a title.
	 */
	public String formatReportType(ReportDefinition report) {
		if(report != null) {
			return formatReportID(report.getReportID());
		} else {
			return "";
		}
	}

	public String formatReportTitle(ScheduledReport sr) {
		return getReportDefinitions().getReportTitle(sr.getReportID(), sr.getTitle(),
				getParamsFromScheduledReport(sr), getLocale());
	}

	/**
	 * Returns the parameter's label in the page locale, looked up through the report definition.
	 */
	public String formatParamName(ReportID reportID, String paramName) {
		ReportDefinition report = getReportDefinitions().getReportDefinition(reportID);
		ParamDefinition param = ReportUtils.getParam(report.getParamDefinitions(),
				paramName);
		return param.getLabel(getLocale());
	}

	/**
	 * Index 0 holds null with an empty label so that no account type can be chosen. Built-in
	 * account types get the built-in message appended. For example, two enabled types, one of them
	 * built in, give the labels "", "<name> <built-in>" and "<other name>".
	 */
	public IPropertySelectionModel getPersonalAccountTypeModel() {
	    final List<String> multipleAccountLabels = new ArrayList<String>();
	    final List<AccountTypeEnum> enabledPersonalAccountTypes = new ArrayList<AccountTypeEnum>(
	            getUserAccountConfigManager().getEnabledAccountTypes().size()+1);
        // This null values adds a blank value at the start
        enabledPersonalAccountTypes.add(0, null);
        enabledPersonalAccountTypes.addAll(1, getUserAccountConfigManager().getEnabledAccountTypes());

        for (AccountTypeEnum personalAccountType : enabledPersonalAccountTypes) {
            if (personalAccountType == null) {
                multipleAccountLabels.add("");
            } else if (personalAccountType.isBuiltInUserAccount()) {
                multipleAccountLabels.add(getUserAccountConfigManager().getUserAccountName(personalAccountType)+" "+getMessage("built-in"));
            } else {
                multipleAccountLabels.add(getUserAccountConfigManager().getUserAccountName(personalAccountType));
            }
        }

		return new ValueAndLabelSelectionModel(enabledPersonalAccountTypes, multipleAccountLabels);
	}

	public boolean isParamPersonalAccountType(ReportUserParam userParam) {
		return "personal-account-type".equals(userParam.getParam().getName());
	}

	public boolean isMultiplePersonalAccountEnabled() {
		return getConfigManager().getBoolean("multi-personal-accounts.enable");
	}

	public String formatParamDesc(ReportID reportID, String paramName) {
		ReportDefinition report = getReportDefinitions().getReportDefinition(reportID);
		ParamDefinition param = ReportUtils.getParam(report.getParamDefinitions(),
				paramName);
		return param.getDescription(getLocale());
	}

	/**
	 * Picks a display form by the runtime type of the stored value. Booleans become the yes or no
	 * message, dates and doubles use the page's date and balance formats, and a printer list
	 * becomes display names joined by commas. Any other value gives an empty string.
	 */
	public String formatParamValue(ScheduledReport report, String paramName) {
		DataParams dp = getParamsFromScheduledReport(report);
		Object value = dp.getParam(paramName);

		if (value instanceof String) {
			return (String) value;
		} else if(value instanceof Boolean) {
			return ((Boolean) value) ? getMessage("yes") : getMessage("no");
		} else if(value instanceof LocalizedEnum) {
            // Personal account type values are shown by their configured account name instead of
            // their localized enum name.
            if ("personal-account-type".equals(paramName)) {
			    return getUserAccountConfigManager().getUserAccountName((AccountTypeEnum) value);
            } else {
                return ((LocalizedEnum) value).getLocalizedName(getLocale());
            }
		} else if(value instanceof Date) {
			return formatDate((Date) value);
		} else if(value instanceof Double) {
			return formatBalance((Double) value);
		} else if (paramName.equals("printer-list")
				&& value instanceof List) {
			final List<Long> spListIds = (List<Long>) value;
			final List<String> printerNameList = new ArrayList<String>(spListIds.size());

			// Printers that no longer exist are skipped. For example, IDs [3, 9] with 9 missing
			// show only the name of printer 3.
			for (final Long printerId : spListIds) {
				final Printer p = getPrinterManager().getPrinterById(printerId);
				if (p != null) {
					printerNameList.add(p.getDisplayName());
				}
			}
			return StringUtils.join(printerNameList, ", ");
		}

		return "";
	}

	/**
	 * Tests the formatted value, so a stored value that formats to nothing counts as blank.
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

    /**
     * Both delivery checks compare against a single enum constant, so a record with any other
     * method is neither email nor file.
     */
    public boolean isDeliveryMethodEmail(ScheduledReport sr) {
		if(sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.EMAIL) {
			return true;
		}
		return false;
	}

	public boolean isDeliveryMethodFile(ScheduledReport sr) {
		if(sr.getDeliveryMethod() == ReportScheduleDeliveryMethodEnum.WRITE_TO_FILE) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the same comma-and-space join as edit and copy use to fill the recipients field.
	 */
	public String formatRecipients(String[] recipients) {
		return StringUtils.join(recipients, ", ");
	}

    /**
     * Replaces the install base path with "..." wherever it occurs literally in the full location.
     * A blank file name gives an empty string.
     */
    public String shortenLocationForDisplay(ScheduledReport sr) {
        if(StringUtils.isNotBlank(sr.getFileName())) {
            String fullLocation = formatFullLocation(sr);
            String installLocation = getInstallBasePath();

            return fullLocation.replace(installLocation, "...");
        }
        return "";
	}

    /**
     * The install base is the parent of the server home. getCanonicalPath resolves the ".." step.
     * If that fails, the absolute path keeps ".." as written, so the replacement in
     * shortenLocationForDisplay may find no match.
     */
    private String getInstallBasePath() {
        File basePath = new File(ServerConfig.getInstance().getServerHome(), "..");

        try {
            return basePath.getCanonicalPath();
        } catch (Exception e) {
            return basePath.getAbsolutePath();
        }
    }

    /**
     * Joins the scheduled report directory, the platform file separator, the file name, the
     * date-stamp message when stamping is on, and the export type's file extension. A blank file
     * name gives an empty string.
     */
    public String formatFullLocation(ScheduledReport sr) {
		if(StringUtils.isNotBlank(sr.getFileName())) {
		    if (sr.isAppendDateStamp()) {
		      return getScheduledReportLocation()
                 + getFileSeparator() + sr.getFileName()
                 + getMessage("date-stamp") + sr.getExportType().getFileExtension();
            } else {
		      return getScheduledReportLocation()
					  + getFileSeparator() + sr.getFileName()
					  + sr.getExportType().getFileExtension();
            }
		}
		return "";
	}


	public IBasicTableModel getTableModel() {
		return _tableModel;
	}

	/**
	 * In Tapestry's contrib table a leading "!" marks a column that cannot be sorted.
	 */
	public String getTableCols() {
		return "!reportName, reportTitle, !params, reportExportType, reportSchedulePeriod, "
				+ "recipientsLocation, !actions";
	}

	/**
	 * The row count is cached in _scheduledReportCount, where -1 means not yet known. Fetching a
	 * page of rows resets it, so the next getRowCount queries the count again.
	 */
	class ReportScheduleTableModel implements IBasicTableModel {
		private int _scheduledReportCount = -1;

		public int getRowCount() {
			if(_scheduledReportCount < 0) {
				_scheduledReportCount = getReportManager().countScheduledReports();
			}
			return _scheduledReportCount;
		}

		/**
		 * A table with no sort column passes null as the column name. The fetch is filtered by
		 * central reports mode.
		 */
		public Iterator<ScheduledReport> getCurrentPageRows(int nFirst, int nPageSize,
				ITableColumn objSortColumn, boolean bSortOrder) {

			String sortColumn = objSortColumn == null ? null : objSortColumn
					.getColumnName();
			_scheduledReportCount = -1;
			return getReportManager().getScheduledReports(nFirst, nPageSize, sortColumn,
					bSortOrder, isCentralReportsMode()).iterator();
		}
	}

	/**
	 * The option values are list indexes as strings. translateValue maps an index back to its
	 * entry and returns null for separators, headings and group ends, so picking one of those
	 * clears the selection. This relies on the report list being the same at submit as it was at
	 * render.
	 */
	class ReportSelectionModel implements IPropertySelectionModel {
		/**
		 * String entries are shown as they are, and the null entries that end groups get an empty
		 * label.
		 */
		public String getLabel(int index) {
			Object o = getList().get(index);
			if (o instanceof ReportDefinition) {
				return ((ReportDefinition) o).getDefaultTitle(getLocale());
			} else if (o instanceof String) {
				return (String) o;
			} else {
				return "";
			}
		}

		public Object getOption(int index) {
			return getList().get(index);
		}

		public int getOptionCount() {
			return getList().size();
		}

		public String getValue(int index) {
			return String.valueOf(index);
		}

		public Object translateValue(String index) {
			int i = Integer.parseInt(index);
			Object o = getList().get(i);
			if (o instanceof ReportDefinition) {
				return o;
			}
			return null;
		}

		private List<Object> getList() {
			return getReportList();
		}
	}

	private ReportDefinition getReportDef(ReportID reportId) {
		return getReportDefinitions().getReportDefinition(reportId);
	}

	public String getScheduledReportLocation() {
		return ServerConfig.getInstance().getScheduledReportDir();
	}

	/**
	 * Reads the platform separator, so the built location uses backslashes on Windows and slashes
	 * elsewhere.
	 */
	public String getFileSeparator() {
		return (String) System.getProperty("file.separator");
	}

	/**
	 * Each section is a separator, a "- " heading and another separator, followed by groups added
	 * through addReportGroup. The print and net module flags decide which sections and reports
	 * appear. Central reports mode drops some sections entirely, and addReportGroup filters the
	 * rest.
	 */
	public void makeReportList() {
		List<Object> r = new ArrayList<Object>();
		String separator = "----------------------------------------";

		boolean hasPrint = getPaperCutGlobal().hasPrintModule();
		boolean hasNet = getPaperCutGlobal().hasNetModule();

		r.add(separator);
		r.add("- " + getMessage("user-reports"));
		r.add(separator);
		// The user reports section has no module check of its own, and the net summary reports are
		// added under its heading when the net module is present.
		addReportGroup(r, Lists.newArrayList(ReportID.USER_LIST));

		if(hasPrint) {
			List<ReportID> group = Lists.newArrayList();
			group.add(ReportID.EXECUTIVE_SUMMARY);
			group.add(ReportID.PRINT_SUMMARY_BY_USER_SORT_BY_PAGES_TOP_X);
			group.add(ReportID.PRINT_SUMMARY_BY_USER);

			// Don't show this option if multi-personal isn't enabled
			if(getConfigManager().getBoolean("multi-personal-accounts.enable")) {
				group.add(ReportID.USER_BALANCE);
			}

            if (isEnableExternalDeviceIntegration()) {
                group.add(ReportID.PRINT_COPY_SUMMARY_BY_USER);
            }

			group.add(ReportID.PRINT_SUMMARY_BY_DEPARTMENT);
			group.add(ReportID.PRINT_SUMMARY_BY_DEPARTMENT_BY_JOB_TYPE);
			group.add(ReportID.PRINT_SUMMARY_BY_OFFICE);
			group.add(ReportID.PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE);
			group.add(ReportID.PRINT_SUMMARY_BY_USER_BY_JOB_TYPE);
			group.add(ReportID.PRINT_SUMMARY_BY_USER_BY_PRINTER);
			group.add(ReportID.PRINT_LOGS_BY_USER);

            addReportGroup(r, group);

            addReportGroup(r, Lists.newArrayList(ReportID.DELETED_USER_LIST));

            addReportGroup(r, Lists.newArrayList(ReportID.USER_CONFIGURATION));
		}

        if(hasNet) addReportGroup(r, Lists.newArrayList(ReportID.NET_SUMMARY_BY_USER_SORT_BY_COST_TOP_X,
                    ReportID.NET_SUMMARY_BY_USER));

        if(hasPrint) {
			r.add(separator);
			r.add("- " + getMessage("printer-reports"));
			r.add(separator);

			addReportGroup(r, Lists.newArrayList(ReportID.PRINTER_LIST, ReportID.PRINTER_ATTRIBUTES));

			addReportGroup(r,
					Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_PRINTER_SORT_BY_PAGES_TOP_X,
                    ReportID.PRINT_SUMMARY_BY_PRINTER,
                    ReportID.PRINT_SUMMARY_BY_PHYSICAL_PRINTER,
                    ReportID.PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE,
                    ReportID.PRINT_LOGS_BY_PRINTER,
                    ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER,
                    ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE,
                    ReportID.PRINT_SUMMARY_BY_PRINTER_BY_PAPER_AREA));

			List<ReportID> group =  Lists.newArrayList();

			group.add(ReportID.PRINTER_CONFIGURATION);

			// If external device integration display this extra configuration
			// report
			if(isEnableExternalDeviceIntegration()) {
				group.add(ReportID.DEVICE_CONFIGURATION);
                group.add(ReportID.DEVICE_LIST);
			}

			addReportGroup(r, group);
		}

		// The print log reports are left out in central reports mode, as are the internet use,
		// transaction and top-up card sections further down.
		if (!isCentralReportsMode() && hasPrint) {
			r.add(separator);
			r.add("- " + getMessage("print-log-reports"));
			r.add(separator);

			addReportGroup(r,
					Lists.newArrayList(ReportID.PRINT_LOGS_SORT_BY_PAGES_TOP_X,
                    ReportID.PRINT_LOGS,
                    ReportID.PRINT_LOGS_DENIED));
		}

		if(hasPrint) {
			r.add(separator);
			r.add("- " + getMessage("printer-group-reports"));
			r.add(separator);
			addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP,
                ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE,
                ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER));
		}

		if (!isCentralReportsMode() && hasNet) {
			r.add(separator);
			r.add("- " + getMessage("internet-use-reports"));
			r.add(separator);

			addReportGroup(r, Lists.newArrayList(ReportID.NET_SUMMARY_BY_DAY));
		}

		r.add(separator);
		r.add("- " + getMessage("group-reports"));
		r.add(separator);

        addReportGroup(r, Lists.newArrayList(ReportID.GROUP_LIST));
        if(hasPrint) {
            List<ReportID> group =  Lists.newArrayList();
            group.add(ReportID.PRINT_SUMMARY_BY_GROUP);
            if (isEnableExternalDeviceIntegration()) {
                group.add(ReportID.PRINT_COPY_SUMMARY_BY_GROUP);
            }

            group.add(ReportID.PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE);
            group.add(ReportID.PRINT_LOGS_BY_GROUP);
            addReportGroup(r, group);
            addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER, ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE, ReportID.PRINT_LOGS_BY_GROUP_BY_USER));
            addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER, ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE, ReportID.PRINT_LOGS_BY_GROUP_BY_PRINTER));
            addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT));
            addReportGroup(r, Lists.newArrayList(ReportID.GROUP_CONFIGURATION));
        }

        if(hasNet) {
            addReportGroup(r, Lists.newArrayList(ReportID.NET_SUMMARY_BY_GROUP));
        }

        if (getPaperCutGlobal().hasPrintModule()) {
            r.add(separator);
            r.add("- " + getMessage("shared-account-reports"));
            r.add(separator);
            addReportGroup(r, Lists.newArrayList(ReportID.SHARED_ACCOUNT_LIST));

            final List<ReportID> group =  Lists.newArrayList();
            group.add(ReportID.USER_SHARED_ACCOUNT_ACCESS);
            group.add(ReportID.PRINT_SUMMARY_BY_ACCOUNT);
            if (isEnableExternalDeviceIntegration()) {
                group.add(ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT);
            }
            group.add(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE);
            group.add(ReportID.PRINT_LOGS_BY_ACCOUNT);

            addReportGroup(r, group);
            addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER, ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE, ReportID.PRINT_LOGS_BY_ACCOUNT_BY_USER));
            addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER, ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PRINTER_BY_JOB_TYPE, ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PRINTER));
            addReportGroup(r, Lists.newArrayList(ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA));
            addReportGroup(r, Lists.newArrayList(ReportID.ACCOUNT_CONFIGURATION));
        }

        if (getPaperCutGlobal().hasPrintModule()) {
	        r.add(separator);
			r.add("- " + getMessage("invoice-reports"));
			r.add(separator);

			addReportGroup(r, Lists.newArrayList(
                    ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE,
                    ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE,
                    ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE));
		}

        if (!isCentralReportsMode()) {
            r.add(separator);
            r.add("- " + getMessage("transaction-reports"));
            r.add(separator);

            addReportGroup(r, Lists.newArrayList(
                    ReportID.TRANSACTION_LOGS,
                    ReportID.TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE,
                    ReportID.GROUP_USER_TRANSACTION_SUMMARY_BY_TRANSACTION_TYPE));

            if (isEnableExternalDeviceIntegration()) {
                addReportGroup(r, Lists.newArrayList(ReportID.DEVICE_CASH_RECONCILIATION_SUMMARY));
            }

            if (isWebCashierEnabled()) {
                addReportGroup(r, Lists.newArrayList(ReportID.WEB_CASHIER_TRANSACTION_LOGS,
                        ReportID.WEB_CASHIER_PURCHASES_DETAILS,
                        ReportID.WEB_CASHIER_ITEM_SUMMARY));
            }

        }

        if (getPaperCutGlobal().hasPrintModule()) {
            r.add(separator);
            r.add("- " + getMessage("environmental-impact-reports"));
            r.add(separator);
            addReportGroup(r, Lists.newArrayList(
                    ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY,
                    ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_GREEN,
                    ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING,
                    ReportID.PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY,
                    ReportID.DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY,
                    ReportID.OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY,
                    ReportID.GROUP_ENVIRONMENTAL_IMPACT_SUMMARY,
                    ReportID.HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY));
        }

        if(getPaperCutGlobal().hasPrintModule()) {
			r.add(separator);
			r.add("- " + getMessage("ratio-reports"));
			r.add(separator);

			addReportGroup(r, Lists.newArrayList(ReportID.PRINT_RATIOS_BY_ACCOUNT, ReportID.PRINT_RATIOS_BY_GROUP, ReportID.PRINT_RATIOS_BY_PRINTER));
		}

        if(!isCentralReportsMode()) {
            r.add(separator);
            // This heading comes from ApplicationInfo's top-up card name rather than from a page
            // message.
            r.add("- " + ApplicationInfo.getInstance().getTopupCardName());
            r.add(separator);
            addReportGroup(r, Lists.newArrayList(ReportID.TOP_UP_CARD_LIST));
        }

        // Custom reports are listed only when the custom reports tab is visible, using the IDs
        // from getCustomReportIds.
        if(isCustomReportsTabVisible()) {
            r.add(separator);
            r.add("- " + getMessage("custom-reports"));
            r.add(separator);

            addReportGroup(r, getCustomReportIds());
        }

        setReportList(r);
    }

    /**
     * In central reports mode only definitions marked as central-reports capable are added.
     * Outside it every report is added.
     */
    protected boolean reportShouldBeAdded(ReportID reportId) {
        ReportDefinition def = getReportDef(reportId);

        boolean add = true;
        if (isCentralReportsMode() && !def.isCentralReportsCapable()) {
            add = false;
        }
        return add;
    }

    /**
     * A null is appended only if at least one report was added. For example, when central mode
     * filters out all three reports of a group, neither the reports nor an empty group end appear.
     */
    protected void addReportGroup(List<Object> list, List<ReportID> reportIds) {
        boolean added = false;

        for(ReportID reportId : reportIds) {
            if(reportShouldBeAdded(reportId)) {
                list.add(getReportDef(reportId));
                added = true;
            }
        }

        if(added) {
            list.add(null);
        }
    }

    /**
     * Reads the comma-separated IDs from the reports.custom-ids setting. An ID is kept only if it
     * equals the one custom report ID compared below and passes the central-mode filter. All other
     * IDs are ignored, and an empty list results when the tab is hidden.
     */
    protected List<ReportID> getCustomReportIds() {
        final List<ReportID> reportIds = Lists.newArrayList();

        if(isCustomReportsTabVisible()) {
            String customReportIds = getConfigManager().getString("reports.custom-ids");
            String[] reportIDs = customReportIds.split(",");
            for(String s : reportIDs) {
                ReportID reportId = ReportID.getEnum(s);
                if(reportId == ReportID.CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS && reportShouldBeAdded(reportId)) {
                    reportIds.add(reportId);
                }
            }
        }

        return reportIds;
    }
}
