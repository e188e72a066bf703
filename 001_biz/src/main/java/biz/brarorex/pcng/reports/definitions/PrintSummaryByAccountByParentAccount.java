/*
 * Builds the shared-account print summary that rolls usage up by parent account and then by sub
 * account, supplying the query, the CSV layout and the Jasper template name. getData runs one
 * query through the usage log manager with a filter built from the params, combineData merges
 * several such result lists into one, and the CSV converter writes each Object[] row. All three
 * rely on one row layout, which the Column enum lists in index order, so a change to that layout
 * must be made in the enum, the converter indices and the combine step together.
 */
package biz.brarorex.pcng.reports.definitions;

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

public class PrintSummaryByAccountByParentAccount extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Headers are in CSV order, which differs from the row order: names and codes are
                // interleaved, and the colour, grayscale, duplex and simplex counts come before
                // the totals.
                return new String[] {
                        "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code",
                        "color-pages", "grayscale-pages", "duplex-pages", "simplex-pages", "total-pages", "total-jobs", "total-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row is read by the position of its Column constant; for example, the job
                // count comes from index 8, where countOfLog sits in the enum. When PINs are
                // hidden, the codes are written as empty strings rather than left out, so every
                // record keeps eleven fields.
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]); // parent account name
                    w.write(helper.isPinVisible() ? (String) row[2] : ""); // parent account pin
                    w.write((String) row[1]); // sub account name
                    w.write(helper.isPinVisible() ? (String) row[3] : ""); // sub account pin
                    w.writeInteger((Long) row[9]); // total color pages
                    // Grayscale and simplex are not stored in the row; they are derived from the
                    // colour count (index 9) or the duplex count (index 10), together with the
                    // total pages at index 4.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[9], (Long) row[4])); // grayscale pages
                    w.writeInteger((Number) row[10]);  // total duplex pages
                    w.writeInteger(getSimplexPagesForCSV((Long) row[10], (Long) row[4]));  // total simplex pages
                    w.writeInteger((Long) row[4]); // total pages
                    w.writeInteger((Long) row[8]); // total count of jobs
                    w.writeCost((Number) row[6]); // total cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Names the positions of the summary row, in order; convert reads the same positions by
     * number, so the constants must stay in step with those indices.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,
        sumOfTotalColorPages, 
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                // Only a null setting is replaced; an explicit false from the caller is left
                // unchanged.
                if (f.getInvoicedOnly() == null) {
                    // Default to only looking at invoiced jobs when not specified
                    f.setInvoicedOnly(true);
                }
                return getUsageLogManager().getPrintUsageSummaryByAccountByParentAccount(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each element of results is cast to a list of rows, and the lists are chained
                // into one iterable; Guava's transform and concat return lazy views, so no rows
                // are copied until apply iterates them.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Rows are keyed by parentName and, inside that, by subName, and rows that share
                // both keys are combined by arraySums over pages, cost, job count, colour pages
                // and duplex pages. arrayAvgs then runs on the grouped output; each array names an
                // average column first, followed by the sum and count columns paired with it.
                return applyAndTransform(
                        groupAndTransform(columnKey(Column.parentName),
                                groupAndAggregate(columnKey(Column.subName),
                                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog,
                                        Column.sumOfTotalColorPages, Column.sumOfTotalDuplexPages))),
                        arrayAvgs(
                                new Column[] { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                new Column[] { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_parent_account";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Unlike the by-printer reports, this list offers the parent-account filters but has no
        // account-name, full-account-code, invoiced or group-name parameters.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name",    String.class, true),
                new ParamDefinition("printer-name",   String.class, true),
                new ParamDefinition("printer-list",   ArrayList.class, true),
                new ParamDefinition("printer-group",  String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

}
