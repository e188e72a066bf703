/*
 * Defines a shared-account summary broken down by job type, meaning a paper size plus a duplex
 * flag under each parent and sub-account. getData fetches grouped rows through the usage log
 * manager with a shared-account filter. combineData merges result lists by nesting groups on
 * parent name, sub name, paper size and duplex, and sums the totals. The CSV converter then writes
 * each row, positioned by the Column enum, as one record, deriving grayscale pages from color and
 * total pages.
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintSummaryByAccountByJobType extends BaseReportDefinition {

    /**
     * {@inheritDoc}
     */
    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[] {"shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code",
                        "paper-size", "duplex", "color-pages", "grayscale-pages",
                        "total-pages", "total-jobs", "total-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Rows follow the Column layout: names at 0 and 1, PINs at 2 and 3, paper size and
                // duplex flag at 4 and 5, then total pages, cost, job count and color pages at 6
                // to 9.
                Iterator<Object[]> rows = ((List<Object[]>)data).iterator();
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    w.write((String)row[0]);
                    // The code columns are written empty when PINs are hidden, which keeps every
                    // record the same width as the header.
                    w.write(helper.isPinVisible() ? (String)row[2] : "");
                    w.write((String)row[1]);
                    w.write(helper.isPinVisible() ? (String)row[3] : "");
                    // Index 4 holds a PaperSizeEnum, written through getName rather than as the
                    // constant itself.
                    w.write(((PaperSizeEnum)row[4]).getName());
                    w.write((Boolean)row[5]);
                    // Counts are cast to Number rather than Long, so any numeric subtype in the
                    // row is accepted.
                    w.writeInteger((Number)row[9]);
                    // Grayscale pages are derived from the color pages at index 9 and the total at
                    // index 6.
                    w.writeInteger(getGrayScalePagesForCSV((Number)row[9], (Number)row[6]));
                    w.writeInteger((Number)row[6]);
                    w.writeInteger((Number)row[8]);
                    // Cost sits at index 7, ahead of the job count at 8, but the CSV writes it
                    // last.
                    w.writeCost((Number)row[7]);
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The ordinals must match the row positions used by the converter and combineData.
     */
    static enum Column {parentName, subName, parentPin, subPin, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages};
    
    /**
     * {@inheritDoc}
     */
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);

                return getUsageLogManager().getPrintUsageSummaryByAccountByJobType(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                // Flattens the per-source lists into one sequence of rows.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // The four nested levels make the key parent, sub, paper size and duplex, so rows
                // must agree on all four before their sums merge. Two sources each with 5 A4
                // duplex pages for one sub-account give one row of 10, while an A4 simplex row
                // stays separate. This report has no average columns, so nothing is recomputed
                // after summing.
                return groupAndTransform(columnKey(Column.parentName)
                                , groupAndTransform(columnKey(Column.subName)
                                        , groupAndTransform(columnKey(Column.paperSize)
                                                , groupAndAggregate(columnKey(Column.duplex),
                                                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages))
                                        )
                                )
                ).apply(resultLists);
            }
        };

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_job_type";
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
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_JOB_TYPE;
    };
    
    /**
     * Returns true, with combineData above merging the result lists.
     */
    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
