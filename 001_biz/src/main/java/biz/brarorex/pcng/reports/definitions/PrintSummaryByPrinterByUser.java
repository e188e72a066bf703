/*
 * Builds the "printer summary by user" report, which summarizes usage for each user on each
 * printer. getData fetches rows that are already summed per printer and user. combineData merges
 * the lists from several sources by printer display name and username, both compared without case,
 * and rebuilds the averages from the summed totals. convert writes one CSV record per row and
 * computes the average pages per job as it writes.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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

public class PrintSummaryByPrinterByUser extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "printer-server",
                        "printer-name",
                        "physical-printer-id",
                        "printer-type",
                        "username",
                        "full-name",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "total-jobs",
                        "avg-pages",
                        "total-cost",
                        "avg-cost"
                };
            }

            // CSV Headings done -- now write out the values
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                @SuppressWarnings("unchecked")
                List<Object[]> results = (List<Object[]>) data;
                // Row indices follow the Column enum ordinals: 1 username, 2 full name, 3 total
                // pages, 5 cost, 6 average cost, 7 job count, 8 to 11 server, printer, physical
                // identifier and type, 12 color pages, 13 duplex pages.
                for (Object[] row : results) {
                    w.write((String) row[8]); // Server Name
                    w.write((String) row[9]); // Printer Name
                    w.write((String) row[10]); // Physical Printer Identifier
                    w.write((String) row[11]); // Printer Type
                    w.write((String) row[1]); // Username
                    w.write((String) row[2]); // Full Name
                    w.writeInteger((Long) row[12]);  // TotalColorPages
                    // Grayscale and simplex counts are not stored in the row; the inherited
                    // helpers derive them from the color or duplex count and the total pages.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[12], (Long) row[3])); // Grayscale pages for CSV
                    w.writeInteger((Long) row[13]);  // TotalDuplexPages
                    w.writeInteger(getSimplexPagesForCSV((Long) row[13], (Long) row[3])); // Simplex pages for CSV
                    w.writeInteger((Long) row[3]);  // TotalPages
                    w.writeInteger((Long) row[7]);  // Number of jobs
                    // The average pages are computed here from the totals instead of being read
                    // from row[4]. For example, 30 pages over 4 jobs gives 7.5. Floating-point
                    // division means a job count of zero gives NaN or Infinity instead of an
                    // exception.
                    Double avgPages = ((Number) row[3]).doubleValue() / ((Number) row[7]).doubleValue();
                    // The average pages are formatted with one decimal place.
                    w.write(helper.formatDouble(avgPages, 1));
                    w.writeCost((Number) row[5]);    // Cost
                    // The average cost is taken as supplied in the row, which combineData rebuilds
                    // after merging.
                    w.writeCost((Number) row[6]);    // Avg Cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Inserting or reordering a constant shifts the row positions that convert and the aggregation
     * helpers depend on.
     */
    enum Column {
        displayName,
        userName,
        fullName,
        sumOfTotalPages,
        avgOfTotalPages,
        sumOfUsageCost,
        avgOfUsageCost,
        countOfLog,

        // + Used for CSV report
        serverName,
        printerName,
        physicalPrinterId,
        printerType,
        sumOfTotalColorPages,
        sumOfTotalDuplexPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @SuppressWarnings("unchecked")
            @Override
            public Object getData(DataParams params) {
            	PrinterUsageLogFilter f = getPrintLogFilter(params);
                // The user's sort column, direction and row limit are passed through unchanged.
                return getUsageLogManager().getPrintUsageSummaryByPrinterByUser(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                // Flattens the result lists from each source into one iterable.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are grouped first by printer display name and then by username, both in
                // lower case, so "Bob" and "bob" on the same printer become one row. The five
                // counts and costs are summed. Each arrayAvgs entry names the average column to
                // fill, followed by the sum and count columns it is built from.
                return applyAndTransform(
                        groupAndTransform(columnLowerCase(Column.displayName),
                                groupAndAggregate(columnLowerCase(Column.userName),
                                        arraySums(Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages, Column.sumOfTotalDuplexPages))),
                        arrayAvgs(new Column[]{Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog}, new Column[]{Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog})
                ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_printer_summary_by_user";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER;
    }

    /**
     * Returning true means results can come from several sources, which is why combineData
     * regroups and re-sums them.
     */
    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

}
