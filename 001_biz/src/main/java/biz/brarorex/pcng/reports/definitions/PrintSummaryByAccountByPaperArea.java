/*
 * Defines a shared-account report of paper used, in area and length, plus job count and cost per
 * account. getData returns rows that pair a usage log with its account. The CSV converter sums
 * those rows itself and writes a record each time the account changes. The header names follow the
 * configured default length unit: metric names when the unit is MM, feet otherwise. The data
 * provider overrides only getData, and isCentralReportsCapable returns false.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.InvoicedEnum;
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

import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PrintSummaryByAccountByPaperArea extends BaseReportDefinition {

    /**
     * {@inheritDoc}
     */
    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // The unit comes from configuration, with the JVM default locale as an input. The
                // header names switch between metre and foot forms, but the column count stays at
                // eight either way.
                if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault()) == ServiceUtils.LengthUnitEnum.MM) {
                    return new String[] {"shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code",
                            "paper-area-m2", "paper-length-m", "total-jobs", "total-cost"};
                } else {
                    return new String[] {"shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code",
                            "paper-area-ft2", "paper-length-ft", "total-jobs", "total-cost"};
                }
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // The second iterator only peeks at the first row, so the running account starts
                // as that row's account. The first row then takes the else branch and is counted,
                // rather than triggering a write for an account with no totals.
                Iterator<Object[]> rows = ((List<Object[]>)data).iterator();
                Iterator<Object[]> rows2 = ((List<Object[]>)data).iterator();
                Account currentAccount = null;
                double accountAreaSum = 0.0;
                double accountLengthSum = 0.0;
                double accountCostSum = 0.0;
                // These are the running totals for the current account. They start at zero, and
                // the first row adds to them.
                int numJobs = 0;

                if (rows2.hasNext()) {
                    Object[] row = rows2.next();
                    currentAccount = (Account)row[1];
                }

                while (rows.hasNext()) {
                    Object[] row = rows.next();

                    PrinterUsageLog log = (PrinterUsageLog)row[0];
                    Account a = (Account)row[1];

                    // Accounts are compared by reference, so rows join one record only when they
                    // are consecutive and carry the same Account instance. An account whose rows
                    // are split apart yields more than one record.
                    if (currentAccount != a) {
                        // write previous account data:
                        w.write(currentAccount.getParentName());
                        w.write(helper.isPinVisible() ? currentAccount.getParentPin() : "");
                        w.write(currentAccount.getSubName());
                        w.write(helper.isPinVisible() ? currentAccount.getSubPin() : "");
                        w.write(helper.formatPaperArea(accountAreaSum));
                        w.write(helper.formatPaperLength(accountLengthSum));
                        w.write(numJobs);
                        w.writeCost(accountCostSum);

                        //prepare new account data:
                        Double area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        // Area is computed from height, width and page count, and length from
                        // height and page count, so a log's contribution grows with its pages.
                        Double length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        Double cost = log.getUsageCost();
                        // Closes the finished account's record after its values are written and
                        // before the totals are reseeded from the row that began the new account.
                        w.newRecord();
                        accountAreaSum = area;
                        accountLengthSum = length;
                        accountCostSum = cost;
                        numJobs = 1;
                        // The totals now hold only this row, so the next row for the same account
                        // continues from one job.
                        currentAccount = a;
                    } else {
                        // continue working with current account:
                        numJobs++;
                        // Same account: the job count and all three sums grow by this log's
                        // values.
                        Double area = helper.getPaperArea(log.getPaperHeightMM(), log.getPaperWidthMM(), log.getTotalPages());
                        accountAreaSum += area;
                        Double length = helper.getPaperLength(log.getPaperHeightMM(), log.getTotalPages());
                        accountLengthSum += length;
                        Double cost = log.getUsageCost();
                        accountCostSum += cost;
                    }

                    // write data from last account to end:
                    if (!rows.hasNext()) {
                        // After the last row, the pending account is still unwritten, so it is
                        // flushed here. For rows A, A, B, the loop writes A with two jobs when B
                        // appears, and B is written here with one job. An empty list skips both
                        // loops and writes nothing.
                        w.write(currentAccount.getParentName());
                        w.write(helper.isPinVisible() ? currentAccount.getParentPin() : "");
                        w.write(currentAccount.getSubName());
                        w.write(helper.isPinVisible() ? currentAccount.getSubPin() : "");
                        w.write(helper.formatPaperArea(accountAreaSum));
                        w.write(helper.formatPaperLength(accountLengthSum));
                        w.write(numJobs);
                        w.writeCost(accountCostSum);
                    }
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Passes the standard print log filter, not the shared-account filter used by the
                // other account summaries, with sort settings and row cap taken from the
                // parameters.
                return getUsageLogManager().getPrintUsageSummaryByAccountByPaperArea(getPrintLogFilter(params), params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_paper_area";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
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
                new ParamDefinition("show-filters-in-header", Boolean.class , true, true, true)
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PAPER_AREA;
    }
    
    /**
     * Returns false; this definition's data provider overrides only getData.
     */
    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }    
}
