/*
 * Compares each user's printing across two date ranges. getData reuses one usage log filter for
 * two per-user summary queries, first with the period 1 dates and then with the period 2 dates. It
 * folds both result lists into UserDataForTwoPeriods rows keyed by user name, zero-filling the
 * period a user has no data for, and sorts the rows by name. combineData merges such lists from
 * several sources by summing each user's counters, and the CSV converter writes one record per
 * user with pages, jobs, cost and sheets for each period.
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
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PrintSummaryByUserPeriodComparison extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_USER_PERIOD_COMPARISON;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_user_summary_period_comparison";
    }

    /**
     * The two ranges are declared as four plain Date parameters; the remaining parameters narrow
     * both queries alike, since they share one filter.
     */
    @Override
    public ParamDefinition[] getParamDefinitions() {
        //@formatter:off
        return new ParamDefinition[] { 
                new ParamDefinition("period-1-from-date", Date.class), 
                new ParamDefinition("period-1-to-date", Date.class), 
                new ParamDefinition("period-2-from-date", Date.class), 
                new ParamDefinition("period-2-to-date", Date.class), 
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false), 
                new ParamDefinition("user-name", String.class, true), 
                new ParamDefinition("group-name", String.class, true), 
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
                new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true), 
                new ParamDefinition("job-type", PrintJobType.class, true), 
				new ParamDefinition("server-name", String.class, true),
				new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
        };
        //@formatter:on
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            @Override
            public Object getData(DataParams params) {
                // @formatter:off
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                
                // Set details for period 1
                if(params.paramExists("period-1-from-date")) f.setMinDate(params.getParamPeriodOneFromDate());
                // Each date is applied only when its parameter exists, otherwise the filter keeps
                // whatever dates getPrintLogFilter set. The to-date is not used as given but goes
                // through DateTimeUtils.getLastSecondOfDay first, and period 2 does the same
                // below.
                if(params.paramExists("period-1-to-date")) f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
                
                // Row positions read below are 0 user name, 1 full name, 2 total pages, 4 cost as
                // Double, 6 job count and 7 sheet count. The request's sort and row limit apply to
                // this query and to the period 2 query separately.
                List<Object[]> userDataPeriod1 = getUsageLogManager().getPrintUsageSummaryByUser(
                                                        f,
                                                        params.getSortCol(),
                                                        params.getSortDescending(),
                                                        -1,
                                                        params.getMaxRows()
                                                        );
                
                // Set User period 1 data
                List<UserDataForTwoPeriods> userData = new ArrayList<UserDataForTwoPeriods>();                
                // Every period 1 row becomes a new UserDataForTwoPeriods. The period 1 query is
                // expected to return one row per user, since rows are added here without a
                // duplicate check.
                for (Object[] raw : userDataPeriod1) {                
                    String username = (String)raw[0];
                    String userFullName = (String)raw[1];
                    // set the period 1 values, and also the 0 values for period 2
                    // this will be overwritten when period 2 is run.                    
                    UserDataForTwoPeriods userDataRow = new UserDataForTwoPeriods();
                    userDataRow.setUserName(username);
                    userDataRow.setUserFullName(userFullName);
                    // Counts are cast to Long and cost to Double, which unboxes into the double
                    // setter; any other type in those positions fails with ClassCastException.
                    userDataRow.setTotalPagesPeriod1((Long)raw[2]);
                    userDataRow.setTotalCostPeriod1((Double)raw[4]);
                    userDataRow.setTotalJobsPeriod1((Long)raw[6]);
                    userDataRow.setTotalSheetsPeriod1((Long)raw[7]);
                    // Period 2 - also set the period 2 values to 0
                    // as there may not be period 2 data for this user for the selected time frame.
                    userDataRow.setTotalPagesPeriod2(0L);
                    // Zero-filling period 2 ensures every row leaves getData with all eight
                    // counters set, which combineData relies on when it calls longValue on each of
                    // them.
                    userDataRow.setTotalCostPeriod2(0D);
                    userDataRow.setTotalJobsPeriod2(0L);
                    userDataRow.setTotalSheetsPeriod2(0L);
                    userData.add(userDataRow);
                }
                
                // Calculate data for period 2
                if(params.paramExists("period-2-from-date")) f.setMinDate(params.getParamPeriodTwoFromDate());
                // The same filter object is changed in place, which is harmless only because the
                // period 1 query has already run. If period-2-from-date is absent, the minimum
                // date set for period 1 stays in effect for the period 2 query, and likewise for
                // the maximum date.
                if(params.paramExists("period-2-to-date")) f.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
                
                List<Object[]> userSummaryPeriod2 = getUsageLogManager().getPrintUsageSummaryByUser(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows()
                        );
                
                // Each period 2 row is matched against the rows built so far by a linear scan. The
                // work grows with the product of the two list sizes, so 500 users in each period
                // can mean up to 250,000 name comparisons.
                for (Object[] raw : userSummaryPeriod2) {                
                    String username = (String)raw[0];
                    // Does this user already appear in the list - because there is data for them from period 1?
                    UserDataForTwoPeriods dataRow = getExistingUserRow(userData, username);
                    // If null, there is no period 1 data for this user.
                    if(dataRow != null) {
                        // A matched row only has its zero period 2 counters replaced; its period 1
                        // values and its full name from period 1 are kept.
                        dataRow.setTotalPagesPeriod2((Long)raw[2]);
                        dataRow.setTotalCostPeriod2((Double)raw[4]);
                        dataRow.setTotalJobsPeriod2((Long)raw[6]);
                        dataRow.setTotalSheetsPeriod2((Long)raw[7]);
                    } else {                        
                        // A user with no period 1 row gets a new row that takes its full name from
                        // the period 2 data and has zeros for every period 1 counter.
                        UserDataForTwoPeriods newUserDataRow = new UserDataForTwoPeriods();
                        newUserDataRow.setUserName(username);
                        newUserDataRow.setUserFullName((String)raw[1]);
                        // set the period 2 values, and also the 0 values for period 1
                        // as there is no data for this user for period 1
                        newUserDataRow.setTotalPagesPeriod2((Long)raw[2]);
                        newUserDataRow.setTotalCostPeriod2((Double)raw[4]);
                        newUserDataRow.setTotalJobsPeriod2((Long)raw[6]);
                        newUserDataRow.setTotalSheetsPeriod2((Long)raw[7]);
                        // Period 1 - also set the period 1 values to 0
                        newUserDataRow.setTotalPagesPeriod1(0L);
                        newUserDataRow.setTotalCostPeriod1(0D);
                        newUserDataRow.setTotalJobsPeriod1(0L);
                        newUserDataRow.setTotalSheetsPeriod1(0L);
                        userData.add(newUserDataRow);
                    }
                }
                // Sort by user
                userData.sort((user1, user2) -> {
                    // compareToIgnoreCase orders "alice" before "Bob", whereas plain compareTo
                    // would put "Bob" first because upper-case letters sort lower. List.sort is
                    // stable, so names that differ only in case keep their insertion order.
                    return user1.getUserName().compareToIgnoreCase(user2.getUserName());
                });                   
                return userData;
                // @formatter:on
            }

            // Returns the first row whose name matches ignoring case, or null when none does;
            // username is the receiver of equalsIgnoreCase, so a null name from the query would
            // throw NullPointerException.
            private UserDataForTwoPeriods getExistingUserRow(List<UserDataForTwoPeriods> userData, String username) {
                for(UserDataForTwoPeriods userDataRow : userData) {
                    if(username.equalsIgnoreCase(userDataRow.getUserName())) return userDataRow;
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object combineData(List<Object> results) {
                // The results are concatenated lazily; each element must be a List of
                // UserDataForTwoPeriods, as getData returns.
                Iterable<UserDataForTwoPeriods> resultLists = Iterables
                        .concat(results.stream().map(o -> (List<UserDataForTwoPeriods>) o).collect(Collectors.toList()));

                // The grouping key is the exact _userName, so unlike getExistingUserRow it is
                // case-sensitive: "Alice" from one source and "alice" from another stay separate
                // rows.
                return groupAndAggregate((Function<UserDataForTwoPeriods, String>) row -> row._userName,
                        (a, b) -> {
                            // The merge builds a new row instead of changing either input; the
                            // names come from a, and each counter is the sum of both, e.g. period
                            // 1 pages of 120 and 30 give 150 and costs of 4.5 and 1.25 give 5.75.
                            UserDataForTwoPeriods result = new UserDataForTwoPeriods();
                            result.setUserName(a.getUserName());
                            result.setUserFullName(a.getUserFullName());
                            // Period 1
                            result.setTotalPagesPeriod1(a.getTotalPagesPeriod1().longValue() + b.getTotalPagesPeriod1().longValue());
                            // Cost is a primitive double, so it is added directly; the Number
                            // counters go through longValue and are stored back as boxed Long.
                            result.setTotalCostPeriod1(a.getTotalCostPeriod1() + b.getTotalCostPeriod1());
                            result.setTotalJobsPeriod1(a.getTotalJobsPeriod1().longValue() + b.getTotalJobsPeriod1().longValue());
                            result.setTotalSheetsPeriod1(a.getTotalSheetsPeriod1().longValue() + b.getTotalSheetsPeriod1().longValue());
                            
                            // Period 2
                            result.setTotalPagesPeriod2(a.getTotalPagesPeriod2().longValue() + b.getTotalPagesPeriod2().longValue());
                            result.setTotalCostPeriod2(a.getTotalCostPeriod2() + b.getTotalCostPeriod2());
                            result.setTotalJobsPeriod2(a.getTotalJobsPeriod2().longValue() + b.getTotalJobsPeriod2().longValue());
                            result.setTotalSheetsPeriod2(a.getTotalSheetsPeriod2().longValue() + b.getTotalSheetsPeriod2().longValue());
                                                                                                                                               
                            return result;
                        }).apply(resultLists);
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {

            @Override
            public String[] getFieldNames() {
                //@formatter:off
                return new String[] {
                    "username",
                    "full-name",       
                    /* Period 1 */
                    "period-1-total-pages",
                    "period-1-total-jobs",                
                    "period-1-total-cost",
                    "period-1-total-sheets",
                    /* Period 2 */
                    "period-2-total-pages",
                    "period-2-total-jobs",
                    "period-2-total-cost",
                    "period-2-total-sheets",           
                };
                //@formatter:on
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // The unchecked cast expects the List that getData or combineData returns; a row
                // with a null counter would fail inside writeInteger or writeCost, but getData
                // always sets all eight counters.
                List<UserDataForTwoPeriods> dataList = (List<UserDataForTwoPeriods>) data;

                for (UserDataForTwoPeriods uData : dataList) {

                    w.write(uData.getUserName());
                    w.write(uData.getUserFullName());
                    // Each period writes pages, jobs, cost and sheets in that order, matching
                    // getFieldNames; the row's internal field order differs, so the order here
                    // must follow the header and not the class.
                    w.writeInteger(uData.getTotalPagesPeriod1());
                    w.writeInteger(uData.getTotalJobsPeriod1());
                    w.writeCost(uData.getTotalCostPeriod1());
                    w.writeInteger(uData.getTotalSheetsPeriod1());
                    w.writeInteger(uData.getTotalPagesPeriod2());
                    w.writeInteger(uData.getTotalJobsPeriod2());
                    w.writeCost(uData.getTotalCostPeriod2());
                    w.writeInteger(uData.getTotalSheetsPeriod2());
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return true;
    }

    /**
     * Mutable holder for one user's totals in both periods. The two costs are primitive doubles
     * that start at 0.0, while the page, job and sheet counters are Number references that stay
     * null until their setters run.
     */
    public static class UserDataForTwoPeriods {

        private String _userName;
        private String _userFullName;

        // Period 1
        private double _totalCostPeriod1;
        /**
         * Number lets the counters hold the Long values from the query rows and the boxed long
         * sums built in combineData.
         */
        private Number _totalPagesPeriod1;
        private Number _totalJobsPeriod1;
        private Number _totalSheetsPeriod1;

        // Period 2
        private double _totalCostPeriod2;
        private Number _totalPagesPeriod2;
        private Number _totalJobsPeriod2;
        private Number _totalSheetsPeriod2;

        public String getUserName() {
            return _userName;
        }

        public void setUserName(final String userName) {
            _userName = userName;
        }

        public String getUserFullName() {
            return _userFullName;
        }

        public void setUserFullName(final String userFullName) {
            _userFullName = userFullName;
        }

        // Period 1
        public double getTotalCostPeriod1() {
            return _totalCostPeriod1;
        }

        public void setTotalCostPeriod1(final double totalCostPeriod1) {
            _totalCostPeriod1 = totalCostPeriod1;
        }

        public Number getTotalPagesPeriod1() {
            return _totalPagesPeriod1;
        }

        public void setTotalPagesPeriod1(final Number totalPagesPeriod1) {
            _totalPagesPeriod1 = totalPagesPeriod1;
        }

        public Number getTotalJobsPeriod1() {
            return _totalJobsPeriod1;
        }

        public void setTotalJobsPeriod1(final Number totalJobsPeriod1) {
            _totalJobsPeriod1 = totalJobsPeriod1;
        }

        public Number getTotalSheetsPeriod1() {
            return _totalSheetsPeriod1;
        }

        public void setTotalSheetsPeriod1(final Number totalSheetsPeriod1) {
            _totalSheetsPeriod1 = totalSheetsPeriod1;
        }

        // Period 2
        public double getTotalCostPeriod2() {
            return _totalCostPeriod2;
        }

        public void setTotalCostPeriod2(final double totalCostPeriod2) {
            _totalCostPeriod2 = totalCostPeriod2;
        }

        public Number getTotalPagesPeriod2() {
            return _totalPagesPeriod2;
        }

        public void setTotalPagesPeriod2(final Number totalPagesPeriod2) {
            _totalPagesPeriod2 = totalPagesPeriod2;
        }

        public Number getTotalJobsPeriod2() {
            return _totalJobsPeriod2;
        }

        public void setTotalJobsPeriod2(final Number totalJobsPeriod2) {
            _totalJobsPeriod2 = totalJobsPeriod2;
        }

        public Number getTotalSheetsPeriod2() {
            return _totalSheetsPeriod2;
        }

        public void setTotalSheetsPeriod2(final Number totalSheetsPeriod2) {
            _totalSheetsPeriod2 = totalSheetsPeriod2;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares all ten fields with EqualsBuilder. The Number counters are compared with
            // equals, so a Long 5 and an Integer 5 make two rows unequal. Any object that is not a
            // UserDataForTwoPeriods, null included, gives false.
            if (obj instanceof UserDataForTwoPeriods) {
                final UserDataForTwoPeriods rhs = (UserDataForTwoPeriods) obj;
                return new EqualsBuilder().append(_userName, rhs._userName).append(_userFullName, rhs._userFullName)
                        .append(_totalCostPeriod1, rhs._totalCostPeriod1)
                        .append(_totalPagesPeriod1, rhs._totalPagesPeriod1)
                        .append(_totalJobsPeriod1, rhs._totalJobsPeriod1)
                        .append(_totalSheetsPeriod1, rhs._totalSheetsPeriod1)
                        .append(_totalCostPeriod2, rhs._totalCostPeriod2)
                        .append(_totalPagesPeriod2, rhs._totalPagesPeriod2)
                        .append(_totalJobsPeriod2, rhs._totalJobsPeriod2)
                        .append(_totalSheetsPeriod2, rhs._totalSheetsPeriod2).isEquals();
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same ten fields that equals compares, so rows that are equal always have
            // equal hash codes.
            return new HashCodeBuilder().append(_userName).append(_userFullName).append(_totalCostPeriod1)
                    .append(_totalPagesPeriod1).append(_totalJobsPeriod1).append(_totalSheetsPeriod1)
                    .append(_totalCostPeriod2).append(_totalPagesPeriod2).append(_totalJobsPeriod2)
                    .append(_totalSheetsPeriod2).toHashCode();
        }
    }
}
