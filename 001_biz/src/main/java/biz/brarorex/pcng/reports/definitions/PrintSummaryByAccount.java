/*
 * Defines a shared-account print summary for each parent and sub-account. It reports color,
 * grayscale, duplex and simplex page counts, total pages and jobs, and total and average pages and
 * cost. getData queries the usage log manager with a shared-account filter built from the
 * parameters. combineData merges several result lists by regrouping on parent and sub name,
 * summing the additive columns and then rebuilding the averages. The CSV converter reads rows
 * positioned by the Column enum, plus a notes value at index 11, and derives the grayscale,
 * simplex and per-job figures.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByAccount extends BaseReportDefinition {

    /**
     * {@inheritDoc}
     */
    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
             
            @Override
            public String[] getFieldNames() {
                return new String[] {"shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code",
                        "color-pages", "grayscale-pages", "duplex-pages", "simplex-pages", "total-pages",
                        "total-jobs", "avg-pages", "total-cost", "avg-cost", "notes"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {                
                // Each row follows the Column layout: names at 0 and 1, PINs at 2 and 3, totals
                // from index 4 onward, and notes at 11.
                for (final Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]);
                    // Account codes are written only when the helper allows PINs to be shown.
                    // Otherwise the code column is written empty, so each record still matches the
                    // header's field count.
                    w.write(helper.isPinVisible() ? (String) row[2] : "");
                    w.write((String) row[1]);
                    w.write(helper.isPinVisible() ? (String) row[3] : "");
                    w.writeInteger((Long)row[9]);
                    // Grayscale pages are not stored in the row; they are derived from the color
                    // count at index 9 and the total at index 4.
                    w.writeInteger(getGrayScalePagesForCSV((Long)row[9], (Long)row[4]));
                    w.writeInteger((Long)row[10]);
                    // Simplex pages are derived the same way, from the duplex count at index 10
                    // and the total.
                    w.writeInteger(getSimplexPagesForCSV((Long)row[10], (Long)row[4]));
                    w.writeInteger((Long)row[4]);
                    w.writeInteger((Long)row[8]);
                    // Computed in double arithmetic, so 25 pages over 10 jobs gives 2.5, written
                    // with one decimal. A zero job count yields Infinity or NaN rather than an
                    // exception.
                    Double avgPages = ((Number)row[4]).doubleValue() / ((Number)row[8]).doubleValue();
                    w.write(helper.formatDouble(avgPages, 1));
                    // Index 6 is the summed cost and index 7 the average cost per job.
                    w.writeCost((Number)row[6]);
                    w.writeCost((Number)row[7]);
                    w.write((String) row[11]);
                    w.newRecord();
                }
            }
        };        
    }

    /**
     * The ordinals match the query's row positions. The notes value at index 11 has no entry here,
     * so combineData never names it.
     */
    static enum Column {parentName, subName, parentPin, subPin, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalColorPages, sumOfTotalDuplexPages};
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);

                return getUsageLogManager().getPrintUsageSummaryByAccount(f, params.getSortCol(), 
                        params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Flattens the per-source lists into one sequence of rows for regrouping.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Groups by parent name, then by sub name within each parent, and sums pages,
                // cost, job count, color pages and duplex pages. Only after summing are the
                // averages rebuilt, because averaging averages gives a different answer. A source
                // with 10 pages over 2 jobs and one with 30 pages over 8 jobs give 40 over 10, an
                // average of 4, not the 4.375 that averaging 5 and 3.75 would give.
                return applyAndTransform(
                        groupAndTransform(columnKey(Column.parentName)
                                , groupAndAggregate(columnKey(Column.subName)
                                        , arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages, Column.sumOfTotalDuplexPages))
                        ),
                        arrayAvgs(
                                new Column[] {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                new Column[] {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog})
                ).apply(resultLists);
            }
        };        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJasperTemplateName() {
        return "print_account_summary";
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
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT;
    };
    
    /**
     * Returns true, relying on combineData above to merge the result lists.
     */
    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
