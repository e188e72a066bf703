/*
 * Builds the user list report. getData fetches users with their account info through the user
 * manager, using a filter built from the request params, and the CSV converter writes one record
 * per row. Rows are Object[] laid out by the Column ordinals, with the User at 0, the restricted
 * flag at 1 and the balance at 4. When combineData receives several result lists, rows are grouped
 * by user name, and the rows for one user are folded into one row whose page counts, job counts
 * and balance are summed. The provider, the merger and the converter all rely on the same fixed
 * indexes.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.RestrictionStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class UserListReport extends BaseReportDefinition {

    public ReportID getReportID() {
        return ReportID.USER_LIST;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }

    public String getJasperTemplateName() {
        return "user_list";
    }

    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                new ParamDefinition("filter", UserListFilter.class, false), // NOTE: This is a special param that takes in all the user filterable params as rolled up into a user-list filter object
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
                new ParamDefinition("notes", String.class, true),
                new ParamDefinition("last-user-activity-after-date", Date.class, true),
                new ParamDefinition("last-user-activity-before-date", Date.class, true),
                new ParamDefinition("show-only-users-with-no-activity", Boolean.class, true),
                new ParamDefinition("restriction-status", RestrictionStatusEnum.class, true),
                new ParamDefinition("min-balance", Double.class, true),
                new ParamDefinition("max-balance", Double.class, true),
                new ParamDefinition("show-users-with-no-card-number", Boolean.class, true)
        };
    }

    /**
     * Ordinals give each value's position in a row: user 0, restricted 1, balance 4. The two dummy
     * entries only hold positions 2 and 3 so that balance lands at index 4, which convert reads
     * directly as row[4]. Reordering or removing entries shifts every index.
     */
    enum Column {
        user,
        restricted,
        dummy1,
        dummy2,
        balance
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                return getUserManager().getUsersWithAccountInfo(
                        getUserListFilter(params),
                        -1,
                        params.getMaxRows(),
                        params.getSortCol(),
                        params.getSortDescending()
                );
            }

            public Object combineData(List<Object> results) {
                // Each element of results is cast to a list of rows, and Guava chains the lists
                // into one lazy iterable, so rows for the same user may come from different source
                // lists.
                Iterable<Object[]> resultList = Iterables.concat(Lists.transform(results, castToList()));
                return groupAndAggregate(
                        new Function<Object[], String>() {
                            @Nullable
                            public String apply(@Nullable Object[] input) {
                                // The grouping key is the user name alone, so two rows with the
                                // same name are merged even if they hold different User objects.
                                return ((User) input[0]).getUserName();
                            }
                        },
                        new Function2<Object[], Object[], Object[]>() {
                            public Object[] apply(Object[] left, Object[] right) {
                                // The merged row is sized like the left row, but only the user,
                                // restricted and balance slots are filled, so positions 2 and 3
                                // stay null.
                                Object[] result = new Object[left.length];
                                // A new User is built rather than changing either input.
                                // Descriptive fields such as name, email, department, office,
                                // notes and both card numbers come from the left row only.
                                User user = new User();
                                User userA = (User) left[Column.user.ordinal()];
                                User userB = (User) right[Column.user.ordinal()];
                                user.setUserName(userA.getUserName());
                                user.setFullName(userA.getFullName());
                                user.setEmail(userA.getEmail());
                                user.setDepartment(userA.getDepartment());
                                user.setOffice(userA.getOffice());
                                user.setNotes(userA.getNotes());
                                user.setCardNumber(userA.getCardNumber());
                                user.setCardNumber2(userA.getCardNumber2());
                                user.setPrintStatistics(new PrintStatistics());
                                // Page and job totals are added; for example, 120 pages on one row
                                // and 30 on the other give 150 on the merged user.
                                user.getPrintStatistics().setTotalPages(userA.getPrintStatistics().getTotalPages() + userB.getPrintStatistics().getTotalPages());
                                user.getPrintStatistics().setTotalJobs(userA.getPrintStatistics().getTotalJobs() + userB.getPrintStatistics().getTotalJobs());
                                // Keep the later of the two activity dates
                                user.setLastUserActivity((userB.getLastUserActivity() != null && (userA.getLastUserActivity() == null || !userA.getLastUserActivity().after(userB.getLastUserActivity())))
                                        ? userB.getLastUserActivity()
                                        : userA.getLastUserActivity()
                                );
                                // The created date keeps the earlier of the two dates and needs
                                // both to be non-null. This differs from the activity date above,
                                // where a null on one side yields the other side's date and equal
                                // dates pick the right-hand one.
                                user.setCreatedDate(userA.getCreatedDate().before(userB.getCreatedDate()) ? userA.getCreatedDate() : userB.getCreatedDate());
                                // The internal flag, like the restricted flag below, is copied
                                // from the left row without looking at the right row.
                                user.setInternal(userA.isInternal());
                                result[Column.user.ordinal()] = user;
                                result[Column.restricted.ordinal()] = left[Column.restricted.ordinal()];
                                // Balances are added as Double values, so both rows must hold a
                                // Double at index 4; for example, 5.00 and -2.50 give 2.50.
                                result[Column.balance.ordinal()] = ((Double) left[Column.balance.ordinal()]) + ((Double) right[Column.balance.ordinal()]);
                                return result;
                            }
                        }
                ).apply(resultList);
            }
        };
    }

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                return new String[]{
                        "username",
                        "balance",
                        "restricted",
                        "full-name",
                        "email",
                        "department",
                        "office",
                        "card-number",
                        "notes",
                        "card-number2",
                        "total-pages",
                        "total-jobs",
                        "last-activity",
                        "created-date",
                        "internal-user"
                };
            }

            // Fields are written in the exact order of getFieldNames. The balance at row[4] is
            // read through Number, so any numeric type stored there works.
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext(); ) {
                    Object[] row = rows.next();
                    User u = (User) row[0];
                    w.write(u.getUserName());
                    w.writeBalance(((Number) row[4]).doubleValue());
                    w.write((Boolean) row[1]);
                    w.write(u.getFullName());
                    w.write(u.getEmail());
                    w.write(u.getDepartment());
                    w.write(u.getOffice());
                    // Both card-number columns are always written, as empty strings when the
                    // helper reports card numbers as hidden, so every record has the same column
                    // count.
                    w.write(helper.isUserCardNumberVisible() ? u.getCardNumber() : "");
                    w.write(u.getNotes());
                    w.write(helper.isUserCardNumberVisible() ? u.getCardNumber2() : "");
                    w.write(u.getPrintStatistics().getTotalPages());
                    w.write(u.getPrintStatistics().getTotalJobs());
                    w.write(helper.formatDateTime(u.getLastUserActivity()));
                    w.write(helper.formatDateTime(u.getCreatedDate()));
                    w.write(Boolean.valueOf(u.isInternal()));
                    w.newRecord();
                }
            }
        };
    }
}
