/*
 * Tapestry page that collects the user-entered parameters for one report and then runs it. Another
 * page calls collectParams to store the report ID, DataParams, title and export type, and to
 * activate this page. pageBeginRender then builds the export-type choices and the list of
 * ReportUserParam rows to show, filtered by configuration. On submit, formSubmit copies the row
 * values and the separate date, period and printer fields back into the shared DataParams and
 * hands it to ReportService, or returns to the calling page on cancel. The remaining
 * selection-model getters and isParam predicates let the form pick an input control for each
 * parameter.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.ReportPeriodComparisonEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportUserParam;
import biz.brarorex.pcng.reports.ReportUtils;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.services.ReportService;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class ReportParams extends BasePaperCutPage implements PageRenderListener {

    /**
     * Choices for the export format; rebuilt on every render by pageBeginRender and null before
     * the first render.
     */
    private IPropertySelectionModel _exportTypeModel = null;

    /**
     * Abstract property accessors; the page framework generates their storage, so this state lives
     * in page properties rather than in fields.
     */
    public abstract void setReportID (ReportID reportID);

    public abstract ReportID getReportID ();

    public abstract DataParams getDataParams ();

    public abstract void setDataParams (DataParams params);

    public abstract List<ReportUserParam> getUserParams ();

    public abstract void setUserParams (List<ReportUserParam> params);

    public abstract void setTitleOverride (String title);

    public abstract String getTitleOverride ();

    public abstract void setExportType (ReportExportType type);

    public abstract ReportExportType getExportType ();

    public abstract String getSelectedButton ();

    public abstract void setFromPageName (String fromPage);

    public abstract String getFromPageName ();

    public abstract ReportDefinitions getReportDefinitions ();

    public abstract void setPrinterList(List<SelectablePrinterList.SelectablePrinter> list);

    public abstract List<SelectablePrinterList.SelectablePrinter> getPrinterList();

    /**
     * Sets/accesses the from/to dates and times.
     */
    public abstract Date getFromDate();

    public abstract void setFromDate(Date fromDate);

    public abstract Date getFromTime();

    public abstract void setFromTime(Date fromTime);

    public abstract Date getToDate();

    public abstract void setToDate(Date toDate);

    public abstract Date getToTime();

    public abstract void setToTime(Date toTime);

    /**
     * Period 1 and 2 from and to dates.
     */
    public abstract Date getPeriod1FromDate();

    public abstract void setPeriod1FromDate(Date date);

    public abstract Date getPeriod1ToDate();

    public abstract void setPeriod1ToDate(Date date);

    public abstract Date getPeriod2FromDate();

    public abstract void setPeriod2FromDate(Date date);

    public abstract Date getPeriod2ToDate();

    public abstract void setPeriod2ToDate(Date date);

    /**
     * Sets/accesses the flag for "Select all printers".
     * @param selectAllPrinters
     *            true if the radio box is selected, false otherwise.
     */
    public abstract void setSelectAllPrinters(boolean selectAllPrinters);

    public abstract boolean isSelectAllPrinters();

    /**
     * Sets/accesses the flag for "Select printers".
     * @param selectSomePrinters
     *            true if the radio box is selected, false otherwise.
     */
    public abstract void setSelectSomePrinters(boolean selectSomePrinters);

    public abstract boolean isSelectSomePrinters();

    public abstract GroupManager getGroupManager();

    public abstract UserAccountConfigManager getUserAccountConfigManager();

    /**
     * Runs before each render. The executive summary report may only be exported as PDF, while
     * every other report offers all ReportExportType values. An empty printer list is created when
     * none is set, so formSubmit can iterate it without a null check. The user parameter rows are
     * then rebuilt from the current DataParams.
     */
    public void pageBeginRender(final PageEvent e) {
        if (getReportID() == ReportID.EXECUTIVE_SUMMARY) {
            List<ReportExportType> exportType = new ArrayList<ReportExportType>();
            exportType.add(ReportExportType.PDF);
            _exportTypeModel = new LocalizedEnumPropertySelectionModel(exportType, getLocale());
        } else {
            _exportTypeModel = new LocalizedEnumPropertySelectionModel(ReportExportType.getEnumList(), getLocale());
        }

        if (getPrinterList() == null) {
            setPrinterList(new ArrayList<SelectablePrinterList.SelectablePrinter>());
        }

        buildUserParams();
    }

    /**
     * Builds one row per user-entered parameter of the current report, each seeded with its
     * current DataParams value. With integration and multiple accounts both off, the definitions
     * from-date, job-type and personal-account-type yield only from-date.
     */
    private void buildUserParams() {
        List<ReportUserParam> userParams = new ArrayList<ReportUserParam>();
        for (ParamDefinition pd : ReportUtils.getUserEnteredParams(getReportDefinition().getParamDefinitions())) {
            Object value = getDataParams().getParam(pd.getName());
            ReportUserParam rup = new ReportUserParam(pd, value);

            // A payment-method row is kept only when at least one web-cashier payment method is
            // configured.
            if (isParamPaymentMethod(rup)) {
                if (getPaymentMethods().size() > 0) {
                    userParams.add(rup);
                }
            } else if (isMultiplePersonalAccountEnabled() || ! isParamPersonalAccountType(rup)) {
                // Job-type rows, both plain and all, appear only when external device integration
                // is enabled.
                if (isEnableExternalDeviceIntegration()) {
                    userParams.add(rup);
                } else {
                    if (!isParamJobType(rup) && !isParamJobTypeAll(rup)) {
                        userParams.add(rup);
                    }
                }
                // Pre-fills the separate from/to date fields from the stored values, so the form
                // shows the existing range; the time fields are not set here.
                if (getDataParams().paramExists(pd.getName())) {
                    if (isParamFromDate(rup)) {
                        setFromDate(rup.getDateValue());
                    } else if (isParamToDate(rup)) {
                        setToDate(rup.getDateValue());
                    }
                }
            }
        }
        // formSubmit reads these rows back to write the edited values into DataParams.
        setUserParams(userParams);
    }

    public IPropertySelectionModel getExportTypeModel() {
        return _exportTypeModel;
    }

    public ReportDefinition getReportDefinition() {
        return getReportDefinitions().getReportDefinition(getReportID());
    }

    /**
     * A non-blank override always wins; otherwise ReportDefinitions builds the title from the
     * report ID, parameters and locale.
     */
    public String getReportTitle() {
        if (StringUtils.isNotBlank(getTitleOverride())) {
            return getTitleOverride();
        }
        return getReportDefinitions().getReportTitle(getReportID(), getTitleOverride(), getDataParams(), getLocale());
    }

    /**
     * Stores the title as the override, so it takes precedence in getReportTitle.
     */
    public void setReportTitle(final String reportTitle) {
        setTitleOverride(reportTitle);
    }

    /**
     * Entry point used by another page. It must run before this page renders, because
     * pageBeginRender and getReportDefinition depend on the report ID and DataParams set here. The
     * caller's page name is kept for the cancel button and the breadcrumb.
     */
    public void collectParams(final IRequestCycle cycle, final ReportID repID, final DataParams dataParams,
            final String titleOverride, final ReportExportType exportType) {
        setReportID(repID);
        setDataParams(dataParams);
        setTitleOverride(titleOverride);
        setExportType(exportType);
        setFromPageName(cycle.getPage().getPageName());
        cycle.activate(this); // Go to the Params page.
    }

    /**
     * Acts only on the "run" and "cancel" buttons; any other value leaves the page as it is.
     */
    public void formSubmit(final IRequestCycle cycle) {
        if ("run".equals(getSelectedButton())) {
            String userName = ((Visit) getVisit()).getUserName();
            DataParams dataParams = getDataParams();

            // Stops at the first validation error and shows it before any value is copied into
            // DataParams.
            ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
            if (delegate.getHasErrors()) {
                addErrorMessage((delegate.getFirstError()).toString());
                return;
            }

            // Writes each row's edited value back by parameter name. getDataParams returns the
            // same object as dataParams, so the checks below see these values.
            for (ReportUserParam userParam : getUserParams()) {
                dataParams.setParam(userParam.getParam().getName(), userParam.getValue());
            }
            // Only a true no-activity flag is kept; a false value is removed from the map
            // altogether.
            if (getDataParams().paramExists("show-only-users-with-no-activity")) {
                if (!getDataParams().getBoolean("show-only-users-with-no-activity")) {
                    getDataParams().getMap().remove("show-only-users-with-no-activity");
                }
            }

            // Truncates the chosen day to its start and then applies the optional time field. A
            // null date is stored as null.
            if (getDataParams().paramExists("from-date")) {
                Date fromDate = getFromDate();
                if (fromDate != null) {
                    fromDate = DateTimeUtils.truncateTime(getFromDate());
                    Date fromTime = getFromTime();
                    if (fromTime != null) {
                        fromDate = DateTimeUtils.addTimeToDate(fromDate, fromTime);
                    }
                }
                dataParams.setFromDate(fromDate);
            }

            // Without a time entry the end date is the last second of the chosen day, so that
            // whole day is included.
            if (getDataParams().paramExists("to-date")) {
                Date toDate = getToDate();
                if (toDate != null) {
                    toDate = DateTimeUtils.getLastSecondOfDay(getToDate());
                    Date toTime = getToTime();
                    if (toTime != null) {
                        toDate = DateTimeUtils.addTimeToDate(toDate, toTime);
                    }
                }
                dataParams.setToDate(toDate);
            }

            // A period comparison needs all four period dates; if any is missing an error is shown
            // and the report does not run.
            if (getDataParams().paramExists("period-1-to-date")) {
                // check form validation of period dates
                if (getPeriod1FromDate() == null
                        || getPeriod1ToDate() == null
                        || getPeriod2FromDate() == null
                        || getPeriod2ToDate() == null) {
                    addErrorMessage(getMessages().getMessage("period-not-correct"));
                    return;
                }
                dataParams.setParamPeriodOneFromDate(getPeriod1FromDate());
                dataParams.setParamPeriodOneToDate(getPeriod1ToDate());
                dataParams.setParamPeriodTwoFromDate(getPeriod2FromDate());
                dataParams.setParamPeriodTwoToDate(getPeriod2ToDate());
            }

            // A list of printer IDs is stored only when "select printers" is chosen and at least
            // one printer is ticked. For example, ticking printers 3 and 7 stores [3, 7]. In every
            // other case the parameter is set to null.
            if (getDataParams().paramExists("printer-list")) {
                if (isSelectSomePrinters()) {
                    // user wants to honor their selections as default
                    List<Long> selectedPrinterIds = new ArrayList<Long>(getPrinterList().size());
                    for (SelectablePrinterList.SelectablePrinter p : getPrinterList()) {
                        if (p.isSelected()) {
                            selectedPrinterIds.add(Long.valueOf(p.getId()));
                        }
                    }
                    if (!selectedPrinterIds.isEmpty()) {
                        dataParams.setParam("printer-list", selectedPrinterIds);
                    } else {
                        dataParams.setParam("printer-list", null);
                    }
                } else {
                    // all printers friendly default
                    dataParams.setParam("printer-list", null);
                }
            }

            if (getDataParams().paramExists("payment-method")) {
                List<String> paymentMethods = getPaymentMethods();
                if (paymentMethods.isEmpty()) {
                    dataParams.setParam("payment-method", paymentMethods);
                }
            }

            // Sessions that logged in through central reports run the report in centralized mode.
            boolean centralized = getPaperCutVisit().getLoginType() == LoginType.CentralReports;
            ReportService.redirectAndRunReport(getReportID(), dataParams,
                    getTitleOverride(), getExportType(), getLocale(), userName, centralized, cycle);

        } else if ("cancel".equals(getSelectedButton())) {
            // Returns to the page recorded by collectParams.
            cycle.activate(getFromPageName());
        }
    }

    /**
     * The breadcrumb holds only the page that opened this one.
     */
    public List<String> getPageCrumbs() {
        List<String> l = new ArrayList<String>(1);
        l.add(getFromPageName());
        return l;
    }

    /**
     * Each isParam predicate compares the parameter definition's name with a fixed key, so the
     * form can choose a control for that row.
     */
    public boolean isParamTransactionType(ReportUserParam userParam) {
        return "transaction-type".equals(userParam.getParam().getName());
    }

    /**
     * Copies the enum list and then removes types whose feature is absent: PRINT without the print
     * module, NET without the net module, and ESCROW and VALUE_LOADER without external device
     * integration.
     */
    public IPropertySelectionModel getTransactionTypeModel() {
        List<AccountTransactionType> types = new ArrayList<AccountTransactionType>(AccountTransactionType.getEnumList());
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

    public boolean isParamJobType(ReportUserParam userParam) {
        return "job-type".equals(userParam.getParam().getName());
    }

    public boolean isParamJobTypeAll(ReportUserParam userParam) {
        return "job-type-all".equals(userParam.getParam().getName());
    }

    /**
     * Only print and copy are offered as job types.
     */
    public IPropertySelectionModel getJobTypeModel() {
        List<PrintJobType> types = new Vector<PrintJobType>();
        types.add(PrintJobType.PRINT);
        types.add(PrintJobType.COPY);
        return new LocalizedEnumPropertySelectionModel(types, getLocale(), true);
    }

    /**
     * Gives one label per group, in getAllGroups order. The all-users group gets an empty label,
     * which appears as the blank choice. The other labels are display names in the page locale, so
     * the value selected is that display name string.
     */
    public IPropertySelectionModel getGroupListModel() {
        List<Group> groupList = getGroupManager().getAllGroups();
        String[] groups = new String[groupList.size()];
        int i = 0;
        for (Group group : groupList) {
            if (group.isAllUsersGroup()) {
                groups[i++] = "";
            } else {
                groups[i++] = group.getDisplayName(getPage().getLocale());
            }
        }
        IPropertySelectionModel model = new StringPropertySelectionModel(groups);
        return model;
    }

    /**
     * Returns true if integration with external device is enabled, false otherwise.
     * @return true if integration with external device is enabled, false otherwise.
     */
    public boolean isEnableExternalDeviceIntegration() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    /**
     * Returns true if multiple personal accounts is enabled, false otherwise.
     * @return true if multiple personal accounts is enabled, false otherwise.
     */
    public boolean isMultiplePersonalAccountEnabled() {
        return getConfigManager().getBoolean("multi-personal-accounts.enable");
    }

    public boolean isParamFromDate(ReportUserParam userParam) {
        return "from-date".equals(userParam.getParam().getName());
    }

    public boolean isParamToDate(ReportUserParam userParam) {
        return "to-date".equals(userParam.getParam().getName());
    }

    public boolean isParamMinBalance(ReportUserParam userParam) {
        return "min-balance".equals(userParam.getParam().getName());
    }

    public boolean isParamMaxBalance(ReportUserParam userParam) {
        return "max-balance".equals(userParam.getParam().getName());
    }

    public boolean isParamPaymentMethod(ReportUserParam userParam) {
        return "payment-method".equals(userParam.getParam().getName());
    }

    /**
     * Puts an empty entry first so the first option is blank. For example, the configured methods
     * "Cash,Card" give the options "", "Cash" and "Card".
     */
    public IPropertySelectionModel getPaymentMethodModel() {
        List<String> paymentMethods = getPaymentMethods();
        paymentMethods.add(0, "");
        String[] paymentMethodsArray = paymentMethods.toArray(new String[paymentMethods.size()]);
        return new StringPropertySelectionModel(paymentMethodsArray);
    }

    /**
     * Values and labels are parallel lists. Index 0 is null with an empty label and stands for any
     * account; it is followed by each enabled type. Built-in accounts get the localized "built-in"
     * suffix on their label.
     */
    public IPropertySelectionModel getPersonalAccountTypeModel() {
        List<String> multipleAccountLabels = new ArrayList<String>();

        List<AccountTypeEnum> enabledPersonalAccountTypes = new ArrayList<AccountTypeEnum>(getUserAccountConfigManager().getEnabledAccountTypes().size() + 1);
        enabledPersonalAccountTypes.add(0, null); // "Any User Account"
        enabledPersonalAccountTypes.addAll(1, getUserAccountConfigManager().getEnabledAccountTypes());

        for (AccountTypeEnum personalAccountType : enabledPersonalAccountTypes) {
            if (personalAccountType == null) {
                multipleAccountLabels.add("");
            } else if (personalAccountType.isBuiltInUserAccount()) {
                multipleAccountLabels.add(getUserAccountConfigManager().getUserAccountName(personalAccountType) + " " + getMessage("built-in"));
            } else { // non-built-in account
                multipleAccountLabels.add(getUserAccountConfigManager().getUserAccountName(personalAccountType));
            }
        }

        return new ValueAndLabelSelectionModel(enabledPersonalAccountTypes, multipleAccountLabels);
    }

    public boolean isParamPersonalAccountType(ReportUserParam userParam) {
        return "personal-account-type".equals(userParam.getParam().getName());
    }

    /**
     * Splits the config value on commas and trims each entry, so " Cash , Card" gives [Cash,
     * Card]. A blank or unset value gives an empty list.
     */
    private List<String> getPaymentMethods() {
        String s = getConfigManager().getString("web-cashier.payment-methods");
        if (StringUtils.isBlank(s)) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(StringUtils.stripAll(s.split(",")));
    }

    /**
     * Index 0 is null with an empty label as the blank choice, followed by every paper size with
     * its display name.
     */
    public IPropertySelectionModel getPaperSizeModel() {
        List<PaperSizeEnum> paperSizes = new ArrayList<PaperSizeEnum>(PaperSizeEnum.getEnumList().size() + 1);

        paperSizes.add(0, null);
        paperSizes.addAll(1, PaperSizeEnum.getEnumList());

        List<String> paperSizeLables = new ArrayList<String>(paperSizes.size());
        for (PaperSizeEnum paperSizeEnum : paperSizes) {
            if (paperSizeEnum == null) {
                paperSizeLables.add("");
            } else {
                paperSizeLables.add(paperSizeEnum.getDisplayName());
            }
        }

        return new ValueAndLabelSelectionModel(paperSizes, paperSizeLables);

    }

    /**
     * Get default minimum date for filter
     * @return Date
     */
    public Date getDefaultFilterMinDatePeriod1() {
        // Default for period 1 is the ReportPeriodComparisonEnum last-year-last-month range, while
        // period 2 defaults to the last-month range.
        return ReportPeriodComparisonEnum.getLastYearLastMonthStart();
    }

    /**
     * Get default maximum date for filter
     * @return Date
     */
    public Date getDefaultFilterMaxDatePeriod1() {
        return ReportPeriodComparisonEnum.getLastYearLastMonthEnd();
    }

    /**
     * Get default minimum date for filter
     * @return Date
     */
    public Date getDefaultFilterMinDatePeriod2() {
        return ReportPeriodComparisonEnum.getLastMonthStart();
    }

    /**
     * Get default maximum date for filter
     * @return Date
     */
    public Date getDefaultFilterMaxDatePeriod2() {
        return ReportPeriodComparisonEnum.getLastMonthEnd();
    }

    /**
     * Check for paper size filter
     */
    public boolean isParamPaperSize(ReportUserParam userParam) {
        return "paper-size".equals(userParam.getParam().getName());
    }

    /**
     * Check whether the report user parameter is the group name
     */
    public boolean isParamGroupType(ReportUserParam userParam) {
        return "group-name".equals(userParam.getParam().getName());
    }

    /**
     * Check if period type report params exist
     */
    public boolean isParamPeriodTypeExists() {
        // The presence of period-1-to-date marks a period comparison report; formSubmit checks the
        // same key.
        return getDataParams().paramExists("period-1-to-date");
    }

    /**
     * Check whether the report user parameter is one of the period dates
     */
    public boolean isParamPeriodType(ReportUserParam userParam) {
        // Matches any one of the four period date keys.
        return "period-1-from-date".equals(userParam.getParam().getName())
                || "period-2-to-date".equals(userParam.getParam().getName())
                || "period-1-to-date".equals(userParam.getParam().getName())
                || "period-2-from-date".equals(userParam.getParam().getName());
    }

    public boolean isParamPrinterList(ReportUserParam userParam) {
        return "printer-list".equals(userParam.getParam().getName());
    }

    /**
     * True when the data type is LocalizedEnum or any subtype of it.
     */
    public boolean isParamLocalizedEnum(ReportUserParam userParam) {
        Class<? extends Object> paramClass = userParam.getParam().getDataType();
        return LocalizedEnum.class.isAssignableFrom(paramClass);
    }

    /**
     * Gets the choices by calling the data type's getEnumList through reflection with a null
     * target, so the method must be static and declared on that class itself. getDeclaredMethod
     * does not search superclasses. Whether the parameter is optional is passed on to the model.
     * Any reflection or cast failure is rethrown as an IllegalArgumentException naming the
     * parameter.
     */
    public IPropertySelectionModel getLocalizedEnumModel(ReportUserParam userParam) {
        Class<? extends Object> paramClass = userParam.getParam().getDataType();
        if (LocalizedEnum.class.isAssignableFrom(paramClass)) {
            try {
                Method m = paramClass.getDeclaredMethod("getEnumList");
                if (m == null)
                    throw new IllegalArgumentException("No getEnumList() method on class: " + paramClass);
                List<? extends LocalizedEnum> l = (List<? extends LocalizedEnum>) m.invoke(null);
                return new LocalizedEnumPropertySelectionModel(l, getLocale(), userParam.getParam().isOptional());

            } catch (Exception e) {
                throw new IllegalArgumentException("Problem getting enum list for: " + userParam);
            }
        } else {
            throw new IllegalArgumentException("This report param is not a LocalizedEnum: " + paramClass);
        }
    }

}
