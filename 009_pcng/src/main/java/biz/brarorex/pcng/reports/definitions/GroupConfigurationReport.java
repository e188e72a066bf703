/*
 * Builds a per-group configuration report. getData fetches the groups that match the "group-name"
 * parameter and copies each group's quota schedule, new-user initial settings and
 * account-selection attributes into one GroupConfiguration row, returning the rows as a list. The
 * CSV converter walks that list and writes one record per group, in the same column order as its
 * field names. The two anonymous classes share nothing except that list, so convert relies on
 * receiving exactly what getData returned. The defaults passed to each attribute lookup decide
 * what a group with no stored setting shows in the report.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Group;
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
import biz.brarorex.pcng.util.Attributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupConfigurationReport extends BaseReportDefinition {

    public ReportID getReportID() {
        return ReportID.GROUP_CONFIGURATION;
    }


    public String getJasperTemplateName() {
        return "group_configuration";
    }
    
    public boolean isCentralReportsCapable() {
		return false;
	}


    /**
     * Declares the single string parameter that getData reads to select groups.
     */
    public ParamDefinition[] getParamDefinitions() {
        return new ParamDefinition[]{
                new ParamDefinition("group-name", String.class, true),
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // Name matching, sort column and direction, and the row cap are all handled by the
                // group manager. Rows keep the iterator's order, so the requested sort carries
                // through to the output.
                Iterator<Group> groupList = getGroupManager().findGroups(params.getString("group-name"),
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows()
                ).iterator();

                List<GroupConfiguration> groupConfList = new ArrayList<GroupConfiguration>();

                while (groupList.hasNext()) {
                    Group g = groupList.next();
                    // Settings that Group has no getter for are read from this attribute map. Each
                    // lookup names the default used when the attribute is missing.
                    Attributes attr = g.getAttributes();
                    GroupConfiguration groupConfRow = new GroupConfiguration();
                    groupConfRow.setGroupName(g.getDisplayName());
                    groupConfRow.setScheduleAmount(g.getScheduleAmount());
                    groupConfRow.setSchedulePeriod(g.getSchedulePeriod());
                    // Falls back to an empty string when the group has no custom periods, so this
                    // field is never set from a missing value.
                    groupConfRow.setCustomPeriod(attr.getString("quota-custom-periods", ""));
                    // True exactly when the group has a maximum accumulation balance. The
                    // converter uses this flag to choose between writing that balance and writing
                    // a blank cell.
                    groupConfRow.setAllowAccumulation(g.hasMaxAccumulationBalance());
                    groupConfRow.setMaxAccumulationBalance(g.getMaxAccumulationBalance());
                    groupConfRow.setInitialSettingsEnabled(g.isInitialSettingsEnabled());
                    groupConfRow.setInitialCredit(g.getInitialCredit());
                    groupConfRow.setInitiallyRestricted(g.getInitiallyRestricted());
                
                    // A missing attribute counts as true, so the global "account.global-overdraft"
                    // setting applies unless a group explicitly opts out. Only then is the group's
                    // own "initial-overdraft" used, which falls back to 0. For example, a group
                    // with the flag set to false and no overdraft attribute gets 0.
                    if (attr.getBoolean("initial-use-global-overdraft", true)) {
                        groupConfRow.setInitialOverdraft(getConfigManager().getDouble("account.global-overdraft"));
                    } else {
                        groupConfRow.setInitialOverdraft(attr.getDouble("initial-overdraft", 0));
            
                    }
                    // getEnum returns a general type, so the result is cast. The
                    // AUTO_CHARGE_TO_PERSONAL_ACCOUNT default gives a group with no stored mode a
                    // mode, and the converter later calls getName on it.
                    groupConfRow.setAccountSelectMode((PrintAccountSelectionModeEnum) attr.getEnum("initial-print-account-selection-mode", 
                                                                   PrintAccountSelectionModeEnum.class, 
                                                                   PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT));
                    // Repeats the lookup above with the same default, so the popup flag agrees
                    // with the stored mode. It is true only for SHOW_ACCOUNT_SELECTION_POPUP or
                    // SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP. A group with no stored mode falls to
                    // AUTO_CHARGE_TO_PERSONAL_ACCOUNT and gets false.
                    if (attr.getEnum("initial-print-account-selection-mode", 
                                     PrintAccountSelectionModeEnum.class, 
                                     PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) 
                                     == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP 
                        || attr.getEnum("initial-print-account-selection-mode", 
                                        PrintAccountSelectionModeEnum.class, 
                                        PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) 
                                        == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                        groupConfRow.setAccountSelectionPopupEnabled(true);
                    } else {
                        groupConfRow.setAccountSelectionPopupEnabled(false);
                    }
  
                    //Process account selection options
                    groupConfRow.setCanChargeToPersonalAccount(attr.getBoolean("initial-can-charge-printing-to-personal-account", true));
                    // The defaults are not uniform. Charging to a personal account, picking
                    // accounts from a list and choosing an account by PIN default to true.
                    // Printing as another user defaults to false.
                    groupConfRow.setCanSelectAccountsFromList(attr.getBoolean("initial-can-charge-printing-to-account-from-list", true));
                    groupConfRow.setCanPrintAsAnotherUser(attr.getBoolean("initial-can-charge-printing-to-other-users", false));
                    groupConfRow.setCanSelectSharedAccountUsingPin(attr.getBoolean("initial-can-charge-printing-to-account-with-pin", true));
                    // Stored as the raw attribute text, "SHARED" when absent. The converter writes
                    // it out unchanged.
                    groupConfRow.setChargeAccountOption(attr.getString("initial-select-account-charge-action", 
                                                                       "SHARED"));
                    
                    //Process the remaining options: override printer level settings, dont apply filter rules, dont hold jobs in stations, multiply print costs by
                    groupConfRow.setOverridePrinterSettings((attr.getBoolean("initial-override-printer-level-settings", false)));
                    // Each of these printer-level options defaults to false when the group has no
                    // attribute for it.
                    groupConfRow.setDontApplyPrinterFilterRules((attr.getBoolean("initial-dont-apply-printer-filter-rules", false)));
                    groupConfRow.setDontHoldJobsInReleaseStation((attr.getBoolean("initial-dont-hold-jobs-in-release-station", false)));
                    groupConfRow.setApplyCostAdjustmentRate((attr.getBoolean("initial-apply-printer-cost-adjustment-rate", false)));
                    // The rate stays as text, defaulting to "100.0". It only reaches the CSV when
                    // the apply flag read just above is true.
                    groupConfRow.setCostAdjustmentRate(attr.getString("initial-printer-cost-adjustment-rate-percent","100.0"));

                    // Every group returned by the manager yields exactly one row, even when it has
                    // none of the attributes set.
                    groupConfList.add(groupConfRow);
                }
                return groupConfList;
            }
        };
    }

	public CSVDataConverter getCsvDataConverter() {
		return new BaseCSVDataConvertor() {
			// These names must stay in step with the write calls in convert. There are 18 names
			// and 18 values per record, and reordering either side shifts every later column.
			public String[] getFieldNames() {
				return new String[] {
						"group",
						"group-schedule-period",
						"schedule-amount",
						"only-allow-accumulation-upto",
						"define-new-user-settings",
						"initial-credit",
						"initially-restricted",
						"initial-overdraft",
						"account-selection",
						"can-charge-to-personal-account",
						"can-select-accounts-from-list",
						"can-select-shared-accounts-using-pin",
						"can-perform-printing-as-another-user",
						"charged-account-option",
						"override-printer-settings",
						"dont-hold-jobs-in-release-station-queues",
						"dont-apply-printer-filters-rule",
						"multiply-print-costs-by",
				};
			}

			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				// Unchecked cast. data must be the List<GroupConfiguration> that getData builds,
				// or this line throws ClassCastException.
				Iterator<GroupConfiguration> rows = ((List<GroupConfiguration>) data).iterator();
		
				while (rows.hasNext()) {
					GroupConfiguration gConf = rows.next();
	
					w.write(gConf.getGroupName());
					w.write(helper.enumName(gConf.getSchedulePeriod()));
					w.writeBalance(gConf.getScheduleAmount());
					// With no accumulation cap the cell is left blank rather than showing the
					// stored balance, which defaults to 0 and would look like a real cap of zero.
					if (gConf.isAllowAccumulation()) {
						w.writeBalance(gConf.getMaxAccumulationBalance());
					} else {
						w.write("");
					}
					w.write(gConf.isInitialSettingsEnabled());
					w.writeBalance(gConf.getInitialCredit());
					w.write(gConf.isInitiallyRestricted());
					w.writeBalance(gConf.getInitialOverdraft());
					// The mode's name is passed through the helper's formatter rather than written
					// raw.
					w.write(helper.formatAccountSelectionMode(gConf.getAccountSelectMode().getName()));
					w.write(gConf.isCanChargeToPersonalAccount());
					w.write(gConf.isCanSelectAccountsFromList());
					w.write(gConf.isCanSelectSharedAccountUsingPin());
					w.write(gConf.isCanPrintAsAnotherUser());
					w.write(gConf.getChargeAccountOption());
					w.write(gConf.isOverridePrinterSettings());
					w.write(gConf.isDontHoldJobsInReleaseStation());
					w.write(gConf.isDontApplyPrinterFilterRules());
					// The rate string is written only when the group applies it. Otherwise the
					// cell is blank, not the "100.0" default.
					if (gConf.isApplyCostAdjustmentRate()) {
						w.write(gConf.getCostAdjustmentRate());
					} else {
						w.write("");
					}
						
					// Closes the record after exactly one value per field name, including the
					// blank cells written for unset options.
					w.newRecord();
				}
			}
		};
	}

    /**
     * A mutable holder for one report row. As a non-static inner class, each instance keeps a
     * reference to its enclosing report. getData calls every setter on each row it builds, so the
     * field initializers below only matter for rows created elsewhere.
     */
    public class GroupConfiguration {
        
        private String _groupName;
        private SchedulePeriodEnum _schedulePeriod;
        private String _customPeriod;
        private double _scheduleAmount;
        private boolean _allowAccumulation = false;
        /**
         * Meaningful only when the accumulation flag is true. The converter ignores this value
         * otherwise.
         */
        private double _maxAccumulationBalance = 0;

        private boolean _initiallyRestricted = true;
        private boolean _initialSettingsEnabled = false;
        private double _initialCredit = 0;
        private double _initialOverdraft = 0;
        private PrintAccountSelectionModeEnum _accountSelectMode;
        private boolean _canChargeToPersonalAccount;
        private boolean _canSelectAccountsFromList;
        private boolean _canSelectSharedAccountUsingPin;
        private boolean _canPrintAsAnotherUser;

        private boolean _overridePrinterSettings;
        private boolean _dontHoldJobsInReleaseStation;
        private boolean _dontApplyPrinterFilterRules;
        /**
         * Kept as the stored text rather than a number and written out verbatim.
         */
        private String _costAdjustmentRate;
        private boolean _applyCostAdjustmentRate;
        private String _chargeAccountOption;
        /**
         * Derived in getData from the account selection mode, not read from a separate attribute.
         */
        private boolean _accountSelectionPopupEnabled;

        public String getGroupName() {
			return _groupName;
		}
		public void setGroupName(String groupName) {
			this._groupName = groupName;
		}
		public SchedulePeriodEnum getSchedulePeriod() {
			return _schedulePeriod;
		}
		public void setSchedulePeriod(SchedulePeriodEnum schedulePeriod) {
			this._schedulePeriod = schedulePeriod;
		}
		public String getCustomPeriod() {
			return _customPeriod;
		}
		public void setCustomPeriod(String customPeriod) {
			this._customPeriod = customPeriod;
		}
		public double getScheduleAmount() {
			return _scheduleAmount;
		}
		public void setScheduleAmount(double scheduleAmount) {
			this._scheduleAmount = scheduleAmount;
		}
		public boolean isAllowAccumulation() {
			return _allowAccumulation;
		}
		public void setAllowAccumulation(boolean allowAccumulation) {
			this._allowAccumulation = allowAccumulation;
		}
		public double getMaxAccumulationBalance() {
			return _maxAccumulationBalance;
		}
		public void setMaxAccumulationBalance(double maxAccumulationBalance) {
			this._maxAccumulationBalance = maxAccumulationBalance;
		}
		public boolean isInitiallyRestricted() {
			return _initiallyRestricted;
		}
		public void setInitiallyRestricted(boolean initiallyRestricted) {
			this._initiallyRestricted = initiallyRestricted;
		}
		public boolean isInitialSettingsEnabled() {
			return _initialSettingsEnabled;
		}
		public void setInitialSettingsEnabled(boolean initialSettingsEnabled) {
			this._initialSettingsEnabled = initialSettingsEnabled;
		}
		public double getInitialCredit() {
			return _initialCredit;
		}
		public void setInitialCredit(double initialCredit) {
			this._initialCredit = initialCredit;
		}
		public PrintAccountSelectionModeEnum getAccountSelectMode() {
			return _accountSelectMode;
		}
		public void setAccountSelectMode(PrintAccountSelectionModeEnum accountSelectMode) {
			this._accountSelectMode = accountSelectMode;
		}
		public double getInitialOverdraft() {
			return _initialOverdraft;
		}
		public void setInitialOverdraft(double initialOverdraft) {
			this._initialOverdraft = initialOverdraft;
		}
		public void setCanChargeToPersonalAccount(boolean canChargeToPersonalAccount) {
			this._canChargeToPersonalAccount = canChargeToPersonalAccount;
		}
		public boolean isCanChargeToPersonalAccount() {
			return _canChargeToPersonalAccount;
		}
		public boolean isCanSelectAccountsFromList() {
			return _canSelectAccountsFromList;
		}
		public void setCanSelectAccountsFromList(boolean canSelectAccountsFromList) {
			this._canSelectAccountsFromList = canSelectAccountsFromList;
		}
		public boolean isCanSelectSharedAccountUsingPin() {
			return _canSelectSharedAccountUsingPin;
		}
		public void setCanSelectSharedAccountUsingPin(boolean canSelectSharedAccountUsingPin) {
			this._canSelectSharedAccountUsingPin = canSelectSharedAccountUsingPin;
		}
		public boolean isCanPrintAsAnotherUser() {
			return _canPrintAsAnotherUser;
		}
		public void setCanPrintAsAnotherUser(boolean canPrintAsAnotherUser) {
			this._canPrintAsAnotherUser = canPrintAsAnotherUser;
		}
		public boolean isOverridePrinterSettings() {
			return _overridePrinterSettings;
		}
		public void setOverridePrinterSettings(boolean overridePrinterSettings) {
			this._overridePrinterSettings = overridePrinterSettings;
		}
		public boolean isDontHoldJobsInReleaseStation() {
			return _dontHoldJobsInReleaseStation;
		}
		public void setDontHoldJobsInReleaseStation(boolean dontHoldJobsInReleaseStation) {
			this._dontHoldJobsInReleaseStation = dontHoldJobsInReleaseStation;
		}
		public boolean isDontApplyPrinterFilterRules() {
			return _dontApplyPrinterFilterRules;
		}
		public void setDontApplyPrinterFilterRules(boolean dontApplyPrinterFilterRules) {
			this._dontApplyPrinterFilterRules = dontApplyPrinterFilterRules;
		}
		public String getCostAdjustmentRate() {
			return _costAdjustmentRate;
		}
		public void setCostAdjustmentRate(String costAdjustmentRate) {
			this._costAdjustmentRate = costAdjustmentRate;
		}
		public boolean isApplyCostAdjustmentRate() {
			return _applyCostAdjustmentRate;
		}
		public void setApplyCostAdjustmentRate(boolean applyCostAdjustmentRate) {
			this._applyCostAdjustmentRate = applyCostAdjustmentRate;
		}
		public String getChargeAccountOption() {
			return _chargeAccountOption;
		}
		public void setChargeAccountOption(String chargeAccountOption) {
			this._chargeAccountOption = chargeAccountOption;
		}
		public void setAccountSelectionPopupEnabled(boolean accountSelectionPopupEnabled) {
			this._accountSelectionPopupEnabled = accountSelectionPopupEnabled;
		}
		public boolean isAccountSelectionPopupEnabled() {
			return _accountSelectionPopupEnabled;
		}
    }
}
