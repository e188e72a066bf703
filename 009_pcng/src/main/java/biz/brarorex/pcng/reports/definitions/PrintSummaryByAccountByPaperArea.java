/*
 * Produces a shared-account summary of paper area, paper length, job count and cost. getData
 * returns rows that each pair a PrinterUsageLog with its Account, and the CSV converter folds
 * consecutive rows for the same account into one record by accumulating each row's area, length
 * and cost. The header names follow the configured default length unit, which selects metric or
 * imperial labels. The data provider defines no combineData, and isCentralReportsCapable returns
 * false.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.service.impl.ServiceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrintSummaryByAccountByPaperArea extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {

                // The unit comes from the configuration manager and the JVM default locale. Only
                // MM gives the square-metre and metre labels; any other unit gives the square-foot
                // and foot labels.
                ServiceUtils.LengthUnitEnum defaultLengthUnit = ServiceUtils.getDefaultLengthUnit(
                        PrintSummaryByAccountByPaperArea.this.getConfigManager(), Locale.getDefault());
                if (defaultLengthUnit == ServiceUtils.LengthUnitEnum.MM) {
                    return new String[] {
                            "shared-account-parent-name",
                            "shared-account-parent-code",
                            "shared-account-sub-name",
                            "shared-account-sub-code",
                            "paper-area-m2",
                            "paper-length-m",
                            "total-jobs",
                            "total-cost"
                    };
                }

                return new String[] {
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "paper-area-ft2",
                        "paper-length-ft",
                        "total-jobs",
                        "total-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

                // rows1 walks every row, while rows2 is used only to read the first row's account,
                // which seeds currentAccount.
                Iterator<Object[]> rows1 = ((List<Object[]>) data).iterator();
                Iterator<Object[]> rows2 = ((List<Object[]>) data).iterator();

                // Because currentAccount starts as the first row's account, the first row always
                // takes the else branch, so the running totals start from zero and numJobs from 0.
                Account currentAccount = null;

                double accountAreaSum = 0;
                double accountLengthSum = 0;
                double accountCostSum = 0;
                int numJobs = 0;

                if (rows2.hasNext()) {
                    Object row[] = rows2.next();
                    currentAccount = (Account) row[1];
                }

                while (rows1.hasNext()) {
                    Object row[] = rows1.next();
                    PrinterUsageLog log = (PrinterUsageLog) row[0];
                    Account logAccount = (Account) row[1];

                    // Accounts are compared by reference, so a record is written whenever the
                    // Account instance changes. Rows for one account must therefore be adjacent
                    // and share one instance, or that account produces more than one record. For
                    // rows A, A, B: rows one and two accumulate into A with two jobs, row three
                    // writes A's record and starts B at one job, and the end-of-data block writes
                    // B.
                    if (currentAccount != logAccount) {
                        w.write(currentAccount.getParentName());
                        w.write(helper.isPinVisible() ? currentAccount.getParentPin() : "");
                        w.write(currentAccount.getSubName());
                        w.write(helper.isPinVisible() ? currentAccount.getSubPin() : "");
                        w.write(helper.formatPaperArea(accountAreaSum));
                        w.write(helper.formatPaperLength(accountLengthSum));
                        w.write(numJobs);
                        w.writeCost(accountCostSum);
                        // The new account's first job values are computed here but are used only
                        // after the previous account's record is closed, to seed the next totals.
                        Double area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        Double length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        Double cost = log.getUsageCost();

                        w.newRecord();

                        //reset the per account stats
                        accountAreaSum = area;
                        accountLengthSum = length;
                        accountCostSum = cost;
                        // numJobs restarts at 1 rather than 0 because the current row already
                        // counts towards the new account.
                        numJobs = 1;
                        currentAccount = logAccount;

                    }
                    else {
                        numJobs++;
                        // Area takes the paper height, width and page count, while length takes
                        // only the height and page count.
                        Double area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        accountAreaSum += area;
                        Double length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        accountLengthSum += length;
                        Double cost = log.getUsageCost();
                        accountCostSum += cost;
                    }

                    // The last account never meets a change of account, so its record is written
                    // here after the final row has been added. With empty data the loop never runs
                    // and nothing is written.
                    if (!rows1.hasNext()) {
                        w.write(currentAccount.getParentName());
                        w.write(helper.isPinVisible() ? currentAccount.getParentPin() : "");
                        w.write(currentAccount.getSubName());
                        w.write(helper.isPinVisible() ? currentAccount.getSubPin() : "");
                        w.write(helper.formatPaperArea(accountAreaSum));
                        w.write(helper.formatPaperLength(accountLengthSum));
                        w.write(numJobs);
                        w.writeCost(accountCostSum);
                        w.newRecord();
                    }
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {

        // This provider overrides only getData, so no merge step is defined for this report.
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {

                return getUsageLogManager().getPrintUsageSummaryByAccountByPaperArea(getPrintLogFilter(params),
                        params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }
        };
    }

    @Override
    public String getJasperTemplateName() {

        return "print_account_summary_by_paper_area";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {

        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("include-user-accounts", Boolean.class, false),
                new ParamDefinition("account-name", String.class, true),
                new ParamDefinition("full-account-code", String.class, true),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("invoiced", InvoicedEnum.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public ReportID getReportID() {

        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA;
    }

    public boolean isCentralReportsCapable() {

        return false;
    }
}
