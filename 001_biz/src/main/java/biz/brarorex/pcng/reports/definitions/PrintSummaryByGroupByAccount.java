/*
 * Defines a print usage report that totals pages, jobs and cost for each user group against each
 * shared account, split into parent and sub account. getData builds its filter with
 * getPrintLogFilterForSharedAccounts instead of the general print log filter, then queries the
 * usage log manager. combineData merges several result lists by nesting groupings on group, parent
 * name and sub name, summing five columns and deriving two averages. convert writes the rows to
 * CSV and blanks the account code columns unless the helper reports PINs as visible.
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

public class PrintSummaryByGroupByAccount extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[]{
                        "group",
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "color-pages",
                        "grayscale-pages",
                        "duplex-pages",
                        "simplex-pages",
                        "total-pages",
                        "avg-pages",
                        "total-jobs",
                        "total-cost",
                        "avg-cost",
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Rows follow Column's layout, but the CSV order differs from it. Parent name
                // (row[1]) and parent PIN (row[3]) are written before sub name (row[2]) and sub
                // PIN (row[4]).
                List<Object[]> dataItems = (List<Object[]>) data;
                for (Object[] row : dataItems) {
                    w.write(helper.groupName((String) row[0]));
                    w.write((String) row[1]);
                    // When isPinVisible is false, an empty string is still written in place of the
                    // code. Every record therefore keeps fourteen fields, matching getFieldNames.
                    w.write(helper.isPinVisible() ? (String) row[3] : "");
                    w.write((String) row[2]);
                    w.write(helper.isPinVisible() ? (String) row[4] : "");
                    w.writeInteger((Long) row[10]); //color pages
                    // Grayscale uses color pages at row[10] and total pages at row[5]. Simplex two
                    // lines below uses duplex pages at row[11] with the same total.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[10], (Long) row[5])); //grayscale pages
                    w.writeInteger((Long) row[11]); //duplex pages
                    w.writeInteger(getSimplexPagesForCSV((Long) row[11], (Long) row[5])); //simplex pages
                    w.writeInteger((Long) row[5]); //total pages
                    // Average pages is worked out here from total pages row[5] and job count
                    // row[9], so 120 pages over 8 jobs writes 15.0. With zero jobs the double
                    // division gives NaN or Infinity.
                    Double avgPages = (((Number) row[5]).doubleValue() / ((Number) row[9]).doubleValue());
                    w.write(helper.formatDouble(avgPages, 1));
                    w.writeInteger((Long) row[9]); //total jobs
                    w.writeCost((Number) row[7]); //total cost
                    // Average cost comes from row[8], the avgOfUsageCost position filled by
                    // arrayAvgs after merging.
                    w.writeCost((Number) row[8]); //avg cost
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The ordinals match the row indexes used in convert: groupName 0, parentName 1, subName 2,
     * parentPin 3, subPin 4, sumOfTotalPages 5, avgOfTotalPages 6, sumOfUsageCost 7,
     * avgOfUsageCost 8, countOfLog 9, sumOfTotalColorPages 10, sumOfTotalDuplexPages 11. parentPin
     * and subPin are neither grouping keys nor summed in combineData.
     */
    enum Column {
        groupName,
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
        sumOfTotalDuplexPages,
        ;
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Uses the shared-account variant of the filter builder. Matching this, the
                // parameter list has no allocated-account-type entry.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByGroupByAccount(f, params.getSortCol(),
                        params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {
                // Every entry of results is cast to a row list, and the lists are concatenated
                // lazily before the nested grouping below consumes them. Unlike the plain group
                // summary, the group key here is columnKey, not columnLowerCase.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Rows are nested by group name, then parentName, then subName, and the five count
                // and cost columns are summed. Both averages are then derived from the summed totals,
                // so merged rows carry per-job values for the combined data.
                return   // -> data
                        applyAndTransform(
                                groupAndTransform(columnKey(Column.groupName), // -> data
                                        groupAndTransform(columnKey(Column.parentName), // -> data
                                                groupAndAggregate(columnKey(Column.subName), // -> array
                                                        arraySums(new Column[]{
                                                                Column.sumOfTotalPages,
                                                                Column.sumOfUsageCost,
                                                                Column.countOfLog,
                                                                Column.sumOfTotalColorPages,
                                                                Column.sumOfTotalDuplexPages
                                                        }) // -> array
                                                ) // -> data
                                        ) // -> data
                                ),
                                arrayAvgs(new Column[][]{
                                        {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                                        {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog},
                                })
                        ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_account";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The group summaries that use the general filter accept allocated-account-type. It is
        // absent here, and the rest of the list keeps the same entries and order.
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true),
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }
}
