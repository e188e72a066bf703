/*
 * Backs the options page that switches multiple personal accounts on or off, edits the account
 * list (names, priorities, enabled state) and chooses which account receives each kind of payment.
 * A null accounts list works as a reload flag: pageBeginRender then rebuilds it from the
 * configured accounts and adds a blank placeholder row for each account type not yet configured.
 * activate and most submit branches set the list back to null. Saving with the feature on
 * validates the displayed rows and hands them to saveAndSetupUserAccounts under a task ID that the
 * status popup tracks. If validation fails, a completed error task status is recorded under that
 * same ID.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserAccountConfigManager.UserAccountConfig;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OptionsMultiAccount extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(OptionsMultiAccount.class);

    public static final String PAGE_NAME = "OptionsMultiAccount";


    public abstract boolean getEnableMultiAccount();
    public abstract void setEnableMultiAccount(boolean enable);

    public abstract List<PageAccountConfig> getAccounts();
    public abstract void setAccounts(List<PageAccountConfig> accounts);

    public abstract UserAccountConfigManager getUserAccountConfigManager();
    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract BackgroundTaskManager getBackgroundTaskManager();
    public abstract AccountManager getAccountManager();

    public abstract String getOtherAccount();
    public abstract void setOtherAccount(String account);

    public abstract String getTopupCardAccount();
    public abstract void setTopupCardAccount(String account);

    public abstract String getPaymentGatewayAccount();
    public abstract void setPaymentGatewayAccount(String account);

    public abstract String getTransferAccount();
    public abstract void setTransferAccount(String account);   

    public abstract String getNewTaskID();
    public abstract void setNewTaskID(String taskID);

    public abstract boolean isSyncInProgress();
    public abstract void setSyncInProgress(boolean inProgress);
    public abstract boolean isDisplaySettingsSection();
    public abstract void setDisplaySettingsSection(boolean displayed);

    public abstract String getSelectedButton();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessOptionsSection);
    }

    /**
     * Clearing the list forces pageBeginRender to reload it from configuration.
     */
    public void activate(IRequestCycle cycle) {
        setAccounts(null);
        cycle.activate(this);
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        if (getAccounts() == null && !event.getRequestCycle().isRewinding()) {
            setEnableMultiAccount(getUserAccountConfigManager().isMultipleAccountsEnabled());
            List<UserAccountConfig> existingAccounts =
                    getUserAccountConfigManager().getConfiguredAccounts();
            if (logger.isDebugEnabled()) {
                logger.debug("Existing accounts: {}", existingAccounts);
            }
            
            List<AccountTypeEnum> allUserAccountTypes = AccountTypeEnum.getUserAccountTypeList();
            List<PageAccountConfig> pageAccounts =
                    Lists.newArrayListWithCapacity(allUserAccountTypes.size());

            // Starts with every user account type and removes each configured one, leaving the
            // types that need placeholder rows.
            ArrayList<AccountTypeEnum> missingAccountTypes =
                    Lists.newArrayList(allUserAccountTypes);
            int maxPriority = Integer.MIN_VALUE;
            for (UserAccountConfig existingAccount : existingAccounts) {
                missingAccountTypes.remove(existingAccount.getAccountType());
                maxPriority = Math.max(maxPriority, existingAccount.getPriority());
                pageAccounts.add(new PageAccountConfig(existingAccount, true));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Missing account types: {}, max prio: {}",
                        missingAccountTypes, maxPriority);
            }
            for (AccountTypeEnum type : missingAccountTypes) {
                // Placeholders have a blank name, no overdraft, are enabled and are not existing,
                // and their priorities continue after the highest configured one: configured
                // priorities 1 and 3 with two missing types give 4 and 5. With no configured
                // accounts, the first placeholder gets Integer.MIN_VALUE + 1.
                pageAccounts.add(new PageAccountConfig("", type, ++maxPriority, 0, true, false));
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Page accounts: {}", pageAccounts);
            }
            setAccounts(pageAccounts);

            setOtherAccount(getAccountManager().getUserAccountTypeForOtherPayments().getName());
            setTopupCardAccount(getAccountManager().getUserAccountTypeForTopupCards().getName());
            setPaymentGatewayAccount(getAccountManager().getUserAccountTypeForPaymentGateways().getName());
            setTransferAccount(getAccountManager().getUserAccountTypeForTransfers().getName());
            
        }

        if (!event.getRequestCycle().isRewinding()) {

            // The task ID is created once and kept until a save or a validation error clears it,
            // so the popup script and the save use the same ID.
            if (getNewTaskID() == null) {
                setNewTaskID(TaskStatus.getUniqueTaskID());
            }

            setSyncInProgress(getUserAccountConfigManager().isUserAccountSetupInProgress());

            // The settings section is shown only while the feature is enabled and no account setup
            // is running.
            setDisplaySettingsSection(getEnableMultiAccount()
                    && !getUserAccountConfigManager().isUserAccountSetupInProgress());

            // Displayed rows sort before hidden ones, and each group is ordered by ascending
            // priority.
            getAccounts().sort((left, right) -> {
                if (left == right) {
                    return 0;
                }
                if (left.isDisplayed() && !right.isDisplayed()) {
                    return -1;
                }
                if (!left.isDisplayed() && right.isDisplayed()) {
                    return 1;
                }
                return left.getPriority() - right.getPriority();
            });

            // Displayed rows keep their priority, and each hidden row is renumbered one above the
            // highest seen so far. For example, displayed rows 2 and 5 followed by two hidden rows
            // give the hidden rows 6 and 7.
            int maxPriority = 0;
            for (PageAccountConfig account : getAccounts()) {
                if (!account.isDisplayed()) {
                    maxPriority++;
                    account.setPriority(maxPriority);
                }
                maxPriority = Math.max(maxPriority, account.getPriority());
            }
        }
    }

    /**
     * Counts displayed rows from the start of the list and stops at the first hidden one, which
     * depends on the sort in pageBeginRender putting displayed rows first.
     */
    public int getVisibleAccounts() {
        int count = 0;
        for (PageAccountConfig acc : getAccounts()) {
            if (!acc.isDisplayed()) {
                break;
            }
            count++;
        }
        return count;
    }

    public void formSubmit(IRequestCycle cycle) {

        String selectedButton = getSelectedButton();

        if ("REFRESH_STATUS".equals(selectedButton)) {
            setAccounts(null);
            return;
        }

        if ("CANCEL".equals(selectedButton)) {
            cycle.activate("OptionsAdvanced");
            setAccounts(null);
            return;
        }

        final ConfigManager cm = getConfigManager();

        // APPLY saves only the payment routing keys; the account list and the enable flag are left
        // unchanged.
        if ("APPLY".equals(selectedButton)) {
            final AccountTypeEnum otherPaymentsAcct = getOtherAccount() == null ? AccountTypeEnum.USER
                            : StringDataUtils.stringToEnum(getOtherAccount(),
                                    AccountTypeEnum.USER);
            cm.setString("multi-personal-accounts.cash-account-type",
                    otherPaymentsAcct.getName());

            // The top-up card, gateway and transfer targets fall back to the cash account type,
            // both when they are null and as the conversion fallback, while the cash type itself
            // falls back to USER.
            final AccountTypeEnum topUpCardAccount =
                    getTopupCardAccount() == null ? otherPaymentsAcct
                            : StringDataUtils.stringToEnum(getTopupCardAccount(),
                                    otherPaymentsAcct);
            cm.setString("multi-personal-accounts.payment-topup-card-account-type",
                    topUpCardAccount.getName());

            final AccountTypeEnum gatewayAccount = getPaymentGatewayAccount() == null ? otherPaymentsAcct
                    : StringDataUtils.stringToEnum(getPaymentGatewayAccount(),
                            otherPaymentsAcct);
            cm.setString("multi-personal-accounts.payment-gateway-account-type",
                    gatewayAccount.getName());

            final AccountTypeEnum transferAccount = getTransferAccount() == null ? otherPaymentsAcct
                    : StringDataUtils.stringToEnum(getTransferAccount(),
                            otherPaymentsAcct);
            cm.setString("multi-personal-accounts.transfer-type",
                    transferAccount.getName());

            addStatusMessage(getMessage("save-success"));
            setAccounts(null);
            return;
        }

        boolean enabled = getEnableMultiAccount();

        if (enabled) {

            ValidationDelegate delegate =
                    (ValidationDelegate) getBeans().getBean("delegate");

            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                setupErrorTaskStatus();
                return;
            }

            // An existing account with an empty name is renamed in the list and the submit stops
            // at the first such row.
            for (PageAccountConfig acct : getAccounts()) {
                if (acct.isExisting() && acct.getName().isEmpty()) {
                    String newName = "<unassigned>";
                    acct.setName(newName);
                    addErrorMessage(format("error-existing-no-name", newName));
                    setupErrorTaskStatus();
                    return;
                }
            }

            Set<String> names = new HashSet<>();
            Set<Integer> priorities = new HashSet<>();
            List<PageAccountConfig> configuredAccounts = Lists.newArrayList();

            int enabledAccounts = 0;
            // Only displayed rows are checked and saved, so untouched placeholders are dropped.
            for (PageAccountConfig acct : getAccounts()) {
                if (!acct.isDisplayed()) {
                    continue;
                }

                // Names are compared in lower case, so "Print" and "print" count as duplicates.
                String nameLower = acct.getName().toLowerCase();
                if (names.contains(nameLower)) {
                    addErrorMessage(format("error-duplicate-names", acct.getName()));
                    setupErrorTaskStatus();
                    return;
                }
                names.add(nameLower);

                if (priorities.contains(acct.getPriority())) {
                    addErrorMessage(format("error-duplicate-priorities", acct.getPriority()));
                    setupErrorTaskStatus();
                    return;
                }
                priorities.add(acct.getPriority());

                if (!UserAccountConfig.isValidAccountName(acct.getName())) {
                    addErrorMessage(format("error-invalid-name", acct.getName(),
                            "^|"));
                    setupErrorTaskStatus();
                    return;
                }

                configuredAccounts.add(acct);

                if (acct.isEnabled()) {
                    enabledAccounts++;
                }
            }

            // At least two displayed accounts must be enabled before setup starts.
            if (enabledAccounts <= 1) {
                addErrorMessage(getMessage("error-one-account-defined"));
                setupErrorTaskStatus();
                return;
            }

            getUserAccountConfigManager().saveAndSetupUserAccounts(getNewTaskID(), configuredAccounts);
            // Cleared so the next render creates a fresh ID for the next save.
            setNewTaskID(null);

            cm.setBoolean("multi-personal-accounts.enable", enabled);
            addStatusMessage(getMessage("saved-and-setup-started"));
            setAccounts(null);

        } else {

            // Turning the feature off resets the top-up, gateway, transfer and cash routing keys to USER.
            cm.setBoolean("multi-personal-accounts.enable", enabled);
            cm.setString("multi-personal-accounts.payment-topup-card-account-type", AccountTypeEnum.USER.getName());
            cm.setString("multi-personal-accounts.payment-gateway-account-type", AccountTypeEnum.USER.getName());
            cm.setString("multi-personal-accounts.cash-account-type", AccountTypeEnum.USER.getName());
            cm.setString("multi-personal-accounts.transfer-type", AccountTypeEnum.USER.getName());
            addStatusMessage(getMessage("save-success"));
            setAccounts(null);
            cycle.activate("OptionsAdvanced");
        }
    }

    /**
     * Records an already completed task status under the current task ID that carries the first
     * error message, or "unknown error" if there is none, so a popup opened for that ID shows why
     * setup did not start. The ID is then cleared.
     */
    private void setupErrorTaskStatus() {
        TaskStatus ts = new TaskStatus(getMessage("multi-acct-setup"), getNewTaskID());
        String error = !getErrorMessages().isEmpty() ?
                getErrorMessages().getFirst() : "unknown error";
        ts.appendStatusMessage(format("sync-not-started", error));
        ts.setComplete(true);
        getBackgroundTaskManager().addTaskStatusToHolder(ts);
        setNewTaskID(null);
    }

    public String getTaskOnClickJS() {
        // return javascript to display popup or empty string
        LongRunningTaskStatus page = (LongRunningTaskStatus)
                getRequestCycle().getPage("LongRunningTaskStatus");

        // While setup is running, the popup follows the running task, and no script is returned
        // when that task's ID is blank.
        if (isSyncInProgress()) {
            // return popup JS only if the running task ID is known
            String runningTaskID =  getUserAccountConfigManager().getUserAccountSyncTaskID();
            if (org.apache.commons.lang.StringUtils.isBlank(runningTaskID)) {
                return "";
            }
            return page.getPopupJavaScriptForPage(
                    getUserAccountConfigManager().getUserAccountSyncTaskID());
        }

        // Otherwise the popup for the new task ID opens only when the enable checkbox is checked.
        return "if ($('#chkEnableMultiAccounts').prop('checked')) {"
                + page.getPopupJavaScriptForPage(getNewTaskID())
                + "}";
    }

    /**
     * Unlike the external account page's model, this one lists only existing rows, so placeholders
     * are never offered as targets.
     */
    public IPropertySelectionModel getEnabledAccountModel() {
        List<String> labels = Lists.newArrayList();
        List<String> values = Lists.newArrayList();

        for (PageAccountConfig acct : getAccounts()) {
            if (acct.isExisting() && acct.isEnabled()) {
                values.add(acct.getAccountType().getName());
                if (acct.isBuiltIn()) {
                    labels.add(acct.getName() + " " + getMessage("built-in"));
                } else {
                    labels.add(acct.getName());
                }
            }
        }
        return new ValueAndLabelSelectionModel(values, labels);
    }


    /**
     * Adds a flag that marks rows loaded from configuration, as opposed to placeholders created by
     * the page.
     */
    public static class PageAccountConfig extends UserAccountConfig {
        private boolean _existing;

        public PageAccountConfig(UserAccountConfig src, boolean existing) {
            super(src);
            _existing = existing;
        }

        /**
         * Used only for the placeholder rows built in pageBeginRender.
         */
        private PageAccountConfig(String name, AccountTypeEnum accountType, int priority,
                double overdraft, boolean enabled, boolean existing) {
            super(name, accountType, priority, overdraft, enabled);
            _existing = existing;
        }

        public synchronized boolean isExisting() {
            return _existing;
        }

        public synchronized void setExisting(boolean existing) {
            _existing = existing;
        }

        /**
         * A placeholder becomes displayed as soon as it is given a name, and an existing row is
         * displayed even when its name is empty.
         */
        public synchronized boolean isDisplayed() {
            return _existing || !getName().isEmpty();
        }

    }


}
