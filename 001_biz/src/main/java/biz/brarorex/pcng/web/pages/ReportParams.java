/*
 * Collects the user-entered parameters for a report, then runs the report or returns to the page
 * that asked for it. Another page calls collectParams to store the report ID, the DataParams, the
 * title and the export type, and then activates this page. pageBeginRender builds the export type
 * choices and makes sure the printer list exists. It then turns the report definition's
 * user-entered parameters into the form fields and seeds the date fields. On "run", formSubmit
 * copies the field values, dates, periods, printers and job types back into the DataParams and
 * hands them to ReportService. Page state lives in the abstract property accessors.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ReportPeriodComparisonEnum;
import biz.brarorex.pcng.domain.access.AccessRightList;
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
import com.papercut.server.lang.PrintJobType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class ReportParams extends ReportsBase implements PageRenderListener {

    /**
     * Rebuilt on every pageBeginRender, so it always matches the current report ID.
     */
    private IPropertySelectionModel _exportTypeModel;

    public abstract void setReportID(ReportID reportID);

    public abstract ReportID getReportID();

    public abstract DataParams getDataParams();

    public abstract void setDataParams(DataParams p);

    public abstract List<ReportUserParam> getUserParams();

    public abstract void setUserParams(List<ReportUserParam> l);

    public abstract List<PrintJobType> getJobTypes();

    public abstract void setJobTypes(List<PrintJobType> l);

    public abstract void setTitleOverride(String s);

    public abstract String getTitleOverride();

    public abstract void setExportType(ReportExportType e);

    public abstract ReportExportType getExportType();

    public abstract String getSelectedButton();

    public abstract void setFromPageName(String s);

    public abstract String getFromPageName();

    public abstract ReportDefinitions getReportDefinitions();

    public abstract void setPrinterList(List<SelectablePrinterList.SelectablePrinter> l);

    public abstract List<SelectablePrinterList.SelectablePrinter> getPrinterList();

    public abstract Date getFromDate();

    public abstract void setFromDate(Date d);

    public abstract Date getFromTime();

    public abstract void setFromTime(Date d);

    public abstract Date getToDate();

    public abstract void setToDate(Date d);

    public abstract Date getToTime();

    public abstract void setToTime(Date d);

    public abstract Date getPeriod1FromDate();

    public abstract void setPeriod1FromDate(Date d);

    public abstract Date getPeriod1ToDate();

    public abstract void setPeriod1ToDate(Date d);

    public abstract Date getPeriod2FromDate();

    public abstract void setPeriod2FromDate(Date d);

    public abstract Date getPeriod2ToDate();

    public abstract void setPeriod2ToDate(Date d);

    public abstract void setSelectAllPrinters(boolean selectAllPrinters);

    public abstract boolean isSelectAllPrinters();

    public abstract void setSelectSomePrinters(boolean selectSomePrinters);

    public abstract boolean isSelectSomePrinters();

    @Override
    public AccessRightList getPageAccessRights() {
        return null;
    }

    public abstract GroupManager getGroupManager();

    public abstract UserAccountConfigManager getUserAccountConfigManager();

    @Override
    public void pageBeginRender(PageEvent event) {

        // The executive summary report is offered only as PDF; every other report gets the full
        // ReportExportType list.
        if (getReportID() == ReportID.EXECUTIVE_SUMMARY) {
            List<ReportExportType> exportType = new ArrayList<>();
            exportType.add(ReportExportType.PDF);
            _exportTypeModel = new LocalizedEnumPropertySelectionModel(exportType, getLocale());
        } else {
            _exportTypeModel = new LocalizedEnumPropertySelectionModel(ReportExportType.getEnumList(), getLocale());
        }

        // getSelectedPrinterIds streams this list, so it must never be null when the form is
        // submitted.
        if (getPrinterList() == null) {
            // Initialise printer list
            setPrinterList(new ArrayList<>());
        }

        buildUserParams();
    }

    /**
     * Wraps each user-entered ParamDefinition with its current value from DataParams. A payment
     * method param is kept only if payment methods are configured, and it never seeds a date
     * field. A personal account type param is dropped unless multiple personal accounts are
     * enabled. Job type params are dropped unless external device integration is on. Any param
     * that passes the personal account check, and exists in DataParams, can seed the from, to or
     * period date fields, even when its job type form field was dropped.
     */
    private void buildUserParams() {
        List<ReportUserParam> userParams = new ArrayList<>();

        List<ParamDefinition> params = ReportUtils.getUserEnteredParams(getReportDefinition().getParamDefinitions());

        for (ParamDefinition pd : params) {
            Object value = getDataParams().getParam(pd.getName());

            ReportUserParam rup = new ReportUserParam(pd, value);

            if (isParamPaymentMethod(rup)) {
                // Exclude from params if no payment methods are configured
                if (!getPaymentMethods().isEmpty()) {
                    userParams.add(rup);
                }
            } else if (isMultiplePersonalAccountEnabled() || !isParamPersonalAccountType(rup)) {
                // With external device integration on, every param reaching this branch is shown,
                // the job type params included.
                if (isEnableExternalDeviceIntegration()) {
                    userParams.add(rup);
                } else if (!(isParamJobType(rup) || isParamJobTypeAll(rup))) {
                    userParams.add(rup);
                }

                // Only params already present in DataParams seed the date fields; the others keep
                // whatever dates the page holds.
                if (getDataParams().paramExists(pd.getName())) {
                    if (isParamFromDate(rup)) {
                        setFromDate(rup.getDateValue());
                    } else if (isParamToDate(rup)) {
                        setToDate(rup.getDateValue());
                    } else if (isParamPeriodType(rup)) {
                        setPeriodDate(pd.getName(), rup.getDateValue());
                    }
                }
            }
        }

        setUserParams(userParams);
    }

    /**
     * Seeds one of the four period fields; a period date the caller did not give starts at its
     * default.
     */
    private void setPeriodDate(String name, @Nullable Date value) {
        // Matches the exact param name. Any name other than the first three is treated as the
        // period 2 end date. The default supplier runs only when the value is null.
        switch (name) {
            case "period-1-from-date" -> setPeriod1FromDate(Objects.requireNonNullElseGet(value, this::getDefaultFilterMinDatePeriod1));
            case "period-1-to-date" -> setPeriod1ToDate(Objects.requireNonNullElseGet(value, this::getDefaultFilterMaxDatePeriod1));
            case "period-2-from-date" -> setPeriod2FromDate(Objects.requireNonNullElseGet(value, this::getDefaultFilterMinDatePeriod2));
            default -> setPeriod2ToDate(Objects.requireNonNullElseGet(value, this::getDefaultFilterMaxDatePeriod2));
        }
    }

    public IPropertySelectionModel getExportTypeModel() {
        return _exportTypeModel;
    }

    public ReportDefinition getReportDefinition() {
        return getReportDefinitions().getReportDefinition(getReportID());
    }

    public String getReportTitle() {
        // A non-blank override wins. Otherwise the report definitions build the title from the
        // report ID, the data params and the locale, and they still receive the blank or null
        // override.
        if (StringUtils.isNotBlank(getTitleOverride())) {
            return getTitleOverride();
        }

        return getReportDefinitions().getReportTitle(getReportID(), getTitleOverride(), getDataParams(), getLocale());
    }

    public void setReportTitle(String s) {
        setTitleOverride(s);
    }

    /**
     * Entry point for other pages. It records the caller's page name, which cancel and the crumbs
     * use later, and then activates this page, which runs pageBeginRender with the new report ID.
     */
    public void collectParams(IRequestCycle cycle, ReportID repID, DataParams dataParams, String titleOverride, ReportExportType exportType) {
        setReportID(repID);
        setDataParams(dataParams);
        setTitleOverride(titleOverride);
        setExportType(exportType);
        setFromPageName(cycle.getPage().getPageName());

        cycle.activate(this);
    }

    public void formSubmit(IRequestCycle cycle) {
        // Only the "run" and "cancel" buttons act; any other selected button value leaves the page
        // as it is.
        if ("run".equals(getSelectedButton())) {
            // Run report
            String userName = ((Visit) getVisit()).getUserName();

            DataParams dataParams = getDataParams();

            // If validation failed, only the first error is shown and nothing is written back or
            // run.
            ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }

            // Set captured user Parameter values
            for (ReportUserParam userParam : getUserParams()) {
                // Every shown field value is written back under its definition's name before the
                // special cases below adjust the DataParams.
                dataParams.setParam(userParam.getParam().getName(), userParam.getValue());
            }

            if (getDataParams().paramExists("show-only-users-with-no-activity")) {
                // A false value is removed rather than kept, so this param is present afterwards
                // only when it is true.
                if (getDataParams().getBoolean("show-only-users-with-no-activity") == false) {
                    getDataParams().getMap().remove("show-only-users-with-no-activity");
                }
            }

            // Set date/time ranges
            if (getDataParams().paramExists("from-date")) {
                Date fromDate = getFromDate();

                if (fromDate != null) {
                    // The time part of the chosen date is cut first, and the separate from time is
                    // added only when one was entered. A null from date is passed on as null.
                    fromDate = DateTimeUtils.truncateTime(getFromDate());
                    Date fromTime = getFromTime();
                    if (fromTime != null) {
                        fromDate = DateTimeUtils.addTimeToDate(fromDate, fromTime);
                    }
                }
                dataParams.setFromDate(fromDate);
            }

            if (getDataParams().paramExists("to-date")) {
                Date toDate = getToDate();
                if (toDate != null) {
                    // The to date is first moved to the last second of its day, and a separate to
                    // time is added on top only when one was entered.
                    toDate = DateTimeUtils.getLastSecondOfDay(getToDate());
                    Date toTime = getToTime();
                    if (toTime != null) {
                        toDate = DateTimeUtils.addTimeToDate(toDate, toTime);
                    }
                }

                dataParams.setToDate(toDate);
            }

            if (getDataParams().paramExists("period-1-to-date")) {
                // The presence of period-1-to-date marks a period comparison report. All four
                // period dates are then required, and if any is missing the run stops with an
                // error.
                if (getPeriod1FromDate() == null || getPeriod1ToDate() == null || getPeriod2FromDate() == null || getPeriod2ToDate() == null) {
                    addErrorMessage(getMessages().getMessage("period-not-correct"));
                    return;
                }

                dataParams.setParamPeriodOneFromDate(getPeriod1FromDate());
                dataParams.setParamPeriodOneToDate(getPeriod1ToDate());
                dataParams.setParamPeriodTwoFromDate(getPeriod2FromDate());
                dataParams.setParamPeriodTwoToDate(getPeriod2ToDate());
            }

            if (getDataParams().paramExists("printer-list")) {
                // Only a "some printers" choice with at least one ticked printer stores IDs. Both
                // "all printers" and "some" with nothing ticked store null. For example, ticking
                // printers 4 and 9 stores [4, 9].
                if (isSelectSomePrinters()) {
                    List<Long> selectedPrinterIds = getSelectedPrinterIds();
                    if (!selectedPrinterIds.isEmpty()) {
                        dataParams.setParam("printer-list", selectedPrinterIds);
                    } else {
                        dataParams.setParam("printer-list", null);
                    }
                } else {
                    dataParams.setParam("printer-list", null);
                }
            }

            if (getDataParams().paramExists("payment-method")) {
                List<String> paymentMethods = getPaymentMethods();
                if (paymentMethods.isEmpty()) {
                    dataParams.setParam("payment-method", paymentMethods);
                }
            }

            // Handle special case where job-type-all exists
            if (getDataParams().paramExists("job-type-all")) {
                // Both job type params receive the same list held in getJobTypes.
                dataParams.setParam("job-type-all", getJobTypes());
            }
            if (getDataParams().paramExists("device-job-type")) {
                dataParams.setParam("device-job-type", getJobTypes());
            }

            // The report runs in centralized mode only when the visit logged in through central
            // reports.
            boolean centralized = getPaperCutVisit().getLoginType() == LoginType.CentralReports;
            ReportService.redirectAndRunReport(getReportID(), dataParams, getTitleOverride(), getExportType(), getLocale(), userName, centralized, cycle);
        } else if ("cancel".equals(getSelectedButton())) {
            // Returns to the page that called collectParams.
            cycle.activate(getFromPageName());
        }
    }

    private List<Long> getSelectedPrinterIds() {
        // Keeps the printers that are ticked, in list order, and maps each one to its ID.
        return getPrinterList()
                .stream()
                .filter(SelectablePrinterList.SelectablePrinter::isSelected)
                .map(SelectablePrinterList.SelectablePrinter::getId)
                .collect(Collectors.toList());
    }

    public List<String> getPageCrumbs() {
        // The crumb trail is just the calling page's name.
        List<String> l = new ArrayList<>(1);

        l.add(getFromPageName());

        return l;
    }

    public IPropertySelectionModel getJobTypeModel() {
        // Offers only PRINT and COPY. The raw List cast lets the PrintJobType list be passed where
        // the model expects localized enums.
        List<PrintJobType> types = new Vector<>();
        types.add(PrintJobType.PRINT);
        types.add(PrintJobType.COPY);
        return new LocalizedEnumPropertySelectionModel((List) types, getLocale(), true);
    }

    public IPropertySelectionModel getJobTypeAllModel() {
        return new LocalizedEnumPropertySelectionModel(PrintJobType.getEnumList(), getLocale(), false);
    }

    public IPropertySelectionModel getGroupListModel() {
        return createAllGroupModel(getGroupManager().getAllGroups());
    }

    public boolean isMultiplePersonalAccountEnabled() {
        return getConfigManager().getBoolean("multi-personal-accounts.enable");
    }

    public IPropertySelectionModel getPaymentMethodModel() {
        List<String> paymentMethods = getPaymentMethods();
        // Puts an empty string first so the select has a blank choice. For example, "Cash, Card"
        // in the config gives the options "", "Cash" and "Card".
        paymentMethods.addFirst(StringUtils.EMPTY);
        String[] paymentMethodsArray = paymentMethods.toArray(new String[0]);
        return new StringPropertySelectionModel(paymentMethodsArray);
    }

    public IPropertySelectionModel getPersonalAccountTypeModel() {
        List<String> multipleAccountLabels = new ArrayList<>();
        // Builds two lists that run in step: the values start with null, followed by the enabled
        // account types, and each label matches its value by position. For example, a built-in
        // type A and a type B give the values [null, A, B] and the labels ["", A's name plus the
        // built-in message, B's name].
        List<AccountTypeEnum> enabledPersonalAccountTypes = new ArrayList<>(getUserAccountConfigManager().getEnabledAccountTypes().size() + 1);
        enabledPersonalAccountTypes.addFirst(null);
        enabledPersonalAccountTypes.addAll(1, getUserAccountConfigManager().getEnabledAccountTypes());

        for (AccountTypeEnum personalAccountType : enabledPersonalAccountTypes) {
            // The null value pairs with an empty label, which forms the blank choice at the top of
            // the list.
            if (personalAccountType == null) {
                multipleAccountLabels.add(StringUtils.EMPTY);
            } else if (personalAccountType.isBuiltInUserAccount()) {
                multipleAccountLabels.add(getUserAccountConfigManager().getUserAccountName(personalAccountType) + " " + getMessage("built-in"));
            } else {
                multipleAccountLabels.add(getUserAccountConfigManager().getUserAccountName(personalAccountType));
            }
        }

        return new ValueAndLabelSelectionModel(enabledPersonalAccountTypes, multipleAccountLabels);
    }

    private List<String> getPaymentMethods() {
        // Parses the comma-separated config value and strips the whitespace around each entry, so
        // " Cash , Card" becomes ["Cash", "Card"]. A blank or unset value gives an empty list,
        // which hides the payment method field in buildUserParams.
        String s = getConfigManager().getString("web-cashier.payment-methods");

        if (StringUtils.isBlank(s)) {
            return Collections.emptyList();
        }

        return Lists.newArrayList(StringUtils.stripAll(s.split(",")));
    }

    /**
     * These four defaults fill a period date in setPeriodDate when DataParams holds no value for
     * it.
     */
    public Date getDefaultFilterMinDatePeriod1() {
        return ReportPeriodComparisonEnum.getLastYearLastMonthStart();
    }

    public Date getDefaultFilterMaxDatePeriod1() {
        return ReportPeriodComparisonEnum.getLastYearLastMonthEnd();
    }

    public Date getDefaultFilterMinDatePeriod2() {
        return ReportPeriodComparisonEnum.getLastMonthStart();
    }

    public Date getDefaultFilterMaxDatePeriod2() {
        return ReportPeriodComparisonEnum.getLastMonthEnd();
    }

    public boolean isParamPeriodTypeExists() {
        // Uses the same period-1-to-date marker as formSubmit to tell whether the period fields
        // apply.
        return getDataParams().paramExists("period-1-to-date");
    }

    public String getPrinterListAllPrintersLabel() {
        // This label and the four that follow use the device-and-printer message keys when
        // external device integration is on, and the printer-only keys otherwise.
        if (isEnableExternalDeviceIntegration()) {
            return getMessages().getMessage("limit-devices-printers-no");
        } else {
            return getMessages().getMessage("limit-printers-no");
        }
    }

    public String getPrinterListLimitPrintersLabel() {
        if (isEnableExternalDeviceIntegration()) {
            return getMessages().getMessage("limit-devices-printers-yes");
        } else {
            return getMessages().getMessage("limit-printers-yes");
        }
    }

    public String getSearchPlaceHolder() {
        if (isEnableExternalDeviceIntegration()) {
            return getMessages().getMessage("search-printer-device-placeholder");
        } else {
            return getMessages().getMessage("search-printer-placeholder");
        }
    }

    public String getPrinterListFilterDescription() {
        if (isEnableExternalDeviceIntegration()) {
            return getMessages().getMessage("limit-devices-printers");
        } else {
            return getMessages().getMessage("limit-printers");
        }
    }

    public String getPrinterListFilterLabel() {
        if (isEnableExternalDeviceIntegration()) {
            return getMessages().getMessage("limit-devices-printers-label");
        } else {
            return getMessages().getMessage("limit-printers-label");
        }
    }

    public boolean isParamLocalizedEnum(ReportUserParam userParam) {
        // Checks the param's declared data type against LocalizedEnum, the same check
        // getLocalizedEnumModel applies before using reflection.
        Class<?> paramClass = userParam.getParam().getDataType();

        return LocalizedEnum.class.isAssignableFrom(paramClass);
    }

    @SuppressWarnings("unchecked")
    public IPropertySelectionModel getLocalizedEnumModel(ReportUserParam userParam) {
        Class<?> paramClass = userParam.getParam().getDataType();

        if (LocalizedEnum.class.isAssignableFrom(paramClass)) {
            try {
                // getEnumList() is a static method on the enum class
                Method m = paramClass.getDeclaredMethod("getEnumList");

                if (m == null) {
                    throw new IllegalArgumentException("No getEnumList() method on class: " + paramClass);
                }

                List<? extends LocalizedEnum> l = (List<? extends LocalizedEnum>) m.invoke(null);
                return new LocalizedEnumPropertySelectionModel(l, getLocale(), userParam.getParam().isOptional());
            } catch (Exception e) {
                throw new IllegalArgumentException("Problem getting enum list for: " + userParam);
            }
        }

        throw new IllegalArgumentException("This report param is not a LocalizedEnum: " + paramClass);
    }
}
