/*
 * Builds the user balance report. A filter built from the request parameters and the enabled
 * account types go to the user manager, which returns rows that pair a user with an account. The
 * CSV converter turns each pair into one thirteen-field record. getDataProvider calls getFilter
 * and getAccountTypes on every fetch, so both reflect the parameters and account configuration at
 * that moment. Central reports are switched off for this definition.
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
  public ReportID getReportID() {
    return ReportID.USER_BALANCE;
  }

  public String getJasperTemplateName() {
    return "user_balance";
  }

  /**
   * The three string parameters are the ones getFilter reads and folds into the filter object.
   */
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] {
      new ParamDefinition("filter", UserListFilter.class, false),
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("department-list", String.class, true),
      new ParamDefinition("office-list", String.class, true)
    };
  }

  /**
   * Returns the enabled account types only when multiple accounts are on. Otherwise null is passed
   * straight through to the user manager, so no type list is supplied.
   */
  public List<AccountTypeEnum> getAccountTypes() {
    if (getUserAccountConfigManager().isMultipleAccountsEnabled()) {
      return getUserAccountConfigManager().getEnabledAccountTypes();
    }
    return null;
  }

  public DataProvider getDataProvider() {
    return new DataProvider() {
      public Object getData(DataParams params) {
        // Passes -1 in the slot before the row limit. Max rows, sort column and sort direction are
        // taken unchanged from the parameters.
        return getUserManager()
            .getUserBalanceReportData(
                getFilter(params),
                getAccountTypes(),
                -1,
                params.getMaxRows(),
                params.getSortCol(),
                params.getSortDescending());
      }
    };
  }

  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      public String[] getFieldNames() {
        return new String[] {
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

      // Each element of data must be an Object[] with the User at index 0 and its Account at index
      // 1. The write order must match getFieldNames one for one so that each value lands under its
      // header.
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while (rows.hasNext()) {
          Object[] row = rows.next();
          User u = (User) row[0];
          Account a = (Account) row[1];

          w.write(u.getUserName());
          w.write(u.getFullName());
          w.write(helper.formatUserAccountTypeName(a.getAccountType()));
          w.writeBalance(a.getBalance());
          w.write(u.getDepartment());
          w.write(u.getOffice());
          // When the helper says card numbers are hidden, both card number columns are written as
          // empty strings, which keeps the column count fixed.
          w.write(helper.isUserCardNumberVisible() ? u.getCardNumber() : "");
          w.write(u.getNotes());
          w.write(u.getPrintStatistics().getTotalPages());
          w.write(u.getPrintStatistics().getTotalJobs());
          w.write(helper.formatDateTime(u.getLastUserActivity()));
          w.write(u.isInternal());
          w.write(helper.isUserCardNumberVisible() ? u.getCardNumber2() : "");
          w.newRecord();
        }
      }
    };
  }

  /**
   * Starts from the caller's filter, or from a new one when none was given, and overwrites only
   * the parts whose parameter is non-blank. Blank or missing department, office and group values
   * leave whatever the supplied filter already held.
   */
  public UserBalanceReportFilter getFilter(final DataParams params) {
    UserBalanceReportFilter filter = (UserBalanceReportFilter) params.getParam("filter");
    if (filter == null) {
      filter = new UserBalanceReportFilter();
    }

    if (StringUtils.isNotBlank(params.getString("department-list"))) {
      List<String> departmentList =
          ReportUtils.createListFromReportParam(params.getString("department-list"));
      filter.setDepartmentList(departmentList);
    }

    if (StringUtils.isNotBlank(params.getString("office-list"))) {
      List<String> officeList =
          ReportUtils.createListFromReportParam(params.getString("office-list"));
      filter.setOfficeList(officeList);
    }
    if (StringUtils.isNotBlank(params.getString("group-name"))) {
      // If the group exists, its display name goes into the filter. If the lookup returns null,
      // the raw parameter text is used as given, so an unknown name is still applied rather than
      // dropped.
      Group g = getGroupManager().getGroup(params.getString("group-name"));
      if (g == null) {
        filter.setGroupName(params.getString("group-name"));
      } else {
        filter.setGroupName(g.getDisplayName());
      }
    }

    return filter;
  }

  public boolean isCentralReportsCapable() {
    return false;
  }
}
