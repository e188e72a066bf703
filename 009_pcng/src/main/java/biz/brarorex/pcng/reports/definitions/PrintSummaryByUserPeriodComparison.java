/*
 * Compares each user's printing across two date ranges. getData runs the per-user summary query
 * twice with one filter object whose date bounds are changed between the calls. It folds both
 * result sets into UserDataForTwoPeriods rows matched by case-insensitive user name and sorts them
 * by name. combineData sums such row lists from several results per user name, and the CSV
 * converter writes each row as ten fields. A user found in only one period carries zeros for the
 * other.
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

public class PrintSummaryByUserPeriodComparison extends BaseReportDefinition {
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_USER_PERIOD_COMPARISON;
    }

    public String getJasperTemplateName() {
        return "print_user_summary_period_comparison";
    }

    /**
     * getData checks each period date with paramExists before using it, so any of the four may be
     * absent. An absent date leaves the filter's current bound in place.
     */
    public ParamDefinition[] getParamDefinitions() {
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
                new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // One filter serves both queries, and setMinDate and setMaxDate change it in
                // place. The period-1 bounds must therefore be applied and queried before the
                // period-2 bounds overwrite them.
                final PrinterUsageLogFilter filter = getPrintLogFilter(params);

                // Add any provided period 1 dates to the filter
                if (params.paramExists("period-1-from-date")) {
                    filter.setMinDate(params.getParamPeriodOneFromDate());
                }

                if (params.paramExists("period-1-to-date")) {
                    filter.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodOneToDate()));
                }
                // Rows from this query are read by index: 0 user name, 1 full name, 2 pages, 4
                // cost, 6 jobs, 7 sheets. The casts assume Integer and Double values there and
                // throw ClassCastException otherwise.
                List<Object[]> userDataPeriod1 = getUsageLogManager().getPrintUsageSummaryByUser(filter, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

                List<UserDataForTwoPeriods> userData = new ArrayList<UserDataForTwoPeriods>();
                for (Iterator<Object[]> it = userDataPeriod1.iterator(); it.hasNext();) {
                    final Object[] rowPeriod1 = it.next();

                    // Each period-1 row becomes one entry. Its period-2 totals start at zero and
                    // are replaced only if the same user turns up in the second query.
                    final UserDataForTwoPeriods userDataRow = new UserDataForTwoPeriods();
                    userDataRow.setUserName((String)rowPeriod1[0]);
                    userDataRow.setUserFullName((String)rowPeriod1[1]);
                    userDataRow.setTotalPagesPeriod1((Integer)rowPeriod1[2]);
                    userDataRow.setTotalCostPeriod1((Double)rowPeriod1[4]);
                    userDataRow.setTotalJobsPeriod1((Integer)rowPeriod1[6]);
                    userDataRow.setTotalSheetsPeriod1((Integer)rowPeriod1[7]);
                    userDataRow.setTotalPagesPeriod2(0);
                    userDataRow.setTotalCostPeriod2(0);
                    userDataRow.setTotalJobsPeriod2(0);
                    userDataRow.setTotalSheetsPeriod2(0);

                    userData.add(userDataRow);
                }

                // Same as period 1; add any dates as filters
                if (params.paramExists("period-2-from-date")) {
                    filter.setMinDate(params.getParamPeriodTwoFromDate());
                }

                if (params.paramExists("period-2-to-date")) {
                    filter.setMaxDate(DateTimeUtils.getLastSecondOfDay(params.getParamPeriodTwoToDate()));
                }
                // The same sort column and row cap apply to each query separately. A user inside
                // the cap for one period but not the other gets zeros for the period that missed
                // them.
                List<Object[]> userSummaryPeriod2 = getUsageLogManager().getPrintUsageSummaryByUser(filter, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());

                // Each period-2 row either fills the first existing entry with a matching name or
                // is appended as a new one.
                for (Iterator<Object[]> it = userSummaryPeriod2.iterator(); it.hasNext();) {
                    final Object[] rowPeriod2 = it.next();
                    // Matching ignores case: a period-2 row for JSmith fills the period-1 entry
                    // for jsmith, which keeps its period-1 spelling and full name.
                    UserDataForTwoPeriods dataRow = getExistingUserRow(userData, (String)rowPeriod2[0]);

                    if (dataRow != null) {
                        dataRow.setTotalPagesPeriod2((Integer)rowPeriod2[2]);
                        dataRow.setTotalCostPeriod2((Double)rowPeriod2[4]);
                        dataRow.setTotalJobsPeriod2((Integer)rowPeriod2[6]);
                        dataRow.setTotalSheetsPeriod2((Integer)rowPeriod2[7]);
                    } else {
                        UserDataForTwoPeriods newUserDataRow = new UserDataForTwoPeriods();
                        newUserDataRow.setUserName((String)rowPeriod2[0]);
                        newUserDataRow.setUserFullName((String)rowPeriod2[1]);
                        newUserDataRow.setTotalPagesPeriod2((Integer)rowPeriod2[2]);
                        newUserDataRow.setTotalCostPeriod2((Double)rowPeriod2[4]);
                        newUserDataRow.setTotalJobsPeriod2((Integer)rowPeriod2[6]);
                        newUserDataRow.setTotalSheetsPeriod2((Integer)rowPeriod2[7]);
                        newUserDataRow.setTotalPagesPeriod1(0);
                        newUserDataRow.setTotalCostPeriod1(0);
                        newUserDataRow.setTotalJobsPeriod1(0);
                        newUserDataRow.setTotalSheetsPeriod1(0);

                        userData.add(newUserDataRow);
                    }
                }

                // The final order is always by user name ignoring case, whatever sort column was
                // requested, e.g. alice, Bob, carol. Collections.sort is stable, so names that
                // differ only in case keep their insertion order.
                Collections.sort(userData, new Comparator<UserDataForTwoPeriods>() {
                    public int compare(UserDataForTwoPeriods user1, UserDataForTwoPeriods user2) {
                        return user1.getUserName().compareToIgnoreCase(user2.getUserName());
                    }
                });

                // The list holds UserDataForTwoPeriods objects, and combineData and the CSV
                // converter cast it back to that type.
                return userData;
            }

            // Linear scan that returns the first entry whose name equals username ignoring case,
            // or null when none does. It runs once per period-2 row, so the work grows with the
            // product of the two list sizes. username must not be null, since equalsIgnoreCase is
            // called on it.
            private UserDataForTwoPeriods getExistingUserRow(List<UserDataForTwoPeriods> userData, String username) {
                for (Iterator<UserDataForTwoPeriods> it = userData.iterator(); it.hasNext();) {
                    UserDataForTwoPeriods userDataRow = it.next();
                    if (username.equalsIgnoreCase(userDataRow.getUserName())) {
                        return userDataRow;
                    }
                }

                return null;
            }

            @Override
            public Object combineData(List<Object> results) {
                // Each result is cast to a list of rows, and the lists are chained lazily into one
                // iterable.
                final Iterable<UserDataForTwoPeriods> resultLists = Iterables.concat(Lists.transform(results, new Function<Object, List<UserDataForTwoPeriods>>() {
                    public List<UserDataForTwoPeriods> apply(Object value) {
                        return (List<UserDataForTwoPeriods>) value;
                    }
                }));

                // The grouping key is _userName as stored, without lower-casing, unlike the
                // case-insensitive matching in getData.
                return groupAndAggregate(new Function<UserDataForTwoPeriods, String>() {
                    public String apply(UserDataForTwoPeriods input) {
                        // The private field is readable here because UserDataForTwoPeriods is a
                        // member of the enclosing class.
                        return input._userName;
                    }
                }, new Function2<UserDataForTwoPeriods, UserDataForTwoPeriods, UserDataForTwoPeriods>(){
                    public UserDataForTwoPeriods apply(UserDataForTwoPeriods left, UserDataForTwoPeriods right) {
                        // A new row is built rather than changing left or right. It keeps left's
                        // name and full name and adds each period total, e.g. period-1 pages of 10
                        // and 5 become 15. The int sums wrap around past Integer.MAX_VALUE.
                        final UserDataForTwoPeriods result = new UserDataForTwoPeriods();
                        result.setUserName(left.getUserName());
                        result.setUserFullName(left.getUserFullName());
                        result.setTotalPagesPeriod1(left.getTotalPagesPeriod1() + right.getTotalPagesPeriod1());
                        result.setTotalCostPeriod1(left.getTotalCostPeriod1() + right.getTotalCostPeriod1());
                        result.setTotalJobsPeriod1(left.getTotalJobsPeriod1() + right.getTotalJobsPeriod1());
                        result.setTotalSheetsPeriod1(left.getTotalSheetsPeriod1() + right.getTotalSheetsPeriod1());
                        result.setTotalPagesPeriod2(left.getTotalPagesPeriod2() + right.getTotalPagesPeriod2());
                        result.setTotalCostPeriod2(left.getTotalCostPeriod2() + right.getTotalCostPeriod2());
                        result.setTotalJobsPeriod2(left.getTotalJobsPeriod2() + right.getTotalJobsPeriod2());
                        result.setTotalSheetsPeriod2(left.getTotalSheetsPeriod2() + right.getTotalSheetsPeriod2());
                        return result;
                    }
                }).apply(resultLists);
            }
        };
    }

    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "username",
                        "full-name",
                        "period-1-total-pages",
                        "period-1-total-jobs",
                        "period-1-total-cost",
                        "period-1-total-sheets",
                        "period-2-total-pages",
                        "period-2-total-jobs",
                        "period-2-total-cost",
                        "period-2-total-sheets"
                };
            }

            // The ten writes per row follow getFieldNames, which puts jobs before cost within each
            // period even though the row type stores cost first. Changing one list means changing
            // the other.
            public void convert(Object data, final FieldWriter w, ReportHelper helper) throws IOException {
                for (final Iterator<UserDataForTwoPeriods> results = ((List<UserDataForTwoPeriods>)data).iterator(); results.hasNext(); ) {
                     final UserDataForTwoPeriods uData = results.next();

                     w.write(uData.getUserName());
                     w.write(uData.getUserFullName());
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

    public boolean isCentralReportsCapable() {
        return true;
    }

    // Holds per-user data for two different time periods,
    // allowing period-based comparisons
    public class UserDataForTwoPeriods {
        /**
         * Fields default to null and zero until a setter runs. As a non-static inner class, each
         * instance is tied to an enclosing report object, which the anonymous providers above
         * supply implicitly.
         */
        private String _userName;
        private String _userFullName;
        private double _totalCostPeriod1;
        private int _totalPagesPeriod1;
        private int _totalJobsPeriod1;
        private int _totalSheetsPeriod1;
        private double _totalCostPeriod2;
        private int _totalPagesPeriod2;
        private int _totalJobsPeriod2;
        private int _totalSheetsPeriod2;

        public String getUserName() {
            return _userName;
        }

        public void setUserName(String userName) {
            this._userName = userName;
        }

        public String getUserFullName() {
            return _userFullName;
        }

        public void setUserFullName(String userFullName) {
            this._userFullName = userFullName;
        }

        public double getTotalCostPeriod1() {
            return _totalCostPeriod1;
        }

        public void setTotalCostPeriod1(double totalCostPeriod1) {
            this._totalCostPeriod1 = totalCostPeriod1;
        }

        public int getTotalPagesPeriod1() {
            return _totalPagesPeriod1;
        }

        public void setTotalPagesPeriod1(int totalPagesPeriod1) {
            this._totalPagesPeriod1 = totalPagesPeriod1;
        }

        public int getTotalJobsPeriod1() {
            return _totalJobsPeriod1;
        }

        public void setTotalJobsPeriod1(int totalJobsPeriod1) {
            this._totalJobsPeriod1 = totalJobsPeriod1;
        }

        public int getTotalSheetsPeriod1() {
            return _totalSheetsPeriod1;
        }

        public void setTotalSheetsPeriod1(int totalSheetsPeriod1) {
            this._totalSheetsPeriod1 = totalSheetsPeriod1;
        }

        public double getTotalCostPeriod2() {
            return _totalCostPeriod2;
        }

        public void setTotalCostPeriod2(double totalCostPeriod2) {
            this._totalCostPeriod2 = totalCostPeriod2;
        }

        public int getTotalPagesPeriod2() {
            return _totalPagesPeriod2;
        }

        public void setTotalPagesPeriod2(int totalPagesPeriod2) {
            this._totalPagesPeriod2 = totalPagesPeriod2;
        }

        public int getTotalJobsPeriod2() {
            return _totalJobsPeriod2;
        }

        public void setTotalJobsPeriod2(int totalJobsPeriod2) {
            this._totalJobsPeriod2 = totalJobsPeriod2;
        }

        public int getTotalSheetsPeriod2() {
            return _totalSheetsPeriod2;
        }

        public void setTotalSheetsPeriod2(int totalSheetsPeriod2) {
            this._totalSheetsPeriod2 = totalSheetsPeriod2;
        }

        /**
         * Compares this object with another UserDataForTwoPeriods object
         * for equality. Returns true if equal, false if not
         */
        public boolean equals(Object obj) {
            // Two rows are equal only when all ten fields match, with null names equal to null.
            // Doubles are compared by their bit patterns through EqualsBuilder, and a null obj
            // fails instanceof and gives false.
            if (obj instanceof UserDataForTwoPeriods) {
                UserDataForTwoPeriods rhs = (UserDataForTwoPeriods)obj;
                return
                    new EqualsBuilder()
                        .append(this._userName, rhs._userName)
                        .append(this._userFullName, rhs._userFullName)
                        .append(this._totalCostPeriod1, rhs._totalCostPeriod1)
                        .append(this._totalPagesPeriod1, rhs._totalPagesPeriod1)
                        .append(this._totalJobsPeriod1, rhs._totalJobsPeriod1)
                        .append(this._totalSheetsPeriod1, rhs._totalSheetsPeriod1)
                        .append(this._totalCostPeriod2, rhs._totalCostPeriod2)
                        .append(this._totalPagesPeriod2, rhs._totalPagesPeriod2)
                        .append(this._totalJobsPeriod2, rhs._totalJobsPeriod2)
                        .append(this._totalSheetsPeriod2, rhs._totalSheetsPeriod2).isEquals();
            } else {
                return false;
            }
        }

        /**
         * Hashes the same ten fields that equals compares, so equal rows always hash alike.
         */
        public int hashCode() {
            return new HashCodeBuilder().append(this._userName).append(this._userFullName).append(this._totalCostPeriod1)
                    .append(this._totalPagesPeriod1).append(this._totalJobsPeriod1).append(this._totalSheetsPeriod1)
                    .append(this._totalCostPeriod2).append(this._totalPagesPeriod2).append(this._totalJobsPeriod2)
                    .append(this._totalSheetsPeriod2).toHashCode();
        }
    }
}
