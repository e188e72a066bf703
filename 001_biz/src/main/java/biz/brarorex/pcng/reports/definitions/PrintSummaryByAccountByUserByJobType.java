/*
 * Builds a shared-account print summary split by parent account, sub-account, user, paper size and
 * duplex setting, for CSV export and a Jasper template. The data provider queries the usage log
 * manager with a shared-account filter from the report parameters. combineData merges several
 * result lists by grouping on those five keys and summing pages, cost, job count and color pages.
 * The CSV converter writes thirteen fields per row, indexed by Column ordinal, so the enum must
 * follow the query's row layout.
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
import java.util.List;

public class PrintSummaryByAccountByUserByJobType extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[] {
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

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Rows are read as Object arrays whose slots follow the Column enum order.
                for (final Object[] row : (List<Object[]>) data) {
                    w.write((String) row[Column.parentName.ordinal()]);
                    // Hidden PINs become empty fields so each record still has all thirteen
                    // columns named in getFieldNames.
                    w.write(helper.isPinVisible() ? (String) row[Column.parentPin.ordinal()] : "");
                    w.write((String) row[Column.subName.ordinal()]);
                    w.write(helper.isPinVisible() ? (String) row[Column.subPin.ordinal()] : "");
                    w.write((String) row[Column.userName.ordinal()]);
                    w.write((String) row[Column.fullName.ordinal()]);
                    // The paper size slot must hold a PaperSizeEnum, and its display name is
                    // written rather than the constant.
                    w.write(((PaperSizeEnum) row[Column.paperSize.ordinal()]).getName());
                    // The duplex flag is written through the writer's Boolean overload.
                    w.write((Boolean) row[Column.duplex.ordinal()]);
                    w.writeInteger((Long) row[Column.sumOfTotalColorPages.ordinal()]);
                    // Grayscale pages come from the inherited helper applied to the color and
                    // total sums, because there is no grayscale column.
                    w.writeInteger(getGrayScalePagesForCSV((Long) row[Column.sumOfTotalColorPages.ordinal()],
                            (Long) row[Column.sumOfTotalPages.ordinal()]));
                    w.writeInteger((Long) row[Column.sumOfTotalPages.ordinal()]);
                    // Job count and cost follow the page totals; no averages are written for this
                    // report.
                    w.writeInteger((Long) row[Column.countOfLog.ordinal()]);
                    w.writeCost((Number) row[Column.sumOfUsageCost.ordinal()]);
                    // Closes the current CSV record before the next row.
                    w.newRecord();
                }

            }
        };
    }

    /**
     * Adds paper size and duplex as grouping columns; only sums and the job count are kept, with
     * no average columns to recompute.
     */
    enum Column {parentName, subName, parentPin, subPin, userName, fullName,
        paperSize, duplex,
        sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages}


    @Override
    public DataProvider getDataProvider() {


        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // Builds the shared-account filter from the report parameters.
                PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);

                // Forwards sort column, sort direction, a fixed -1 and the row limit to the
                // by-job-type summary query.
                return getUsageLogManager().getPrintUsageSummaryByAccountByUserByJobType(f,
                      params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

            }

            @Override
            public Object combineData(List<Object> results) {

                // Casts each result to a list of rows and concatenates them into one iterable for
                // grouping.
                Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

                // Groups by parent, sub-account, user, paper size and then duplex, so two rows for
                // the same user, paper size and duplex setting are merged by summing pages, cost,
                // job count and color pages. Since only sums are kept, no averaging pass follows
                // the grouping.
                return groupAndTransform(columnKey(Column.parentName),
                                groupAndTransform(columnKey(Column.subName),
                                groupAndTransform(columnKey(Column.userName),
                                groupAndTransform(columnKey(Column.paperSize),
                                groupAndAggregate(columnKey(Column.duplex),
                                arraySums(Column.sumOfTotalPages,
                                          Column.sumOfUsageCost,
                                          Column.countOfLog,
                                          Column.sumOfTotalColorPages))))))
                            .apply(resultLists);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        // Names the Jasper template used to render this report.
        return "print_account_summary_by_user_by_job_type";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Declares the date range, the filter object and the optional narrowing values this report
        // accepts.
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

    @Override
    public ReportID getReportID() {
        // Identifier linking this definition to its report entry.
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_USER_BY_JOB_TYPE;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // Allows this report to run as a central report.
        return true;
    }


}
