/*
 * Builds and serves the registry of report definitions. The constructor registers class-based
 * definitions and inline ones assembled from parameter lists, a data provider and a CSV converter,
 * all stored in one map keyed by ReportID. Inline providers turn DataParams into a
 * PrinterUsageLogFilter or NetUsageLogFilter through getPrintLogFilter or getNetUsageLogFilter,
 * then query the usage-log, group or account managers; some also merge several result lists in
 * combineData. Managers arrive through setters after construction, so getReportDefinition copies
 * them into each BaseReportDefinition when it is looked up. Several reports reuse another report's
 * CSV converter, which ties their query row layouts together.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebPrintEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.reports.definitions.AccountConfigurationReport;
import biz.brarorex.pcng.reports.definitions.CustomSouzaCesconSharedAccountLogsReport;
import biz.brarorex.pcng.reports.definitions.DeletedUserListReport;
import biz.brarorex.pcng.reports.definitions.DeniedPrintLogsReport;
import biz.brarorex.pcng.reports.definitions.DepartmentEnvironmentalImpactSummaryReport;
import biz.brarorex.pcng.reports.definitions.DeviceCashReconciliationSummary;
import biz.brarorex.pcng.reports.definitions.DeviceConfigurationReport;
import biz.brarorex.pcng.reports.definitions.DeviceListReport;
import biz.brarorex.pcng.reports.definitions.ExecutiveSummary;
import biz.brarorex.pcng.reports.definitions.GroupConfigurationReport;
import biz.brarorex.pcng.reports.definitions.GroupEnvironmentalImpactSummaryReport;
import biz.brarorex.pcng.reports.definitions.GroupUserTransactionSummaryByTransactionType;
import biz.brarorex.pcng.reports.definitions.HoldReleasePaperSavingEnvironmentalImpactSummary;
import biz.brarorex.pcng.reports.definitions.LargestPrintLogsReport;
import biz.brarorex.pcng.reports.definitions.OfficeEnvironmentalImpactSummaryReport;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByAccount;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByGroup;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByUser;
import biz.brarorex.pcng.reports.definitions.PrintLogsByAccountByParentAccount;
import biz.brarorex.pcng.reports.definitions.PrintLogsByAccountByParentAccountWithSummaryPage;
import biz.brarorex.pcng.reports.definitions.PrintLogsReport;
import biz.brarorex.pcng.reports.definitions.PrintRatiosByAccount;
import biz.brarorex.pcng.reports.definitions.PrintRatiosByGroup;
import biz.brarorex.pcng.reports.definitions.PrintRatiosByPrinter;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccount;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByPaperArea;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByParentAccount;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByParentAccountByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByParentAccountByJobTypeWithSummaryPage;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByParentAccountWithSummaryPage;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByPrinter;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByPrinterByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByUser;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountByUserByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByAccountPeriodComparison;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByDepartment;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByDepartmentByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroup;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupByAccount;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupByPrinter;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupByPrinterByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupByUser;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupByUserByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByGroupPeriodComparison;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByOffice;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByOfficeByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPhysicalPrinter;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterByPaperArea;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterByTopPrintersReport;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterByUser;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterByUserByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterGroup;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterGroupByJobType;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterGroupByPrinter;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterPeriodComparison;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByPrinterReport;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByUserByPrinter;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByUserByTopUsersReport;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByUserPeriodComparison;
import biz.brarorex.pcng.reports.definitions.PrintSummaryByUserReport;
import biz.brarorex.pcng.reports.definitions.PrinterAttributesReport;
import biz.brarorex.pcng.reports.definitions.PrinterConfigurationReport;
import biz.brarorex.pcng.reports.definitions.PrinterEnvironmentalImpactSummaryReport;
import biz.brarorex.pcng.reports.definitions.PrinterListReport;
import biz.brarorex.pcng.reports.definitions.SharedAccountTransactionSummaryByTransactionType;
import biz.brarorex.pcng.reports.definitions.TopUpCardListReport;
import biz.brarorex.pcng.reports.definitions.TransactionLogs;
import biz.brarorex.pcng.reports.definitions.TransactionSummaryByTransactionType;
import biz.brarorex.pcng.reports.definitions.UnreleasedJobsPrintLogsReport;
import biz.brarorex.pcng.reports.definitions.UserBalanceReport;
import biz.brarorex.pcng.reports.definitions.UserConfigurationReport;
import biz.brarorex.pcng.reports.definitions.UserEnvironmentalImpactMostGreenReport;
import biz.brarorex.pcng.reports.definitions.UserEnvironmentalImpactMostPollutingReport;
import biz.brarorex.pcng.reports.definitions.UserEnvironmentalImpactSummaryReport;
import biz.brarorex.pcng.reports.definitions.UserListReport;
import biz.brarorex.pcng.reports.definitions.UserSharedAccountAccessReport;
import biz.brarorex.pcng.reports.definitions.UserTransactionSummaryByTransactionType;
import biz.brarorex.pcng.reports.definitions.WebCashierItemSummary;
import biz.brarorex.pcng.reports.definitions.WebCashierPurchasesDetails;
import biz.brarorex.pcng.reports.definitions.WebCashierTransactionLogs;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.service.impl.ServiceBase;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements ReportDefinitions on top of ServiceBase. The registry is filled once in the
 * constructor and afterwards only read, apart from getReportDefinition pushing the current
 * managers into class-based definitions. The inline data providers are anonymous inner classes
 * that call the outer getters such as getUsageLogManager() each time getData runs, so they use
 * whatever manager is set at query time rather than a value captured at construction.
 */
