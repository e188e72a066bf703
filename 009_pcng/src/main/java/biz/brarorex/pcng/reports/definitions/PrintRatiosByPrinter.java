/*
 * Builds the print-ratios-by-printer report. The data provider asks the usage log manager for
 * per-printer page totals, and combineData merges result lists from several sources by regrouping
 * them on the printer display name and summing the page counts. The CSV converter takes the merged
 * rows, whose array positions are fixed by the Column enum, and writes each printer's share of all
 * pages with its color and grayscale page ratios.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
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

public class PrintRatiosByPrinter extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new CSVDataConverter() {

            public String[] getFieldNames() {

                return new String[] {"printer-server", "printer-name", "percent-pages", "ratio-color-pages", "ratio-grayscale-pages"};
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

                // Two separate iterators over the same list are needed because the grand total
                // must be known before any row's share can be written: the first pass sums and the
                // second writes.
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                Iterator<Object[]> rows2 = ((List<Object[]>) data).iterator();

                // Determine the total number of pages...
                int totalPages = 0;
                while (rows.hasNext()) {
                    Object row[] = rows.next();
                    // totalPages is the sum over every printer row and is the denominator for
                    // percent-pages. With two printers at 150 and 50 pages it is 200, so the
                    // second printer's share is formatted from 50 of 200.
                    totalPages += (Integer) row[Column.sumOfTotalPages.ordinal()];
                }

                // Write out the data
                while (rows2.hasNext()) {
                    Object row[] = rows2.next();

                    w.write((String) row[Column.serverName.ordinal()]);
                    w.write((String) row[Column.printerName.ordinal()]);
                    w.write(helper.formatPercentage((Integer) row[Column.sumOfTotalPages.ordinal()], totalPages));
                    // The color ratio is taken against the printer's own page count rather than
                    // the grand total, for example 10 color pages out of that printer's 50.
                    w.write(helper.formatPercentage((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.write(helper.formatGrayScalePagesPercentage((Integer) row[Column.sumOfTotalColorPages.ordinal()], (Integer) row[Column.sumOfTotalPages.ordinal()]));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Each constant's ordinal is used as an index into a row array, so the declaration order must
     * match the column order of the rows that getPrintUsageRatiosByPrinter returns.
     */
    enum Column {

        displayName,
        sumOfTotalPages,
        sumOfTotalColorPages,
        serverName,
        printerName
    }

    @Override
    public DataProvider getDataProvider() {

        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {

                return getUsageLogManager().getPrintUsageRatiosByPrinter(getPrintLogFilter(params), params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                // Each result is cast to a list of row arrays, and the lists are concatenated
                // lazily into one iterable before regrouping.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Rows are keyed through columnLowerCase on the display-name column, and only the
                // total-page and color-page columns are passed to arraySums, so those two counts
                // are the ones combined across sources.
                return groupAndAggregate(
                        columnLowerCase(Column.displayName),
                        arraySums(Column.sumOfTotalPages, Column.sumOfTotalColorPages)
                ).apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {

        return "print_printer_ratios";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {

        // The two dates come from the ParamDefinition factory methods, and the other entries name
        // the printer, server, account-type and job-type filters that this report accepts.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    @Override
    public ReportID getReportID() {

        return ReportID.PRINT_RATIOS_BY_PRINTER;
    }

    public boolean isCentralReportsCapable() {

        return true;
    }
}
