/*
 * Builds the report that sums print and copy usage per shared sub-account, nested under each
 * parent account and split by job type. getData asks the usage log manager for summary rows
 * through a shared-account filter. combineData merges several such row lists by grouping on parent
 * name, sub-account name and job type. The CSV converter writes each row as an eleven-field
 * record. Rows are positional Object arrays, so the indices convert reads and the order of the
 * Column constants must stay in step.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrintedEnum;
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
import biz.brarorex.pcng.reports.ReportParams;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintAndCopySummaryByAccountByParentAccount extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        // The header names and the writes in convert must match one to one, so each record carries
        // exactly eleven fields; adding a header means adding a write in the same position.
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[] {
                        // [1]
                        "shared-account-parent-name",
                        // [2]
                        "shared-account-parent-code",
                        // [3]
                        "shared-account-sub-name",
                        // [4]
                        "shared-account-sub-code",
                        // [5]
                        "job-type",
                        // [6]
                        "color-pages",
                        // [7]
                        "grayscale-pages",
                        // [8]
                        "total-pages",
                        // [9]
                        "total-cost",
                        // [10]
                        "duplex-pages",
                        // [11]
                        "simplex-pages" };
            }

            @Override
            public void convert(final Object data, final FieldWriter w, final ReportHelper helper) throws IOException {
                // data is cast unchecked to a list of row arrays, so any other value fails with
                // ClassCastException when iteration starts.
                for (Iterator<Object[]> iter = ((List<Object[]>) data).iterator(); iter.hasNext();) {
                    final Object[] row = iter.next();
                    // Rows hold the parent and sub names at 0 and 1 and their codes at 2 and 3,
                    // but the CSV puts each code right after its name, so the writes read 0, 2, 1,
                    // 3.
                    w.write((String) row[0]);
                    // When codes are hidden an empty string is still written, which keeps the
                    // record at eleven fields so later values stay under their headers.
                    w.write(helper.isPinVisible() ? (String) row[2] : "");
                    w.write((String) row[1]);
                    w.write(helper.isPinVisible() ? (String) row[3] : "");
                    w.write(((PrintJobType) row[4]).getName());
                    w.writeInteger((Number) row[7]);
                    // Color pages sit at index 7 and total pages at 5; the grayscale figure is
                    // derived from both, with color passed first.
                    w.writeInteger(getGrayScalePagesForCSV((Number) row[7], (Number) row[5]));
                    w.writeInteger((Number) row[5]);
                    w.writeCost((Number) row[6]);
                    w.writeInteger((Number) row[8]);
                    // The simplex figure follows the same pattern, with duplex pages from index 8
                    // passed first and total pages from 5 second.
                    w.writeInteger(getSimplexPagesForCSV((Number) row[8], (Number) row[5]));
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Constant positions mirror the row layout convert reads: parentName 0, subName 1, parentPin
     * 2, subPin 3, jobType 4, then the four sums at 5 to 8.
     */
    enum Column { parentName, subName, parentPin, subPin, jobType, sumOfTotalPages, sumOfUsageCost, sumOfTotalColorPages, sumOfTotalDuplexPages }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                // Default to invoiced jobs only if not already set.
                if(f.getInvoicedOnly() == null) {
                    // Only a null setting is replaced, so a caller's explicit false is kept and an
                    // unset filter narrows the report to invoiced jobs.
                    f.setInvoicedOnly(true);
                }
                return getUsageLogManager().getPrintAndCopyUsageSummaryByAccountByParentAccount(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }

            /*
             * Squash the list of lists returned by getData(..) into a single list and group the elements
             */
            @Override
            public Object combineData(List<Object> results) {
                // Each element of results is cast to a list of rows and the lists are joined
                // lazily into one iterable; an empty results list leaves nothing to group.
                final Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
                // Grouping nests three levels, parent name, sub-account name, then job type, and
                // arraySums aggregates the four listed columns within each job type. For example,
                // two lists that each hold a row for the same parent, sub-account and job type
                // with 10 and 5 total pages end as one row with 15, and cost, color and duplex
                // pages combine alike. Keys here go through columnKey, while the department,
                // office and user reports lowercase their first key.
                return groupAndTransform(
                                columnKey(Column.parentName),
                                groupAndTransform(
                                        columnKey(Column.subName),
                                        groupAndAggregate(
                                                columnKey(Column.jobType),
                                                arraySums(new Column[] {
                                                        Column.sumOfTotalPages,
                                                        Column.sumOfUsageCost,
                                                        Column.sumOfTotalColorPages,
                                                        Column.sumOfTotalDuplexPages }))))
                        .apply(resultLists);
            }
        };
    }

    @Override
    public ReportParams getDefaultReportParams() {
        ReportParams defParams = new ReportParams();
        // The summary page is switched on by default; no other default is set here.
        defParams.setShowSummaryPage(true);
        return defParams;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_copy_account_summary_by_parent_account";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Unlike the user-based summaries, parameters here centre on accounts: account and parent
        // names and codes plus include-user-accounts, with no user, department or office filter.
        return new ParamDefinition[]{
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("include-user-accounts", Boolean.class, false),
                new ParamDefinition("account-name", String.class, true),
                new ParamDefinition("full-account-code", String.class, true),
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),
                new ParamDefinition("job-type-all", ArrayList.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false),
                new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false)
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT;
    }

    @Override
    public boolean isCentralReportsCapable() {
        // Like the other reports here that return true, this one overrides combineData to merge
        // row lists.
        return true;
    }
}
