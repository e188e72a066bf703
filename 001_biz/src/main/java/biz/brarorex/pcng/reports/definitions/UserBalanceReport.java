/*
 * Defines the user balance report: it declares the parameters the report accepts, turns them into
 * a filter, asks the user manager for user and account rows, and writes those rows as CSV records.
 * On each request the data provider calls getFilter to merge the optional department, office and
 * group parameters into the filter. It also passes getAccountTypes, which is null unless multiple
 * accounts are enabled. The CSV converter expects each row as an Object array holding a User at
 * index 0 and an Account at index 1, and writes fields in the order given by getFieldNames.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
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
import biz.brarorex.pcng.reports.ReportUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserBalanceReport extends BaseReportDefinition {

    @Override
    public ReportID getReportID() {
        return ReportID.USER_BALANCE;
    }

    @Override
    public String getJasperTemplateName() {
        return "user_balance";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // These parameter names are the keys that getFilter reads back from DataParams, so
        // renaming one here means changing the matching lookup there too.
        return new ParamDefinition[]{
                new ParamDefinition("filter", UserBalanceReportFilter.class, false),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("department-list", String.class, true),
                new ParamDefinition("office-list", String.class, true),
        };
    }

    /**
     * When multiple accounts are disabled this returns null rather than an empty list, so the
     * balance query is then called with a null account-type list.
     */
    public List<AccountTypeEnum> getAccountTypes() {
        if (getUserAccountConfigManager().isMultipleAccountsEnabled()) {
            return getUserAccountConfigManager().getEnabledAccountTypes();
        }
        return null;
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // The filter and the account-type list are rebuilt on every call, so each request
                // reflects its own parameters and the current account configuration; row limit and
                // sort settings are passed through unchanged.
                return getUserManager().getUserBalanceReportData(getFilter(params), getAccountTypes(), -1,
                        params.getMaxRows(), params.getSortCol(), params.getSortDescending());
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Thirteen column names, matching the thirteen writes in convert one for one;
                // adding or moving a column means changing both places in the same order.
                return new String[]{
                        "username",
                        "full-name",
                        "user-account-type",
                        "balance",
                        "department",
                        "office",
                        "card-number",
                        "notes",
                        "total-pages",
                        "total-jobs",
                        "last-activity",
                        "internal-user",
                        "card-number2"
                };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // The unchecked cast relies on data being the list returned by getData above, with
                // each element an Object array of User then Account.
                for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext(); ) {
                    Object[] row = rows.next();
                    User u = (User) row[0];
                    Account a = (Account) row[1];
                    w.write(u.getUserName());
                    w.write(u.getFullName());
                    w.write(helper.formatUserAccountTypeName(a.getAccountType()));
                    w.writeBalance(a.getBalance());
                    w.write(u.getDepartment());
                    w.write(u.getOffice());
                    // When card numbers are hidden an empty string is still written, so the column
                    // count stays at thirteen and later fields keep their positions; card-number2
                    // below follows the same rule.
                    w.write(helper.isUserCardNumberVisible() ? u.getCardNumber() : "");
                    w.write(u.getNotes());
                    w.write(u.getPrintStatistics().getTotalPages());
                    w.write(u.getPrintStatistics().getTotalJobs());
                    w.write(helper.formatDateTime(u.getLastUserActivity()));
                    w.write(u.isInternal());
                    w.write(helper.isUserCardNumberVisible() ? u.getCardNumber2() : "");
                    // Ends the record only after all thirteen fields have been written for this
                    // user.
                    w.newRecord();
                }
            }
        };

    }

    /**
     * Starts from the supplied "filter" object, or a new one if absent, and mutates it in place.
     * Each string parameter overrides the filter only when non-blank, so blank or missing values
     * leave whatever the supplied filter already held.
     */
    public UserBalanceReportFilter getFilter(DataParams params) {
        UserBalanceReportFilter filter = (UserBalanceReportFilter) params.getParam("filter");
        if (filter == null) {
            filter = new UserBalanceReportFilter();
        }

        if (StringUtils.isNotBlank(params.getString("department-list"))) {
            List<String> departmentList = ReportUtils.createListFromReportParam(params.getString("department-list"));
            filter.setDepartmentList(departmentList);
        }

        if (StringUtils.isNotBlank(params.getString("office-list"))) {
            List<String> officeList = ReportUtils.createListFromReportParam(params.getString("office-list"));
            filter.setOfficeList(officeList);
        }

        // A group that resolves is stored by its display name. If no group matches, the raw
        // parameter text is kept so the filter still narrows by that name. For example, "staff"
        // resolving to a group shown as "Staff" stores "Staff".
        if (StringUtils.isNotBlank(params.getString("group-name"))) {
            Group g = getGroupManager().getGroup(params.getString("group-name"));
            if (g == null) {
                filter.setGroupName(params.getString("group-name"));
            } else {
                filter.setGroupName(g.getDisplayName());
            }
        }
        return filter;
    }

    @Override
    public boolean isCentralReportsCapable()
    {
        return false;
    }
}
