/*
 * Defines a report that shows each printer's share of all printed pages and its split between
 * color and grayscale pages. getDataProvider fetches per-printer page totals through the usage log
 * manager, using a filter built from the request parameters. Its combineData merges several result
 * lists into one per-printer list. getCsvDataConverter turns those rows, whose positions follow
 * the Column enum, into CSV records, and getParamDefinitions lists the parameters the report
 * accepts.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintRatiosByPrinter extends BaseReportDefinition {

    /**
     * {@inheritDoc}
     */
    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            @Override
            public String[] getFieldNames() {
                return new String[] {"printer-server", "printer-name", "percent-pages", "ratio-color-pages", "ratio-grayscale-pages"};
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Two iterators over the same list give two passes. The first pass totals the
                // pages of every printer, because each printer's share needs that total before any
                // row can be written.
                Iterator<Object[]> rows1 = ((List<Object[]>)data).iterator();
                Iterator<Object[]> rows2 = ((List<Object[]>)data).iterator();
                Long totalPages = 0L;
                // calculation total page number
                while (rows1.hasNext()) {
                    Object[] row = rows1.next();
                    // Index 1 is sumOfTotalPages in the Column layout.
                    totalPages += (Long)row[1];
                }
                // creating rows
                while (rows2.hasNext()) {
                    Object[] row = rows2.next();
                    w.write((String)row[3]);
                    w.write((String)row[4]);
                    // This is the share of all pages. With printers at 300 and 100 pages,
                    // totalPages is 400, and this printer's share is computed from 300 and 400. An
                    // empty list writes no rows at all.
                    w.write(helper.formatPercentage((Long)row[1], totalPages));
                    // The color ratio uses the printer's own total at index 1 as its base, not the
                    // overall total. Index 2 holds the printer's color pages.
                    w.write(helper.formatPercentage((Long)row[2], (Long)row[1]));
                    w.write(helper.formatGrayScalePagesPercentage((Long)row[2], (Long)row[1]));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * The ordinals give the row positions of the query result. The converter's indexes and
     * combineData's column names must stay in step with this order.
     */
    static enum Column{displayName, sumOfTotalPages, sumOfTotalColorPages, serverName, printerName};

    /**
     * {@inheritDoc}
     */
    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // The sort column, sort direction and row cap come from the request parameters,
                // and getPrintLogFilter builds the filter from the same parameters.
                return getUsageLogManager().getPrintUsageRatiosByPrinter(getPrintLogFilter(params), params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }

            @Override
            public Object combineData(List<Object> results) {

                // Flattens the per-source lists into one sequence of rows so they can be grouped
                // together.
                Iterable <Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Rows are keyed on the lower-cased displayName, so names that differ only by case
                // fall into one group. Within a group the total-page and color-page columns are
                // summed, so one printer reported as 120 and 80 pages comes out as one row of 200.
                return groupAndAggregate(columnLowerCase(Column.displayName)
                        , arraySums(Column.sumOfTotalPages, Column.sumOfTotalColorPages)
                ).apply(resultLists);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJasperTemplateName() {
        return "print_printer_ratios";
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
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("job-type", PrintJobType.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class , true, true, true)
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_RATIOS_BY_PRINTER;
    }
    
    /**
     * Returns true; combineData above is what merges the several result lists.
     */
    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }    
}
