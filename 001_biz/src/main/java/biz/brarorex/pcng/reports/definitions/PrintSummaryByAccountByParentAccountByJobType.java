/*
 * Defines the shared-account print summary broken down by parent account, sub account, paper size
 * and duplex flag. getData fetches one summary list through the usage log manager, combineData
 * merges several such lists by nesting a grouping step for each of those four keys, and the CSV
 * converter writes each row with the paper size by name and the duplex flag as a Boolean. Because
 * duplex is a grouping key here, rows carry no duplex page count and no averages, and the Column
 * enum is shorter than in the plain parent-account report.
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByAccountByParentAccountByJobType extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Eleven headers; paper size and duplex come right after the four account columns,
                // matching the write order in convert.
                return new String[] {
                        "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code", "paper-size", "duplex",
                        "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost"
                };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Row positions follow the Column enum: paperSize at 4, duplex at 5, then total
                // pages at 6, cost at 7, job count at 8 and colour pages at 9. A row whose paper
                // size is null would throw a NullPointerException at getName, because the cast
                // value is dereferenced directly.
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]);    // parent account name
                    w.write(helper.isPinVisible() ? (String) row[2] : ""); // parent account pin
                    w.write((String) row[1]);    // sub account name
                    w.write(helper.isPinVisible() ? (String) row[3] : ""); // sub account pin
                    w.write(((PaperSizeEnum) row[4]).getName()); // paper size
                    w.write(((Boolean) row[5])); // duplex
                    w.writeInteger((Long) row[9]);  // total color pages
                    // Grayscale is computed from colour pages (index 9) and total pages (index 6);
                    // no simplex column is written because duplex is a grouping key.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[9], (Long) row[6]));  // total grayscale pages
                    w.writeInteger((Long) row[6]);  // total pages
                    // Job count, taken from countOfLog at index 8.
                    w.writeInteger((Long) row[8]);
                    w.writeCost((Number) row[7]); // total cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Row layout in index order; convert reads these positions by number, so inserting or
     * reordering constants shifts every later index.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        paperSize,
        duplex,
        sumOfTotalPages,
        sumOfUsageCost,
        countOfLog,
        sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                // Only a null setting is replaced; an explicit false is left unchanged.
                if (f.getInvoicedOnly() == null) {
                    // Default to only looking at invoiced jobs when not specified
                    f.setInvoicedOnly(true);
                }

                return getUsageLogManager().getPrintUsageSummaryByAccountByParentAccountByJobType(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Flattens every result list into a single lazy iterable of rows, without copying
                // them.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Four nested keys: parentName is outermost, then subName, paperSize and duplex.
                // Rows that match on all four have their pages, cost, job count and colour pages
                // combined by arraySums. No arrayAvgs step follows, as this row layout has no
                // average columns.
                return groupAndTransform(columnKey(Column.parentName),
                                    groupAndTransform(columnKey(Column.subName),
                                            groupAndTransform(columnKey(Column.paperSize),
                                            groupAndAggregate(columnKey(Column.duplex),
                                                    arraySums(
                                                            Column.sumOfTotalPages, 
                                                            Column.sumOfUsageCost, 
                                                            Column.countOfLog,
                                                            Column.sumOfTotalColorPages
                                                    ))))
                            )
                        .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_by_parent_account_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Same list as the plain parent-account report but without printer-group; the summary-page
        // subclass appends that parameter.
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
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

}
