/*
 * Builds and serves the catalogue of report definitions, keyed by ReportID. The constructor
 * registers self-contained definition classes and also assembles several definitions inline from a
 * parameter list, a DataProvider that queries a service manager, and a CSV converter. Every
 * registration goes through addDef, which rejects a duplicate ID. The service managers arrive
 * through setters after construction and are read only when a report is looked up or run, so they
 * can be wired after the catalogue is filled. getPrintLogFilter turns report parameters into the
 * PrinterUsageLogFilter that the inline print-log providers pass to the usage log manager.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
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
import biz.brarorex.pcng.domain.YesNoEnum;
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
import biz.brarorex.pcng.reports.definitions.JobTypeSummaryByDevice;
import biz.brarorex.pcng.reports.definitions.LargestPrintLogsReport;
import biz.brarorex.pcng.reports.definitions.OfficeEnvironmentalImpactSummaryReport;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByAccount;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByAccountByParentAccount;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByDepartment;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByGroup;
import biz.brarorex.pcng.reports.definitions.PrintAndCopySummaryByOffice;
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
import biz.brarorex.pcng.reports.definitions.ScanningDestinationBreakdown;
import biz.brarorex.pcng.reports.definitions.ScanningDestinationByUser;
import biz.brarorex.pcng.reports.definitions.ScanningIntegratedNativeBreakdown;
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
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for creating report definitions.
 */
public class ReportDefinitionsImpl implements ReportDefinitions {

  /**
   * Used only inside getPrintLogFilter, to log at debug level when the include-user-accounts
   * parameter is set.
   */
  private static final Logger logger = LoggerFactory.getLogger(ReportDefinitionsImpl.class);

  /**
   * Registry of every definition. It is filled once in the constructor through addDef and is
   * afterwards only read, by getReportDefinition. Because it is a HashMap keyed by ReportID, the
   * order of registration has no effect on lookup.
   */
  private final Map<ReportID, ReportDefinition> _reports = new HashMap<>();

  /**
   * The service managers below start as null and are set through the setters. The inline data
   * providers read them through the getters only when a report runs, and getReportDefinition
   * copies them into each BaseReportDefinition on every lookup. They must therefore be set before
   * the first report is looked up or run, or null managers are handed out.
   */
  private AccountManager _accountManager;
  private ConfigManager _configManager;
  private GroupManager _groupManager;
  private PrinterManager _printerManager;
  private UsageLogManager _usageLogManager;
  private UserManager _userManager;
  private TopUpCardManager _topUpCardManager;
  /**
   * Set and read like the other managers, but its getter and setter carry no javadoc.
   */
  private ExtDeviceManager _extDeviceManager;
  private UserAccountConfigManager _userAccountConfigManager;
  private WebCashierManager _webCashierManager;
  /**
   * This manager has a setter but no getter, so getReportDefinition reads the field directly.
   */
  private ScanActionManager _scanActionManager;

