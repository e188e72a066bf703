/*
 * Builds a report that splits shared-account printing per user and then by paper size and duplex
 * setting. getData fetches summary rows through the usage log manager with a shared-account
 * filter, a sort order and a row limit. combineData merges several such result lists by parent,
 * sub-account, user, paper size and duplex, summing pages, cost, job count and color pages. Rows
 * carry no average columns, so nothing is recomputed after summing. The CSV converter writes
 * thirteen fields per merged row, with account codes blank unless PINs are visible.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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

public class PrintSummaryByAccountByUserByJobType extends BaseReportDefinition {
    public CSVDataConverter getCsvDataConverter() {
        // Each row gets one write per name in getFieldNames, in that order. Account codes follow
        // their names, so row[2] is written after row[0] and row[3] after row[1], unlike the array
        // layout.
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                return new String[]{
                        "shared-account-parent-name",
                        "shared-account-parent-code",
                        "shared-account-sub-name",
                        "shared-account-sub-code",
                        "username",
                        "full-name",
                        "paper-size",
                        "duplex",
                        "color-pages",
                        "grayscale-pages",
                        "total-pages",
                        "total-jobs",
                        "total-cost"
                };
            }

            public void convert(final Object data, final FieldWriter w, final ReportHelper helper) throws IOException {
                //data -> List<Object[]> {parentName, subName, parentPin, subPin, userName, fullName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages }
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    w.write((String) row[0]);
                    //Hide PIN when printer usage log filter is set to not to this info visible
                    w.write(helper.isPinVisible() ? (String) row[2] : "");
                    w.write((String) row[1]);
                    w.write(helper.isPinVisible() ? (String) row[3] : "");
                    w.write((String) row[4]);
                    w.write((String) row[5]);
                    // The paper size arrives as a PaperSizeEnum and is written as its getName
                    // value, not as the constant itself.
                    w.write(((PaperSizeEnum) row[6]).getName());
                    w.write((Boolean) row[7]);

                    w.writeInteger((Integer) row[11]);     //Color
                    // Grayscale pages are derived from the color count (row[11]) and the total
                    // pages, which sit at row[8] in this layout rather than row[6].
                    w.writeInteger(getGrayScalePagesForCSV((Integer) row[11], (Integer) row[8])); //        Grayscale
                    w.writeInteger((Integer) row[8]);      //total-pages
                    w.writeInteger((Integer) row[10]);      //total-jobs
                    // Only the summed cost is written; this layout has no average columns, so the
                    // field list ends here.
                    w.writeCost((Number) row[9]);          // total cost

                    w.newRecord();
                    }
                }
        };
    }
    /**
     * The constant order mirrors the row array, so each ordinal is the row index: paperSize is 6,
     * duplex 7, and the four summed columns 8 through 11, matching the indexes read in convert.
     */
    enum Column {
        parentName,
        subName,
        parentPin,
        subPin,
        userName,
        fullName,
        paperSize,
        duplex,
        sumOfTotalPages,
        sumOfUsageCost,
        countOfLog,
        sumOfTotalColorPages
    }

    /**
     * The provider fetches one list of rows per call. It merges them only when every one of the
     * five key columns matches.
     */
    public DataProvider getDataProvider() {

        return new DataProvider() {
            public Object getData(DataParams params) {
                // The filter comes from the request parameters; sort settings and maxRows pass
                // through as given.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                return getUsageLogManager().getPrintUsageSummaryByAccountByUserByJobType(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            // Lists.transform casts each result lazily and Iterables.concat chains the lists
            // without copying them. Duplex is the innermost key, so for one user and paper size
            // the duplex and non-duplex rows stay apart, while two duplex rows of 10 and 6 pages
            // from different sources become one row of 16 pages.
            public Object combineData(List<Object> results) {
                // Each result will be a List<Object[]> of
                // {parentName, subName, parentPin, subPin, userName, fullName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages }
                // We don't know their size in advance, so we must use an Iterable
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                return groupAndTransform(columnKey(Column.parentName),
                        groupAndTransform(columnKey(Column.subName),
                                groupAndTransform(columnKey(Column.userName),
                                        groupAndTransform(columnKey(Column.paperSize),
                                                groupAndAggregate(columnKey(Column.duplex),
                                                        arraySums(new Column[]{Column.sumOfTotalPages,
                                                                Column.sumOfUsageCost,
                                                                Column.countOfLog,
                                                                Column.sumOfTotalColorPages
                                                        })
                                                )
                                        )
                                )
                        )
                ).apply(resultLists);
            }
        };
    }

    /**
     * Names the Jasper template used to render this report.
     */
    public String getJasperTemplateName() {
        return "print_account_summary_by_user_by_job_type";
    }

    /**
     * Takes the same filters as the per-user summary except user-name; show-filters-in-header
     * again defaults to TRUE.
     */
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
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
                new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true)
        };
    }

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE;
    }

    // Do we support running this report via the Central-Reports server? (or just the web server)
    public boolean isCentralReportsCapable() {
        return true;
    }

}
