/*
 * Produces a per-user configuration report. The user manager supplies user rows with account
 * information, and for each row the user's attribute set is loaded and copied into a
 * UserConfiguration bean, with fixed defaults for any absent attribute. The overdraft comes either
 * from the global setting or from the row itself, chosen by a flag in the row. The CSV converter
 * then writes each bean as one seventeen-field record in the same order as getFieldNames. Central
 * reports are switched off for this definition.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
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
import biz.brarorex.pcng.util.Attributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UserConfigurationReport extends BaseReportDefinition {
  public ReportID getReportID() {
    return ReportID.USER_CONFIGURATION;
  }

  public String getJasperTemplateName() {
    return "user_configuration";
  }

  /**
   * Besides the filter, these parameters cover user name, group, department, office, notes, an
   * activity date range, a no-activity flag, restriction status and a balance range. This class
   * reads none of them directly.
   */
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] {
      new ParamDefinition("filter", UserListFilter.class, false),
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
      new ParamDefinition("max-balance", Double.class, true)
    };
  }

  public DataProvider getDataProvider() {
    return new DataProvider() {
      public Object getData(DataParams params) {

        // Rows come back as Object[] arrays. The only positions read here are index 0, the User,
        // index 2, a Boolean, and index 3, a Number used for the overdraft.
        List<Object[]> userListWithAccountList =
            getUserManager()
                .getUsersWithAccountInfo(
                    getUserListFilter(params),
                    -1,
                    params.getMaxRows(),
                    params.getSortCol(),
                    params.getSortDescending());
        // Beans are added in the order the query returned the rows, so the requested sort column
        // and direction carry through to the output.
        List<UserConfiguration> userConfList = new ArrayList<UserConfiguration>();
        for (Object[] row : userListWithAccountList) {
          User u = (User) row[0];
          // Makes one attribute lookup per user, keyed by user name. Every setting below is read
          // from this set, each with its own default.
          Attributes attr = getUserManager().getUserAttributes(u.getUserName());
          UserConfiguration userConfRow = new UserConfiguration();
          userConfRow.setUserName(u.getUserName());
          userConfRow.setFullName(u.getFullName());
          // A true flag at index 2 means the row's own limit is ignored and the global overdraft
          // config value is used instead; otherwise index 3 is taken. For example, flag false and
          // 25 at index 3 gives an overdraft of 25.0.
          if (((Boolean) row[2]).booleanValue()) {
            userConfRow.setOverdraft(getConfigManager().getDouble("account.global-overdraft"));
          } else {
            userConfRow.setOverdraft(((Number) row[3]).doubleValue());
          }
          // The mode is stored as the enum's name string and defaults to
          // AUTO_CHARGE_TO_PERSONAL_ACCOUNT when the attribute is absent. The comparisons below
          // work on that name.
          userConfRow.setPrintAccountSelectionMode(
              ((PrintAccountSelectionModeEnum)
                      attr.getEnum(
                          "print-account-selection-mode",
                          PrintAccountSelectionModeEnum.class,
                          PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT))
                  .getName());
          // Only the auto-charge-to-shared mode fills the shared account field, resolving the
          // stored account id to its display name. In every other mode the field stays null.
          if (userConfRow
              .getPrintAccountSelectionMode()
              .equals(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT.getName())) {
            userConfRow.setSingleSharedAccount(
                getAccountManager()
                    .getAccountById(attr.getLong("auto-charge-shared-account-id", -1L))
                    .getDisplayName());
          }

          // Charging to the personal account defaults to allowed, while list, PIN and other-user
          // charging and the remaining flags below default to false.
          userConfRow.setCanChargeToPersonalAccount(
              attr.getBoolean("can-charge-printing-to-personal-account", true));
          userConfRow.setCanSelectAccountsFromList(
              attr.getBoolean("can-charge-printing-to-account-from-list", false));
          userConfRow.setCanSelectSharedAccountUsingPin(
              attr.getBoolean("can-charge-printing-to-account-with-pin", false));
          userConfRow.setCanPrintAsAnotherUser(
              attr.getBoolean("can-charge-printing-to-other-users", false));
          userConfRow.setUnauthenticated(attr.getBoolean("unauthenticated", false));
          userConfRow.setOverridePrinterSettings(
              attr.getBoolean("override-printer-level-settings", false));
          userConfRow.setDontHoldJobsInReleaseStation(
              attr.getBoolean("dont-hold-jobs-in-release-station", false));
          userConfRow.setDontApplyPrinterFilterRules(
              attr.getBoolean("dont-apply-printer-filter-rules", false));
          userConfRow.setApplyCostAdjustmentRate(
              attr.getBoolean("apply-printer-cost-adjustment-rate", false));
          // The rate is a percentage that defaults to 100.0. It is stored even when applying the
          // rate is off, and the CSV converter decides which of the two to show.
          userConfRow.setCostAdjustmentRate(attr.getDouble("printer-cost-adjustment-rate-percent", 100.0));
          // Delegation values are kept as the raw stored strings, and are empty when unset.
          userConfRow.setDelegatedUsers(attr.getString("release.jobs-from-other-users", ""));
          userConfRow.setDelegatedGroups(attr.getString("release.jobs-from-other-groups", ""));
          // Defaults to the text SHARED when no charge action is stored.
          userConfRow.setChargeAccountOption(attr.getString("select-account-charge-action", "SHARED"));
          // The mode is read again with the same default. The popup flag is true when its name is
          // SHOW_ACCOUNT_SELECTION_POPUP or SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP, and false for
          // any other mode, including the personal-account default.
          if (((PrintAccountSelectionModeEnum)
                  attr.getEnum(
                      "print-account-selection-mode",
                      PrintAccountSelectionModeEnum.class,
                      PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT))
              .getName().equals("SHOW_ACCOUNT_SELECTION_POPUP") ||
              ((PrintAccountSelectionModeEnum)
                  attr.getEnum(
                      "print-account-selection-mode",
                      PrintAccountSelectionModeEnum.class,
                      PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT))
                  .getName().equals("SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP")) {
            userConfRow.setAccountSelectionPopupEnabled(true);
          } else {
            userConfRow.setAccountSelectionPopupEnabled(false);
          }

          userConfList.add(userConfRow);
        }
        return userConfList;
      }
    };
  }

  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      public String[] getFieldNames() {
        return new String[] {
          "username",
          "full-name",
          "over-draft-limit",
          "account-selection",
          "charge-to-account",
          "can-charge-to-personal-account",
          "can-select-accounts-from-list",
          "can-select-shared-accounts-using-pin",
          "can-perform-printing-as-another-user",
          "charged-account-option",
          "override-printer-settings",
          "dont-hold-jobs-in-release-station-queues",
          "dont-apply-printer-filters-rule",
          "multiply-print-costs-by",
          "unauthenticated-user",
          "delegated-users",
          "delegated-groups"
        };
      }

      // data must be the list of UserConfiguration beans built by the provider. Seventeen values
      // are written per bean in header order, then newRecord closes the record.
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        Iterator<UserConfiguration> rows = ((List<UserConfiguration>) data).iterator();
        while (rows.hasNext()) {
          UserConfiguration uConf = rows.next();
          w.write(uConf.getUserName());
          w.write(uConf.getFullName());
          // The overdraft goes through the helper's cost formatting and the mode name through its
          // selection-mode formatting rather than being written raw.
          w.write(helper.formatCost(uConf.getOverdraft()));
          w.write(helper.formatAccountSelectionMode(uConf.getPrintAccountSelectionMode()));
          w.write(uConf.getSingleSharedAccount());
          w.write(uConf.isCanChargeToPersonalAccount());
          w.write(uConf.isCanSelectAccountsFromList());
          w.write(uConf.isCanSelectSharedAccountUsingPin());
          w.write(uConf.isCanPrintAsAnotherUser());
          w.write(uConf.getChargeAccountOption());
          w.write(uConf.isOverridePrinterSettings());
          w.write(uConf.isDontHoldJobsInReleaseStation());
          w.write(uConf.isDontApplyPrinterFilterRules());
          // The multiply-print-costs-by column holds the rate only when applying it is on, for
          // example 150.0. Otherwise it holds the boolean false, so this column mixes numbers and
          // booleans.
          if (uConf.isApplyCostAdjustmentRate()) {
            w.writeDouble(uConf.getCostAdjustmentRate());
          } else {
            w.write(uConf.isApplyCostAdjustmentRate());
          }
          w.write(uConf.isUnauthenticated());
          w.write(uConf.getDelegatedUsers());
          w.write(uConf.getDelegatedGroups());
          w.newRecord();
        }
      }
    };
  }

  /**
   * Carries one user's settings from the provider to the CSV converter, with plain getters and
   * setters and no validation. As a non-static inner class, each instance belongs to an enclosing
   * report instance.
   */
  public class UserConfiguration {
    private String _userName;
    private String _fullName;
    /**
     * Starts at 0.0, but the provider sets it for every row from either the global setting or the
     * row value.
     */
    private double _overdraft = 0.0;
    /**
     * Holds the name string of a PrintAccountSelectionModeEnum value, not the enum itself.
     */
    private String _printAccountSelectionMode;
    /**
     * Display name of the auto-charge shared account, set only when the mode is
     * auto-charge-to-shared.
     */
    private String _singleSharedAccount;

    private boolean _canChargeToPersonalAccount;
    private boolean _canSelectAccountsFromList;
    private boolean _canSelectSharedAccountUsingPin;
    private boolean _canPrintAsAnotherUser;
    private boolean _unauthenticated;
    private boolean _overridePrinterSettings;
    private boolean _dontHoldJobsInReleaseStation;
    private boolean _dontApplyPrinterFilterRules;
    /**
     * A percentage; the provider defaults it to 100.0 when the attribute is absent.
     */
    private double _costAdjustmentRate;
    private boolean _applyCostAdjustmentRate;
    /**
     * Charge action text, which is SHARED when the attribute is unset.
     */
    private String _chargeAccountOption;
    private boolean _accountSelectionPopupEnabled;
    /**
     * Raw stored strings naming delegates; the provider sets them to empty strings when unset.
     */
    private String _delegatedUsers;
    private String _delegatedGroups;

    public void setUserName(String userName) {
      _userName = userName;
    }

    public String getUserName() {
      return _userName;
    }

    public void setFullName(String fullName) {
      _fullName = fullName;
    }

    public String getFullName() {
      return _fullName;
    }

    public void setOverdraft(double overdraft) {
      _overdraft = overdraft;
    }

    public double getOverdraft() {
      return _overdraft;
    }

    public void setPrintAccountSelectionMode(String mode) {
      _printAccountSelectionMode = mode;
    }

    public String getPrintAccountSelectionMode() {
      return _printAccountSelectionMode;
    }

    public void setCanChargeToPersonalAccount(boolean canChargeToPersonalAccount) {
      _canChargeToPersonalAccount = canChargeToPersonalAccount;
    }

    public boolean isCanChargeToPersonalAccount() {
      return _canChargeToPersonalAccount;
    }

    public void setCanSelectAccountsFromList(boolean canSelectAccountsFromList) {
      _canSelectAccountsFromList = canSelectAccountsFromList;
    }

    public boolean isCanSelectAccountsFromList() {
      return _canSelectAccountsFromList;
    }

    public void setCanSelectSharedAccountUsingPin(boolean canSelectSharedAccountUsingPin) {
      _canSelectSharedAccountUsingPin = canSelectSharedAccountUsingPin;
    }

    public boolean isCanSelectSharedAccountUsingPin() {
      return _canSelectSharedAccountUsingPin;
    }

    public void setCanPrintAsAnotherUser(boolean canPerformPrintingAsAnotherUser) {
      _canPrintAsAnotherUser = canPerformPrintingAsAnotherUser;
    }

    public boolean isCanPrintAsAnotherUser() {
      return _canPrintAsAnotherUser;
    }

    public void setUnauthenticated(boolean unauthenticated) {
      _unauthenticated = unauthenticated;
    }

    public boolean isUnauthenticated() {
      return _unauthenticated;
    }

    public void setOverridePrinterSettings(boolean overridePrinterSettings) {
      _overridePrinterSettings = overridePrinterSettings;
    }

    public boolean isOverridePrinterSettings() {
      return _overridePrinterSettings;
    }

    public void setCostAdjustmentRate(double costAdjustmentRate) {
      _costAdjustmentRate = costAdjustmentRate;
    }

    public double getCostAdjustmentRate() {
      return _costAdjustmentRate;
    }

    public void setDontApplyPrinterFilterRules(boolean dontApplyPrinterFilterRules) {
      _dontApplyPrinterFilterRules = dontApplyPrinterFilterRules;
    }

    public boolean isDontApplyPrinterFilterRules() {
      return _dontApplyPrinterFilterRules;
    }

    public void setDontHoldJobsInReleaseStation(boolean dontHoldJobsInReleaseStation) {
      _dontHoldJobsInReleaseStation = dontHoldJobsInReleaseStation;
    }

    public boolean isDontHoldJobsInReleaseStation() {
      return _dontHoldJobsInReleaseStation;
    }

    public void setApplyCostAdjustmentRate(boolean applyCostAdjustmentRate) {
      _applyCostAdjustmentRate = applyCostAdjustmentRate;
    }

    public boolean isApplyCostAdjustmentRate() {
      return _applyCostAdjustmentRate;
    }

    public void setChargeAccountOption(String chargeAccountOption) {
      _chargeAccountOption = chargeAccountOption;
    }

    public String getChargeAccountOption() {
      return _chargeAccountOption;
    }

    public void setAccountSelectionPopupEnabled(boolean accountSelectionPopupEnabled) {
      _accountSelectionPopupEnabled = accountSelectionPopupEnabled;
    }

    public boolean isAccountSelectionPopupEnabled() {
      return _accountSelectionPopupEnabled;
    }

    public void setSingleSharedAccount(String singleSharedAccount) {
      _singleSharedAccount = singleSharedAccount;
    }

    public String getSingleSharedAccount() {
      return _singleSharedAccount;
    }

    public String getDelegatedUsers() {
      return _delegatedUsers;
    }

    public void setDelegatedUsers(String delegatedUsers) {
      _delegatedUsers  = delegatedUsers;
    }

    public void setDelegatedGroups(String delegatedGroups) {
      _delegatedGroups = delegatedGroups;
    }

    public String getDelegatedGroups(){
      return _delegatedGroups;
    }
  }

  public boolean isCentralReportsCapable() {
    return false;
  }
}
