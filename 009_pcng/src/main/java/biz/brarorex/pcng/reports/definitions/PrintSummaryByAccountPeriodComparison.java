/*
 * Builds a print summary for shared accounts that puts two date ranges side by side. The data
 * provider runs the same per-account summary query twice on one filter object, first with period
 * 1's dates and then with period 2's. It merges the two result sets into AccountDataForTwoPeriods
 * rows, matched by parent and sub account name, with zero totals for a period in which an account
 * has no row. The merged list is sorted by name. combineData sums rows for the same account across
 * several result lists, and the CSV converter writes one record per account with both periods'
 * pages, jobs and cost.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PrintSummaryByAccountPeriodComparison extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_PERIOD_COMPARISON;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_summary_period_comparison";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The four period dates are declared first. The array is passed through
        // appendCustomPrinterFieldPrams, and that method's return value, not this array, is what
        // callers receive.
        final ParamDefinition [] paramDefs = new ParamDefinition[] {
            new ParamDefinition("period-1-from-date", Date.class),
            new ParamDefinition("period-1-to-date", Date.class),
            new ParamDefinition("period-2-from-date", Date.class),
            new ParamDefinition("period-2-to-date", Date.class),
            new ParamDefinition("filter", PrinterUsageLogFilter.class, false),  // a special embedded filter for shared accounts only, not viewable by users
            new ParamDefinition("include-user-accounts", Boolean.class, false),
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
            new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true) };
        return appendCustomPrinterFieldPrams(paramDefs);
    }

    /**
     * One merged report row holds a shared account's parent and sub names and codes, plus pages,
     * jobs and cost for each of the two periods. It is a non-static inner class, so each instance
     * is created from within an instance of the enclosing report definition, as getData and
     * combineData do.
     */
    public class AccountDataForTwoPeriods {

        private String  _sharedAccountParentName;
        private String  _sharedAccountSubName;
        private String  _sharedAccountParentCode;
        private String  _sharedAccountSubCode;
        private double  _totalCostPeriod1;
        private int     _totalPagesPeriod1;
        private int     _totalJobsPeriod1;
        private double  _totalCostPeriod2;
        private int     _totalPagesPeriod2;
        private int     _totalJobsPeriod2;

        public double getTotalCostPeriod1() {
            return _totalCostPeriod1;
        }
        public void setTotalCostPeriod1(double totalCostPeriod1) {
            _totalCostPeriod1 = totalCostPeriod1;
        }
        public int getTotalPagesPeriod1() {
            return _totalPagesPeriod1;
        }
        public void setTotalPagesPeriod1(int totalPagesPeriod1) {
            _totalPagesPeriod1 = totalPagesPeriod1;
        }
        public int getTotalJobsPeriod1() {
            return _totalJobsPeriod1;
        }
        public void setTotalJobsPeriod1(int totalJobsPeriod1) {
            _totalJobsPeriod1 = totalJobsPeriod1;
        }
        public double getTotalCostPeriod2() {
            return _totalCostPeriod2;
        }
        public void setTotalCostPeriod2(double totalCostPeriod2) {
            _totalCostPeriod2 = totalCostPeriod2;
        }
        public int getTotalPagesPeriod2() {
            return _totalPagesPeriod2;
        }
        public void setTotalPagesPeriod2(int totalPagesPeriod2) {
            _totalPagesPeriod2 = totalPagesPeriod2;
        }
        public int getTotalJobsPeriod2() {
            return _totalJobsPeriod2;
        }
        public void setTotalJobsPeriod2(int totalJobsPeriod2) {
            _totalJobsPeriod2 = totalJobsPeriod2;
        }
        public String getSharedAccountParentName() {
            return _sharedAccountParentName;
        }
        public void setSharedAccountParentName(String sharedAccountParentName) {
            _sharedAccountParentName = sharedAccountParentName;
        }
        public String getSharedAccountSubName() {
            return _sharedAccountSubName;
        }
        public void setSharedAccountSubName(String sharedAccountSubName) {
            _sharedAccountSubName = sharedAccountSubName;
        }
        public String getSharedAccountParentCode() {
            return _sharedAccountParentCode;
        }
        public void setSharedAccountParentCode(String sharedAccountParentCode) {
            _sharedAccountParentCode = sharedAccountParentCode;
        }
        public String getSharedAccountSubCode() {
            return _sharedAccountSubCode;
        }
        public void setSharedAccountSubCode(String sharedAccountSubCode) {
            _sharedAccountSubCode = sharedAccountSubCode;
        }

        /**
         * Equality covers all ten fields: names, codes and every total. Names are compared
         * case-sensitively here, unlike the case-insensitive matching in getExistingAccountRow.
         * EqualsBuilder compares the double totals through their bit patterns.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AccountDataForTwoPeriods) {
                final AccountDataForTwoPeriods rhs = (AccountDataForTwoPeriods)obj;
                return new EqualsBuilder()
                    .append(_sharedAccountParentName, rhs._sharedAccountParentName)
                    .append(_sharedAccountSubName, rhs._sharedAccountSubName)
                    .append(_sharedAccountParentCode, rhs._sharedAccountParentCode)
                    .append(_sharedAccountSubCode, rhs._sharedAccountSubCode)
                    .append(_totalCostPeriod1, rhs._totalCostPeriod1)
                    .append(_totalPagesPeriod1, rhs._totalPagesPeriod1)
                    .append(_totalJobsPeriod1, rhs._totalJobsPeriod1)
                    .append(_totalCostPeriod2, rhs._totalCostPeriod2)
                    .append(_totalPagesPeriod2, rhs._totalPagesPeriod2)
                    .append(_totalJobsPeriod2, rhs._totalJobsPeriod2)
                    .isEquals();
            }
            return false;
        }

        /**
         * Hashes the same ten fields that equals compares, so any two rows that are equal also
         * produce equal hash codes.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(_sharedAccountParentName)
                .append(_sharedAccountSubName)
                .append(_sharedAccountParentCode)
                .append(_sharedAccountSubCode)
                .append(_totalCostPeriod1)
                .append(_totalPagesPeriod1)
                .append(_totalJobsPeriod1)
                .append(_totalCostPeriod2)
                .append(_totalPagesPeriod2)
                .append(_totalJobsPeriod2)
                .toHashCode();
        }
    }


    @Override
    public DataProvider getDataProvider() {

        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {

                // A single filter object serves both queries. Only its min and max dates change
                // between the two queries, so any other criteria it holds apply to both periods
                // alike.
                PrinterUsageLogFilter filter = getPrintLogFilterForSharedAccounts(params);

                // Each date bound is set only when its parameter is present; a missing one leaves
                // whatever the filter already held. Each to-date is passed through
                // DateTimeUtils.getLastSecondOfDay before it becomes the max date.
                if (params.paramExists("period-1-from-date")) {
                    filter.setMinDate(params.getParamPeriodOneFromDate());
                }
                if (params.paramExists("period-1-to-date")) {
                    filter.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
                }

                // The first query fetches the summary rows for period 1, using the caller's sort
                // column, sort direction and row limit.
                List<Object[]> accountDataPeriod1 =
                    getUsageLogManager().getPrintUsageSummaryByAccount(filter,  params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

                List<AccountDataForTwoPeriods> accountData = new ArrayList<AccountDataForTwoPeriods>();
                // Each period-1 row becomes a new AccountDataForTwoPeriods. The Object[] layout
                // read here is: index 0 parent name, 1 sub name, 2 parent code, 3 sub code, 4
                // pages, 6 cost and 8 jobs; indexes 5 and 7 are not read. The Integer and Double
                // casts are unboxed into int and double setters, so a null in any of those cells
                // throws NullPointerException.
                for (Object[] rowPeriod1 : accountDataPeriod1) {

                    AccountDataForTwoPeriods accountDataRow = new AccountDataForTwoPeriods();
                    accountDataRow.setSharedAccountParentName((String)rowPeriod1[0]);
                    accountDataRow.setSharedAccountSubName((String)rowPeriod1[1]);
                    accountDataRow.setSharedAccountParentCode((String)rowPeriod1[2]);
                    accountDataRow.setSharedAccountSubCode((String)rowPeriod1[3]);
                    accountDataRow.setTotalPagesPeriod1((Integer)rowPeriod1[4]);
                    accountDataRow.setTotalCostPeriod1((Double)rowPeriod1[6]);
                    accountDataRow.setTotalJobsPeriod1((Integer)rowPeriod1[8]);

                    // period 2 starts at zero until its data is read.
                    accountDataRow.setTotalPagesPeriod2(0);
                    accountDataRow.setTotalCostPeriod2(0.0);
                    accountDataRow.setTotalJobsPeriod2(0);


                    accountData.add(accountDataRow);

                }

                // The second date range goes onto the same filter. Because the filter is reused, a
                // period-2 bound whose parameter is absent keeps the value that was set for period
                // 1.
                if (params.paramExists("period-2-from-date")) {
                    filter.setMinDate(params.getParamPeriodTwoFromDate());
                }
                if (params.paramExists("period-2-to-date")) {
                    filter.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
                }

                // The second query uses the same sort and limit, but its rows can come back in a
                // different order from the first list and can include accounts the first list did
                // not have.
                List<Object[]> accountDataPeriod2 =
                    getUsageLogManager().getPrintUsageSummaryByAccount(filter,  params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

                for (Object[] rowPeriod2 : accountDataPeriod2) {

                    // check if record exists (because it was returned in the first list) and amend
                    AccountDataForTwoPeriods dataRow =
                        getExistingAccountRow(accountData, (String)rowPeriod2[0], (String)rowPeriod2[1]);

                    // For an account already seen in period 1, only the three period-2 totals are
                    // written; its names and codes stay as period 1 recorded them.
                    if (dataRow != null) {
                        dataRow.setTotalPagesPeriod2((Integer)rowPeriod2[4]);
                        dataRow.setTotalCostPeriod2((Double)rowPeriod2[6]);
                        dataRow.setTotalJobsPeriod2((Integer)rowPeriod2[8]);
                    } else {

                        // First time we have seen this account so add it.
                        AccountDataForTwoPeriods newAccountRowData = new AccountDataForTwoPeriods();
                        // New rows are appended after all the period-1 rows, so the list is out of
                        // name order until the sort below runs.
                        newAccountRowData.setSharedAccountParentName((String)rowPeriod2[0]);
                        newAccountRowData.setSharedAccountSubName((String)rowPeriod2[1]);
                        newAccountRowData.setSharedAccountParentCode((String)rowPeriod2[2]);
                        newAccountRowData.setSharedAccountSubCode((String)rowPeriod2[3]);
                        newAccountRowData.setTotalPagesPeriod2((Integer)rowPeriod2[4]);
                        newAccountRowData.setTotalCostPeriod2((Double)rowPeriod2[6]);
                        newAccountRowData.setTotalJobsPeriod2((Integer)rowPeriod2[8]);

                        // period 1 is zero as the account had no data there.
                        newAccountRowData.setTotalPagesPeriod1(0);
                        newAccountRowData.setTotalCostPeriod1(0.0);
                        newAccountRowData.setTotalJobsPeriod1(0);

                        accountData.add(newAccountRowData);
                    }
                }

                // Sort the data - as the two periods could potentially have a different order.

                Collections.sort(accountData, new Comparator<AccountDataForTwoPeriods> () {

                    // Orders rows by parent name ignoring case, then by sub name. Example: period
                    // 1 gives [Sales/East] and period 2 adds [Admin/Print] at the end; after
                    // sorting, Admin/Print comes first. Whatever sort column the queries were
                    // given, the returned list ends up in this name order. A null name throws
                    // NullPointerException from compareToIgnoreCase.
                    @Override
                    public int compare(AccountDataForTwoPeriods account1,
                            AccountDataForTwoPeriods account2) {

                        // compare parent account names first, and then sub account.
                        int comp = account1.getSharedAccountParentName().compareToIgnoreCase(account2.getSharedAccountParentName());
                        if (comp == 0) {
                            return account1.getSharedAccountSubName().compareToIgnoreCase(account2.getSharedAccountSubName());
                        }
                        return comp;
                    }
                });

                return accountData;
            }

            // Searches linearly through the rows built so far, matching parent and sub name while
            // ignoring case; account codes are not compared. It returns null when no row matches,
            // and getData then treats the row as a new account. Each period-2 row scans the whole
            // list, so the work grows with the product of the two row counts. The names passed in
            // must be non-null, because equalsIgnoreCase is called on them.
            private AccountDataForTwoPeriods getExistingAccountRow(
                    List<AccountDataForTwoPeriods> accountData,
                    String parentAccountName, String subAccountName) {

                for (AccountDataForTwoPeriods accountDataRow : accountData) {
                    if (parentAccountName.equalsIgnoreCase(accountDataRow.getSharedAccountParentName())
                        && subAccountName.equalsIgnoreCase(accountDataRow.getSharedAccountSubName())) {
                        return accountDataRow;
                    }
                }
                return null;
            }

            // Each element of results is cast to a list of AccountDataForTwoPeriods, the type
            // getData returns. All the lists are concatenated into one sequence before grouping.
            // Rows are grouped by parent name and, within that, by sub name. The key functions
            // return the raw field values with no case folding, unlike the matching in getData.
            @Override
            public Object combineData(List<Object> results) {

                final Iterable<AccountDataForTwoPeriods> resultLists =
                    Iterables.concat(Lists.transform(results, new Function<Object, List<AccountDataForTwoPeriods>>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public List<AccountDataForTwoPeriods> apply(Object list) {
                            return (List<AccountDataForTwoPeriods>)list;
                        }
                    }));
                return groupAndTransform(
                        // group by parent name and then sub account name
                        new Function<AccountDataForTwoPeriods, String>() {
                            @Override
                            public String apply(AccountDataForTwoPeriods input) {
                                return input._sharedAccountParentName;
                            }
                        },
                        groupAndAggregate(
                            new Function<AccountDataForTwoPeriods, String>() {
                                @Override
                                public String apply(AccountDataForTwoPeriods input) {
                                    return input._sharedAccountSubName;
                                }
                            },
                            new Function2<AccountDataForTwoPeriods, AccountDataForTwoPeriods, AccountDataForTwoPeriods>() {
                                @Override
                                public AccountDataForTwoPeriods apply(AccountDataForTwoPeriods first, AccountDataForTwoPeriods second) {

                                    // now sum the data
                                    final AccountDataForTwoPeriods result = new AccountDataForTwoPeriods();
                                    // The merged row takes its names and codes from the first row
                                    // only; the second row's codes are ignored.
                                    result.setSharedAccountParentName(first.getSharedAccountParentName());
                                    result.setSharedAccountSubName(first.getSharedAccountSubName());
                                    result.setSharedAccountParentCode(first.getSharedAccountParentCode());
                                    result.setSharedAccountSubCode(first.getSharedAccountSubCode());

                                    // Each of the six totals is a plain sum. For example, period-1
                                    // pages of 120 and 80 give 200. An account that is missing
                                    // from one period adds the zeros that getData gave it for that
                                    // period.
                                    result.setTotalPagesPeriod1(first.getTotalPagesPeriod1() + second.getTotalPagesPeriod1());
                                    result.setTotalCostPeriod1(first.getTotalCostPeriod1() + second.getTotalCostPeriod1());
                                    result.setTotalJobsPeriod1(first.getTotalJobsPeriod1() + second.getTotalJobsPeriod1());
                                    result.setTotalPagesPeriod2(first.getTotalPagesPeriod2() + second.getTotalPagesPeriod2());
                                    result.setTotalCostPeriod2(first.getTotalCostPeriod2() + second.getTotalCostPeriod2());
                                    result.setTotalJobsPeriod2(first.getTotalJobsPeriod2() + second.getTotalJobsPeriod2());

                                    return result;
                                }
                            }

                        )
                    ).apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new CSVDataConverter() {

            @Override
            public String[] getFieldNames() {
                // For each period, the fields run pages, jobs, then cost, which is not the order
                // of the Object[] indexes. convert must write the values in exactly this order.
                return new String[] {
                    "shared-account-parent-name",
                    "shared-account-parent-code",
                    "shared-account-sub-name",
                    "shared-account-sub-code",
                    "period-1-total-pages",
                    "period-1-total-jobs",
                    "period-1-total-cost",
                    "period-2-total-pages",
                    "period-2-total-jobs",
                    "period-2-total-cost"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper)
                    throws IOException {

                @SuppressWarnings("unchecked")
                Iterator<AccountDataForTwoPeriods> rows = ((List<AccountDataForTwoPeriods>)data).iterator();

                while (rows.hasNext()) {

                    final AccountDataForTwoPeriods aData = rows.next();
                    w.write(aData.getSharedAccountParentName());
                    // Account codes are written only when helper.isPinVisible() is true. Otherwise
                    // an empty string holds the column, so every record still has ten fields
                    // matching getFieldNames.
                    w.write(helper.isPinVisible() ? aData.getSharedAccountParentCode() : "");
                    w.write(aData.getSharedAccountSubName());
                    w.write(helper.isPinVisible() ? aData.getSharedAccountSubCode() : "");
                    w.writeInteger(aData.getTotalPagesPeriod1());
                    w.writeInteger(aData.getTotalJobsPeriod1());
                    w.writeCost(aData.getTotalCostPeriod1());
                    w.writeInteger(aData.getTotalPagesPeriod2());
                    w.writeInteger(aData.getTotalJobsPeriod2());
                    w.writeCost(aData.getTotalCostPeriod2());

                    // Ends the record after the ten fields of one account.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Returns true unconditionally, marking this report as capable of central reports.
     */
    public boolean isCentralReportsCapable() {
        return true;
    }
}