  /**
   * Constructor for the class. If you create a new report add it here.
   */
  public ReportDefinitionsImpl() {

    // User report.
    this.addDef(new UserListReport());
    // Each self-contained definition reports its own ID through getReportID. Listing an ID twice,
    // either here or among the inline definitions further down, makes addDef throw, and the whole
    // constructor then fails.
    this.addDef(new PrintSummaryByUserReport());
    this.addDef(new PrintSummaryByUserByTopUsersReport());
    this.addDef(new UserEnvironmentalImpactSummaryReport());
    this.addDef(new UserEnvironmentalImpactMostGreenReport());
    this.addDef(new UserEnvironmentalImpactMostPollutingReport());
    this.addDef(new TransactionLogs());
    this.addDef(new TransactionSummaryByTransactionType());
    this.addDef(new UserTransactionSummaryByTransactionType());
    this.addDef(new GroupUserTransactionSummaryByTransactionType());
    this.addDef(new SharedAccountTransactionSummaryByTransactionType());
    this.addDef(new DeviceCashReconciliationSummary());

    // Print Log Reports
    this.addDef(new PrintSummaryByAccountByParentAccount());
    // The grouping comments in this constructor only help reading. The map ignores order, so a new
    // report can go anywhere, provided its ID is not already used.
    this.addDef(new PrintSummaryByAccountByParentAccountWithSummaryPage());
    this.addDef(new PrintLogsByAccountByParentAccount());
    this.addDef(new PrintLogsByAccountByParentAccountWithSummaryPage());
    this.addDef(new PrintSummaryByAccountByParentAccountByJobTypeWithSummaryPage());
    this.addDef(new PrintSummaryByAccountByParentAccountByJobType());
    this.addDef(new PrintSummaryByDepartment());
    this.addDef(new PrintSummaryByOffice());
    this.addDef(new PrintSummaryByPrinterByUser());
    this.addDef(new PrinterEnvironmentalImpactSummaryReport());
    this.addDef(new PrintSummaryByPrinterReport());

    // Top printers
    this.addDef(new PrintSummaryByPrinterByTopPrintersReport());

    // cards and misc
    this.addDef(new TopUpCardListReport());
    // The remaining self-contained definitions follow and need no manager at construction time,
    // because managers are injected later by getReportDefinition.
    this.addDef(new PrintRatiosByAccount());
    this.addDef(new PrintRatiosByGroup());
    this.addDef(new PrintRatiosByPrinter());
    this.addDef(new PrintSummaryByPhysicalPrinter());
    this.addDef(new DepartmentEnvironmentalImpactSummaryReport());
    this.addDef(new OfficeEnvironmentalImpactSummaryReport());
    this.addDef(new GroupEnvironmentalImpactSummaryReport());
    this.addDef(new PrintSummaryByUserByPrinter());
    this.addDef(new PrintLogsReport());
    this.addDef(new LargestPrintLogsReport());
    this.addDef(new PrintSummaryByPrinterByUserByJobType());
    this.addDef(new PrintAndCopySummaryByUser());
    this.addDef(new PrintSummaryByPrinterByPaperArea());
    this.addDef(new PrintSummaryByAccountByPaperArea());
    this.addDef(new PrintSummaryByDepartmentByJobType());
    this.addDef(new PrintSummaryByOfficeByJobType());
    this.addDef(new PrintAndCopySummaryByAccount());
    this.addDef(new PrintAndCopySummaryByGroup());
    this.addDef(new UserSharedAccountAccessReport());
    this.addDef(new UserConfigurationReport());
    this.addDef(new PrinterConfigurationReport());
    this.addDef(new DeviceConfigurationReport());
    this.addDef(new GroupConfigurationReport());
    this.addDef(new AccountConfigurationReport());
    this.addDef(new PrintSummaryByGroupByAccount());
    this.addDef(new DeniedPrintLogsReport());
    this.addDef(new PrintSummaryByPrinterGroup());
    this.addDef(new PrintSummaryByPrinterGroupByJobType());
    this.addDef(new PrintSummaryByPrinterGroupByPrinter());
    this.addDef(new PrinterAttributesReport());
    this.addDef(new PrinterListReport());
    this.addDef(new UnreleasedJobsPrintLogsReport());
    this.addDef(new HoldReleasePaperSavingEnvironmentalImpactSummary());
    // Registered like any other definition class; nothing here treats it differently.
    this.addDef(new CustomSouzaCesconSharedAccountLogsReport());
    this.addDef(new UserBalanceReport());
    this.addDef(new PrintSummaryByUserPeriodComparison());
    this.addDef(new PrintSummaryByPrinterPeriodComparison());
    this.addDef(new PrintSummaryByGroupPeriodComparison());
    this.addDef(new PrintSummaryByAccountPeriodComparison());
    this.addDef(new DeviceListReport());
    this.addDef(new DeletedUserListReport());
    this.addDef(new WebCashierTransactionLogs());
    this.addDef(new WebCashierItemSummary());
    this.addDef(new WebCashierPurchasesDetails());
    this.addDef(new ExecutiveSummary());
    this.addDef(new ScanningDestinationBreakdown());
    this.addDef(new ScanningDestinationByUser());
    this.addDef(new ScanningIntegratedNativeBreakdown());
    this.addDef(new PrintSummaryByAccountByJobType());
    this.addDef(new PrintSummaryByAccountByUser());
    this.addDef(new PrintSummaryByAccountByUserByJobType());
    this.addDef(new PrintSummaryByAccountByPrinterByJobType());
    this.addDef(new PrintSummaryByAccountByPrinter());
    this.addDef(new PrintSummaryByAccount());
    this.addDef(new PrintSummaryByGroup());
    this.addDef(new PrintSummaryByGroupByJobType());
    this.addDef(new PrintSummaryByGroupByUser());
    this.addDef(new PrintSummaryByGroupByUserByJobType());
    this.addDef(new PrintSummaryByGroupByPrinter());
    this.addDef(new PrintSummaryByGroupByPrinterByJobType());
    this.addDef(new PrintAndCopySummaryByDepartment());
    this.addDef(new PrintAndCopySummaryByOffice());
    this.addDef(new JobTypeSummaryByDevice());
    // The inline definitions below use the six-argument addDef, which wraps the pieces in a
    // ReportDefinitionOld. Three of the results are kept in local variables so that later
    // definitions can reuse their CSV converters instead of repeating the column lists.
    this.addDef(new PrintAndCopySummaryByAccountByParentAccount());

    // Usage summary per user, split by paper size and duplex. It is one of the two inline
    // definitions that pass true as the last argument, centralReportsCapable; the log definitions
    // below pass false.
    this.addDef(
        ReportID.PRINT_SUMMARY_BY_USER_BY_JOB_TYPE,
        "print_user_summary_by_job_type",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("user-name", String.class, true),
          new ParamDefinition("department-list", String.class, true),
          new ParamDefinition("office-list", String.class, true),
          new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
          new ParamDefinition("job-type", PrintJobType.class, true),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
        },
        new DataProvider() {
          // Hands the whole query to the usage log manager. It passes the filter built from
          // params, the caller's sort column and direction, -1, and the row limit from params.
          // Each returned row is an Object[] whose positions the converter below reads.
          @Override
          public Object getData(DataParams params) {
            return getUsageLogManager()
                .getPrintUsageSummaryByUserByJobType(
                    getPrintLogFilter(params),
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());
          }

          @Override
          public Object combineData(List<Object> results) {
            // Merges the lists passed to combineData into one sequence. Lists.transform applies
            // castToList to each element as a lazy view, and Iterables.concat chains the resulting
            // row lists without building a new list.
            final Iterable<Object[]> resultLists =
                Iterables.concat(Lists.transform(results, castToList()));

            // Nested grouping. The outer level is keyed by columnLowerCase on userName, the middle
            // level by columnKey on paperSize, and the inner level by duplex. At the inner level,
            // groupAndAggregate folds each group with arraySums over total pages, usage cost, log
            // count and colour pages. apply then runs the whole chain over the merged rows.
            return groupAndTransform(
                    columnLowerCase(
                        ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType.userName),
                    groupAndTransform(
                        columnKey(
                            ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType.paperSize),
                        groupAndAggregate(
                            columnKey(
                                ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType.duplex),
                            arraySums(
                                new ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType[] {
                                  ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType
                                      .sumOfTotalPages,
                                  ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType
                                      .sumOfUsageCost,
                                  ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType.countOfLog,
                                  ReportDefinitionsImpl.PrintUsageSummaryByUserByJobType
                                      .sumOfTotalColorPages
                                }))))
                .apply(resultLists);
          }
        },
        new BaseCSVDataConvertor() {
          @Override
          public String[] getFieldNames() {
            // Column headers. For every record, convert must write exactly these twelve fields in
            // this order, or the values shift under the wrong heading.
            return new String[] {
              "username",
              "full-name",
              "department",
              "office",
              "paper-size",
              "duplex",
              "color-pages",
              "grayscale-pages",
              "total-pages",
              "total-jobs",
              "total-cost",
              "card-number",
            };
          }

          @SuppressWarnings("unchecked")
          @Override
          public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

            // data is the list of summary rows. Each row follows the
            // PrintUsageSummaryByUserByJobType positions, with department and office added at
            // indices 9 and 10, positions that have no enum constant.
            for (Object[] row : (List<Object[]>) data) {

              // The output order differs from the row order. Department (9) and office (10) are
              // written straight after the user name and full name, ahead of paper size (2), to
              // match the headers.
              w.write((String) row[0]);
              w.write((String) row[1]);
              w.write((String) row[9]);
              w.write((String) row[10]);
              // The paper size is stored as a PaperSizeEnum and written by its name. Duplex at
              // index 3 goes through the Boolean overload of the writer.
              w.write(((PaperSizeEnum) row[2]).getName());
              w.write((Boolean) row[3]);
              // Colour pages come from index 7 and total pages from index 4.
              // getGrayScalePagesForCSV derives the grayscale column from those two values, so
              // both counts must be present as Long.
              w.writeInteger((Long) row[7]);
              w.writeInteger(getGrayScalePagesForCSV((Long) row[7], (Long) row[4]));
              w.writeInteger((Long) row[4]);
              // The job count at index 6 is written as an integer, and the cost at index 5 goes
              // through writeCost as any Number.
              w.writeInteger((Long) row[6]);
              w.writeCost((Number) row[5]);
              // The card-number column is always written, which keeps each record aligned with the
              // header. It is left blank unless the helper allows card numbers to be shown.
              w.write(helper.isUserCardNumberVisible() ? (String) row[8] : "");
              // Closes the record. Without this call the next row's fields would run on into this
              // record.
              w.newRecord();
            }
          }
        },
        true);

    // Kept in a local variable because PRINT_LOGS_BY_PRINTER and PRINT_LOGS_BY_ACCOUNT reuse its
    // CSV converter. That converter casts row[0], row[1] and row[2] to PrinterUsageLog, Printer
    // and User, so every provider that shares it must return rows of that shape.
    ReportDefinitionOld printUserLogs =
        this.addDef(
            ReportID.PRINT_LOGS_BY_USER,
            "print_user_logs",
            new ParamDefinition[] {
              ParamDefinition.newFromDate(),
              ParamDefinition.newToDate(),
              new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
              new ParamDefinition("user-name", String.class, true),
              new ParamDefinition("group-name", String.class, true),
              new ParamDefinition("department-list", String.class, true),
              new ParamDefinition("office-list", String.class, true),
              new ParamDefinition("server-name", String.class, true),
              new ParamDefinition("printer-name", String.class, true),
              new ParamDefinition("printer-list", ArrayList.class, true),
              new ParamDefinition("printer-group", String.class, true),
              new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
              new ParamDefinition("job-type-all", ArrayList.class, true),
              new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
              new ParamDefinition("protocol", PrintJobProtocol.class, true),
              new ParamDefinition("document-name", String.class, true),
              new ParamDefinition("client-machine", String.class, true),
              new ParamDefinition("paper-size", PaperSizeEnum.class, true),
              new ParamDefinition("invoiced", InvoicedEnum.class, true),
              new ParamDefinition("duplex", DuplexEnum.class, true),
              new ParamDefinition("grayscale", GrayScaleEnum.class, true),
              new ParamDefinition(
                  "cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
              new ParamDefinition(
                  "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
              new ParamDefinition("refund-status", RefundStatusEnum.class, true),
              new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
              new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
              ParamDefinition.newShowJobComments(),
              // report filters flag
              new ParamDefinition(
                  "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
              new ParamDefinition("offline-usage", YesNoEnum.class, true),
            },
            new DataProvider() {
              @Override
              public Object getData(DataParams params) {
                // Returns rows holding a log, a printer and a user, the shape that combineData and
                // convert below expect. The sort and the row limit come from params, as for the
                // summaries.
                return getUsageLogManager()
                    .getPrintUsageLogsByUser(
                        getPrintLogFilter(params),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
              }

              @Override
              public Object combineData(List<Object> results) {
                // Merges the lists passed to combineData in the same lazy way as the summary
                // definition above.
                final Iterable<Object[]> resultLists =
                    Iterables.concat(Lists.transform(results, castToList()));

                // Groups the merged rows by the user name of the User at index 2, keeping its
                // case, unlike the lower-cased key of the user summary. Each group is then passed
                // through sort using the date ordering below.
                return groupAndTransform(
                        row -> {
                          final Object[] input = row;
                          // A row holding anything other than a User at index 2 makes this cast
                          // throw ClassCastException while the rows are being grouped.
                          User u = (User) input[2];
                          return u.getUserName();
                        },
                        sort(
                            new Ordering<Object[]>() {
                              @Override
                              public int compare(Object[] left, Object[] right) {
                                // Orders rows by the usage date of the log at index 0, earliest
                                // first, because compareTo is applied left to right. Rows with
                                // equal dates compare as 0, and no further tie-break is applied.
                                PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
                                PrinterUsageLog logRight = (PrinterUsageLog) right[0];
                                return logLeft.getUsageDate().compareTo(logRight.getUsageDate());
                              }
                            }))
                    .apply(resultLists);
              }
            },
            new BaseCSVDataConvertor() {
              @Override
              public String[] getFieldNames() {
                // These headers are shared by three definitions, so any change alters the user,
                // printer and account log exports together. The helper writers in convert must
                // emit the columns after date in exactly this order.
                return new String[] {
                  "date",
                  "username",
                  "full-name",
                  "user-office",
                  "user-department",
                  "email",
                  "card-number",
                  "charged-account",
                  "shared-account-name",
                  "shared-account-code",
                  "shared-account-parent-name",
                  "shared-account-parent-code",
                  "shared-account-sub-name",
                  "shared-account-sub-code",
                  "printer-server",
                  "printer-name",
                  "physical-printer-id",
                  "printer-type",
                  "serial-number",
                  "document",
                  "use-type",
                  "total-pages",
                  "total-color-pages",
                  "color-pages-estimated",
                  "copies",
                  "usage-cost",
                  "paper-size",
                  "paper-width-mm",
                  "paper-height-mm",
                  "duplex",
                  "gray-scale",
                  "invoiced",
                  "client-machine",
                  "size-kb-heading",
                  "printer-language",
                  "comment",
                  "printed",
                  "cancelled",
                  "refunded",
                  "allowed",
                  "denied-reason",
                  "archived",
                  "offline-usage",
                };
              }

              @SuppressWarnings("unchecked")
              @Override
              public void convert(Object data, FieldWriter w, ReportHelper helper)
                  throws IOException {
                // One record is written per row, and the rows are expected in the shape described
                // where printUserLogs is declared.
                for (Object[] row : (List<Object[]>) data) {
                  PrinterUsageLog log = (PrinterUsageLog) row[0];
                  Printer p = (Printer) row[1];
                  User u = (User) row[2];

                  // The date column comes first. The four helper calls then write the user,
                  // account, printer and job-attribute blocks in turn, and their order must follow
                  // the header list.
                  w.writeDateTime(log.getUsageDate());
                  writeCSVPrintLogUserFields(helper, w, u);
                  writeCSVPrintLogAccountFields(helper, w, log);
                  writeCSVPrintLogPrinterFields(helper, w, p);
                  // The attribute block needs only the writer and the log, not the helper.
                  writeCSVPrintLogAttributeFields(w, log);
                  w.newRecord();
                }
              }
            },
            false);

    // Per-printer version of the user summary above. It uses the same three-level grouping, with
    // the outer key on displayName instead of userName.
    this.addDef(
        ReportID.PRINT_SUMMARY_BY_PRINTER_BY_JOB_TYPE,
        "print_printer_summary_by_job_type",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
          new ParamDefinition("job-type", PrintJobType.class, true),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
        },
        new DataProvider() {
          @Override
          public Object getData(DataParams params) {
            // Delegates to the printer-by-job-type query, with the same filter, sort and row-limit
            // arguments as the user summary.
            return getUsageLogManager()
                .getPrintUsageSummaryByPrinterByJobType(
                    getPrintLogFilter(params),
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());
          }

          @Override
          public Object combineData(List<Object> results) {
            final Iterable<Object[]> resultLists =
                Iterables.concat(Lists.transform(results, castToList()));

            // Rows are grouped by lower-cased display name, then paper size, then duplex. Pages,
            // cost, job count and colour pages are added up within each innermost group.
            return groupAndTransform(
                    columnLowerCase(
                        ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType.displayName),
                    groupAndTransform(
                        columnKey(
                            ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType.paperSize),
                        groupAndAggregate(
                            columnKey(
                                ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType.duplex),
                            arraySums(
                                new ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType[] {
                                  ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType
                                      .sumOfTotalPages,
                                  ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType
                                      .sumOfUsageCost,
                                  ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType
                                      .countOfLog,
                                  ReportDefinitionsImpl.PrintUsageSummaryByPrinterByJobType
                                      .sumOfTotalColorPages
                                }))))
                .apply(resultLists);
          }
        },
        new BaseCSVDataConvertor() {
          @Override
          public String[] getFieldNames() {
            // Ten headers, matched one to one by the writes in convert.
            return new String[] {
              "printer-name",
              "physical-printer-id",
              "printer-type",
              "paper-size",
              "duplex",
              "color-pages",
              "grayscale-pages",
              "total-pages",
              "total-jobs",
              "total-cost",
            };
          }

          @SuppressWarnings("unchecked")
          @Override
          public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

            // Rows follow PrintUsageSummaryByPrinterByJobType. The display name (0), physical
            // printer id (7) and printer type (8) are written first, then paper size (1) and
            // duplex (2).
            for (Object[] row : (List<Object[]>) data) {

              w.write((String) row[0]);
              w.write((String) row[7]);
              w.write((String) row[8]);
              w.write(((PaperSizeEnum) row[1]).getName());
              w.write((Boolean) row[2]);
              // Colour pages come from index 6 and total pages from index 3, and grayscale is
              // derived from those two values. The job count (5) and the cost (4) are written
              // last.
              w.writeInteger((Long) row[6]);
              w.writeInteger(getGrayScalePagesForCSV((Long) row[6], (Long) row[3]));
              w.writeInteger((Long) row[3]);
              w.writeInteger((Long) row[5]);
              w.writeCost((Number) row[4]);
              // Closes the record. Unlike the user summary, no card-number field is written.
              w.newRecord();
            }
          }
        },
        true);

    // Print logs grouped per printer. It reuses the printUserLogs converter, so the rows from
    // getPrintUsageLogsByPrinter must carry a User at index 2, even though the grouping below
    // reads only the printer.
    this.addDef(
        ReportID.PRINT_LOGS_BY_PRINTER,
        "print_printer_logs",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("user-name", String.class, true),
          new ParamDefinition("group-name", String.class, true),
          new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
          new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
          new ParamDefinition("protocol", PrintJobProtocol.class, true),
          new ParamDefinition("document-name", String.class, true),
          new ParamDefinition("client-machine", String.class, true),
          new ParamDefinition("paper-size", PaperSizeEnum.class, true),
          new ParamDefinition("invoiced", InvoicedEnum.class, true),
          new ParamDefinition("duplex", DuplexEnum.class, true),
          new ParamDefinition("grayscale", GrayScaleEnum.class, true),
          new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
          new ParamDefinition(
              "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
          new ParamDefinition("refund-status", RefundStatusEnum.class, true),
          new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
          new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
          new ParamDefinition("job-type-all", ArrayList.class, true),
          ParamDefinition.newShowJobComments(),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
          new ParamDefinition("offline-usage", YesNoEnum.class, true),
        },
        new DataProvider() {

          @Override
          public Object getData(DataParams params) {
            // Uses the general print-log filter, so the account type is only limited when an
            // allocated-account-type parameter is given.
            return getUsageLogManager()
                .getPrintUsageLogsByPrinter(
                    getPrintLogFilter(params),
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());
          }

          @Override
          public Object combineData(List<Object> results) {
            final Iterable<Object[]> resultLists =
                Iterables.concat(Lists.transform(results, castToList()));

            // Groups rows by the display name of the Printer at index 1. Within each group, rows
            // are sorted by usage date, earliest first, as in the user logs.
            return groupAndTransform(
                    row -> {
                      final Object[] input = row;
                      Printer p = (Printer) input[1];
                      return p.getDisplayName();
                    },
                    sort(
                        new Ordering<Object[]>() {
                          @Override
                          public int compare(Object[] left, Object[] right) {
                            PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
                            PrinterUsageLog logRight = (PrinterUsageLog) right[0];
                            return logLeft.getUsageDate().compareTo(logRight.getUsageDate());
                          }
                        }))
                .apply(resultLists);
          }
        },
        printUserLogs.getCsvDataConverter(),
        false);

    // A plain list of groups matching group-name. No dates and no print-log filter apply, and
    // there is no combineData.
    this.addDef(
        ReportID.GROUP_LIST,
        "group_list",
        new ParamDefinition[] {new ParamDefinition("group-name", String.class, false)},
        new DataProvider() {
          @Override
          public Object getData(DataParams params) {
            // The name parameter goes straight to findGroups, together with the caller's sort
            // settings, -1 and the row limit.
            return getGroupManager()
                .findGroups(
                    params.getString("group-name"),
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());
          }
        },
        new CSVDataConverter() {
          @Override
          public String[] getFieldNames() {
            // Five headers, matched by the five writes in convert.
            return new String[] {
              "group",
              "initial-balance",
              "initially-restricted",
              "schedule-amount",
              "schedule-period"
            };
          }

          @SuppressWarnings("unchecked")
          @Override
          public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
            // data must be a List<Group>. Each group's display name is localized with the helper's
            // locale.
            for (Group g : (List<Group>) data) {
              w.write(g.getDisplayName(helper.getLocale()));
              // The initial credit and the schedule amount are written as balances, which keeps
              // the writer's balance formatting.
              w.writeBalance(g.getInitialCredit());
              // The primitive flag is boxed so that the writer's Boolean overload is used.
              w.write(Boolean.valueOf(g.getInitiallyRestricted()));
              w.writeBalance(g.getScheduleAmount());
              // The schedule period is written through the helper's localized enum formatting
              // rather than as a raw enum name.
              w.write(helper.formatLocalizedEnum(g.getSchedulePeriod()));
              w.newRecord();
            }
          }
        },
        false);

    // Group logs have their own converter and no combineData, because their rows carry the user
    // name and group name as plain Strings at indices 2 and 3, not as a User.
    this.addDef(
        ReportID.PRINT_LOGS_BY_GROUP,
        "print_group_logs",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("group-name", String.class, true),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
          new ParamDefinition("user-name", String.class, true),
          new ParamDefinition("job-type-all", ArrayList.class, true),
          new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
          new ParamDefinition("protocol", PrintJobProtocol.class, true),
          new ParamDefinition("document-name", String.class, true),
          new ParamDefinition("client-machine", String.class, true),
          new ParamDefinition("paper-size", PaperSizeEnum.class, true),
          new ParamDefinition("invoiced", InvoicedEnum.class, true),
          new ParamDefinition("duplex", DuplexEnum.class, true),
          new ParamDefinition("grayscale", GrayScaleEnum.class, true),
          new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
          new ParamDefinition(
              "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
          new ParamDefinition("refund-status", RefundStatusEnum.class, true),
          new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
          new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
          ParamDefinition.newShowJobComments(),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
          new ParamDefinition("offline-usage", YesNoEnum.class, true),
        },
        new DataProvider() {

          @Override
          public Object getData(DataParams params) {
            // Passes the general print-log filter, built from the group-name and other parameters,
            // to the by-group query.
            return getUsageLogManager()
                .getPrintUsageLogsByGroup(
                    getPrintLogFilter(params),
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());
          }
        },
        new BaseCSVDataConvertor() {
          @Override
          public String[] getFieldNames() {
            // Only date, group and username come before the account block. This export has no
            // full-name, office or email columns.
            return new String[] {
              "date",
              "group",
              "username",
              "charged-account",
              "shared-account-name",
              "shared-account-code",
              "shared-account-parent-name",
              "shared-account-parent-code",
              "shared-account-sub-name",
              "shared-account-sub-code",
              "printer-server",
              "printer-name",
              "physical-printer-id",
              "printer-type",
              "serial-number",
              "document",
              "use-type",
              "total-pages",
              "total-color-pages",
              "color-pages-estimated",
              "copies",
              "usage-cost",
              "paper-size",
              "paper-width-mm",
              "paper-height-mm",
              "duplex",
              "gray-scale",
              "invoiced",
              "client-machine",
              "size-kb-heading",
              "printer-language",
              "comment",
              "printed",
              "cancelled",
              "refunded",
              "allowed",
              "denied-reason",
              "archived",
              "offline-usage",
            };
          }

          @SuppressWarnings("unchecked")
          @Override
          public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
            for (Object[] row : (List<Object[]>) data) {
              PrinterUsageLog log = (PrinterUsageLog) row[0];
              Printer p = (Printer) row[1];
              // In the row, the user name sits at index 2 and the group name at index 3. They are
              // written in the opposite order, group first, to match the headers.
              String userName = (String) row[2];
              String groupName = (String) row[3];

              w.writeDateTime(log.getUsageDate());
              w.write(groupName);
              w.write(userName);
              // The account, printer and attribute blocks are shared with the other log exports,
              // so their columns line up with the same headers there.
              writeCSVPrintLogAccountFields(helper, w, log);
              writeCSVPrintLogPrinterFields(helper, w, p);
              writeCSVPrintLogAttributeFields(w, log);
              w.newRecord();
            }
          }
        },
        false);

    // Kept for reuse by PRINT_LOGS_BY_GROUP_BY_PRINTER. Its rows hold the user name, full name and
    // group name as Strings at indices 2, 3 and 4.
    ReportDefinitionOld printGroupLogsByUser =
        this.addDef(
            ReportID.PRINT_LOGS_BY_GROUP_BY_USER,
            "print_group_logs_by_user",
            new ParamDefinition[] {
              ParamDefinition.newFromDate(),
              ParamDefinition.newToDate(),
              new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
              new ParamDefinition("group-name", String.class, true),
              new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
              new ParamDefinition("job-type-all", ArrayList.class, true),
              new ParamDefinition("server-name", String.class, true),
              new ParamDefinition("printer-name", String.class, true),
              new ParamDefinition("printer-list", ArrayList.class, true),
              new ParamDefinition("printer-group", String.class, true),
              new ParamDefinition("user-name", String.class, true),
              new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
              new ParamDefinition("protocol", PrintJobProtocol.class, true),
              new ParamDefinition("document-name", String.class, true),
              new ParamDefinition("client-machine", String.class, true),
              new ParamDefinition("paper-size", PaperSizeEnum.class, true),
              new ParamDefinition("invoiced", InvoicedEnum.class, true),
              new ParamDefinition("duplex", DuplexEnum.class, true),
              new ParamDefinition("grayscale", GrayScaleEnum.class, true),
              new ParamDefinition(
                  "cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
              new ParamDefinition(
                  "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
              new ParamDefinition("refund-status", RefundStatusEnum.class, true),
              new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
              new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
              ParamDefinition.newShowJobComments(),
              // report filters flag
              new ParamDefinition(
                  "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
              new ParamDefinition("offline-usage", YesNoEnum.class, true),
            },
            new DataProvider() {
              @Override
              public Object getData(DataParams params) {
                // Delegates to the group-by-user query using the general print-log filter.
                return getUsageLogManager()
                    .getPrintUsageLogsByGroupByUser(
                        getPrintLogFilter(params),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
              }
            },
            new BaseCSVDataConvertor() {
              @Override
              public String[] getFieldNames() {
                // Same as the group log headers, with full-name added after username.
                return new String[] {
                  "date",
                  "group",
                  "username",
                  "full-name",
                  "charged-account",
                  "shared-account-name",
                  "shared-account-code",
                  "shared-account-parent-name",
                  "shared-account-parent-code",
                  "shared-account-sub-name",
                  "shared-account-sub-code",
                  "printer-server",
                  "printer-name",
                  "physical-printer-id",
                  "printer-type",
                  "serial-number",
                  "document",
                  "use-type",
                  "total-pages",
                  "total-color-pages",
                  "color-pages-estimated",
                  "copies",
                  "usage-cost",
                  "paper-size",
                  "paper-width-mm",
                  "paper-height-mm",
                  "duplex",
                  "gray-scale",
                  "invoiced",
                  "client-machine",
                  "size-kb-heading",
                  "printer-language",
                  "comment",
                  "printed",
                  "cancelled",
                  "refunded",
                  "allowed",
                  "denied-reason",
                  "archived",
                  "offline-usage",
                };
              }

              @SuppressWarnings("unchecked")
              @Override
              public void convert(Object data, FieldWriter w, ReportHelper helper)
                  throws IOException {
                for (Object[] row : (List<Object[]>) data) {
                  PrinterUsageLog log = (PrinterUsageLog) row[0];
                  Printer p = (Printer) row[1];
                  String userName = (String) row[2];
                  String fullName = (String) row[3];
                  // The group name is the last of the three Strings in the row.
                  String groupName = (String) row[4];

                  // The group is written before the user name and full name, although the row
                  // holds it last.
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
            },
            false);

    // Group logs split by printer. The converter is borrowed from printGroupLogsByUser, so
    // getPrintUsageLogsByGroupByPrinter must return rows with the user name, full name and group
    // name Strings at indices 2, 3 and 4.
    this.addDef(
        ReportID.PRINT_LOGS_BY_GROUP_BY_PRINTER,
        "print_group_logs_by_printer",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("group-name", String.class, true),
          new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
          new ParamDefinition("job-type-all", ArrayList.class, true),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("user-name", String.class, true),
          new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
          new ParamDefinition("protocol", PrintJobProtocol.class, true),
          new ParamDefinition("document-name", String.class, true),
          new ParamDefinition("client-machine", String.class, true),
          new ParamDefinition("paper-size", PaperSizeEnum.class, true),
          new ParamDefinition("invoiced", InvoicedEnum.class, true),
          new ParamDefinition("duplex", DuplexEnum.class, true),
          new ParamDefinition("grayscale", GrayScaleEnum.class, true),
          new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
          new ParamDefinition(
              "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
          new ParamDefinition("refund-status", RefundStatusEnum.class, true),
          new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
          new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
          ParamDefinition.newShowJobComments(),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
          new ParamDefinition("offline-usage", YesNoEnum.class, true),
        },
        new DataProvider() {
          @Override
          public Object getData(DataParams params) {
            // Uses the general print-log filter, as the other group log reports do.
            return getUsageLogManager()
                .getPrintUsageLogsByGroupByPrinter(
                    getPrintLogFilter(params),
                    params.getSortCol(),
                    params.getSortDescending(),
                    -1,
                    params.getMaxRows());
          }
        },
        printGroupLogsByUser.getCsvDataConverter(),
        false);

    // A list of shared accounts. It is filtered through getSharedAccountFilter rather than the
    // print-log filter, and takes no date parameters.
    this.addDef(
        ReportID.SHARED_ACCOUNT_LIST,
        "shared_account_list",
        new ParamDefinition[] {
          new ParamDefinition("filter", SharedAccountFilter.class, false),
          new ParamDefinition("account-name", String.class, true),
          new ParamDefinition("parent-account-name", String.class, true),
          new ParamDefinition("parent-account-code", String.class, true),
        },
        new DataProvider() {
          @Override
          public Object getData(DataParams params) {
            // This is the only provider here that supplies a default sort. A blank or
            // whitespace-only sort column becomes accountName, while any other value is passed
            // through unchanged.
            String sortCol = params.getSortCol();
            if (StringUtils.isBlank(sortCol)) {
              sortCol = "accountName";
            }

            // The filter comes from the filter parameter, or a new filter, and is then narrowed by
            // the name and code parameters.
            SharedAccountFilter f = getSharedAccountFilter(params);
            return getAccountManager()
                .findSharedAccounts(
                    f, sortCol, params.getSortDescending(), -1, params.getMaxRows());
          }
        },
        new CSVDataConverter() {
          @Override
          public String[] getFieldNames() {
            // Fifteen headers. Every branch in convert writes exactly one field for each of them.
            return new String[] {
              "shared-account-parent-name",
              "shared-account-sub-name",
              "enabled",
              "code",
              "balance",
              "restricted",
              "users",
              "groups",
              "invoice-option",
              "comment-option",
              "notes",
              "shared-account-full-code",
              "schedule-period",
              "schedule-amount",
              "only-allow-accumulation-upto"
            };
          }

          @SuppressWarnings("unchecked")
          @Override
          public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
            List<Account> accounts = (List<Account>) data;

            for (Account a : accounts) {
              // Each account is reloaded by id, which costs one manager call per row, and the
              // reloaded object feeds every column. Only the loop variable is reassigned, so the
              // list itself is not altered.
              a = getAccountManager().getAccountById(a.getId());
              // makeDisplayName is given only the parent name, with a null sub name. The sub name
              // is written in its own column next.
              w.write(Account.makeDisplayName(a.getParentName(), null, helper.getLocale()));
              w.write(a.getSubName());
              // The enabled column is the negation of isCurrentlyDisabled.
              w.write(Boolean.valueOf(!a.isCurrentlyDisabled()));
              // The code column holds the parent PIN for a parent account and the sub PIN
              // otherwise. It is blank when the helper hides PINs, so the field count does not
              // change.
              if (a.isParentAccount()) {
                w.write(helper.isPinVisible() ? a.getParentPin() : "");
              } else {
                w.write(helper.isPinVisible() ? a.getSubPin() : "");
              }
              w.writeBalance(a.getBalance());
              w.write(Boolean.valueOf(a.isRestricted()));
              // The users and groups columns are each a single field, built by the account's
              // name-list helpers. Group names use the helper's locale.
              w.write(a.getUserNameList(a.getUsers()));
              w.write(a.getGroupNameList(a.getGroups(), helper.getLocale()));
              // The invoicing and comment options are written by their enum names, not localized.
              w.write(a.getInvoicing().getName());
              w.write(a.getComments().getName());
              w.write(a.getNotes());
              // formatFullPin combines the parent and sub PINs according to whether the account is
              // a parent. The column is blank when PINs are hidden.
              w.write(
                  helper.isPinVisible()
                      ? Account.formatFullPin(
                          a.isParentAccount(), a.getParentPin(), a.getSubPin())
                      : "");
              // Scheduled quotas fields
              w.write(
                  helper.enumName(
                      a.getAttributes()
                          .getEnum(
                              "quota-schedule-period", SchedulePeriodEnum.class, SchedulePeriodEnum.NONE)));
              // Missing attributes fall back to NONE for the period and 0.0 for the amount, so
              // these two columns are always filled.
              w.writeBalance(a.getAttributes().getDouble("quota-schedule-amount", 0.0));
              // The accumulation limit is written only when the account has one. Otherwise an
              // empty string keeps the record at fifteen fields.
              if (a.hasMaxAccumulationBalance()) {
                w.writeBalance(a.getAttributes().getDouble("quota-max-accumulation-balance", 0.0));
              } else {
                w.write(""); // field name "only-allow-accumulation-upto"
              }
              w.newRecord();
            }
          }
        },
        false);

    // Print logs for shared accounts. The filter comes from getPrintLogFilterForSharedAccounts, so
    // the account type defaults to SHARED. The printUserLogs converter means that rows from
    // getPrintUsageLogsByAccount must carry a User at index 2.
    this.addDef(
        ReportID.PRINT_LOGS_BY_ACCOUNT,
        "print_account_logs",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("account-name", String.class, true),
          new ParamDefinition("full-account-code", String.class, true),
          new ParamDefinition("parent-account-name", String.class, true),
          new ParamDefinition("parent-account-code", String.class, true),
          new ParamDefinition("job-type-all", ArrayList.class, true),
          new ParamDefinition("invoiced", InvoicedEnum.class, true),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("user-name", String.class, true),
          new ParamDefinition("group-name", String.class, true),
          new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
          new ParamDefinition("protocol", PrintJobProtocol.class, true),
          new ParamDefinition("document-name", String.class, true),
          new ParamDefinition("client-machine", String.class, true),
          new ParamDefinition("paper-size", PaperSizeEnum.class, true),
          new ParamDefinition("duplex", DuplexEnum.class, true),
          new ParamDefinition("grayscale", GrayScaleEnum.class, true),
          new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
          new ParamDefinition(
              "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
          new ParamDefinition("refund-status", RefundStatusEnum.class, true),
          new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
          new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
          ParamDefinition.newShowJobComments(),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
          new ParamDefinition("offline-usage", YesNoEnum.class, true),
        },
        new DataProvider() {
          @Override
          public Object getData(DataParams params) {
            // The account-name, full-account-code and parent parameters listed above are turned
            // into account conditions inside getPrintLogFilter.
            PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
            return getUsageLogManager()
                .getPrintUsageLogsByAccount(
                    f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
          }
        },
        printUserLogs.getCsvDataConverter(),
        false);

    // Kept for reuse by PRINT_LOGS_BY_ACCOUNT_BY_PRINTER. Its rows carry the user name and full
    // name as Strings at indices 2 and 3.
    ReportDefinitionOld printAccountLogsByUser =
        this.addDef(
            ReportID.PRINT_LOGS_BY_ACCOUNT_BY_USER,
            "print_account_logs_by_user",
            new ParamDefinition[] {
              ParamDefinition.newFromDate(),
              ParamDefinition.newToDate(),
              new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
              new ParamDefinition("account-name", String.class, true),
              new ParamDefinition("full-account-code", String.class, true),
              new ParamDefinition("parent-account-name", String.class, true),
              new ParamDefinition("parent-account-code", String.class, true),
              new ParamDefinition("job-type-all", ArrayList.class, true),
              new ParamDefinition("invoiced", InvoicedEnum.class, true),
              new ParamDefinition("server-name", String.class, true),
              new ParamDefinition("printer-name", String.class, true),
              new ParamDefinition("printer-list", ArrayList.class, true),
              new ParamDefinition("printer-group", String.class, true),
              new ParamDefinition("user-name", String.class, true),
              new ParamDefinition("group-name", String.class, true),
              new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
              new ParamDefinition("protocol", PrintJobProtocol.class, true),
              new ParamDefinition("document-name", String.class, true),
              new ParamDefinition("client-machine", String.class, true),
              new ParamDefinition("paper-size", PaperSizeEnum.class, true),
              new ParamDefinition("duplex", DuplexEnum.class, true),
              new ParamDefinition("grayscale", GrayScaleEnum.class, true),
              new ParamDefinition(
                  "cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
              new ParamDefinition(
                  "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
              new ParamDefinition("refund-status", RefundStatusEnum.class, true),
              new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
              new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
              ParamDefinition.newShowJobComments(),
              // report filters flag
              new ParamDefinition(
                  "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
              new ParamDefinition("offline-usage", YesNoEnum.class, true),
            },
            new DataProvider() {
              @Override
              public Object getData(DataParams params) {
                // Uses the same SHARED default as the plain account logs.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager()
                    .getPrintUsageLogsByAccountByUser(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
              }
            },
            new BaseCSVDataConvertor() {
              @Override
              public String[] getFieldNames() {
                // The same columns as the user log export, minus the user office, department,
                // email and card-number fields.
                return new String[] {
                  "date",
                  "username",
                  "full-name",
                  "charged-account",
                  "shared-account-name",
                  "shared-account-code",
                  "shared-account-parent-name",
                  "shared-account-parent-code",
                  "shared-account-sub-name",
                  "shared-account-sub-code",
                  "printer-server",
                  "printer-name",
                  "physical-printer-id",
                  "printer-type",
                  "serial-number",
                  "document",
                  "use-type",
                  "total-pages",
                  "total-color-pages",
                  "color-pages-estimated",
                  "copies",
                  "usage-cost",
                  "paper-size",
                  "paper-width-mm",
                  "paper-height-mm",
                  "duplex",
                  "gray-scale",
                  "invoiced",
                  "client-machine",
                  "size-kb-heading",
                  "printer-language",
                  "comment",
                  "printed",
                  "cancelled",
                  "refunded",
                  "allowed",
                  "denied-reason",
                  "archived",
                  "offline-usage",
                };
              }

              @SuppressWarnings("unchecked")
              @Override
              public void convert(Object data, FieldWriter w, ReportHelper helper)
                  throws IOException {
                for (Object[] row : (List<Object[]>) data) {
                  PrinterUsageLog log = (PrinterUsageLog) row[0];
                  Printer p = (Printer) row[1];
                  String userName = (String) row[2];
                  // The full name is read from index 3 and written straight after the user name.
                  String fullName = (String) row[3];

                  w.writeDateTime(log.getUsageDate());
                  w.write(userName);
                  w.write(fullName);
                  // The same helper blocks as the other log exports, so the columns from
                  // charged-account onward are identical.
                  writeCSVPrintLogAccountFields(helper, w, log);
                  writeCSVPrintLogPrinterFields(helper, w, p);
                  writeCSVPrintLogAttributeFields(w, log);
                  w.newRecord();
                }
              }
            },
            false);

    // Account logs split by printer. It shares the converter of printAccountLogsByUser, so its
    // rows must carry the user name and full name Strings at indices 2 and 3.
    this.addDef(
        ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PRINTER,
        "print_account_logs_by_printer",
        new ParamDefinition[] {
          ParamDefinition.newFromDate(),
          ParamDefinition.newToDate(),
          new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
          new ParamDefinition("account-name", String.class, true),
          new ParamDefinition("full-account-code", String.class, true),
          new ParamDefinition("parent-account-name", String.class, true),
          new ParamDefinition("parent-account-code", String.class, true),
          new ParamDefinition("job-type-all", ArrayList.class, true),
          new ParamDefinition("invoiced", InvoicedEnum.class, true),
          new ParamDefinition("server-name", String.class, true),
          new ParamDefinition("printer-name", String.class, true),
          new ParamDefinition("printer-list", ArrayList.class, true),
          new ParamDefinition("printer-group", String.class, true),
          new ParamDefinition("user-name", String.class, true),
          new ParamDefinition("group-name", String.class, true),
          new ParamDefinition("web-print", WebPrintEnum.class, false, WebPrintEnum.ANY, false),
          new ParamDefinition("protocol", PrintJobProtocol.class, true),
          new ParamDefinition("document-name", String.class, true),
          new ParamDefinition("client-machine", String.class, true),
          new ParamDefinition("paper-size", PaperSizeEnum.class, true),
          new ParamDefinition("duplex", DuplexEnum.class, true),
          new ParamDefinition("grayscale", GrayScaleEnum.class, true),
          new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
          new ParamDefinition(
              "refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
          new ParamDefinition("refund-status", RefundStatusEnum.class, true),
          new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
          new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
          ParamDefinition.newShowJobComments(),
          // report filters flag
          new ParamDefinition(
              "show-filters-in-header", Boolean.class, true, Boolean.valueOf(true), true),
          new ParamDefinition("offline-usage", YesNoEnum.class, true),
        },
        new DataProvider() {
          @Override
          public Object getData(DataParams params) {
            // As in the other account log reports, the account type falls back to SHARED when no
            // allocated-account-type is given.
            PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
            return getUsageLogManager()
                .getPrintUsageLogsByAccountByPrinter(
                    f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
          }
        },
        printAccountLogsByUser.getCsvDataConverter(),
        false);
  }

  /**
   * Registers one definition under the ID it reports about itself.
   */
  private void addDef(ReportDefinition reportDefinition) {
    ReportID id = reportDefinition.getReportID();

    // A duplicate ID throws IllegalArgumentException instead of silently replacing the first
    // entry. Because this runs inside the constructor, a single clash stops the object from being
    // built.
    if (this._reports.containsKey(id)) {
      throw new IllegalArgumentException(
          "Trying to add a duplicate report definition with ID: " + id.getName() + ".");
    }

    this._reports.put(reportDefinition.getReportID(), reportDefinition);
  }

  /**
   * Packs the pieces of an inline report into a ReportDefinitionOld, with null in the slot between
   * the provider and the converter. It registers the result through the single-argument addDef, so
   * the same duplicate check applies, and returns it so callers can reuse its converter.
   */
  private ReportDefinitionOld addDef(
      ReportID id,
      String template,
      ParamDefinition[] params,
      DataProvider provider,
      CSVDataConverter csvDataConverter,
      boolean centralReportsCapable) {
    ReportDefinitionOld d =
        new ReportDefinitionOld(
            id, template, params, provider, null, csvDataConverter, centralReportsCapable);

    addDef(d);
    return d;
  }

  /**
   * Builds the filter for print-log reports. It starts from the filter parameter, or a new filter
   * when none is given, and then applies each report parameter that is present; absent or blank
   * parameters leave the filter as it was. Later blocks can overwrite earlier ones, so the order
   * of the blocks matters.
   */
  @SuppressWarnings("unchecked")
  private PrinterUsageLogFilter getPrintLogFilter(DataParams params) {
    PrinterUsageLogFilter filter = (PrinterUsageLogFilter) params.getParam("filter");
    // Records whether the caller supplied a filter. Only when it did not are refunded, printed and
    // denied applied further down.
    boolean filterProvided = true;
    if (filter == null) {
      filter = new PrinterUsageLogFilter();
      filterProvided = false;
    }

    // Dates flow both ways. An explicit from-date parameter sets the filter's minimum date;
    // otherwise a date already on the filter is copied back into params, so later readers of
    // params see the same range.
    if (params.paramExists("from-date")) {
      filter.setMinDate(params.getFromDate());
    } else {
      if (filter.getMinDate() != null) {
        params.setFromDate(filter.getMinDate());
      }
    }
    // The to-date works the same way, with the filter's maximum date.
    if (params.paramExists("to-date")) {
      filter.setMaxDate(params.getToDate());
    } else {
      if (filter.getMaxDate() != null) {
        params.setToDate(filter.getMaxDate());
      }
    }

    // Clearing the account type matches both personal and shared logs. An allocated-account-type
    // parameter, checked next, overrides this, and getPrintLogFilterForSharedAccounts sets SHARED
    // again whenever the type ends up null.
    if (BooleanUtils.isTrue(params.getBoolean("include-user-accounts"))) {
      logger.debug("Include user accounts in print logs reports.");
      filter.setAssociatedWithType(null);
    }

    if (params.getParam("allocated-account-type") != null) {
      filter.setAssociatedWithType((PersonalOrSharedEnum) params.getParam("allocated-account-type"));
    }

    // Three parameters can set job types, and each replaces the previous list: job-type gives a
    // one-element list, then job-type-all, then device-job-type. For example, with both job-type
    // and job-type-all given, the job-type-all list is the one kept.
    if (params.getParam("job-type") != null) {
      final PrintJobType type = (PrintJobType) params.getParam("job-type");
      List<PrintJobType> jobTypes = new ArrayList<>();
      jobTypes.add(type);
      filter.setJobTypes(jobTypes);
    }

    if (params.getParam("job-type-all") != null) {
      List<PrintJobType> jobTypes = (List<PrintJobType>) params.getParam("job-type-all");
      filter.setJobTypes(jobTypes);
    }

    if (params.getParam("device-job-type") != null) {
      List<PrintJobType> jobTypes = (List<PrintJobType>) params.getParam("device-job-type");
      filter.setJobTypes(jobTypes);
    }

    // INVOICED sets invoiced-only to true, and any other non-null value sets it to false.
    if (params.getParam("invoiced") != null) {
      if (params.getParam("invoiced") == InvoicedEnum.INVOICED) {
        filter.setInvoicedOnly(true);
      } else {
        filter.setInvoicedOnly(false);
      }
    }

    // account-name may hold several names. Each name is split by splitSharedAccountDisplayName
    // into parent and sub parts, indices 0 and 1, and looked up as a shared account.
    if (StringUtils.isNotBlank(params.getString("account-name"))) {

      List<String> listAccountNames =
          ReportUtils.createListFromReportParam(params.getString("account-name"));
      List<Account> accountList = new ArrayList<>();

      for (String fullAccountName : listAccountNames) {
        String[] accountName = Account.splitSharedAccountDisplayName(fullAccountName);
        Account a = getAccountManager().getSharedAccountByName(accountName[0], accountName[1]);
        if (a != null) {
          accountList.add(a);
        } else {
          // if the account does not exist we create a temp account to pass on the
          // name field and let the where clause create the appropriate query.
          // if no accounts match with the query we get no records returned.
          Account tempAccount = new Account();
          tempAccount.setParentName(params.getString("account-name"));
          tempAccount.setId(-1L);
          accountList.add(tempAccount);
        }
      }
      // The collected list replaces any associated accounts already on the filter.
      filter.setAssociatedAccounts(accountList);
    }

    // The parent account is looked up with a null sub name. An unknown name gets an unsaved
    // Account with id -1L and the typed name, as with account-name.
    if (StringUtils.isNotBlank(params.getString("parent-account-name"))) {

      Account a =
          getAccountManager()
              .getSharedAccountByName(params.getString("parent-account-name"), null);
      if (a == null) {
        Account tempAccount = new Account();
        tempAccount.setId(-1L);
        tempAccount.setParentName(params.getString("parent-account-name"));
        filter.setAssociatedParentAccount(tempAccount);
      } else {
        filter.setAssociatedParentAccount(a);
      }
    }

    // The parent code is set here, but full-account-code below overwrites it when that parameter
    // is also given.
    if (StringUtils.isNotBlank(params.getString("parent-account-code"))) {
      String parentAccountCode = params.getString("parent-account-code");
      filter.setAssociatedParentAccountCode(parentAccountCode);
    }

    // splitSharedAccountDisplayCode yields the parent code at index 0 and the sub code at index 1.
    // Both are set, so this takes precedence over parent-account-code.
    if (StringUtils.isNotBlank(params.getString("full-account-code"))) {
      String[] accountCode = Account.splitSharedAccountDisplayCode(params.getString("full-account-code"));
      filter.setAssociatedParentAccountCode(accountCode[0]);
      filter.setAssociatedSubAccountCode(accountCode[1]);
    }

    // Department and office lists are split with the same ReportUtils helper as account-name.
    if (StringUtils.isNotBlank(params.getString("department-list"))) {
      List<String> departmentList =
          ReportUtils.createListFromReportParam(params.getString("department-list"));
      filter.setDepartmentList(departmentList);
    }

    if (StringUtils.isNotBlank(params.getString("office-list"))) {
      List<String> officeList =
          ReportUtils.createListFromReportParam(params.getString("office-list"));
      filter.setOfficeList(officeList);
    }

    // A known group is stored by its display name, and an unknown one by the name as typed.
    if (StringUtils.isNotBlank(params.getString("group-name"))) {
      Group g = getGroupManager().getGroup(params.getString("group-name"));
      if (g == null) {
        filter.setGroupName(params.getString("group-name"));
      } else {
        filter.setGroupName(g.getDisplayName());
      }

      // the internal users group is matched by its localized display name
      if (params.getString("group-name").equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))
          || params.getString("group-name").equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.getDefault()))) {
        filter.setGroupName("!!Internal Users!!");
      }
    }

    // The server, printer name and location values are passed as typed. Unlike document-name and
    // client-machine, no wildcard is added here.
    if (StringUtils.isNotBlank(params.getString("server-name"))) {
      filter.setLikeServerName(params.getString("server-name"));
    }

    if (StringUtils.isNotBlank(params.getString("printer-name"))) {
      filter.setLikePrinterName(params.getString("printer-name"));
    }

    if (StringUtils.isNotBlank(params.getString("printer-location"))) {
      filter.setLikePrinterLocation(params.getString("printer-location"));
    }

    // printer-list is declared as an ArrayList parameter and cast, unchecked, to a list of Long
    // printer ids.
    if (params.getParam("printer-list") != null) {
      List<Long> spListIds = (List<Long>) params.getParam("printer-list");
      filter.setPrinterList(spListIds);
    }

    // An unknown user name gives an unsaved User with id -1L and the typed name, instead of
    // leaving the user condition off.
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

    // The value is wrapped in % on both sides. For example, a document-name of budget becomes
    // %budget%.
    if (StringUtils.isNotBlank(params.getString("document-name"))) {
      filter.setLikeDocumentName("%".concat(params.getString("document-name")).concat("%"));
    }

    // The client machine gets the same wrapping, so abc becomes %abc%.
    if (StringUtils.isNotBlank(params.getString("client-machine"))) {
      filter.setLikeClientMachine("%".concat(params.getString("client-machine")).concat("%"));
    }

    // The paper size is copied as the enum value it arrives as.
    if (params.getParam("paper-size") != null) {
      filter.setPaperSize((PaperSizeEnum) params.getParam("paper-size"));
    }

    // DUPLEX sets true, and any other non-null value sets false. The grayscale block below follows
    // the same pattern.
    if (params.getParam("duplex") != null) {
      if (params.getParam("duplex") == DuplexEnum.DUPLEX) {
        filter.setDuplex(true);
      } else {
        filter.setDuplex(false);
      }
    }

    if (params.getParam("grayscale") != null) {
      if (params.getParam("grayscale") == GrayScaleEnum.GRAYSCALE) {
        filter.setGrayscale(true);
      } else {
        filter.setGrayscale(false);
      }
    }

    // Three-way mapping: ANY clears the condition to null, CANCELLED sets true, and any other
    // value sets false.
    if (params.getParam("cancelled") != null) {
      if (params.getParam("cancelled") != CancelledEnum.ANY) {
        if (params.getParam("cancelled") == CancelledEnum.CANCELLED) {
          filter.setCancelled(true);
        } else {
          filter.setCancelled(false);
        }
      } else {
        filter.setCancelled(null);
      }
    }

    // web-print maps to protocol
    if (params.getParam("web-print") != null && params.getParam("web-print") != WebPrintEnum.ANY) {
      // web-print takes precedence over protocol. YES maps to WEB_PRINT and any other non-ANY
      // value to STANDARD; the protocol parameter is used only when web-print is absent or ANY.
      if (params.getParam("web-print") == WebPrintEnum.YES) {
        filter.setProtocol(PrintJobProtocol.WEB_PRINT);
      } else {
        filter.setProtocol(PrintJobProtocol.STANDARD);
      }
    } else {
      if (params.getParam("protocol") != null) {
        filter.setProtocol((PrintJobProtocol) params.getParam("protocol"));
      }
    }

    // Always assigned. Without an offline-usage parameter the filter's value is reset to null,
    // even when the caller supplied a filter.
    if (params.getParam("offline-usage") != null) {
      filter.setOfflineUsage((YesNoEnum) params.getParam("offline-usage"));
    } else {
      filter.setOfflineUsage(null);
    }

    // these params are only applied when no filter object was provided
    if (!filterProvided && params.getParam("refunded") != null) {
      // ANY clears the refunded condition, REFUNDED requires true, and any other value requires
      // false.
      if (params.getParam("refunded") != RefundedEnum.ANY) {
        if (params.getParam("refunded") == RefundedEnum.REFUNDED) {
          filter.setRefunded(true);
        } else {
          filter.setRefunded(false);
        }
      } else {
        filter.setRefunded(null);
      }
    }

    // The printed parameter maps onto producedPaper: ANY gives null, PRINTED gives true, and any
    // other value gives false.
    if (!filterProvided && params.getParam("printed") != null) {
      if (params.getParam("printed") != PrintedEnum.ANY) {
        if (params.getParam("printed") == PrintedEnum.PRINTED) {
          filter.setProducedPaper(true);
        } else {
          filter.setProducedPaper(false);
        }
      } else {
        filter.setProducedPaper(null);
      }
    }

    // The mapping is inverted. DENIED sets allowed to false, any other non-ANY value sets it to
    // true, and ANY clears it.
    if (!filterProvided && params.getParam("denied") != null) {
      if (params.getParam("denied") != DeniedEnum.ANY) {
        if (params.getParam("denied") == DeniedEnum.DENIED) {
          filter.setAllowed(false);
        } else {
          filter.setAllowed(true);
        }
      } else {
        filter.setAllowed(null);
      }
    }

    // Applied whether or not a filter was supplied, unlike the three blocks above.
    if (params.getParam("refund-status") != null) {
      filter.setRefundStatus((RefundStatusEnum) params.getParam("refund-status"));
    }

    // The printer group and the six custom fields below use a null check rather than isNotBlank,
    // so an empty string is still copied onto the filter.
    if (params.getString("printer-group") != null) {
      filter.setPrinterGroup(params.getString("printer-group"));
    }

    if (params.getString("printer-custom-field1") != null) {
      filter.setPrinterCustomField1(params.getString("printer-custom-field1"));
    }

    if (params.getString("printer-custom-field2") != null) {
      filter.setPrinterCustomField2(params.getString("printer-custom-field2"));
    }

    if (params.getString("printer-custom-field3") != null) {
      filter.setPrinterCustomField3(params.getString("printer-custom-field3"));
    }

    if (params.getString("printer-custom-field4") != null) {
      filter.setPrinterCustomField4(params.getString("printer-custom-field4"));
    }

    if (params.getString("printer-custom-field5") != null) {
      filter.setPrinterCustomField5(params.getString("printer-custom-field5"));
    }

    if (params.getString("printer-custom-field6") != null) {
      filter.setPrinterCustomField6(params.getString("printer-custom-field6"));
    }

    // The parameter is cast to ReleaseNotPrintedReasonEnum, so it must arrive as that type.
    if (params.getParam("release-not-printed-reason") != null) {
      filter.setReleaseNotPrintedReason(
          (ReleaseNotPrintedReasonEnum) params.getParam("release-not-printed-reason"));
    }

    // The result carries every condition applied above and is passed by the providers straight to
    // the usage log manager.
    return filter;
  }

  /**
   * Gets the print log filter for shared accounts.
   *
   * @param params
   *          the params
   * @return the print log filter for shared accounts
   */
  protected PrinterUsageLogFilter getPrintLogFilterForSharedAccounts(DataParams params) {
    // SHARED is applied only when the general filter left the account type null, so an explicit
    // allocated-account-type parameter still takes effect.
    PrinterUsageLogFilter f = getPrintLogFilter(params);
    if (f.getAssociatedWithType() == null) {
      f.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
    }

    return f;
  }

  /**
   * Returns the filter for the shared account list.
   */
  protected SharedAccountFilter getSharedAccountFilter(DataParams params) {
    // Starts from the filter parameter, or a new SharedAccountFilter, and adds conditions from the
    // parent and account name parameters.
    SharedAccountFilter f = (SharedAccountFilter) params.getParam("filter");
    if (f == null) {
      f = new SharedAccountFilter();
    }
    // The parent name is set as given. The parent code goes to a separate "like" setter, while the
    // name does not.
    if (StringUtils.isNotBlank(params.getString("parent-account-name"))) {
      f.setParentAccountName(params.getString("parent-account-name"));
    }

    if (StringUtils.isNotBlank(params.getString("parent-account-code"))) {
      f.setParentCodeLike(params.getString("parent-account-code"));
    }

    if (StringUtils.isNotBlank(params.getString("account-name"))) {

      // Each account name is split and looked up as in getPrintLogFilter, but only ids are
      // collected here.
      List<String> accountNameList =
          ReportUtils.createListFromReportParam(params.getString("account-name"));
      List<Long> accountIdList = new ArrayList<>();

      for (String fullAccountName : accountNameList) {
        String[] accountName = Account.splitSharedAccountDisplayName(fullAccountName);
        Account a = getAccountManager().getSharedAccountByName(accountName[0], accountName[1]);
        if (a != null) {
          accountIdList.add(a.getId());
        } else {
          // if the account does not exist we create a temp account so that
          // no records are matched for this name.
          Account tempAccount = new Account();
          tempAccount.setParentName(params.getString("account-name"));
          tempAccount.setId(-1L);
          // Only the id of the unsaved account is used, so each unmatched name adds -1L to the
          // list.
          accountIdList.add(tempAccount.getId());
        }
      }
      // Replaces the filter's id list. For example, names resolving to id 5 plus one unknown name
      // give [5, -1].
      f.setAccountIdList(accountIdList);
    }

    return f;
  }

  /**
   * Synchronized, so concurrent lookups do not interleave the manager injection below on a shared
   * definition.
   */
  @Override
  public synchronized ReportDefinition getReportDefinition(ReportID reportID) {
    // A null ID is rejected explicitly, rather than being looked up in the map.
    if (reportID == null) {
      throw new IllegalArgumentException("reportID cannot be null");
    }

    // Unknown IDs throw instead of returning null, so every caller gets a usable definition or an
    // exception.
    ReportDefinition def = this._reports.get(reportID);
    if (def == null) {
      throw new IllegalArgumentException("Unknown report id: " + reportID);
    }
    // Definitions that extend BaseReportDefinition get every manager on each lookup, so a manager
    // replaced through a setter reaches them at their next lookup. The inline providers built in
    // the constructor call this object's getters directly instead.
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
      // Read from the field, because no getter exists for this manager.
      baseReport.setScanActionManager(_scanActionManager);
    }

    return def;
  }

  @Override
  public String getReportTitle(
      ReportID reportID, String titleOverride, DataParams params, Locale locale) {
    // A non-blank override wins without touching the registry, so an unknown ID goes undetected in
    // that case.
    if (StringUtils.isNotBlank(titleOverride)) {
      return titleOverride;
    }
    // Otherwise the definition's default title for the given locale is returned, and an unknown ID
    // throws from getReportDefinition.
    final ReportDefinition def = getReportDefinition(reportID);
    return def.getDefaultTitle(locale);
  }

  /**
   * @return the accountManager
   */
  public AccountManager getAccountManager() {
    // Read at report run time by the inline providers and the account lookups in the filter
    // builders.
    return this._accountManager;
  }

  /**
   * @param accountManager
   *          the accountManager to set
   */
  public void setAccountManager(AccountManager accountManager) {
    // Must be set before reports run. getReportDefinition passes the value on at each lookup.
    this._accountManager = accountManager;
  }

  /**
   * @return the configManager
   */
  public ConfigManager getConfigManager() {
    // Not used by the inline definitions. It is only passed on to BaseReportDefinition instances.
    return this._configManager;
  }

  /**
   * @param configManager
   *          the configManager to set
   */
  public void setConfigManager(ConfigManager configManager) {
    this._configManager = configManager;
  }

  /**
   * @return the groupManager
   */
  public GroupManager getGroupManager() {
    // Used by the group list and by the group-name lookup in getPrintLogFilter.
    return this._groupManager;
  }

  /**
   * @param groupManager
   *          the groupManager to set
   */
  public void setGroupManager(GroupManager groupManager) {
    this._groupManager = groupManager;
  }

  /**
   * @return the printerManager
   */
  public PrinterManager getPrinterManager() {
    // Only passed on to BaseReportDefinition instances.
    return this._printerManager;
  }

  /**
   * @param printerManager
   *          the printerManager to set
   */
  public void setPrinterManager(PrinterManager printerManager) {
    this._printerManager = printerManager;
  }

  /**
   * @return the usageLogManager
   */
  public UsageLogManager getUsageLogManager() {
    // Every inline print-log and summary provider queries through this manager.
    return this._usageLogManager;
  }

  /**
   * @param usageLogManager
   *          the usageLogManager to set
   */
  public void setUsageLogManager(UsageLogManager usageLogManager) {
    this._usageLogManager = usageLogManager;
  }

  /**
   * @return the userManager
   */
  public UserManager getUserManager() {
    // Used by the user-name lookup in getPrintLogFilter.
    return this._userManager;
  }

  /**
   * @param userManager
   *          the userManager to set
   */
  public void setUserManager(UserManager userManager) {
    this._userManager = userManager;
  }

  /**
   * @return the topUpCardManager
   */
  public TopUpCardManager getTopUpCardManager() {
    // Only passed on to BaseReportDefinition instances.
    return this._topUpCardManager;
  }

  /**
   * @param topUpCardManager
   *          the topUpCardManager to set
   */
  public void setTopUpCardManager(TopUpCardManager topUpCardManager) {
    this._topUpCardManager = topUpCardManager;
  }

  public ExtDeviceManager getExtDeviceManager() {
    // Only passed on to BaseReportDefinition instances.
    return this._extDeviceManager;
  }

  public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
    this._extDeviceManager = extDeviceManager;
  }

  /**
   * @return the userAccountConfigManager
   */
  public UserAccountConfigManager getUserAccountConfigManager() {
    // Only passed on to BaseReportDefinition instances.
    return this._userAccountConfigManager;
  }

  /**
   * @param userAccountConfigManager
   *          the userAccountConfigManager to set
   */
  public void setUserAccountConfigManager(UserAccountConfigManager userAccountConfigManager) {
    this._userAccountConfigManager = userAccountConfigManager;
  }

  public void setWebCashierManager(WebCashierManager webCashierManager) {
    // Only passed on to BaseReportDefinition instances, like the scan action manager below.
    this._webCashierManager = webCashierManager;
  }

  public WebCashierManager getWebCashierManager() {
    return this._webCashierManager;
  }

  public void setScanActionManager(ScanActionManager scanActionManager) {
    // The only way this field is set. getReportDefinition reads it directly.
    this._scanActionManager = scanActionManager;
  }

  /**
   * The Enum PrintUsageSummaryByUserByJobType.
   */
  enum PrintUsageSummaryByUserByJobType {
    /**
     * Column positions of the user-by-job-type summary rows. convert hard-codes the same indices:
     * for example, sumOfTotalPages is row[4], countOfLog is row[6], and cardNumber is row[8].
     * Department and office follow at 9 and 10 with no constant, so reordering the constants
     * breaks the combine step and the indices in convert.
     */
    userName,
    fullName,
    paperSize,
    duplex,
    sumOfTotalPages,
    sumOfUsageCost,
    countOfLog,
    sumOfTotalColorPages,
    cardNumber
  }

  /**
   * The Enum PrintUsageSummaryByPrinterByJobType.
   */
  enum PrintUsageSummaryByPrinterByJobType {
    /**
     * Column positions of the printer-by-job-type summary rows. convert reads displayName at
     * row[0], sumOfTotalPages at row[3], sumOfTotalColorPages at row[6], and physicalPrinterId and
     * printerType at row[7] and row[8], matching this order.
     */
    displayName,
    paperSize,
    duplex,
    sumOfTotalPages,
    sumOfUsageCost,
    countOfLog,
    sumOfTotalColorPages,
    physicalPrinterId,
    printerType
  }
}
