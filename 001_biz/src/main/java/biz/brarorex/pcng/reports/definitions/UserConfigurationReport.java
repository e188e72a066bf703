/*
 * Builds the user configuration report: it fetches users with account details through a
 * UserListFilter built from the parameters, then reads each user's attributes and the global
 * configuration to fill one UserConfiguration row per user. The CSV converter writes those rows.
 * Rows from getUsersWithAccountInfo are read by position: index 0 is the User, index 2 a Boolean
 * choosing the global overdraft, and index 3 a Number holding the user's own overdraft. Attributes
 * missing for a user fall back to the defaults given at each lookup. UserConfiguration is a plain
 * holder that carries the values from the data provider to the converter.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.RestrictionStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UserConfigurationReport extends BaseReportDefinition {

    public UserConfigurationReport() {
    }

    @Override
    public ReportID getReportID() {
        return ReportID.USER_CONFIGURATION;
    }

    @Override
    public String getJasperTemplateName() {
        return "user_configuration";
    }

    /**
     * Lists the parameter names the report accepts and the type expected for each, such as Date
     * for the activity range and Double for the balance bounds.
     */
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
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
                // The sort column, direction and row limit go straight to the query, so the result
                // list is already ordered and capped before the per-user loop below.
                List<Object[]> userListWithAccountList = getUserManager().getUsersWithAccountInfo(
                        getUserListFilter(params), -1, params.getMaxRows(), params.getSortCol(),
                        params.getSortDescending());

                List<UserConfiguration> userConfList = new ArrayList<UserConfiguration>();

                // Each iteration makes its own attribute lookup, and sometimes an account lookup
                // too, so the work grows with the number of rows the query returns.
                for (Object[] row : userListWithAccountList) {
                    User u = (User) row[0]; //first one is the actual user record

                    // Attributes are fetched by user name, so every default below applies only
                    // when that user lacks the named attribute.
                    Attributes<UserAttribute> attr = getUserManager().getUserAttributes(u.getUserName());


                    UserConfiguration userConfRow = new UserConfiguration();
                    userConfRow.setUserName(u.getUserName());
                    userConfRow.setFullName(u.getFullName());

                    // row[2] is unboxed directly, so a null there would throw a
                    // NullPointerException. When it is true the global overdraft setting replaces
                    // the per-user value. Otherwise row[3] is read as a Number, so integer and
                    // decimal storage both work; for example an Integer 5 becomes 5.0.
                    if ((Boolean) row[2]) {
                        userConfRow.setOverdraft(getConfigManager().getDouble("account.global-overdraft"));
                    } else {
                        userConfRow.setOverdraft(((Number) row[3]).doubleValue());
                    }

                    // The mode is stored as the enum's name string. A user with no mode attribute
                    // gets AUTO_CHARGE_TO_PERSONAL_ACCOUNT.
                    userConfRow.setPrintAccountSelectionMode(attr.getEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT).getName());

                    // A shared account is looked up only in the auto-charge-to-shared mode. A
                    // missing account-id attribute becomes -1. If no account is found,
                    // singleSharedAccount stays null, and that is what the converter then writes.
                    if(userConfRow.getPrintAccountSelectionMode().equals(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT.getName()))
                    {
                        Account singleSharedAccount = getAccountManager().getAccountById(
                                attr.getLong("auto-charge-shared-account-id", -1L));
                        if(singleSharedAccount != null) {
                            userConfRow.setSingleSharedAccount(singleSharedAccount.getDisplayName());
                        }
                    }

                    // Of the permission flags, only charging to the personal account defaults to
                    // true; selecting from a list, using a PIN and printing as another user all
                    // default to false.
                    userConfRow.setCanChargeToPersonalAccount(attr.getBoolean(
                            "can-charge-printing-to-personal-account", true));

                    userConfRow.setCanSelectAccountsFromList(attr.getBoolean(
                            "can-charge-printing-to-account-from-list", false));

                    userConfRow.setCanSelectSharedAccountUsingPin(attr.getBoolean(
                            "can-charge-printing-to-account-with-pin", false));

                    userConfRow.setCanPrintAsAnotherUser(attr.getBoolean(
                            "can-charge-printing-to-other-users", false));

                    userConfRow.setUnauthenticated(attr.getBoolean("unauthenticated", false));
                    userConfRow.setOverridePrinterSettings(attr.getBoolean(
                            "override-printer-level-settings", false));
                    userConfRow.setDontHoldJobsInReleaseStation(attr.getBoolean(
                            "dont-hold-jobs-in-release-station", false));
                    userConfRow.setDontApplyPrinterFilterRules(
                    		attr.getBoolean("dont-apply-printer-filter-rules", false));
                    userConfRow.setApplyCostAdjustmentRate(
                    		attr.getBoolean("apply-printer-cost-adjustment-rate", false));
                    // The rate is a percentage that defaults to 100. The converter writes it only
                    // when the apply flag above is true.
                    userConfRow.setCostAdjustmentRate(
                    		attr.getDouble("printer-cost-adjustment-rate-percent", 100d));
                    // Delegated users and groups are copied as the raw stored strings, with an
                    // empty string when the attribute is missing.
                    userConfRow.setDelegatedUsers(attr.getString("release.jobs-from-other-users", ""));
                    userConfRow.setDelegatedGroups(attr.getString("release.jobs-from-other-groups", ""));

                    // A missing charge action defaults to the text "SHARED".
                    userConfRow.setChargeAccountOption(attr.getString("select-account-charge-action",
                            "SHARED"));

                    // The mode attribute is read again here and compared by name against the two
                    // popup modes; any other mode, including the default when the attribute is
                    // missing, sets the flag to false.
                    if((attr.getEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT)
                            .getName().equals("SHOW_ACCOUNT_SELECTION_POPUP"))
                            ||(attr.getEnum("print-account-selection-mode",
                            PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT)
                            .getName().equals("SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP"))) {
                        userConfRow.setAccountSelectionPopupEnabled(true);
                    } else {
                        userConfRow.setAccountSelectionPopupEnabled(false);
                    }
                    userConfList.add(userConfRow);
                }
                // Returns UserConfiguration objects, not the raw query rows, which is the element
                // type the CSV converter below casts to.
                return userConfList;
            }
        };
    }

    /**
     * The suppression covers the unchecked cast of data to a list of UserConfiguration in convert.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            public String[] getFieldNames() {
                // Seventeen columns, matching the seventeen writes in convert one for one.
                // "charge-to-account" carries the single shared account name.
                return new String[]{"username", "full-name", "over-draft-limit", "account-selection", "charge-to-account",
                        "can-charge-to-personal-account", "can-select-accounts-from-list",
                        "can-select-shared-accounts-using-pin", "can-perform-printing-as-another-user",
                        "charged-account-option", "override-printer-settings",
                        "dont-hold-jobs-in-release-station-queues", "dont-apply-printer-filters-rule",
                        "multiply-print-costs-by", "unauthenticated-user", "delegated-users", "delegated-groups"};
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Iterator<UserConfiguration> rows = ((List<UserConfiguration>) data).iterator(); rows.hasNext(); ) {
                    UserConfiguration uConf = rows.next();

                    w.write(uConf.getUserName());
                    w.write(uConf.getFullName());
                    // The overdraft is formatted as a cost and the mode name is passed through the
                    // helper, so these two columns hold display text rather than raw values.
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
                    // The multiply-print-costs-by column holds either the rate or the boolean
                    // false. With the apply flag true and a rate of 150 it writes 150. With the
                    // flag false it writes false, whatever the stored rate is.
                    if(uConf.isApplyCostAdjustmentRate())
                    	w.writeDouble(uConf.getCostAdjustmentRate());
                    else
                    	w.write(uConf.isApplyCostAdjustmentRate());
                    w.write(uConf.isUnauthenticated());
                    w.write(uConf.getDelegatedUsers());
                    w.write(uConf.getDelegatedGroups());

                    // Closes the record after all seventeen fields; a branch that skipped a write
                    // would shift every later column.
                    w.newRecord();
                }
            }
        };
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing report object. Fields keep
     * Java defaults (null, false, 0.0) until the data provider sets them.
     */
    public class UserConfiguration {
        private String _userName;
        private String _fullName;
        private double _overdraft;
        private String _printAccountSelectionMode;
        /**
         * Display name of the auto-charge shared account. It stays null unless the mode is
         * auto-charge-to-shared and the account lookup succeeded.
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
         * A percentage, defaulting to 100 when the user has no attribute, and meaningful only when
         * _applyCostAdjustmentRate is true.
         */
        private double _costAdjustmentRate;
        private boolean _applyCostAdjustmentRate;
        private String _chargeAccountOption;
        /**
         * Set by the data provider when the mode is one of the two popup modes; it is not among
         * the CSV columns.
         */
        private boolean _accountSelectionPopupEnabled;
        private String _delegatedUsers;
        private String _delegatedGroups;

        public void setUserName(String userName) {
            this._userName = userName;
        }

        public String getUserName() {
            return this._userName;
        }

        public void setFullName(String fullName) {
            this._fullName = fullName;
        }

        public String getFullName() {
            return this._fullName;
        }

        public void setOverdraft(double overdraft) {
            this._overdraft = overdraft;
        }

        public double getOverdraft() {
            return this._overdraft;
        }

        public void setPrintAccountSelectionMode(String mode) {
            this._printAccountSelectionMode = mode;
        }

        public String getPrintAccountSelectionMode() {
            return this._printAccountSelectionMode;
        }

        public void setCanChargeToPersonalAccount(boolean canChargeToPersonalAccount) {
            this._canChargeToPersonalAccount = canChargeToPersonalAccount;
        }

        public boolean isCanChargeToPersonalAccount() {
            return this._canChargeToPersonalAccount;
        }

        public void setCanSelectAccountsFromList(boolean canSelectAccountsFromList) {
            this._canSelectAccountsFromList = canSelectAccountsFromList;
        }

        public boolean isCanSelectAccountsFromList() {
            return this._canSelectAccountsFromList;
        }

        public void setCanSelectSharedAccountUsingPin(boolean canSelectSharedAccountUsingPin) {
            this._canSelectSharedAccountUsingPin = canSelectSharedAccountUsingPin;
        }

        public boolean isCanSelectSharedAccountUsingPin() {
            return this._canSelectSharedAccountUsingPin;
        }

        public void setCanPrintAsAnotherUser(boolean canPerformPrintingAsAnotherUser) {
            this._canPrintAsAnotherUser = canPerformPrintingAsAnotherUser;
        }

        public boolean isCanPrintAsAnotherUser() {
            return this._canPrintAsAnotherUser;
        }

        public void setUnauthenticated(boolean unauthenticated) {
            this._unauthenticated = unauthenticated;
        }

        public boolean isUnauthenticated() {
            return this._unauthenticated;
        }

        public void setOverridePrinterSettings(boolean overridePrinterSettings) {
            this._overridePrinterSettings = overridePrinterSettings;
        }

        public boolean isOverridePrinterSettings() {
            return this._overridePrinterSettings;
        }

        public void setCostAdjustmentRate(double costAdjustmentRate) {
            this._costAdjustmentRate = costAdjustmentRate;
        }

        public double getCostAdjustmentRate() {
            return this._costAdjustmentRate;
        }

        public void setDontApplyPrinterFilterRules(boolean dontApplyPrinterFilterRules) {
            this._dontApplyPrinterFilterRules = dontApplyPrinterFilterRules;
        }

        public boolean isDontApplyPrinterFilterRules() {
            return this._dontApplyPrinterFilterRules;
        }

        public void setDontHoldJobsInReleaseStation(boolean dontHoldJobsInReleaseStation) {
            this._dontHoldJobsInReleaseStation = dontHoldJobsInReleaseStation;
        }

        public boolean isDontHoldJobsInReleaseStation() {
            return this._dontHoldJobsInReleaseStation;
        }

        public void setApplyCostAdjustmentRate(boolean applyCostAdjustmentRate) {
            this._applyCostAdjustmentRate = applyCostAdjustmentRate;
        }

        public boolean isApplyCostAdjustmentRate() {
            return this._applyCostAdjustmentRate;
        }

        public void setChargeAccountOption(String chargeAccountOption) {
            this._chargeAccountOption = chargeAccountOption;
        }

        public String getChargeAccountOption() {
            return this._chargeAccountOption;
        }

        public void setAccountSelectionPopupEnabled(boolean accountSelectionPopupEnabled) {
            this._accountSelectionPopupEnabled = accountSelectionPopupEnabled;
        }

        public boolean isAccountSelectionPopupEnabled() {
            return this._accountSelectionPopupEnabled;
        }

        public void setSingleSharedAccount(String singleSharedAccount) {
            this._singleSharedAccount = singleSharedAccount;
        }

        public String getSingleSharedAccount() {
            return this._singleSharedAccount;
        }

        public String getDelegatedUsers() {
            return _delegatedUsers;
        }

        public void setDelegatedUsers(String _delegatedUsers) {
            this._delegatedUsers = _delegatedUsers;
        }

        public void setDelegatedGroups(String _delegatedGroups) {
            this._delegatedGroups = _delegatedGroups;
        }

        public String getDelegatedGroups() {
            return _delegatedGroups;
        }
    }

    @Override
    public boolean isCentralReportsCapable()
    {
        return false;
    }
}
