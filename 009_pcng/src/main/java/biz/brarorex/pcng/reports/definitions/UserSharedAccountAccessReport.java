/*
 * Lists every pairing of a filtered user with a shared account that the account manager returns
 * for that user, one CSV record per pair. getData first loads the users matching the filter. It
 * then asks the account manager for each user's shared accounts and emits an Object[] holding the
 * user at index 0 and the account at index 1. Users with no shared accounts produce no rows. The
 * converter reads those two indexes back and writes the user and account names, plus the
 * sub-account pin under the code column when pins may be shown.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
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
import biz.brarorex.pcng.util.Formatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSharedAccountAccessReport extends BaseReportDefinition {

    /**
     * Used only for the debug progress messages in getData.
     */
    private static final Log logger = LogFactory.getLog(UserSharedAccountAccessReport.class);

    public ReportID getReportID() {
        return ReportID.USER_SHARED_ACCOUNT_ACCESS;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }

    public String getJasperTemplateName() {
        return "user_shared_account_access";
    }

    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                new ParamDefinition("filter", UserListFilter.class, false), // NOTE: This is a special param that takes in all the user filterable params as rolled up into a user-list filter object
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
                new ParamDefinition("notes", String.class, true),
                new ParamDefinition("last-user-activity-after-date", Date.class, true),
                new ParamDefinition("last-user-activity-before-date", Date.class, true),
                new ParamDefinition("show-only-users-with-no-activity", Boolean.class, true),
                new ParamDefinition("restriction-status", RestrictionStatusEnum.class, true),
                new ParamDefinition("min-balance", Double.class, true),
                new ParamDefinition("max-balance", Double.class, true)
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {

                long startTime = System.currentTimeMillis();
                // maxRows is applied to the user query, not to the output, so a user with several
                // shared accounts can make the result longer than maxRows.
                List<User> userList = getUserManager().getUserList(getUserListFilter(params), -1, params.getMaxRows(), params.getSortCol(), params.getSortDescending());
                int currentUser = 0;
                long lastBatchTime = System.currentTimeMillis();
                List<Object[]> userAccountList = new ArrayList<Object[]>();
                for (User u : userList) {
                    // One account-manager call is made per user, so the run time grows with the
                    // number of users loaded.
                    List<Account> aList = getAccountManager().getSharedAccountsForUser(u);
                    for (Account a : aList) {
                        Object[] newRow = new Object[2];
                        newRow[0] = u;
                        newRow[1] = a;
                        userAccountList.add(newRow);
                    }
                    currentUser++;

                    // Progress is logged after every 100th user, and only when debug logging is
                    // on. Because currentUser is at least 100 here, pct is above zero and the
                    // estimate never divides by zero.
                    if (logger.isDebugEnabled() && currentUser % 100 == 0) {
                        double pct = (double) currentUser / (double) userList.size();
                        long now = System.currentTimeMillis();
                        long elapsed = now - startTime;
                        // The remaining time scales the elapsed time by the share still to do. For
                        // example, after 200 of 1000 users with 10000 ms elapsed, pct is 0.2, and
                        // 10000 / 0.2 - 10000 = 40000 ms, shown as 40 secs.
                        logger.debug("Shared account access report progress: " + currentUser + " of " + userList.size() + " (" + Formatter.formatPercentage(pct, 1, null) + ") "
                                + " Batch time: " + (now - lastBatchTime) + "ms."
                                + " Elapsed: " + elapsed / 1000L + "ms."
                                + " Estimated remaining: " + ((int) ((elapsed / pct - elapsed) / 1000.0)) + " secs");
                        // Resetting this mark makes each batch time cover only the last 100 users.
                        lastBatchTime = now;
                    }
                }
                return userAccountList;
            }
        };
    }

    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                return new String[]{
                        "username",
                        "full-name",
                        "shared-account-parent-name",
                        "shared-account-sub-name",
                        "code"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext(); ) {
                    Object[] row = rows.next();
                    User u = (User) row[0];
                    Account a = (Account) row[1];

                    w.write(u.getUserName());
                    w.write(u.getFullName());
                    // The display name is built from the parent name and the report locale, with
                    // null in place of a sub name; the sub name is written separately in the next
                    // column.
                    w.write(Account.makeDisplayName(a.getParentName(), null, helper.getLocale()));
                    w.write(a.getSubName());
                    // The pin becomes an empty string when pins are hidden, which keeps five
                    // columns in every record.
                    w.write(helper.isPinVisible() ? a.getSubPin() : "");

                    w.newRecord();
                }
            }
        };
    }
}
