/*
 * Builds the print summary that breaks each user group's usage down by paper size and duplex
 * setting, with colour, grayscale and total pages, jobs and cost. getData fetches summary rows
 * from the usage log manager under the filter built from the request parameters. combineData
 * merges several row lists so rows sharing group, paper size and duplex collapse together. The CSV
 * converter then writes them in getFieldNames order. Row positions follow the Column enum.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintSummaryByGroupByJobType extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_GROUP_BY_JOB_TYPE;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_group_summary_by_job_type";
    }

    public boolean isCentralReportsCapable() {
        return true;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares parameter names and expected types. Filter is the only entry passed false as
        // its third argument, and show-filters-in-header uses the five-argument constructor.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    /**
     * Ordinals match what convert reads: groupName s[0], paperSize s[1], duplex s[2],
     * sumOfTotalPages s[3], sumOfUsageCost s[4], countOfLog s[5] and sumOfTotalColorPages s[6].
     * Change both together.
     */
    enum Column {
        groupName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // Sort column, direction and maxRows are forwarded unchanged, so row order and the
                // row cap come from the manager query.
                return getUsageLogManager().getPrintUsageSummaryByGroupByJobType(getPrintLogFilter(params),
                        params.getSortCol(), params.getSortDescending(),
                        -1, params.getMaxRows());
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // castToList converts each results entry to a row list, and Iterables.concat
                // chains those lists lazily into one iterable.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Three nested groupings, each keyed through columnKey on group, paper size and
                // duplex, collapse rows sharing all three keys into one. Pages, cost, job count
                // and colour pages are combined by arraySums. No average columns exist in this
                // layout, so no arrayAvgs step follows.
                return groupAndTransform(columnKey(Column.groupName),
                        groupAndTransform(columnKey(Column.paperSize),
                                groupAndAggregate(columnKey(Column.duplex), arraySums(
                                        Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog,
                                        Column.sumOfTotalColorPages)))).apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {
                // The header order must match the write sequence in convert: group, paper size,
                // duplex, colour, grayscale, total pages, jobs, cost.
                return new String[] {
                        "group",
                        "paper-size",
                        "duplex",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost"
                    };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper reportHelper) throws IOException {
                // The unchecked cast assumes a List of Object[] rows; a different data type fails
                // here with ClassCastException.
                final Iterator<Object[]> i = ((List<Object[]>)data).iterator();
                while (i.hasNext()) {
                    final Object[] s = i.next();
                    // The group value passes through reportHelper.groupName before being written.
                    w.write(reportHelper.groupName((String) s[0]));
                    // The paper size in s[1] is written by its getName value rather than its enum
                    // constant.
                    w.write(((PaperSizeEnum) s[1]).getName());
                    w.write((Boolean) s [2]);
                    // Colour pages from s[6] are written first, then the derived grayscale count
                    // and the total from s[3], matching the header.
                    w.writeInteger((Integer) s[6]);
                    // The inherited getGrayScalePagesForCSV derives grayscale pages from the
                    // colour count and the total page count.
                    w.writeInteger(getGrayScalePagesForCSV((Integer) s[6], (Integer) s[3]));
                    w.writeInteger((Integer) s[3]); // total pages
                    w.writeInteger((Integer) s[5]); // total jobs
                    w.writeCost((Number) s[4]); // cost
                    w.newRecord();
                }
            }
        };
    }
}
