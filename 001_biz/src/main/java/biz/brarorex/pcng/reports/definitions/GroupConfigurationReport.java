/*
 * Builds a group configuration report: for each group matching a name filter, one row holding its
 * quota schedule, its initial settings for new users and its print-account selection options. The
 * data provider loads the groups through the group manager and copies each group's fields and
 * attributes into a GroupConfiguration row, supplying a default for any attribute that is missing.
 * It returns a List of these rows. The CSV converter casts that same list back and writes one
 * record per row. The types built in getData and the column order in getFieldNames and convert
 * must stay in step.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupAttribute;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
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
import java.util.Iterator;
import java.util.List;

public class GroupConfigurationReport extends BaseReportDefinition {

    /**
     * One report row, a plain mutable holder filled in getData and read in convert. It is a
     * non-static inner class, so each instance is tied to an enclosing report instance, which is
     * the case inside the anonymous DataProvider.
     */
    public class GroupConfiguration {

        private String _groupName;
        private SchedulePeriodEnum _schedulePeriod;
        private String _customPeriod;
        private double _scheduleAmount;
        private boolean _allowAccumulation;
        /**
         * Copied from the group whether or not a limit is set; convert writes it only when
         * _allowAccumulation is true.
         */
        private double _maxAccumulationBalance;

        /**
         * The true default here is never relied on by getData, which always sets this from the
         * group.
         */
        private boolean _initiallyRestricted = true;
        private boolean _initialSettingsEnabled;
        private double _initialCredit;
        private double _initialOverdraft;
        private PrintAccountSelectionModeEnum _accountSelectMode;

        private boolean _canChargeToPersonalAccount;
        private boolean _canSelectAccountsFromList;
        private boolean _canSelectSharedAccountUsingPin;
        private boolean _canPrintAsAnotherUser;

        private boolean _overridePrinterSettings;
        private boolean _dontHoldJobsInReleaseStation;
        private boolean _dontApplyPrinterFilterRules;
        /**
         * Kept as the raw attribute string and written verbatim, but only when
         * _applyCostAdjustmentRate is true.
         */
        private String _costAdjustmentRate;
        private boolean _applyCostAdjustmentRate;

        /**
         * Raw attribute string written as-is to the charged-account-option column; getData
         * defaults it to "SHARED".
         */
        private String _chargeAccountOption;

        /**
         * Set by getData but never written by convert, so it does not appear in the CSV output.
         */
        private boolean _accountSelectionPopupEnabled;

        public GroupConfiguration() {
        }

        public String getGroupName() {
            return _groupName;
        }

        public void setGroupName(String groupName) {
            _groupName = groupName;
        }

        public SchedulePeriodEnum getSchedulePeriod() {
            return _schedulePeriod;
        }

        public void setSchedulePeriod(SchedulePeriodEnum schedulePeriod) {
            _schedulePeriod = schedulePeriod;
        }

        public String getCustomPeriod() {
            return _customPeriod;
        }

        public void setCustomPeriod(String customPeriod) {
            _customPeriod = customPeriod;
        }

        public double getScheduleAmount() {
            return _scheduleAmount;
        }

        public void setScheduleAmount(double scheduleAmount) {
            _scheduleAmount = scheduleAmount;
        }

        public boolean isAllowAccumulation() {
            return _allowAccumulation;
        }

        public void setAllowAccumulation(boolean allowAccumulation) {
            _allowAccumulation = allowAccumulation;
        }

        public double getMaxAccumulationBalance() {
            return _maxAccumulationBalance;
        }

        public void setMaxAccumulationBalance(double maxAccumulationBalance) {
            _maxAccumulationBalance = maxAccumulationBalance;
        }

        public boolean isInitiallyRestricted() {
            return _initiallyRestricted;
        }

        public void setInitiallyRestricted(boolean initiallyRestricted) {
            _initiallyRestricted = initiallyRestricted;
        }

        public boolean isInitialSettingsEnabled() {
            return _initialSettingsEnabled;
        }

        public void setInitialSettingsEnabled(boolean initialSettingsEnabled) {
            _initialSettingsEnabled = initialSettingsEnabled;
        }

        public double getInitialCredit() {
            return _initialCredit;
        }

        public void setInitialCredit(double initialCredit) {
            _initialCredit = initialCredit;
        }

        public PrintAccountSelectionModeEnum getAccountSelectMode() {
            return _accountSelectMode;
        }

        public void setAccountSelectMode(PrintAccountSelectionModeEnum accountSelectMode) {
            _accountSelectMode = accountSelectMode;
        }

        public double getInitialOverdraft() {
            return _initialOverdraft;
        }

        public void setInitialOverdraft(double initialOverdraft) {
            _initialOverdraft = initialOverdraft;
        }

        public void setCanChargeToPersonalAccount(boolean canChargeToPersonalAccount) {
            _canChargeToPersonalAccount = canChargeToPersonalAccount;
        }

        public boolean isCanChargeToPersonalAccount() {
            return _canChargeToPersonalAccount;
        }

        public boolean isCanSelectAccountsFromList() {
            return _canSelectAccountsFromList;
        }

        public void setCanSelectAccountsFromList(boolean canSelectAccountsFromList) {
            _canSelectAccountsFromList = canSelectAccountsFromList;
        }

        public boolean isCanSelectSharedAccountUsingPin() {
            return _canSelectSharedAccountUsingPin;
        }

        public void setCanSelectSharedAccountUsingPin(boolean canSelectSharedAccountUsingPin) {
            _canSelectSharedAccountUsingPin = canSelectSharedAccountUsingPin;
        }

        public boolean isCanPrintAsAnotherUser() {
            return _canPrintAsAnotherUser;
        }

        public void setCanPrintAsAnotherUser(boolean canPrintAsAnotherUser) {
            _canPrintAsAnotherUser = canPrintAsAnotherUser;
        }

        public boolean isOverridePrinterSettings() {
            return _overridePrinterSettings;
        }

        public void setOverridePrinterSettings(boolean overridePrinterSettings) {
            _overridePrinterSettings = overridePrinterSettings;
        }

        public boolean isDontHoldJobsInReleaseStation() {
            return _dontHoldJobsInReleaseStation;
        }

        public void setDontHoldJobsInReleaseStation(boolean dontHoldJobsInReleaseStation) {
            _dontHoldJobsInReleaseStation = dontHoldJobsInReleaseStation;
        }

        public boolean isDontApplyPrinterFilterRules() {
            return _dontApplyPrinterFilterRules;
        }

        public void setDontApplyPrinterFilterRules(boolean dontApplyPrinterFilterRules) {
            _dontApplyPrinterFilterRules = dontApplyPrinterFilterRules;
        }

        public String getCostAdjustmentRate() {
            return _costAdjustmentRate;
        }

        public void setCostAdjustmentRate(String costAdjustmentRate) {
            _costAdjustmentRate = costAdjustmentRate;
        }

        public boolean isApplyCostAdjustmentRate() {
            return _applyCostAdjustmentRate;
        }

        public void setApplyCostAdjustmentRate(boolean applyCostAdjustmentRate) {
            _applyCostAdjustmentRate = applyCostAdjustmentRate;
        }

        public String getChargeAccountOption() {
            return _chargeAccountOption;
        }

        public void setChargeAccountOption(String chargeAccountOption) {
            _chargeAccountOption = chargeAccountOption;
        }

        public void setAccountSelectionPopupEnabled(boolean accountSelectionPopupEnabled) {
            _accountSelectionPopupEnabled = accountSelectionPopupEnabled;
        }

        public boolean isAccountSelectionPopupEnabled() {
            return _accountSelectionPopupEnabled;
        }
    }

    @Override
    public ReportID getReportID() {
        // Links this definition to its report identifier, which the reports framework uses to look
        // it up.
        return ReportID.GROUP_CONFIGURATION;
    }

    @Override
    public String getJasperTemplateName() {
        // Name of the Jasper template that renders the same row list.
        return "group_configuration";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The single parameter is the group name filter that getData passes to findGroups.
        return new ParamDefinition[]{
                new ParamDefinition("group-name", String.class, true),
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            @Override
            public Object getData(DataParams params) {
                // Sort column, direction and row cap come straight from the request parameters, so
                // the list keeps the order findGroups returns and is limited to at most getMaxRows
                // groups.
                Iterator<Group> groupList = getGroupManager().findGroups(params.getString("group-name"),
                        params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows()).iterator();
                List<GroupConfiguration> groupConfList = new ArrayList<GroupConfiguration>();
                while (groupList.hasNext()) {
                    Group g = groupList.next();
                    Attributes<GroupAttribute> attr = g.getAttributes();
                    GroupConfiguration groupConfRow = new GroupConfiguration();
                    groupConfRow.setGroupName(g.getDisplayName());
                    groupConfRow.setScheduleAmount(g.getScheduleAmount());
                    groupConfRow.setSchedulePeriod(g.getSchedulePeriod());
                    // Groups with no custom periods attribute get an empty string rather than
                    // null.
                    groupConfRow.setCustomPeriod(attr.getString("quota-custom-periods", ""));
                    // Accumulation counts as allowed only when the group has a maximum balance;
                    // the balance itself is copied anyway, and convert decides whether to show it.
                    groupConfRow.setAllowAccumulation(g.hasMaxAccumulationBalance());
                    groupConfRow.setMaxAccumulationBalance(g.getMaxAccumulationBalance());
                    groupConfRow.setInitialSettingsEnabled(g.isInitialSettingsEnabled());
                    groupConfRow.setInitialCredit(g.getInitialCredit());
                    groupConfRow.setInitiallyRestricted(g.getInitiallyRestricted());
                    // A missing flag means true, so a group that never set its own overdraft
                    // reports the global value from the config manager. Only when the flag is
                    // explicitly false is the group's "initial-overdraft" used, with 0.0 if that
                    // attribute is absent.
                    boolean globalOverdraft = attr.getBoolean("initial-use-global-overdraft", true);
                    if (globalOverdraft) {
                        groupConfRow.setInitialOverdraft(getConfigManager().getDouble("account.global-overdraft"));
                    } else {
                        groupConfRow.setInitialOverdraft(attr.getDouble("initial-overdraft", 0.0));
                    }
                    // Print account selection mode
                    groupConfRow.setAccountSelectMode(attr.getEnum("initial-print-account-selection-mode",
                            PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT));
                    // The popup flag is true only for SHOW_ACCOUNT_SELECTION_POPUP or
                    // SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP. The mode is re-read with the same
                    // default as above, so a group with no mode attribute gets
                    // AUTO_CHARGE_TO_PERSONAL_ACCOUNT and a false flag. Changing one default
                    // without the other would let the flag and the reported mode disagree.
                    if (attr.getEnum("initial-print-account-selection-mode", PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                            || attr.getEnum("initial-print-account-selection-mode", PrintAccountSelectionModeEnum.class,
                                    PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                        groupConfRow.setAccountSelectionPopupEnabled(true);
                    } else {
                        groupConfRow.setAccountSelectionPopupEnabled(false);
                    }
                    // Can charge to account option
                    groupConfRow.setCanChargeToPersonalAccount(attr.getBoolean(
                            "initial-can-charge-printing-to-personal-account", true));
                    groupConfRow.setCanSelectAccountsFromList(attr.getBoolean(
                            "initial-can-charge-printing-to-account-from-list", true));
                    // Can print as another user option
                    groupConfRow.setCanPrintAsAnotherUser(attr.getBoolean("initial-can-charge-printing-to-other-users",
                            false));
                    // Can print from PIN
                    groupConfRow.setCanSelectSharedAccountUsingPin(attr.getBoolean(
                            "initial-can-charge-printing-to-account-with-pin", true));
                    // Charge to account options
                    groupConfRow.setChargeAccountOption(attr.getString("initial-select-account-charge-action",
                            "SHARED"));
                    // Override printer level settings
                    groupConfRow.setOverridePrinterSettings(attr.getBoolean("initial-override-printer-level-settings",
                            false));
                    // Don't apply printer filter rules
                    groupConfRow.setDontApplyPrinterFilterRules(attr.getBoolean(
                            "initial-dont-apply-printer-filter-rules", false));
                    // Don't hold jobs in release station
                    groupConfRow.setDontHoldJobsInReleaseStation(attr.getBoolean(
                            "initial-dont-hold-jobs-in-release-station", false));
                    // Apply printer cost adjustment rate
                    groupConfRow.setApplyCostAdjustmentRate(attr.getBoolean(
                            "initial-apply-printer-cost-adjustment-rate", false));
                    // The percentage string defaults to "100.0" and is stored even when the apply
                    // flag is false.
                    groupConfRow.setCostAdjustmentRate(attr.getString("initial-printer-cost-adjustment-rate-percent",
                            "100.0"));
                    // Rows are added in the order findGroups returned them, so the CSV keeps that
                    // sort.
                    groupConfList.add(groupConfRow);
                }
                return groupConfList;
            }
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Eighteen columns. convert writes exactly eighteen values per record in this
                // order, so any column added or moved here must be matched there.
                return new String[] { "group", "group-schedule-period", "schedule-amount",
                        "only-allow-accumulation-upto", "define-new-user-settings", "initial-credit",
                        "initially-restricted", "initial-overdraft", "account-selection",
                        "can-charge-to-personal-account", "can-select-accounts-from-list",
                        "can-select-shared-accounts-using-pin", "can-perform-printing-as-another-user",
                        "charged-account-option", "override-printer-settings", "dont-hold-jobs-in-release-station-queues",
                        "dont-apply-printer-filters-rule", "multiply-print-costs-by", };
            }

            @SuppressWarnings("unchecked")
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // The data must be the List<GroupConfiguration> produced by getData above; the
                // cast is unchecked, and any other type fails with a ClassCastException.
                Iterator<GroupConfiguration> rows = ((List<GroupConfiguration>) data).iterator();
                while (rows.hasNext()) {
                    GroupConfiguration gConf = rows.next();
                    w.write(gConf.getGroupName());
                    // The schedule period enum is passed to helper.enumName instead of being
                    // written directly.
                    w.write(helper.enumName(gConf.getSchedulePeriod()));
                    w.writeBalance(gConf.getScheduleAmount());
                    // A blank cell stands in for "no limit" so the record still has eighteen
                    // fields.
                    if (gConf.isAllowAccumulation()) {
                        w.writeBalance(gConf.getMaxAccumulationBalance());
                    } else {
                        w.write("");
                    }
                    w.write(gConf.isInitialSettingsEnabled());
                    w.writeBalance(gConf.getInitialCredit());
                    w.write(gConf.isInitiallyRestricted());
                    w.writeBalance(gConf.getInitialOverdraft());
                    // Only the mode's name is passed to the helper, which formats it for display;
                    // getData sets the mode for every row.
                    w.write(helper.formatAccountSelectionMode(gConf.getAccountSelectMode().getName()));
                    w.write(gConf.isCanChargeToPersonalAccount());
                    w.write(gConf.isCanSelectAccountsFromList());
                    w.write(gConf.isCanSelectSharedAccountUsingPin());
                    w.write(gConf.isCanPrintAsAnotherUser());
                    w.write(gConf.getChargeAccountOption());
                    w.write(gConf.isOverridePrinterSettings());
                    w.write(gConf.isDontHoldJobsInReleaseStation());
                    w.write(gConf.isDontApplyPrinterFilterRules());
                    // The cost rate column is left blank unless the adjustment is applied, even
                    // though the row always holds a rate (by default "100.0").
                    if (gConf.isApplyCostAdjustmentRate()) {
                        w.write(gConf.getCostAdjustmentRate());
                    } else {
                        w.write("");
                    }
                    // Ends the record after the eighteenth field.
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
