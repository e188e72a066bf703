/*
 * Produces a per-user, per-printer print summary. getData asks the usage log manager for totals
 * grouped by user and printer under the report's filter. combineData merges result lists from
 * several sources into one set of rows, and the CSV converter writes each row as one record. Rows
 * are Object arrays read by index in convert. Those indices follow the declaration order of the
 * Column enum, which combineData uses to name the fields it groups, sums and averages.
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PrintSummaryByUserByPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        // convert writes fourteen values per row in the same order getFieldNames lists them, so
        // adding, removing or moving a field means changing both methods together.
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                //@formatter:off
                return new String[] {
                    "username",
                    "full-name",
                    "printer-server",
                    "printer-name",
                    "color-pages",
                    "grayscale-pages",
                    "duplex-pages",
                    "simplex-pages",
                    "total-pages",
                    "total-jobs",
                    "avg-pages",
                    "total-cost",
                    "avg-cost",
                    "department"
                    };
                //@formatter:on
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // The unchecked cast expects the List of Object arrays that getData or combineData
                // returns; each counter below is cast to Long, so a source that delivers another
                // Number type fails with ClassCastException, while the cost fields are read as
                // Number and accept any numeric type.
                List<Object[]> dataList = (List<Object[]>) data;

                for (Object[] raw : dataList) {

                    // raw[1] is the user name and raw[2] the full name; raw[0], the display name,
                    // is only a grouping key in combineData and is never written to the CSV.
                    w.write((String) raw[1]);
                    w.write((String) raw[2]);
                    // raw[8] and raw[9] hold the server and printer name, matching serverName and
                    // printerName in Column.
                    w.write((String) raw[8]);
                    w.write((String) raw[9]);
                    // Color pages come straight from raw[11]. The grayscale column that follows is
                    // computed by the inherited helper from that color count and the total in
                    // raw[3]. Simplex pages are derived the same way from the duplex count in
                    // raw[12].
                    w.writeInteger((Long) raw[11]);
                    //@formatter:off
                    w.writeInteger(getGrayScalePagesForCSV(
                            (Long) raw[11],
                            (Long) raw[3]
                    ));
                    //@formatter:on
                    w.writeInteger((Long) raw[12]);
                    //@formatter:off
                    w.writeInteger(getSimplexPagesForCSV(
                            (Long) raw[12],
                            (Long) raw[3]
                    ));
                    //@formatter:on
                    // Total Pages
                    w.writeInteger((Long) raw[3]);
                    // Total Jobs
                    w.writeInteger((Long) raw[7]);
                    // Avg Pages / Job
                    Double avgPages = ((Number) raw[3]).doubleValue() / ((Number) raw[7]).doubleValue();
                    // The average is computed here rather than read from raw[4], e.g. 25 pages
                    // over 4 jobs gives 6.25, handed to the helper with 1 as its second argument;
                    // the division is in double, so a job count of 0 yields NaN or infinity
                    // instead of throwing.
                    w.write(helper.formatDouble(avgPages, 1));
                    // Total Cost
                    w.writeCost((Number) raw[5]);
                    // Avg. Cost
                    w.writeCost((Number) raw[6]);
                    // Department
                    w.write((String) raw[10]);
                    // Ends the record after its fourteen fields so the next row starts a fresh
                    // line of values.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The constants name the row fields in the order convert reads them by index: displayName 0,
     * userName 1, and so on up to sumOfTotalDuplexPages 12. Inserting a constant in the middle
     * shifts every later position.
     */
    enum Column {
        displayName,
        userName,
        fullName, // the full name of the user
        sumOfTotalPages, // summation of the total pages
        avgOfTotalPages, // the average of the total pages
        sumOfUsageCost, // the total usage cost for all selected log entries
        avgOfUsageCost, // the average usage of the selected log entries
        countOfLog, // the number of entries
        serverName, // the print server name
        printerName, // the printer's name
        department,
        sumOfTotalColorPages, // summation of the total color pages
        sumOfTotalDuplexPages // summation of the total duplex pages
    }

    @Override
    public DataProvider getDataProvider() {

        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // @formatter:off
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // Sort column, direction and row limit are taken from the request parameters, and
                // the rows come back as the Object arrays convert expects.
                return getUsageLogManager().getPrintUsageSummaryByUserByPrinter( //
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows()
                );
                // @formatter:on
            }

            @Override
            public Object combineData(List<Object> results) {
                // Rows are grouped first by lower-cased user name, then within each user by
                // lower-cased display name, so "Alice" and "alice" from different sources merge.
                // Pages, cost, job count, color and duplex pages are summed. The average columns
                // are not summed; arrayAvgs fills them from the summed page and cost totals and
                // the summed job count. For example, 10 pages over 2 jobs plus 30 pages over 3
                // jobs become 40 pages over 5 jobs.
                Iterable<Object[]> resultLists = Iterables
                        .concat(results.stream().map(castToList()).collect(Collectors.toList()));
                // @formatter:off
                return applyAndTransform(
                        groupAndTransform(columnLowerCase(Column.userName),
                                groupAndAggregate(columnLowerCase(Column.displayName),
                                        arraySums(
                                                Column.sumOfTotalPages,
                                                Column.sumOfUsageCost,
                                                Column.countOfLog,
                                                Column.sumOfTotalColorPages,
                                                Column.sumOfTotalDuplexPages
                                        ))),
                        arrayAvgs(
                                new Column[] { Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog },
                                new Column[] { Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog }
					    )
				).apply(resultLists);
				// @formatter:on
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_user_summary_by_printer";
    }

    /**
     * Declares the accepted parameters: the from and to dates, the filter object, and optional
     * narrowing values such as user, department, office, server, printer, printer group, account
     * type and job type.
     */
    @Override
    public ParamDefinition[] getParamDefinitions() {
        //@formatter:off
        return new ParamDefinition[] { 
                ParamDefinition.newFromDate(), 
                ParamDefinition.newToDate(), 
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false), 
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
				new ParamDefinition("server-name", String.class, true),
				new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true), 
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
        //@formatter:on
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_USER_BY_PRINTER;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
