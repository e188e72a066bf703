/*
 * Defines the user list report: its parameters, a data provider that fetches users with account
 * information, and a CSV converter. Each fetched row is an Object array indexed by the Column
 * enum, holding a User, a restricted flag and a balance. When several result lists are combined,
 * they are chained together and rows that share a user name are merged into one, summing page
 * counts, job counts and balances. The CSV converter writes each row in the order of getFieldNames
 * and looks up verified email addresses for each user, so every written field must stay in step
 * with that list.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.RestrictionStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class UserListReport extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.USER_LIST;
    }

    public String getJasperTemplateName() {
        return "user_list";
    }

    /**
     * Only the filter entry passes false as the third argument; every other parameter passes true.
     */
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[] {
                new ParamDefinition("filter", UserListFilter.class, false),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("users-not-in-any-groups", Boolean.class, true),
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
     * Slot positions within each data row, taken by ordinal: user 0, restricted 1, dummy1 2,
     * dummy2 3, balance 4. The CSV converter indexes rows with these same literal numbers, so
     * reordering the constants would shift both the merge and the export. The merge below never
     * fills the dummy slots, so they stay null in merged rows.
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
                // Fetches rows through the user manager, passing the filter built from the request
                // parameters together with the row limit and the sort column and direction.
                return getUserManager().getUsersWithAccountInfo(getUserListFilter(params), -1, params.getMaxRows(), params.getSortCol(), params.getSortDescending());
            }

            // Merges several result lists into one. Each list is cast to a list of row arrays and
            // all of them are chained into a single iterable. The inherited groupAndAggregate then
            // gets a key function that reads the user name from column 0, and the two-row merger
            // below as the combining step.
            public Object combineData(List<Object> results) {
                Iterable<Object[]> resultsList = Iterables.concat(
                    results.stream()
                        .map(castToList()).collect(Collectors.toList()));

                return groupAndAggregate(new Function<Object[], String>() {
                    public String apply(@Nullable Object[] input) {
                        return ((User) input[0]).getUserName();
                    }
                }, this::groupAndAggregate).apply(resultsList);
            }

            // Combines two rows for the same user into a new row of the same length as rowA.
            // Identity fields, card numbers, the internal flag and the restricted flag come from
            // rowA. Counts and balance are summed, and dates are chosen by comparing the two rows.
            // Neither input row nor its User is modified.
            private Object[] groupAndAggregate(final Object[] rowA, final Object[] rowB) {
                Object[] result = new Object[rowA.length];

                User newUser = new User();

                User userA = ((User) rowA[Column.user.ordinal()]);
                User userB = ((User) rowB[Column.user.ordinal()]);

                newUser.setUserName(userA.getUserName());
                newUser.setFullName(userA.getFullName());
                newUser.setEmail(userA.getEmail());
                newUser.setDepartment(userA.getDepartment());
                newUser.setOffice(userA.getOffice());
                newUser.setNotes(userA.getNotes());

                newUser.setCardNumber(userA.getCardNumber());
                newUser.setCardNumber2(userA.getCardNumber2());

                // A fresh PrintStatistics is needed because the User is new; both input users must
                // carry non-null statistics for the sums below.
                newUser.setPrintStatistics(new PrintStatistics());

                newUser.getPrintStatistics().setTotalPages(userA.getPrintStatistics().getTotalPages()
                        + userB.getPrintStatistics().getTotalPages());
                newUser.getPrintStatistics().setTotalJobs(userA.getPrintStatistics().getTotalJobs()
                        + userB.getPrintStatistics().getTotalJobs());

                // Keeps the later last-activity date and treats null as older. A null with B set
                // gives B; both set with A after B gives A; equal dates give B; B null gives A,
                // which may itself be null.
                newUser.setLastUserActivity(userB.getLastUserActivity() != null && (userA.getLastUserActivity() == null || !userA
                        .getLastUserActivity().after(userB.getLastUserActivity())) ? userB.getLastUserActivity() : userA.getLastUserActivity());
                // Keeps the earlier created date, and equal dates give rowB's. rowA's created date
                // must be non-null because before is called on it.
                newUser.setCreatedDate((userA.getCreatedDate().before(userB.getCreatedDate())) ? userA.getCreatedDate() : userB.getCreatedDate());
                newUser.setInternal(userA.isInternal());

                result[Column.user.ordinal()] = newUser;
                result[Column.restricted.ordinal()] = rowA[Column.restricted.ordinal()];
                // Both balances are cast to Double, so each row must hold a non-null Double in
                // slot 4; for example, 5.0 and -2.5 merge to 2.5.
                result[Column.balance.ordinal()] = ((Double)rowA[Column.balance.ordinal()])
                        + (Double)rowB[Column.balance.ordinal()];

                return result;
            }
        };
    }

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {

            public String[] getFieldNames() {
                return new String[] {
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
                        "internal-user",
                        "other-email-addresses",
                        "username-alias"
                };
            }

            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter writer, ReportHelper helper) throws IOException {
                // row[0] is the User, row[4] the balance and row[1] the restricted flag, matching
                // the Column ordinals.
                for (Object[] row : (List<Object[]>)data) {
                    User user = (User)row[0];
                    writer.write(user.getUserName());
                    writer.writeBalance(((Number)row[4]).doubleValue());
                    writer.write((Boolean)row[1]);
                    writer.write(user.getFullName());
                    writer.write(user.getEmail());
                    writer.write(user.getDepartment());
                    writer.write(user.getOffice());
                    // Card numbers are replaced with an empty string rather than left out when the
                    // helper hides them, so the column count stays fixed.
                    writer.write(helper.isUserCardNumberVisible() ? user.getCardNumber() : "");
                    writer.write(user.getNotes());
                    writer.write(helper.isUserCardNumberVisible() ? user.getCardNumber2() : "");
                    writer.write(user.getPrintStatistics().getTotalPages());
                    writer.write(user.getPrintStatistics().getTotalJobs());
                    writer.write(helper.formatDateTime(user.getLastUserActivity()));
                    writer.write(helper.formatDateTime(user.getCreatedDate()));
                    writer.write(user.isInternal());

                    List<String> emailList = new ArrayList<String>();
                    // One email lookup runs for each row, asking the user manager for this user's
                    // addresses filtered to VERIFIED.
                    List<UserEmailAddress> userEmails =
                        getUserManager().getEmails(
                            UserEmailFilter
                                .username(user.getUserName())
                                .verificationStatus(
                                    EmailVerificationStatus.VERIFIED)
                                .build());

                    // The status is checked again on each returned address, so only VERIFIED
                    // addresses reach the list even if the lookup returns others.
                    for (UserEmailAddress userEmail : userEmails) {
                        if (userEmail.getEmailStatus() == EmailVerificationStatus.VERIFIED) {
                            emailList.add(userEmail.getEmailAddress());
                        }
                    }

                    // Joins with a comma and no space; when there are no verified addresses,
                    // StringUtils.join yields an empty string.
                    writer.write(StringUtils.join(emailList, ','));

                    // The username-alias value is written only when this setting is on; when it is
                    // off, an empty string keeps the row matching getFieldNames.
                    if (getConfigManager().getBoolean("secondary-user-name.enabled")) {
                        writer.write(user.getSecondaryUserName());
                    } else {
                        writer.write("");
                    }

                    writer.newRecord();
                }
            }
        };
    }

    public boolean isCentralReportsCapable() {
        return false;
    }
}