public class ReportDefinitionsImpl extends ServiceBase implements
        ReportDefinitions {

    /**
     * Shared by all instances; its only use here is a debug message when user accounts are
     * included in a print log filter.
     */
    private final static Logger logger = Logger
            .getLogger(ReportDefinitionsImpl.class);

    /**
     * Names the columns of each row returned by getPrintUsageSummaryByUserByJobType. The CSV
     * converter for that report reads the same positions by index (userName 0, fullName 1,
     * paperSize 2, duplex 3, sumOfTotalPages 4, sumOfUsageCost 5, countOfLog 6,
     * sumOfTotalColorPages 7, cardNumber 8), so reordering these constants has to go together with
     * the query row layout and the converter. Rows also carry department and office at positions 9
     * and 10, which have no constant here.
     */
    enum PrintUsageSummaryByUserByJobType {
        userName, fullName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages, cardNumber
    }

    /**
     * Column positions of getPrintUsageSummaryByPrinterByJobType rows, matched by index in the
     * printer job-type CSV converter: displayName 0, paperSize 1, duplex 2, sumOfTotalPages 3,
     * sumOfUsageCost 4, countOfLog 5, sumOfTotalColorPages 6, physicalPrinterId 7, printerType 8.
     * Every column sits one place lower than in the user enum because there is no full-name
     * column.
     */
    enum PrintUsageSummaryByPrinterByJobType {
        displayName, paperSize, duplex,//
        sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages,//
        physicalPrinterId, printerType
    }

    /**
     * Registry keyed by ReportID. addDef refuses a second entry for the same ID, so each ID maps
     * to exactly one definition. It is written only while the constructor runs; afterwards the
     * plain HashMap is only read, and the lookup method is synchronized.
     */
    private Map<ReportID, ReportDefinition> _reports = new HashMap<ReportID, ReportDefinition>();

    /**
     * Service dependencies, null until the matching setter is called. Inline providers read them
     * through the getters at query time and getReportDefinition copies them into class-based
     * definitions, so a report used before injection receives null managers.
     */
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private GroupManager _groupManager;
    private PrinterManager _printerManager;
    private UsageLogManager _usageLogManager;
    private UserManager _userManager;

    /**
     * These four are only handed on to class-based definitions in getReportDefinition; none of the
     * inline providers in the constructor or the filter builders call them.
     */
    private TopUpCardManager _topUpCardManager;
    private ExtDeviceManager _extDeviceManager;
    private UserAccountConfigManager _userAccountConfigManager;
    private WebCashierManager _webCashierManager;

    /**
     * Registers every report in a fixed sequence: first the class-based definitions through the
     * one-argument addDef, then the inline ReportDefinitionOld entries through the six-argument
     * addDef. A repeated ReportID makes addDef throw IllegalArgumentException and aborts
     * construction, so a new report needs an ID not used anywhere else in this constructor. The
     * class-based definitions are created without managers because the setters can only run after
     * the constructor returns; getReportDefinition supplies them on lookup.
     */
    public ReportDefinitionsImpl() {
        super();

        // user account logs reports
        addDef(new UserListReport());
        addDef(new PrintSummaryByUserReport());
        addDef(new PrintSummaryByUserByTopUsersReport());
        addDef(new UserEnvironmentalImpactSummaryReport());
        addDef(new UserEnvironmentalImpactMostGreenReport());
        addDef(new UserEnvironmentalImpactMostPollutingReport());
        addDef(new TransactionLogs());
        addDef(new TransactionSummaryByTransactionType());
        addDef(new UserTransactionSummaryByTransactionType());
        addDef(new GroupUserTransactionSummaryByTransactionType());
        addDef(new SharedAccountTransactionSummaryByTransactionType());
        addDef(new DeviceCashReconciliationSummary());

        // shared account logs reports
        addDef(new PrintSummaryByAccountByParentAccount());
        addDef(new PrintSummaryByAccountByParentAccountWithSummaryPage());
        addDef(new PrintLogsByAccountByParentAccount());
        addDef(new PrintLogsByAccountByParentAccountWithSummaryPage());
        addDef(new PrintSummaryByAccountByParentAccountByJobTypeWithSummaryPage());
        addDef(new PrintSummaryByAccountByParentAccountByJobType());
        addDef(new PrintSummaryByDepartment());
        addDef(new PrintSummaryByOffice());
        addDef(new PrintSummaryByPrinterByUser());
        addDef(new PrinterEnvironmentalImpactSummaryReport());
        addDef(new PrintSummaryByPrinterReport());
        addDef(new PrintSummaryByPrinterByTopPrintersReport());
        addDef(new TopUpCardListReport());
        addDef(new PrintRatiosByAccount());
        addDef(new PrintRatiosByGroup());
        addDef(new PrintRatiosByPrinter());
        addDef(new PrintSummaryByPhysicalPrinter());
        addDef(new DepartmentEnvironmentalImpactSummaryReport());
        addDef(new OfficeEnvironmentalImpactSummaryReport());
        addDef(new GroupEnvironmentalImpactSummaryReport());
        addDef(new PrintSummaryByUserByPrinter());
        addDef(new PrintLogsReport());
        addDef(new LargestPrintLogsReport());
        addDef(new PrintSummaryByPrinterByUserByJobType());
        addDef(new PrintAndCopySummaryByUser());
        addDef(new PrintSummaryByPrinterByPaperArea());
        addDef(new PrintSummaryByAccountByPaperArea());
        addDef(new PrintSummaryByDepartmentByJobType());
        addDef(new PrintSummaryByOfficeByJobType());
        addDef(new PrintAndCopySummaryByAccount());
        addDef(new PrintAndCopySummaryByGroup());

        // report about shared account access by user
        addDef(new UserSharedAccountAccessReport());
        addDef(new UserConfigurationReport());
        addDef(new PrinterConfigurationReport());
        addDef(new DeviceConfigurationReport());
        addDef(new GroupConfigurationReport());
        addDef(new AccountConfigurationReport());
        addDef(new PrintSummaryByGroupByAccount());
        addDef(new DeniedPrintLogsReport());

        // printer group reports
        addDef(new PrintSummaryByPrinterGroup());
        addDef(new PrintSummaryByPrinterGroupByJobType());
        addDef(new PrintSummaryByPrinterGroupByPrinter());

        addDef(new PrinterAttributesReport());
        addDef(new PrinterListReport());

        addDef(new UnreleasedJobsPrintLogsReport());

        addDef(new HoldReleasePaperSavingEnvironmentalImpactSummary());

        addDef(new CustomSouzaCesconSharedAccountLogsReport());
        addDef(new UserBalanceReport());

        addDef(new PrintSummaryByUserPeriodComparison());
        addDef(new PrintSummaryByPrinterPeriodComparison());
        addDef(new PrintSummaryByGroupPeriodComparison());
        addDef(new PrintSummaryByAccountPeriodComparison());
        addDef(new DeviceListReport());
        addDef(new DeletedUserListReport());

        addDef(new WebCashierTransactionLogs());
        addDef(new WebCashierItemSummary());
        addDef(new WebCashierPurchasesDetails());

        addDef(new ExecutiveSummary());

        addDef(new PrintSummaryByAccountByJobType());
        addDef(new PrintSummaryByAccountByUser());
        addDef(new PrintSummaryByAccountByUserByJobType());
        addDef(new PrintSummaryByAccountByPrinterByJobType());
        addDef(new PrintSummaryByAccountByPrinter());
        addDef(new PrintSummaryByAccount());
        addDef(new PrintSummaryByGroup());
        addDef(new PrintSummaryByGroupByJobType());
        addDef(new PrintSummaryByGroupByUser());
        addDef(new PrintSummaryByGroupByUserByJobType());
        addDef(new PrintSummaryByGroupByPrinter());
        addDef(new PrintSummaryByGroupByPrinterByJobType());

        // print summary by user by job type report
        addDef(
                ReportID.PRINT_SUMMARY_BY_USER_BY_JOB_TYPE,
                "print_user_summary_by_job_type",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("department-list", String.class,
                                true),
                        new ParamDefinition("office-list", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("job-type", PrintJobType.class,
                                true), new ParamDefinition("server-name",
                                String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Builds a fresh filter from the request on each call and asks the usage-log
                    // manager for summary rows. Print queries take filter, sort column, descending
                    // flag, -1 and max rows in that order, which differs from the argument order
                    // of the net queries further down.
                    public Object getData(DataParams params) {
                        return getUsageLogManager()
                                .getPrintUsageSummaryByUserByJobType(
                                        getPrintLogFilter(params),
                                        params.getSortCol(),
                                        params.getSortDescending(), -1,
                                        params.getMaxRows());
                    }

                    // Merges result lists gathered from several sources into one. Each element of
                    // results is cast to a list of rows and the lists are chained with
                    // Iterables.concat, which gives a lazy view rather than a copied list; an
                    // empty results list yields an empty iterable.
                    @SuppressWarnings("unchecked")
                    @Override
                    public Object combineData(List<Object> results) {
                        Iterable<Object[]> resultLists = Iterables
                                .concat(Lists.transform(results, castToList()));
                        // The combiner is composed from three levels: the outer key is the user
                        // name column passed through columnLowerCase, the next is the paper size
                        // column, and the innermost groups by duplex with arraySums over total
                        // pages, usage cost, job count and color pages. Full name, card number,
                        // department and office are not among the summed columns, so only these
                        // four numeric columns are totalled.
                        return groupAndTransform(
                                columnLowerCase(PrintUsageSummaryByUserByJobType.userName),
                                groupAndTransform(
                                        columnKey(PrintUsageSummaryByUserByJobType.paperSize),
                                        groupAndAggregate(
                                                columnKey(PrintUsageSummaryByUserByJobType.duplex),
                                                arraySums(
                                                        PrintUsageSummaryByUserByJobType.sumOfTotalPages,
                                                        PrintUsageSummaryByUserByJobType.sumOfUsageCost,
                                                        PrintUsageSummaryByUserByJobType.countOfLog,
                                                        PrintUsageSummaryByUserByJobType.sumOfTotalColorPages))))
                                .apply(resultLists);
                    }
                }, new BaseCSVDataConvertor() {
                    // Twelve header names in the same order as the writes in convert; department
                    // and office are listed third and fourth although their values come from row
                    // positions 9 and 10.
                    public String[] getFieldNames() {
                        return new String[] { "username", "full-name",
                                "department", "office", "paper-size", "duplex",
                                "color-pages", "grayscale-pages", "total-pages",
                                "total-jobs", "total-cost", "card-number" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        // data must be the List of Object[] rows produced by getData or
                        // combineData; the cast to List is checked here, while the element type is
                        // only checked when each row is taken.
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            w.write((String) row[0]); // user-name
                            w.write((String) row[1]); // user full-name
                            // Department and office lie beyond the enum's columns, at positions 9
                            // and 10, yet are written right after the full name to follow the
                            // header.
                            w.write((String) row[9]); // department
                            w.write((String) row[10]); // office
                            // Paper size is written through PaperSizeEnum.getName(), so position 2
                            // must hold a PaperSizeEnum.
                            w.write(((PaperSizeEnum) row[2]).getName());
                            w.write((Boolean) row[3]); // duplex
                            w.writeInteger((Integer) row[7]); // color-pages
                            // Grayscale pages are not a query column; getGrayScalePagesForCSV
                            // derives them from the color pages at position 7 and the total pages
                            // at position 4.
                            w.writeInteger(getGrayScalePagesForCSV(
                                    (Integer) row[7], (Integer) row[4])); // grayscale-pages
                            w.writeInteger((Integer) row[4]); // total-pages
                            // Jobs come from position 6 and cost from position 5, written in
                            // header order (pages, jobs, cost) rather than row order.
                            w.writeInteger((Integer) row[6]); // total-jobs
                            w.writeCost((Number) row[5]); // total-cost
                            // Card number sits at position 8 but is written last to match the
                            // header.
                            w.write((String) row[8]); // Card Number
                            w.newRecord();
                        }
                    }
                }, true);

        // print by user logs report
        ReportDefinitionOld printUserLogs = addDef(
                ReportID.PRINT_LOGS_BY_USER,
                "print_user_logs",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("department-list", String.class,
                                true),
                        new ParamDefinition("office-list", String.class, true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Returns raw log rows rather than totals; the layout of these rows is what
                    // the shared converter below, and the reports that reuse it, depend on.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getPrintUsageLogsByUser(
                                getPrintLogFilter(params),
                                params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Object combineData(List<Object> results) {
                        Iterable<Object[]> resultLists = Iterables
                                .concat(Lists.transform(results, castToList()));
                        // Groups the merged rows by the user name of the User at position 2, so
                        // rows from different sources for the same user share a key; unlike the
                        // job-type summary this key is not lowercased. Within each group rows are
                        // ordered by the comparator that follows.
                        return groupAndTransform(
                                new com.google.common.base.Function<Object[], String>() {
                                    @Override
                                    public String apply(Object[] input) {
                                        User u = (User) input[2];
                                        return u.getUserName();
                                    }
                                },
                                sort(new Ordering<Object[]>() {
                                    // Orders rows by the usage date of the PrinterUsageLog at
                                    // position 0, earliest first, because it returns left compared
                                    // with right; swapping the operands would reverse the order.
                                    @Override
                                    public int compare(Object[] left,
                                            Object[] right) {
                                        PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
                                        PrinterUsageLog logRight = (PrinterUsageLog) right[0];
                                        return logLeft.getUsageDate().compareTo(
                                                logRight.getUsageDate());
                                    }

                                })).apply(resultLists);

                    }
                }, new BaseCSVDataConvertor() {
                    // Header for every report that uses this converter; the helpers in convert
                    // must emit exactly these columns in this order.
                    public String[] getFieldNames() {
                        return new String[] { "date", "username", "full-name",
                                "user-office", "user-department", "email",
                                "card-number", "charged-account",
                                "shared-account-name", "shared-account-code",
                                "shared-account-parent-name",
                                "shared-account-parent-code",
                                "shared-account-sub-name",
                                "shared-account-sub-code", "printer-server",
                                "printer-name", "physical-printer-id",
                                "printer-type", "serial-number", "document",
                                "use-type", "total-pages", "total-color-pages",
                                "color-pages-estimated", "copies",
                                "usage-cost", "paper-size", "paper-width-mm",
                                "paper-height-mm", "duplex", "gray-scale",
                                "invoiced", "client-machine", "size-kb-heading",
                                "printer-language", "comment", "printed",
                                "cancelled", "refunded", "allowed",
                                "denied-reason", "archived" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            // Each row is PrinterUsageLog at 0, Printer at 1, User at 2; any
                            // report reusing this converter must return rows in the same shape.
                            PrinterUsageLog log = (PrinterUsageLog) row[0];
                            Printer p = (Printer) row[1];
                            User u = (User) row[2];
                            w.writeDateTime(log.getUsageDate());
                            // Write order is date, user fields, account fields, printer fields,
                            // then job attribute fields, following getFieldNames; if a helper
                            // writes a different number of columns every later column shifts under
                            // the wrong header.
                            writeCSVPrintLogUserFields(helper, w, u);
                            writeCSVPrintLogAccountFields(helper, w, log);
                            writeCSVPrintLogPrinterFields(helper, w, p);
                            writeCSVPrintLogAttributeFields(w, log);
                            w.newRecord();
                        }
                    }
                }, false);

        // net by user summary report
        ReportDefinitionOld netUserSummary = addDef(
                ReportID.NET_SUMMARY_BY_USER,
                "net_user_summary",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                NetUsageLogFilter.class, false),
                        new ParamDefinition("group-name", String.class, true) },
                new DataProvider() {
                    public Object getData(DataParams params) {
                        // Net queries take filter, -1, max rows, sort column and descending flag,
                        // a different argument order from the print usage queries.
                        return getUsageLogManager().getNetUsageLogsByUser(
                                getNetUsageLogFilter(params), -1,
                                params.getMaxRows(), params.getSortCol(),
                                params.getSortDescending());
                    }
                }, new CSVDataConverter() {
                    public String[] getFieldNames() {
                        return new String[] { "username", "full-name",
                                "usage-cost", "hours-used", "days-accessed",
                                "megabytes-received", "megabytes-sent",
                                "cached-megabytes-received" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            // Row layout: user name 0, full name 1, cost 2, hours 3, megabytes
                            // received 4, sent 5, cached 6, days accessed 7. Days accessed is
                            // written fourth, before the three megabyte columns, to follow the
                            // header.
                            w.write((String) row[0]); // user-name
                            w.write((String) row[1]); // user full-name
                            w.writeCost((Number) row[2]); // usage-cost
                            w.writeDouble((Double) row[3]); // hours-used
                            w.writeInteger((Integer) row[7]); // days-accessed
                            // Megabyte values are read through Number.doubleValue(), so any
                            // numeric type returned by the query is accepted.
                            w.write(helper.formatMegabytes(((Number) row[4])
                                    .doubleValue())); // MB received
                            w.write(helper.formatMegabytes(((Number) row[5])
                                    .doubleValue())); // MB sent
                            w.write(helper.formatMegabytes(((Number) row[6])
                                    .doubleValue())); // cached MB received
                            w.newRecord();
                        }
                    }
                }, false);

        // net by user summary report sorted by cost and limited to
        // top X rows (reports.top-x-rows)
        addDef(ReportID.NET_SUMMARY_BY_USER_SORT_BY_COST_TOP_X,
                "net_user_summary",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                NetUsageLogFilter.class, false),
                        new ParamDefinition("group-name", String.class, true) },
                new DataProvider() {
                    // Same template and parameters as the by-user net summary, but the row limit
                    // comes from the reports.top-x-rows setting and the sort is fixed to usageCost
                    // descending, so the request's max rows and sort choice are ignored. With the
                    // setting at 10, for example, 10 is passed where the other reports pass
                    // params.getMaxRows(). The by-user net converter is reused, so rows must keep
                    // its eight-column layout.
                    public Object getData(DataParams params) {
                        int maxRows = getConfigManager().getInteger(
                                "reports.top-x-rows");
                        return getUsageLogManager().getNetUsageLogsByUser(
                                getNetUsageLogFilter(params), -1, maxRows,
                                "usageCost", true);
                    }
                }, netUserSummary.getCsvDataConverter(), false);

        // print by printer by job type summary report
        addDef(
                ReportID.PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE,
                "print_printer_summary_by_job_type",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("job-type", PrintJobType.class,
                                true),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Summary rows per printer, built from the same filter logic as the user
                    // job-type summary.
                    public Object getData(DataParams params) {
                        return getUsageLogManager()
                                .getPrintUsageSummaryByPrinterByJobType(
                                        getPrintLogFilter(params),
                                        params.getSortCol(),
                                        params.getSortDescending(), -1,
                                        params.getMaxRows());
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Object combineData(List<Object> results) {
                        Iterable<Object[]> resultLists = Iterables
                                .concat(Lists.transform(results, castToList()));
                        // Same three-level composition as the user job-type summary, keyed by the
                        // printer display name through columnLowerCase, then paper size, then
                        // duplex, with arraySums over the same four numeric columns.
                        return groupAndTransform(
                                columnLowerCase(PrintUsageSummaryByPrinterByJobType.displayName),
                                groupAndTransform(
                                        columnKey(PrintUsageSummaryByPrinterByJobType.paperSize),
                                        groupAndAggregate(
                                                columnKey(PrintUsageSummaryByPrinterByJobType.duplex),
                                                arraySums(
                                                        PrintUsageSummaryByPrinterByJobType.sumOfTotalPages,
                                                        PrintUsageSummaryByPrinterByJobType.sumOfUsageCost,
                                                        PrintUsageSummaryByPrinterByJobType.countOfLog,
                                                        PrintUsageSummaryByPrinterByJobType.sumOfTotalColorPages))))
                                .apply(resultLists);
                    }
                }, new BaseCSVDataConvertor() {
                    // Ten columns; physical printer id and printer type come from positions 7 and
                    // 8 but are written right after the name to follow this order.
                    public String[] getFieldNames() {
                        return new String[] { "printer-name",
                                "physical-printer-id", "printer-type",
                                "paper-size", "duplex", "color-pages",
                                "grayscale-pages", "total-pages", "total-jobs",
                                "total-cost" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            w.write((String) row[0]); // printer-name
                            w.write((String) row[7]); // physical-printer-id
                            w.write((String) row[8]); // printer-type

                            // Paper size is at position 1 here, one lower than in the user rows.
                            w.write(((PaperSizeEnum) row[1]).getName());
                            w.write((Boolean) row[2]); // duplex
                            w.writeInteger((Integer) row[6]); // color-pages
                            // Derived from color pages at position 6 and total pages at position
                            // 3, each one place lower than in the user job-type report because
                            // these rows have no full-name column.
                            w.writeInteger(getGrayScalePagesForCSV(
                                    (Integer) row[6], (Integer) row[3])); // grayscale-pages
                            w.writeInteger((Integer) row[3]); // total-pages
                            w.writeInteger((Integer) row[5]); // total-jobs
                            w.writeCost((Number) row[4]); // total-cost
                            w.newRecord();
                        }
                    }
                }, true);

        // print by printer logs report
        addDef(
                ReportID.PRINT_LOGS_BY_PRINTER,
                "print_printer_logs",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("web-print",
                                WebPrintEnum.class, true, WebPrintEnum.ANY,
                                false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true), ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Raw print logs per printer, written with the by-user log converter, so
                    // getPrintUsageLogsByPrinter rows must also be PrinterUsageLog, Printer, User.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getPrintUsageLogsByPrinter(
                                getPrintLogFilter(params),
                                params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Object combineData(List<Object> results) {
                        Iterable<Object[]> resultLists = Iterables
                                .concat(Lists.transform(results, castToList()));
                        // Groups merged rows by the display name of the Printer at position 1 and
                        // orders each group by usage date, earliest first, the same way the
                        // by-user log report does.
                        return groupAndTransform(
                                new com.google.common.base.Function<Object[], String>() {
                                    @Override
                                    public String apply(Object[] input) {
                                        Printer p = (Printer) input[1];
                                        return p.getDisplayName();
                                    }
                                },
                                sort(new Ordering<Object[]>() {
                                    @Override
                                    public int compare(Object[] left,
                                            Object[] right) {
                                        PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
                                        PrinterUsageLog logRight = (PrinterUsageLog) right[0];
                                        return logLeft.getUsageDate().compareTo(
                                                logRight.getUsageDate());
                                    }

                                })).apply(resultLists);
                    }
                }, printUserLogs.getCsvDataConverter(), false);

        // net logs report
        addDef(ReportID.NET_LOGS, "net_logs",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                NetUsageLogFilter.class, false), },
                new DataProvider() {
                    // Per-day net log rows; this definition supplies no combineData and passes
                    // false for the central reports flag.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getNetUsageLogs(
                                getNetUsageLogFilter(params), -1,
                                params.getMaxRows(), params.getSortCol(),
                                params.getSortDescending());
                    }
                }, new CSVDataConverter() {
                    public String[] getFieldNames() {
                        return new String[] { "usage-day", "username",
                                "full-name", "usage-cost", "hours-used",
                                "megabytes-received", "megabytes-sent",
                                "cached-megabytes-received" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            // Rows are NetUsageLog at 0 and User at 1; every value is read from
                            // those objects' getters rather than from positional columns.
                            NetUsageLog log = (NetUsageLog) row[0];
                            User u = (User) row[1];
                            w.write(helper.formatDate(log.getUsageDay())); // usage-day
                            w.write(u.getUserName()); // username
                            w.write(u.getFullName()); // full-name
                            w.writeCost(log.getUsageCost()); // usage-cost
                            w.writeDouble(log.getHoursUsed()); // hours-used
                            w.write(helper.formatMegabytes(log
                                    .getMegabytesReceived())); // megabytes-received
                            w.write(helper.formatMegabytes(log
                                    .getMegabytesSent())); // megabytes-sent
                            w.write(helper.formatMegabytes(log
                                    .getCachedMegabytesReceived())); // cached-megabytes-received
                            w.newRecord();
                        }
                    }
                }, false);

        // net by day summary report
        addDef(
                ReportID.NET_SUMMARY_BY_DAY,
                "net_day_summary",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                NetUsageLogFilter.class, false),
                        new ParamDefinition("group-name", String.class, true) },
                new DataProvider() {
                    // Daily net totals with no user columns.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getNetUsageLogsByDay(
                                getNetUsageLogFilter(params), -1,
                                params.getMaxRows(), params.getSortCol(),
                                params.getSortDescending());
                    }
                }, new CSVDataConverter() {
                    public String[] getFieldNames() {
                        return new String[] { "usage-day", "usage-cost",
                                "hours-used", "megabytes-received",
                                "megabytes-sent", "cached-megabytes-received" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            // Row layout: day as a Date at 0, cost 1, hours 2, megabytes received
                            // 3, sent 4, cached 5.
                            w.write(helper.formatDate((Date) row[0])); // usage-day
                            w.writeCost((Number) row[1]); // usage-cost
                            w.writeDouble((Double) row[2]); // hours-used
                            // Here the Number is handed to formatMegabytes directly, whereas the
                            // by-user and by-group net converters pass doubleValue().
                            w.write(helper
                                    .formatMegabytes((Number) row[3])); // megabytes-received
                            w.write(helper
                                    .formatMegabytes((Number) row[4])); // megabytes-sent
                            w.write(helper
                                    .formatMegabytes((Number) row[5])); // cached-megabytes-received
                            w.newRecord();
                        }
                    }
                }, false);

        // group list report
        addDef(ReportID.GROUP_LIST, "group_list",
                new ParamDefinition[] { new ParamDefinition("group-name",
                        String.class, false) }, new DataProvider() {
                    // Searches groups by the group-name parameter with the requested sort and row
                    // limit; no dates or usage filter apply to this report.
                    public Object getData(DataParams params) {
                        return getGroupManager().findGroups(
                                params.getString("group-name"),
                                params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, new CSVDataConverter() {
                    public String[] getFieldNames() {
                        return new String[] { "group", "initial-balance",
                                "initially-restricted", "schedule-amount",
                                "schedule-period" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        // Unlike the other converters the data is a list of Group entities, not
                        // Object[] rows.
                        Iterator<Group> groups = ((List<Group>) data)
                                .iterator();
                        while (groups.hasNext()) {
                            Group g = groups.next();
                            // Group name and schedule period are rendered through the helper's
                            // locale.
                            w.write(g.getDisplayName(helper.getLocale())); // group
                            w.writeBalance(g.getInitialCredit()); // initial-balance
                            w.write(g.getInitiallyRestricted()); // initially-restricted
                            w.writeBalance(g.getScheduleAmount()); // schedule-amount
                            w.write(helper.formatLocalizedEnum(g
                                    .getSchedulePeriod())); // schedule-period
                            w.newRecord();
                        }
                    }
                }, false);

        // print by group logs report
        addDef(
                ReportID.PRINT_LOGS_BY_GROUP,
                "print_group_logs",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Rows are PrinterUsageLog, Printer, user name, group name, with plain strings
                    // instead of a User object, which is why this report has its own converter.
                    public Object getData(DataParams params) {
                        return getUsageLogManager()
                                .getPrintUsageLogsByGroup(
                                        getPrintLogFilter(params),
                                        params.getSortCol(),
                                        params.getSortDescending(), -1,
                                        params.getMaxRows());
                    }
                }, new BaseCSVDataConvertor() {
                    public String[] getFieldNames() {
                        return new String[] { "date", "group", "username",
                                "charged-account", "shared-account-name",
                                "shared-account-code",
                                "shared-account-parent-name",
                                "shared-account-parent-code",
                                "shared-account-sub-name",
                                "shared-account-sub-code", "printer-server",
                                "printer-name", "physical-printer-id",
                                "printer-type", "serial-number", "document",
                                "use-type", "total-pages", "total-color-pages",
                                "color-pages-estimated", "copies",
                                "usage-cost", "paper-size", "paper-width-mm",
                                "paper-height-mm", "duplex", "gray-scale",
                                "invoiced", "client-machine", "size-kb-heading",
                                "printer-language", "comment", "printed",
                                "cancelled", "refunded", "allowed",
                                "denied-reason", "archived" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            PrinterUsageLog log = (PrinterUsageLog) row[0];
                            Printer p = (Printer) row[1];
                            String userName = (String) row[2];
                            String groupName = (String) row[3];
                            // Group is written before user name to match the header, although the
                            // row holds them in the opposite order.
                            w.writeDateTime(log.getUsageDate());
                            w.write(groupName);
                            w.write(userName);
                            writeCSVPrintLogAccountFields(helper, w, log);
                            writeCSVPrintLogPrinterFields(helper, w, p);
                            writeCSVPrintLogAttributeFields(w, log);
                            w.newRecord();
                        }
                    }
                }, false);

        // print group logs by user
        ReportDefinitionOld printGroupLogsByUser = addDef(
                ReportID.PRINT_LOGS_BY_GROUP_BY_USER,
                "print_group_logs_by_user",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Rows are PrinterUsageLog, Printer, user name, full name, group name; the
                    // definition's converter is reused by the group-by-printer report.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getPrintUsageLogsByGroupByUser(
                                getPrintLogFilter(params),
                                params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, new BaseCSVDataConvertor() {
                    public String[] getFieldNames() {
                        return new String[] { "date", "group", "username",
                                "full-name", "charged-account",
                                "shared-account-name", "shared-account-code",
                                "shared-account-parent-name",
                                "shared-account-parent-code",
                                "shared-account-sub-name",
                                "shared-account-sub-code", "printer-server",
                                "printer-name", "physical-printer-id",
                                "printer-type", "serial-number", "document",
                                "use-type", "total-pages", "total-color-pages",
                                "color-pages-estimated", "copies",
                                "usage-cost", "paper-size", "paper-width-mm",
                                "paper-height-mm", "duplex", "gray-scale",
                                "invoiced", "client-machine", "size-kb-heading",
                                "printer-language", "comment", "printed",
                                "cancelled", "refunded", "allowed",
                                "denied-reason", "archived" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            PrinterUsageLog log = (PrinterUsageLog) row[0];
                            // Group name is at position 4 here, after the full name, unlike the
                            // plain group log rows where it sits at 3.
                            Printer p = (Printer) row[1];
                            String userName = (String) row[2];
                            String fullName = (String) row[3];
                            String groupName = (String) row[4];
                            w.writeDateTime(log.getUsageDate());
                            w.write(groupName);
                            w.write(userName);
                            w.write(fullName);
                            writeCSVPrintLogAccountFields(helper, w, log);
                            writeCSVPrintLogPrinterFields(helper, w, p);
                            writeCSVPrintLogAttributeFields(w, log);
                            w.newRecord();
                        }
                    }
                }, false);

        // print group logs by printer
        addDef(
                ReportID.PRINT_LOGS_BY_GROUP_BY_PRINTER,
                "print_group_logs_by_printer",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("allocated-account-type",
                                PersonalOrSharedEnum.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    // Written with the group-by-user converter, so
                    // getPrintUsageLogsByGroupByPrinter must return the same five-element rows
                    // with group name at position 4.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getPrintUsageLogsByGroupByPrinter(
                                getPrintLogFilter(params),
                                params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, printGroupLogsByUser.getCsvDataConverter(), false);

        // net by group summary report
        addDef(ReportID.NET_SUMMARY_BY_GROUP, "net_group_summary",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                NetUsageLogFilter.class, false), },
                new DataProvider() {
                    // Totals per group; rows hold group name, cost, hours, megabytes received,
                    // sent, cached and days accessed.
                    public Object getData(DataParams params) {
                        return getUsageLogManager().getNetUsageLogsByGroup(
                                getNetUsageLogFilter(params), -1,
                                params.getMaxRows(), params.getSortCol(),
                                params.getSortDescending());
                    }
                }, new CSVDataConverter() {
                    public String[] getFieldNames() {
                        return new String[] { "group", "usage-cost",
                                "hours-used", "days-accessed",
                                "megabytes-received", "megabytes-sent",
                                "cached-megabytes-received" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            // Group names go through helper.groupName before being written.
                            w.write(helper.groupName((String) row[0])); // group-name
                            w.writeCost((Number) row[1]); // usage-cost
                            w.writeDouble((Double) row[2]); // hours-used
                            // Days accessed at position 6 is written with write(int) rather than
                            // writeInteger, and placed before the megabyte columns at 3 to 5 to
                            // follow the header.
                            w.write(((Integer) row[6]).intValue()); // days-accessed
                            w.write(helper.formatMegabytes(((Number) row[3])
                                    .doubleValue())); // MB received
                            w.write(helper.formatMegabytes(((Number) row[4])
                                    .doubleValue())); // MB sent
                            w.write(helper.formatMegabytes(((Number) row[5])
                                    .doubleValue())); // cached MB received
                            w.newRecord();
                        }
                    }
                }, false);

        // shared account list report
        addDef(ReportID.SHARED_ACCOUNT_LIST, "shared_account_list",
                new ParamDefinition[] { new ParamDefinition("filter",
                        SharedAccountFilter.class, false) }, new DataProvider() {
                    public Object getData(DataParams params) {
                        String sortCol = params.getSortCol();
                        // A blank sort column, such as an empty string or only spaces, is replaced
                        // by accountName before the query.
                        if (StringUtils.isBlank(sortCol)) {
                            sortCol = "accountName";
                        }
                        // The filter parameter is passed straight through as a
                        // SharedAccountFilter, with none of the date or name handling used by the
                        // print log filter.
                        return getAccountManager().findSharedAccounts(
                                (SharedAccountFilter) params.getParam("filter"),
                                sortCol, params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, new CSVDataConverter() {
                    public String[] getFieldNames() {
                        return new String[] { "shared-account-parent-name",
                                "shared-account-sub-name", "enabled", "code",
                                "balance", "restricted", "users", "groups",
                                "invoice-option", "comment-option", "notes",
                                "shared-account-full-code",
                                "schedule-period", "schedule-amount",
                                "only-allow-accumulation-upto" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        List<Account> accounts = (List<Account>) data;
                        for (Account a : accounts) {
                            // reload the account by id
                            a = getAccountManager()
                                    .getAccountById(a.getId());
                            // Only the parent name is rendered, with null for the sub name,
                            // because the sub name has its own column.
                            w.write(Account.makeDisplayName(
                                    a.getParentName(), null,
                                    helper.getLocale())); // shared-account-parent-name
                            w.write(a.getSubName()); // shared-account-sub-name
                            // enabled is the inverse of isCurrentlyDisabled().
                            w.write(!a.isCurrentlyDisabled()); // enabled
                            // The code column shows the parent PIN for a parent account and the
                            // sub PIN otherwise, and is empty when the helper hides PINs.
                            if (a.isParentAccount()) {
                                w.write(helper.isPinVisible() ? a
                                        .getParentPin() : "");
                            } else {
                                w.write(helper.isPinVisible() ? a
                                        .getSubPin() : "");
                            }
                            w.writeBalance(a.getBalance()); // balance
                            w.write(a.isRestricted()); // restricted
                            w.write(a.getUserNameList(a.getUsers())); // users
                            w.write(a.getGroupNameList(a.getGroups(),
                                    helper.getLocale())); // groups
                            w.write(a.getInvoicing().getName()); // invoice-option
                            w.write(a.getComments().getName()); // comment-option
                            w.write(a.getNotes()); // notes
                            // The full code joins parent and sub PIN with Account.formatFullPin,
                            // and is also empty when PINs are hidden.
                            w.write(helper.isPinVisible() ? Account
                                    .formatFullPin(a.isParentAccount(),
                                            a.getParentPin(), a.getSubPin())
                                    : ""); // full-pin
                            // Quota schedule values come from account attributes; a missing period
                            // falls back to SchedulePeriodEnum.NONE and a missing amount to 0.0.
                            w.write(helper.enumName(a
                                    .getAttributes()
                                    .getEnum("quota-schedule-period",
                                            SchedulePeriodEnum.class,
                                            SchedulePeriodEnum.NONE))); // schedule-period
                            w.writeBalance(a
                                    .getAttributes()
                                    .getDouble("quota-schedule-amount", 0.0)); // schedule-amount
                            // The accumulation limit is written only when the account has one;
                            // otherwise an empty field keeps the record at fifteen columns to
                            // match the header.
                            if (a.hasMaxAccumulationBalance()) {
                                w.writeBalance(a
                                        .getAttributes()
                                        .getDouble(
                                                "quota-max-accumulation-balance",
                                                0.0));
                            } else {
                                w.write("");
                            }
                            w.newRecord();
                        }
                    }
                }, false);

        // print by account logs report
        addDef(
                ReportID.PRINT_LOGS_BY_ACCOUNT,
                "print_account_logs",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("account-name", String.class, true),
                        new ParamDefinition("full-account-code",
                                String.class, true),
                        new ParamDefinition("parent-account-name",
                                String.class, true),
                        new ParamDefinition("parent-account-code",
                                String.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    public Object getData(DataParams params) {
                        // Uses the shared-account filter, which turns a null account type into
                        // SHARED, and the by-user log converter, so account log rows must be
                        // PrinterUsageLog, Printer, User.
                        PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                        return getUsageLogManager().getPrintUsageLogsByAccount(
                                f, params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, printUserLogs.getCsvDataConverter(), false);

        // print account logs by user
        ReportDefinitionOld printAccountLogsByUser = addDef(
                ReportID.PRINT_LOGS_BY_ACCOUNT_BY_USER,
                "print_account_logs_by_user",
                new ParamDefinition[] { ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("account-name", String.class, true),
                        new ParamDefinition("full-account-code",
                                String.class, true),
                        new ParamDefinition("parent-account-name",
                                String.class, true),
                        new ParamDefinition("parent-account-code",
                                String.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    public Object getData(DataParams params) {
                        // Rows here are PrinterUsageLog, Printer, user name, full name; the
                        // account-by-printer report below reuses this converter.
                        PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                        return getUsageLogManager().getPrintUsageLogsByAccountByUser(
                                f, params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, new BaseCSVDataConvertor() {
                    public String[] getFieldNames() {
                        return new String[] { "date", "username", "full-name",
                                "charged-account", "shared-account-name",
                                "shared-account-code",
                                "shared-account-parent-name",
                                "shared-account-parent-code",
                                "shared-account-sub-name",
                                "shared-account-sub-code", "printer-server",
                                "printer-name", "physical-printer-id",
                                "printer-type", "serial-number", "document",
                                "use-type", "total-pages", "total-color-pages",
                                "color-pages-estimated", "copies",
                                "usage-cost", "paper-size", "paper-width-mm",
                                "paper-height-mm", "duplex", "gray-scale",
                                "invoiced", "client-machine", "size-kb-heading",
                                "printer-language", "comment", "printed",
                                "cancelled", "refunded", "allowed",
                                "denied-reason", "archived" };
                    }

                    @SuppressWarnings("unchecked")
                    public void convert(Object data, FieldWriter w,
                            ReportHelper helper) throws IOException {
                        Iterator<Object[]> rows = ((List<Object[]>) data)
                                .iterator();
                        while (rows.hasNext()) {
                            Object[] row = rows.next();
                            PrinterUsageLog log = (PrinterUsageLog) row[0];
                            Printer p = (Printer) row[1];
                            String userName = (String) row[2];
                            String fullName = (String) row[3];
                            // Date, then user name and full name from the row's plain strings,
                            // then the shared helper sections in header order.
                            w.writeDateTime(log.getUsageDate());
                            w.write(userName);
                            w.write(fullName);
                            writeCSVPrintLogAccountFields(helper, w, log);
                            writeCSVPrintLogPrinterFields(helper, w, p);
                            writeCSVPrintLogAttributeFields(w, log);
                            w.newRecord();
                        }
                    }
                }, false);

        // print account logs by printer
        addDef(
                ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PRINTER,
                "print_account_logs_by_printer",
                new ParamDefinition[] {
                        ParamDefinition.newFromDate(),
                        ParamDefinition.newToDate(),
                        new ParamDefinition("filter",
                                PrinterUsageLogFilter.class, false),
                        new ParamDefinition("account-name", String.class, true),
                        new ParamDefinition("full-account-code",
                                String.class, true),
                        new ParamDefinition("parent-account-name",
                                String.class, true),
                        new ParamDefinition("parent-account-code",
                                String.class, true),
                        new ParamDefinition("job-type-all", PrintJobType.class,
                                true),
                        new ParamDefinition("invoiced", InvoicedEnum.class,
                                true),
                        new ParamDefinition("server-name", String.class, true),
                        new ParamDefinition("printer-name", String.class, true),
                        new ParamDefinition("printer-list", ArrayList.class,
                                true),
                        new ParamDefinition("printer-group", String.class, true),
                        new ParamDefinition("user-name", String.class, true),
                        new ParamDefinition("group-name", String.class, true),
                        new ParamDefinition("web-print", WebPrintEnum.class,
                                true, WebPrintEnum.ANY, false),
                        new ParamDefinition("document-name", String.class, true),
                        new ParamDefinition("client-machine", String.class,
                                true),
                        new ParamDefinition("paper-size", PaperSizeEnum.class,
                                true),
                        new ParamDefinition("duplex", DuplexEnum.class, true),
                        new ParamDefinition("grayscale", GrayScaleEnum.class,
                                true),
                        new ParamDefinition("cancelled", CancelledEnum.class,
                                true, CancelledEnum.ANY, false),
                        new ParamDefinition("refunded", RefundedEnum.class,
                                true, RefundedEnum.NOT_REFUNDED, false),
                        new ParamDefinition("refund-status",
                                RefundStatusEnum.class, true),
                        new ParamDefinition("printed", PrintedEnum.class, true,
                                PrintedEnum.PRINTED, false),
                        new ParamDefinition("denied", DeniedEnum.class, true,
                                DeniedEnum.ALLOWED, false),
                        ParamDefinition.newShowJobComments(),
                        new ParamDefinition("show-filters-in-header",
                                Boolean.class, true, true, true) },
                new DataProvider() {
                    public Object getData(DataParams params) {
                        // Reuses the account-by-user converter, so
                        // getPrintUsageLogsByAccountByPrinter must return the same four-element
                        // rows.
                        PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                        return getUsageLogManager().getPrintUsageLogsByAccountByPrinter(
                                f, params.getSortCol(),
                                params.getSortDescending(), -1,
                                params.getMaxRows());
                    }
                }, printAccountLogsByUser.getCsvDataConverter(), false);

    }

    /**
     * Registers a definition under its own ReportID and throws IllegalArgumentException naming the
     * ID when that ID is already present, so a later registration can never silently replace an
     * earlier one.
     */
    private void addDef(ReportDefinition reportDefinition) {
        ReportID id = reportDefinition.getReportID();
        if (_reports.containsKey(id)) {
            throw new IllegalArgumentException(
                    "Trying to add a duplicate report definition with ID: "
                            + id.getName() + ".");
        }

        _reports.put(reportDefinition.getReportID(), reportDefinition);
    }

    /**
     * Wraps the inline pieces in a ReportDefinitionOld, passing null for the argument between the
     * data provider and the CSV converter, registers it through the duplicate check, and returns
     * it so later reports can reuse its converter.
     */
    private ReportDefinitionOld addDef(ReportID id, String template,
            ParamDefinition[] params, DataProvider provider,
            CSVDataConverter csvDataConverter, boolean centralReportsCapable) {
        ReportDefinitionOld d = new ReportDefinitionOld(id, template, params,
                provider, null, csvDataConverter, centralReportsCapable);
        addDef(d);
        return d;
    }

    /**
     * Builds the filter for every net report, starting from the filter parameter or from a new
     * NetUsageLogFilter when none is given.
     */
    private NetUsageLogFilter getNetUsageLogFilter(DataParams params) {
        NetUsageLogFilter filter = (NetUsageLogFilter) params
                .getParam("filter");
        if (filter == null) {
            filter = new NetUsageLogFilter();
        }

        // Dates flow both ways: a from-date parameter sets the filter's minimum date, and when
        // only the filter has one it is written back into params, so params and filter end with
        // the same range. For example a request without from-date but with a filter whose minimum
        // date is D leaves params with from-date D.
        if (params.paramExists("from-date")) {
            filter.setMinDate(params.getFromDate());
        } else if (filter.getMinDate() != null) {
            params.setFromDate(filter.getMinDate());
        }

        if (params.paramExists("to-date")) {
            filter.setMaxDate(params.getToDate());
        } else if (filter.getMaxDate() != null) {
            params.setToDate(filter.getMaxDate());
        }

        // A name that resolves to a group is replaced by that group's display name; an unknown
        // name is kept as given, so the filter still carries it.
        if (StringUtils.isNotBlank(params.getString("group-name"))) {
            Group g = getGroupManager().getGroup(params.getString("group-name"));
            if (g == null) {
                filter.setGroupName(params.getString("group-name"));
            } else {
                filter.setGroupName(g.getDisplayName());
            }
        }

        return filter;
    }

    /**
     * Translates report parameters into the PrinterUsageLogFilter used by every inline print
     * report. Each block applies only when its parameter is present or non-blank, and several
     * later blocks overwrite fields set by earlier ones, so the order of these steps determines
     * the final filter.
     */
    private PrinterUsageLogFilter getPrintLogFilter(DataParams params) {
        PrinterUsageLogFilter filter = (PrinterUsageLogFilter) params
                .getParam("filter");
        // Remembers whether the caller supplied a filter; the refunded, printed and denied
        // parameters are applied only when none was supplied, so a supplied filter keeps its own
        // settings for those three.
        boolean filterProvided = true;
        if (filter == null) {
            filter = new PrinterUsageLogFilter();
            filterProvided = false;
        }

        // Same two-way date rule as the net filter: parameters win, otherwise the filter's dates
        // are copied into params.
        if (params.paramExists("from-date")) {
            filter.setMinDate(params.getFromDate());
        } else if (filter.getMinDate() != null) {
            params.setFromDate(filter.getMinDate());
        }

        if (params.paramExists("to-date")) {
            filter.setMaxDate(params.getToDate());
        } else if (filter.getMaxDate() != null) {
            params.setToDate(filter.getMaxDate());
        }

        // include-user-accounts clears the account-type restriction, but allocated-account-type,
        // checked next, overrides it; include-user-accounts true plus allocated-account-type
        // SHARED ends with SHARED.
        if (BooleanUtils.isTrue(params.getBoolean("include-user-accounts"))) {
            logger.debug("Include user accounts in print logs reports.");
            filter.setAssociatedWithType(null);
        }

        if (params.getParam("allocated-account-type") != null) {
            filter.setAssociatedWithType((PersonalOrSharedEnum) params
                    .getParam("allocated-account-type"));
        }

        // job-type is applied before job-type-all, so when both are present the job-type-all value
        // wins.
        if (params.getParam("job-type") != null) {
            filter.setJobType((PrintJobType) params.getParam("job-type"));
        }

        if (params.getParam("job-type-all") != null) {
            filter.setJobType((PrintJobType) params.getParam("job-type-all"));
        }

        // Only INVOICED sets invoiced-only to true; any other non-null value sets it false, and a
        // missing parameter leaves the filter unchanged.
        if (params.getParam("invoiced") != null) {
            if ((InvoicedEnum) params.getParam("invoiced") == InvoicedEnum.INVOICED) {
                filter.setInvoicedOnly(true);
            } else {
                filter.setInvoicedOnly(false);
            }
        }

        // account-name may list several accounts; each entry is split into parent and sub name and
        // looked up as a shared account.
        if (StringUtils.isNotBlank(params.getString("account-name"))) {
            List<String> listAccountNames = ReportUtils
                    .createListFromReportParam(params.getString("account-name"));
            List<Account> accountList = new ArrayList<Account>();
            for (String fullAccountName : listAccountNames) {
                String[] accountName = Account
                        .splitSharedAccountDisplayName(fullAccountName);
                Account a = getAccountManager().getSharedAccountByName(
                        accountName[0], accountName[1]);
                // An entry with no match still adds a placeholder Account with id -1, so the
                // filter's account list holds one entry per requested name instead of shrinking.
                if (a != null) {
                    accountList.add(a);
                } else {
                    Account tempAccount = new Account();
                    tempAccount
                            .setParentName(params.getString("account-name"));
                    tempAccount.setId(-1L);
                    accountList.add(tempAccount);
                }
            }
            filter.setAssociatedAccounts(accountList);
        }

        // An unknown parent account becomes a placeholder with id -1 and the given name, as
        // account-name entries do.
        if (StringUtils.isNotBlank(params.getString("parent-account-name"))) {
            Account a = getAccountManager().getSharedAccountByName(
                    params.getString("parent-account-name"), null);
            if (a == null) {
                Account tempAccount = new Account();
                tempAccount.setId(-1L);
                tempAccount.setParentName(params
                        .getString("parent-account-name"));
                filter.setAssociatedParentAccount(tempAccount);
            } else {
                filter.setAssociatedParentAccount(a);
            }
        }

        if (StringUtils.isNotBlank(params.getString("parent-account-code"))) {
            String parentAccountCode = params.getString("parent-account-code");
            filter.setAssociatedParentAccountCode(parentAccountCode);
        }

        // full-account-code is split into parent and sub codes; because it runs after
        // parent-account-code, its parent code replaces that parameter's value when both are
        // given.
        if (StringUtils.isNotBlank(params.getString("full-account-code"))) {
            String[] accountCode = Account
                    .splitSharedAccountDisplayCode(params
                            .getString("full-account-code"));
            filter.setAssociatedParentAccountCode(accountCode[0]);
            filter.setAssociatedSubAccountCode(accountCode[1]);
        }

        // Department and office arrive as single strings and are turned into lists by
        // ReportUtils.createListFromReportParam.
        if (StringUtils.isNotBlank(params.getString("department-list"))) {
            List<String> departmentList = ReportUtils
                    .createListFromReportParam(params
                            .getString("department-list"));
            filter.setDepartmentList(departmentList);
        }

        if (StringUtils.isNotBlank(params.getString("office-list"))) {
            List<String> officeList = ReportUtils
                    .createListFromReportParam(params.getString("office-list"));
            filter.setOfficeList(officeList);
        }

        // Resolves the group name to its display name when the group exists, as in the net filter.
        if (StringUtils.isNotBlank(params.getString("group-name"))) {
            Group g = getGroupManager().getGroup(params.getString("group-name"));
            if (g == null) {
                filter.setGroupName(params.getString("group-name"));
            } else {
                filter.setGroupName(g.getDisplayName());
            }

            // checking if group name param is equal to the internal
            // system group.
            if (params.getString("group-name").equalsIgnoreCase(
                    Group.getInternalUsersDisplayName(Locale.US))
                    || params.getString("group-name").equalsIgnoreCase(
                            Group.getInternalUsersDisplayName(Locale
                                    .getDefault()))) {
                // When the parameter equals the internal users group display name in US English or
                // the JVM default locale, ignoring case, the name set just above is replaced by
                // this fixed marker, whatever getGroup returned.
                filter.setGroupName("!!Internal Users!!");
            }
        }

        // Server, printer name and location are passed to the like-setters unchanged, while
        // document name and client machine below are wrapped in % on both sides; a document name
        // of report becomes %report%.
        if (StringUtils.isNotBlank(params.getString("server-name"))) {
            filter.setLikeServerName(params.getString("server-name"));
        }

        if (StringUtils.isNotBlank(params.getString("printer-name"))) {
            filter.setLikePrinterName(params.getString("printer-name"));
        }

        if (StringUtils.isNotBlank(params.getString("printer-location"))) {
            filter.setLikePrinterLocation(params.getString("printer-location"));
        }

        // printer-list is declared with ArrayList in the parameter definitions and cast to a List
        // of Long here without checking element types.
        if (params.getParam("printer-list") != null) {
            List<Long> spListIds = (List<Long>) params.getParam("printer-list");
            filter.setPrinterList(spListIds);
        }

        // A user name with no matching user gets a placeholder User with id -1 carrying that name,
        // so the filter still receives a user instead of none.
        if (StringUtils.isNotBlank(params.getString("user-name"))) {
            User u = getUserManager().getUser(params.getString("user-name"));
            if (u == null) {
                User tempUser = new User();
                tempUser.setId(-1L);
                tempUser.setUserName(params.getString("user-name"));
                filter.setUser(tempUser);
            } else {
                filter.setUser(u);
            }
        }

        if (StringUtils.isNotBlank(params.getString("document-name"))) {
            filter.setLikeDocumentName("%" + params.getString("document-name")
                    + "%");
        }

        if (StringUtils.isNotBlank(params.getString("client-machine"))) {
            filter.setLikeClientMachine("%"
                    + params.getString("client-machine") + "%");
        }

        if (params.getParam("paper-size") != null) {
            filter.setPaperSize((PaperSizeEnum) params.getParam("paper-size"));
        }

        // Duplex follows the invoiced pattern: DUPLEX gives true, any other non-null value false.
        if (params.getParam("duplex") != null) {
            if ((DuplexEnum) params.getParam("duplex") == DuplexEnum.DUPLEX) {
                filter.setDuplex(true);
            } else {
                filter.setDuplex(false);
            }
        }

        // GRAYSCALE gives true, any other non-null value false.
        if (params.getParam("grayscale") != null) {
            if ((GrayScaleEnum) params.getParam("grayscale") == GrayScaleEnum.GRAYSCALE) {
                filter.setGrayscale(true);
            } else {
                filter.setGrayscale(false);
            }
        }

        // cancelled is three-way: ANY sets null, CANCELLED sets true, any other value false.
        // Unlike refunded, printed and denied it is applied even when a filter was supplied.
        if (params.getParam("cancelled") != null) {
            if (params.getParam("cancelled") != CancelledEnum.ANY) {
                if ((CancelledEnum) params.getParam("cancelled") == CancelledEnum.CANCELLED) {
                    filter.setCancelled(true);
                } else {
                    filter.setCancelled(false);
                }
            } else {
                filter.setCancelled(null);
            }
        }

        // web-print ANY turns protocol filtering off; YES turns it on with the web print protocol,
        // and any other value turns it on with a null protocol.
        if (params.getParam("web-print") != null) {
            if (params.getParam("web-print") != WebPrintEnum.ANY) {
                filter.setFilterProtocol(true);
                if (params.getParam("web-print") == WebPrintEnum.YES) {
                    filter.setProtocol(PrintJobProtocol.WEB_PRINT);
                } else {
                    filter.setProtocol(null);
                }
            } else {
                filter.setFilterProtocol(false);
            }
        }

        // refunded is three-way: ANY sets null, REFUNDED true, other values false. The parameter
        // definitions declare NOT_REFUNDED as its value, giving false when that value is used.
        if (!filterProvided) {
            if (params.getParam("refunded") != null) {
                if (params.getParam("refunded") != RefundedEnum.ANY) {
                    if ((RefundedEnum) params.getParam("refunded") == RefundedEnum.REFUNDED) {
                        filter.setRefunded(true);
                    } else {
                        filter.setRefunded(false);
                    }
                } else {
                    filter.setRefunded(null);
                }
            }
        }

        // printed maps onto producedPaper: PRINTED gives true, ANY null, any other value false.
        if (!filterProvided) {
            if (params.getParam("printed") != null) {
                if (params.getParam("printed") != PrintedEnum.ANY) {
                    if ((PrintedEnum) params.getParam("printed") == PrintedEnum.PRINTED) {
                        filter.setProducedPaper(true);
                    } else {
                        filter.setProducedPaper(false);
                    }
                } else {
                    filter.setProducedPaper(null);
                }
            }
        }

        // denied is stored inverted as allowed: DENIED gives false, ANY null, and any other value,
        // such as ALLOWED, gives true.
        if (!filterProvided) {
            if (params.getParam("denied") != null) {
                if (params.getParam("denied") != DeniedEnum.ANY) {
                    if ((DeniedEnum) params.getParam("denied") == DeniedEnum.DENIED) {
                        filter.setAllowed(false);
                    } else {
                        filter.setAllowed(true);
                    }
                } else {
                    filter.setAllowed(null);
                }
            }
        }

        // Refund status is copied as is whenever present, independent of the refunded flag above.
        if (params.getParam("refund-status") != null) {
            filter.setRefundStatus((RefundStatusEnum) params
                    .getParam("refund-status"));
        }

        // The printer group and the six custom printer fields are checked with != null rather than
        // isNotBlank, so an empty string is still copied onto the filter.
        if (params.getString("printer-group") != null) {
            filter.setPrinterGroup(params.getString("printer-group"));
        }

        if (params.getString("printer-custom-field1") != null) {
            filter.setPrinterCustomField1(params
                    .getString("printer-custom-field1"));
        }

        if (params.getString("printer-custom-field2") != null) {
            filter.setPrinterCustomField2(params
                    .getString("printer-custom-field2"));
        }

        if (params.getString("printer-custom-field3") != null) {
            filter.setPrinterCustomField3(params
                    .getString("printer-custom-field3"));
        }

        if (params.getString("printer-custom-field4") != null) {
            filter.setPrinterCustomField4(params
                    .getString("printer-custom-field4"));
        }

        if (params.getString("printer-custom-field5") != null) {
            filter.setPrinterCustomField5(params
                    .getString("printer-custom-field5"));
        }

        if (params.getString("printer-custom-field6") != null) {
            filter.setPrinterCustomField6(params
                    .getString("printer-custom-field6"));
        }

        // The release-not-printed reason is cast to ReleaseNotPrintedReasonEnum whenever the
        // parameter is present.
        if (params.getParam("release-not-printed-reason") != null) {
            filter.setReleaseNotPrintedReason((ReleaseNotPrintedReasonEnum) params.getParam("release-not-printed-reason"));
        }

        return filter;
    }

    /**
     * Builds the standard print filter, then sets the account type to SHARED when it is still
     * null. Any null at this point becomes SHARED, including one left by include-user-accounts,
     * while an explicit allocated-account-type is kept.
     */
    protected PrinterUsageLogFilter getPrintLogFilterForSharedAccounts(
            DataParams params) {
        PrinterUsageLogFilter f = getPrintLogFilter(params);
        if (f.getAssociatedWithType() == null) {
            // default to shared accounts when no account type is set
            f.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
        }
        return f;
    }

    /**
     * Looks up a registered definition and rejects a null or unknown ID with
     * IllegalArgumentException. For class-based definitions it copies the current managers onto
     * the stored instance on every call, so one shared instance carries the managers set most
     * recently; synchronized keeps two lookups from running these setter calls at the same time.
     */
    public synchronized ReportDefinition getReportDefinition(ReportID reportID) {
        if (reportID == null) {
            throw new IllegalArgumentException("reportID cannot be null");
        }

        ReportDefinition def = _reports.get(reportID);
        if (def == null) {
            throw new IllegalArgumentException("Unknown report id: " + reportID);
        }

        // Only definitions that are BaseReportDefinition instances receive managers here; the
        // inline providers read them through this class's getters instead.
        if (def instanceof BaseReportDefinition) {
            BaseReportDefinition baseReport = (BaseReportDefinition) def;
            baseReport.setAccountManager(getAccountManager());
            baseReport.setConfigManager(getConfigManager());
            baseReport.setGroupManager(getGroupManager());
            baseReport.setPrinterManager(getPrinterManager());
            baseReport.setUsageLogManager(getUsageLogManager());
            baseReport.setUserManager(getUserManager());
            baseReport.setTopUpCardManager(getTopUpCardManager());
            baseReport.setExtDeviceManager(getExtDeviceManager());
            baseReport.setUserAccountConfigManager(getUserAccountConfigManager());
            baseReport.setWebCashierManager(getWebCashierManager());
        }

        return def;
    }

    /**
     * A non-blank override is returned without any lookup, so an unknown reportID only fails when
     * no override is given; params is not used.
     */
    public String getReportTitle(ReportID reportID, String titleOverride,
            DataParams params, Locale locale) {
        if (StringUtils.isNotBlank(titleOverride)) {
            return titleOverride;
        }

        ReportDefinition def = getReportDefinition(reportID);
        return def.getDefaultTitle(locale);
    }

    /**
     * Plain accessors; these values are what getReportDefinition pushes into class-based
     * definitions and what inline providers read at query time.
     */
    public AccountManager getAccountManager() {
        return _accountManager;
    }

    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public GroupManager getGroupManager() {
        return _groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        _groupManager = groupManager;
    }

    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }

    public UsageLogManager getUsageLogManager() {
        return _usageLogManager;
    }

    public void setUsageLogManager(UsageLogManager usageLogManager) {
        _usageLogManager = usageLogManager;
    }

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public TopUpCardManager getTopUpCardManager() {
        return _topUpCardManager;
    }

    public void setTopUpCardManager(TopUpCardManager topUpCardManager) {
        _topUpCardManager = topUpCardManager;
    }

    public ExtDeviceManager getExtDeviceManager() {
        return _extDeviceManager;
    }

    public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
        _extDeviceManager = extDeviceManager;
    }

    public UserAccountConfigManager getUserAccountConfigManager() {
        return _userAccountConfigManager;
    }

    public void setUserAccountConfigManager(
            UserAccountConfigManager userAccountConfigManager) {
        _userAccountConfigManager = userAccountConfigManager;
    }

    /**
     * Like every setter here, this takes effect for class-based definitions only at their next
     * lookup through getReportDefinition.
     */
    public void setWebCashierManager(WebCashierManager webCashierManager) {
        _webCashierManager = webCashierManager;
    }

    public WebCashierManager getWebCashierManager() {
        return _webCashierManager;
    }
}
