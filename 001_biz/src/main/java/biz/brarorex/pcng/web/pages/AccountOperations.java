package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AccountSyncOperations;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The page to allow bulk operations to be performed on a set of selected shared accounts.
 */
public abstract class AccountOperations extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(AccountOperations.class);

    public static final String PAGE_NAME = "AccountOperations";

    public static final String CREDIT_SET = "SET";
    public static final String CREDIT_ADJUST = "ADJUST";


    /** the ID of this task */
    public abstract String getTaskID();
    public abstract void setTaskID(String taskID);


    /** the name of the button used to submit the form */
    public abstract String getSelectedButton();


    /** the currently selected target accounts (all, parents, or subs) */
    public abstract TargetAccounts getTargetAccounts();

    /** model used for the target accounts selection */
    public abstract IPropertySelectionModel getTargetAccountsModel();
    public abstract void setTargetAccountsModel(IPropertySelectionModel model);


    /**
     * Access the account name filter checkbox state.
     * <p>
     * Is account name filter enabled or not.
     * 
     * @return state
     */
    public abstract boolean isChkAccountNameLike();


    /**
     * Access the name like filter
     * <p>
     * This is how to filter account names.
     * 
     * @return filter
     */
    public abstract String getAccountNameLike();
    public abstract void setAccountNameLike(String accountNameLike);


    /**
     * Access the chosen credit option.
     * <p>
     * Set or adjust
     * 
     * @return option
     */
    public abstract String getCreditOption();


    /**
     * Access the chosen credit set value.
     * 
     * @return value
     */
    public abstract double getSetCreditValue();


    /**
     * Access the chosen credit adjust value.
     * 
     * @return value
     */
    public abstract double getAdjustCreditValue();


    /**
     * Access the credit transaction comment.
     * 
     * @return comment
     */
    public abstract String getTransactionComment();


    /**
     * Access the restrict change state.
     * <p>
     * If true then we need to read the restrict radio options.
     * 
     * @return state
     */
    public abstract boolean isChangeRestriction();

    /**
     * Access the page model for getting the restriction selection.
     * <p>
     * Restricted and Unrestricted.
     * 
     * @return model
     */
    public abstract IPropertySelectionModel getRestrictionModel();
    public abstract void setRestrictionModel(IPropertySelectionModel restrictionModel);


    /**
     * Access the restriction enum selected.
     * 
     * @return enum
     */
    public abstract RestrictionModel getRestriction();


    /**
     * Access the change enabled state.
     * <p>
     * Whether to change the enable/disable state.
     * 
     * @return state
     */
    public abstract boolean isChangeEnabled();

    /**
     * The model for the Disable until selection.
     * <p>
     * This is used to disable the accounts until a certain period
     * of time.
     * 
     * @return model
     */
    public abstract IPropertySelectionModel getDisableUntilModel();
    public abstract void setDisableUntilModel(IPropertySelectionModel disableUntilModel);


    /**
     * Access the enum of the disable until choice made by the user.
     * 
     * @return period
     */
    public abstract DisableUntilPeriodEnum getDisableUntil();

    /**
     * The change invoicing state.
     * <p>
     * Whether to change the account invoicing options or not.
     * 
     * @return state
     */
    public abstract boolean isChangeInvoicing();


    /**
     * The model for the invoicing selection.
     * 
     * @return model
     */
    public abstract IPropertySelectionModel getInvoicingModel();
    public abstract void setInvoicingModel(IPropertySelectionModel invoicingModel);


    /**
     * Access the invoicing option choose by the user.
     * 
     * @return option
     */
    public abstract AccountInvoiceOption getInvoicing();


    /**
     * The change comments state.
     * <p>
     * Whether to change the account comments options or not.
     * 
     * @return state
     */
    public abstract boolean isChangeComments();


    /**
     * The model for the comments selection.
     * 
     * @return model
     */
    public abstract IPropertySelectionModel getCommentsModel();
    public abstract void setCommentsModel(IPropertySelectionModel commentsModel);


    /**
     * Access the commenting option choose by the user.
     * 
     * @return option
     */
    public abstract AccountCommentOption getComments();


    /**
     * The change cost rate state.
     * <p>
     * Whether to change the accounts cost adjustment percent.
     * 
     * @return state
     */
    public abstract boolean isChangeCostRate();


    /**
     * The integer value of the cost adjustment rate to change printing and copying by.
     * 
     * @return value
     */
    public abstract int getCostAdjustmentRate();
    public abstract void setCostAdjustmentRate(int costAdjustmentRate);


    /**
     * Whether to apply the cost adjustment the user has chosen.
     * <p>
     * Whether to change the accounts print cost by the cost adjustment percent.
     * 
     * @return apply
     */
    public abstract boolean getApplyCostAdjustment();
    public abstract void setApplyCostAdjustment(boolean applyCostAdjustment);


    /**
     * The add groups state.
     * <p>
     * Whether to add to a group membership or not.
     * 
     * @return state
     */
    public abstract boolean isAddGroups();


    /**
     * The add group name.
     * <p>
     * The name of the group that should be added to.
     * 
     * @return group
     */
    public abstract String getAddGroupName();


    /**
     * The remove groups state.
     * <p>
     * Whether to remove from a group membership or not.
     * 
     * @return state
     */
    public abstract boolean isRemoveGroups();


    /**
     * The remove group name.
     * <p>
     * The name of the group that should be removed from.
     * 
     * @return group
     */
    public abstract String getRemoveGroupName();


    /**
     * The add users state.
     * <p>
     * Whether to add to user membership or not.
     * 
     * @return state
     */
    public abstract boolean isAddUsers();


    /**
     * The add user name.
     * <p>
     * The name of the user that should be added to.
     * 
     * @return user
     */
    public abstract String getAddUserName();


    /**
     * The remove users state.
     * <p>
     * Whether to remove from a user membership or not.
     * 
     * @return state
     */
    public abstract boolean isRemoveUsers();


    /**
     * The remove user name.
     * <p>
     * The name of the user that should be removed from.
     * 
     * @return user
     */
    public abstract String getRemoveUserName();

    /**
     * Whether to alter scheduled accumulation status or not.
     * 
     * @return decision
     */
    public abstract boolean isChangePeriod();


    /**
     * Access the accumulation period chosen by the user.
     * 
     * @return period
     */
    public abstract SchedulePeriodEnum getSchedulePeriod();


    /**
     * The credit amount to accumulation over the specified period.
     * 
     * @return amount
     */
    public abstract double getScheduleAmount();

    
    /**
     * Use a different max accumulation amount or not.
     * <p>
     * If this is false, then no max accumulation amount
     * is applied. Otherwise, the max accumulation balance
     * will be used, or the schedule amount if none is set.
     * 
     * @return maximum balance exists or not
     */
    public abstract boolean getUseMaxAccumulationBalance();


    /**
     * Access the max balance that can be allowed for these accounts.
     * <p>
     * This is only valid if the accounts have valid schedule accumulations, and
     * should be ignored otherwise.
     * 
     * @return balance
     */
    public abstract double getMaxAccumulationBalance();


    /**
     * The custom schedule period string values (if set).
     * <p>
     * This comprises of a CSV string of dates. The getSchedulePeriod()
     * value should be set to CUSTOM for this parameter to have
     * any bearing.
     * 
     * @return dates
     */
    public abstract String getCustomSchedulePeriod();


    /**
     * Delete shared accounts
     * <p>
     * Whether the background task should delete the matching
     * shared accounts.
     * 
     * @return delete shared accounts
     */
    public abstract boolean isDeleteSharedAccounts();


    /** callback page if we are started from a popup */
    public abstract String getCallbackPage();
    public abstract void setCallbackPage(String pageName);


    //injected
    public abstract AccountManager getAccountManager();
    public abstract AccountSyncOperations getAccountSyncOperations();
    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract BackgroundTaskManager getBackgroundTaskManager();
    public abstract GroupManager getGroupManager();
    public abstract UsageLogManager getUsageLogManager();
    public abstract UserManager getUserManager();


    /** {@inheritDoc} */
    @Override
    public AccessRightList getPageAccessRights() {
        // Only admins with the bulk account actions right may open this page.
        return new AccessRightList(AccessRight.CanAccessBulkAccountActions);
    }


    /** {@inheritDoc} */
    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        // Admins whose access is limited to some accounts are sent away whenever any limit is
        // present. Bulk operations select accounts by filter, not from a checked list.
        getPaperCutVisit().adminLimitAccessToAccounts()
                .ifPresent((accounts) -> redirectOnAccessDenied());
    }

    /** {@inheritDoc} */
    public void pageBeginRender(PageEvent event) {

        // update the unique task ID of this task having run
        if (getTaskID() == null) {
            // The task ID is made once and kept across renders until a submit uses it.
            // getTaskOnClickJS embeds this ID in the popup script, so it must exist before the
            // page renders. Submits clear it so the next render gets a fresh ID.
            setTaskID(TaskStatus.getUniqueTaskID());
        }

        // Each selection model is built only while it is null, so a model already set is kept
        // across later renders.
        if (getTargetAccountsModel() == null) {
            setTargetAccountsModel(
                    new EnumPropertySelectionModel(TargetAccounts.getEnumList(), getMessages(), 
                            "TargetAccounts"));
        }

        if (getRestrictionModel() == null) {
            setRestrictionModel(
                    new EnumPropertySelectionModel(RestrictionModel.getEnumList(), getMessages(), 
                            "RestrictionModel"));
        }

        if (getDisableUntilModel() == null) {
            setDisableUntilModel(
                    new LocalizedEnumPropertySelectionModel(
                            DisableUntilPeriodEnum.getEnumList(), getLocale()));
        }

        if (getInvoicingModel() == null) {
            setInvoicingModel(
                    new LocalizedEnumPropertySelectionModel(
                            AccountInvoiceOption.getEnumList(), getLocale()));
        }

        if (getCommentsModel() == null) {
            setCommentsModel(
                    new LocalizedEnumPropertySelectionModel(
                            AccountCommentOption.getEnumList(), getLocale()));
        }
    }


    /**
     * This creates a new instance for the "Change Group" drop down select
     * menu. The list will include all the group names plus a blank option.
     * 
     * @return selection model
     */
    public IPropertySelectionModel getGroupModel() {
        // A new model is built on every call, so group changes show on the next render. The blank
        // first entry means no group is chosen.
        List<Group> groups = getGroupManager().getAllGroups();
        List<String> groupList = new ArrayList<String>(groups.size());
        // The list is sized to the group count, so this blank entry makes it grow by one.
        groupList.add("");
        for (Group group : groups) {
            groupList.add(group.getDisplayName(getLocale()));
        }
        return new StringPropertySelectionModel(groupList.toArray(new String[0]));
    }

    /**
     * This creates a new instance for the accumulation period drop down select
     * menu. The list will include all of the accumulation period names and be
     * localized to the current locale.
     * 
     * @return selection model
     */
    public IPropertySelectionModel getPeriodModel() {
        return new LocalizedEnumPropertySelectionModel(
                SchedulePeriodEnum.getEnumList(), getLocale());
    }

    /**
     * Request to re-show the page from some other page, probably coming from
     * the account lists page.
     */
    public void showPage() {
        // keep track of which page called us
        setCallbackPage(getRequestCycle().getPage().getPageName());
        // The callback must be read before activate, while getPage() still returns the page that
        // called this one.
        getRequestCycle().activate(this);
    }

    /**
     * Invoked from the form on submit.
     * @param cycle current request cycle
     */
    public void formSubmit(IRequestCycle cycle) {

        // Any button other than OK is treated as cancel and returns to the calling page.
        if (getSelectedButton().equals("OK")) {

            ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

            // Field validation errors stop the submit before any task or status entry is made, and
            // only the first error is shown.
            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }

            // Users named for adding or removing are checked before anything is queued. An unknown
            // name ends the submit with an error and a cancelled task entry.
            if (isAddUsers() && StringUtils.isNotBlank(getAddUserName())) {
                User user = getUserManager().getUser(getAddUserName());
                if (user == null) {
                    addErrorMessage(
                            Messages.getString(AccountOperations.class, 
                                    "AccountOperations.user-not-found-error", 
                                    new String[]{getAddUserName()}));
                    // The confirm script from getTaskOnClickJS has already opened the status popup
                    // for this task ID. A completed task holding the error is registered under
                    // that ID so the popup shows why nothing started.
                    cancelTaskStatus(
                            Messages.getString(AccountOperations.class, 
                                    "AccountOperations.user-not-found-error", 
                                    new String[]{getAddUserName()}));
                    return;
                }
            }

            if (isRemoveUsers() && StringUtils.isNotBlank(getRemoveUserName())) {
                User user = getUserManager().getUser(getRemoveUserName());
                if (user == null) {
                    addErrorMessage(
                            Messages.getString(AccountOperations.class, 
                                    "AccountOperations.user-not-found-error", 
                                    new String[]{getRemoveUserName()}));
                    cancelTaskStatus(
                            Messages.getString(AccountOperations.class, 
                                    "AccountOperations.user-not-found-error", 
                                    new String[]{getRemoveUserName()}));
                    return;
                }
            }

            // start the account operation
            performAccountOperation(cycle);

        } else {
            // No task is made on cancel, and the task ID is kept for the next submit.
            leavePage(cycle, getMessage("account-operation-cancelled"));
        }
    }


    /**
     * If we had something that was completely invalid, then we need to cancel the task so it does
     * not disturb other future tasks.
     * <p>
     * We will also report it to the status page as the last error message.
     * 
     * @param errorMessage the error to report on the status page
     */
    private void cancelTaskStatus(String errorMessage) {
        // Uses the same ID the click script gave the popup.
        TaskStatus taskStatus = new TaskStatus(getMessage("account-operation"), getTaskID());
        // Cleared so the next render makes a new ID and never reuses the one reported as
        // cancelled.
        setTaskID(null); // so the next task has its own ID
        LongRunningTaskStatus popup = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
        popup.addTask(taskStatus);
        taskStatus.setMessage(getMessages().getMessage("operation-not-started"));
        taskStatus.setMessage(errorMessage);
        taskStatus.setComplete(true);
    }

    /**
     * Leave this page, returning to the calling page (or the account list if
     * there is none) with the given status message.
     * @param cycle request cycle
     * @param statusMessage status message
     */
    private void leavePage(IRequestCycle cycle, String statusMessage) {

        String pageName;

        // A null callback means the page was not reached through showPage, so the account list is
        // used.
        if (getCallbackPage() != null) {
            pageName = getCallbackPage();
        } else {
            pageName = "AccountList";
        }

        BasePaperCutPage page = (BasePaperCutPage) cycle.getPage(pageName);

        page.addStatusMessage(statusMessage);

        WebUtils.redirectToPage(page);
    }

    /**
     * Button click handler.
     * @param cycle request cycle
     */
    public void actionCreateNewAccount(IRequestCycle cycle) {
        AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.createAndShowNewAccount();
    }

    private void performAccountOperation(IRequestCycle cycle) {

        // create the unique task status for this task
        TaskStatus taskStatus = new TaskStatus(getMessage("account-operation"), getTaskID());
        // Cleared right after the status object takes the ID, so a later render never reuses the
        // ID of a task already queued or reported.
        setTaskID(null); // so the next task has its own ID

        // Bulk changes are refused while an account sync runs. The task is still added to the
        // popup, already complete with the error, because the popup was opened for this ID.
        if (getAccountSyncOperations().isSyncRunning()) {
            LongRunningTaskStatus popup = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
            popup.addTask(taskStatus);
            taskStatus.setMessage(getMessage("error-oper-in-progress"));
            taskStatus.setComplete(true);
            addErrorMessage(getMessage("error-oper-in-progress"));
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("starting background task to perform account operation(s)");
        }

        // create the filter for the accounts we want to process
        SharedAccountFilter filter = new SharedAccountFilter();

        // The three targets map to the two include flags. ALL sets both, PARENTS sets parents
        // only, and SUBS sets subs only.
        if (getTargetAccounts().equals(TargetAccounts.ALL)) {
            filter.setIncludeParentAccounts(true);
            filter.setIncludeSubAccounts(true);
        } else if (getTargetAccounts().equals(TargetAccounts.PARENTS)) {
            filter.setIncludeParentAccounts(true);
            filter.setIncludeSubAccounts(false);
        } else if (getTargetAccounts().equals(TargetAccounts.SUBS)) {
            filter.setIncludeParentAccounts(false);
            filter.setIncludeSubAccounts(true);
        }

        // The name filter applies only when its checkbox is ticked and the text is not blank.
        if (isChkAccountNameLike() && StringUtils.isNotBlank(getAccountNameLike())) {
            filter.setNameLike(getAccountNameLike());
        }

        // make sure the template account is excluded if present
        filter.setIncludeTemplateAccount(false);

        String currentUser = ((Visit) getVisit()).getUserName();

        // should we apply credit
        boolean performAdjustment = (getCreditOption() != null);

        // Only the SET value sets the balance; any other non-null option adjusts it.
        boolean setBalance = (getCreditOption() != null && getCreditOption().equals(CREDIT_SET));

        // One amount is sent, read from the field that matches the option. SET with a set value of
        // 10.0 sends 10.0 with setBalance true; ADJUST with 2.5 sends 2.5 with setBalance false.
        double adjustment = (setBalance) ? getSetCreditValue() : getAdjustCreditValue();

        // get the applicable comment
        String comment = getTransactionComment();
        if (StringUtils.isBlank(comment)) {
            // A blank comment is replaced by a localized default naming the admin who started the
            // operation.
            comment = format("account-credit-change-comment", currentUser);
        }

        // should restriction stay the same
        Boolean restriction = null;
        if (isChangeRestriction()) {
            // True only for RESTRICTED, and UNRESTRICTED gives false.
            restriction = getRestriction().equals(RestrictionModel.RESTRICTED);
        }

        // is a time period set to delay enabling the accounts
        DisableUntilPeriodEnum disabledUntil = null;
        if (isChangeEnabled()) {
            disabledUntil = getDisableUntil();
        }

        // default account invoicing state
        AccountInvoiceOption invoicing = null;
        if (isChangeInvoicing()) {
            invoicing = getInvoicing();
        }

        // default account comments option
        AccountCommentOption comments = null;
        if (isChangeComments()) {
            comments = getComments();
        }

        // periodic account accumulations
        SchedulePeriodEnum schedulePeriod = null;
        double scheduleAmount = 0.0;
        double maxAccumulationAmount = 0.0;
        // Stays empty unless the period is CUSTOM, so the task gets date text only for custom
        // schedules.
        String customSchedulePeriod = "";
        if (isChangePeriod()) {

            schedulePeriod = getSchedulePeriod();

            // A CUSTOM period needs a non-blank CSV that parses to at least one date. Blank text
            // and unparseable text are reported under separate messages, and either stops before
            // any task is queued.
            if (schedulePeriod == SchedulePeriodEnum.CUSTOM) {
                
                ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

                if (StringUtils.isBlank(getCustomSchedulePeriod())) {
                    // Ties the error to the custom period field so it is the one marked.
                    delegate.setFormComponent((IFormComponent) getComponent("customSchedulePeriod"));
                    delegate.record(getMessage("custom-schedule-period-required"),
                            ValidationConstraint.CONSISTENCY);
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                SortedSet<Date> customDates = null;
                if (StringUtils.isNotBlank(getCustomSchedulePeriod())) {
                    try {
                        // Any parse exception leaves customDates null, and the check below then
                        // reports it as a bad period.
                        customDates = DateTimeUtils.csvToSet(getCustomSchedulePeriod());
                    } catch (Exception e) {
                        // fall through
                    }
                }

                if (customDates == null || customDates.isEmpty()) {
                    delegate.setFormComponent((IFormComponent) getComponent("customSchedulePeriod"));
                    delegate.record(getMessage("custom-schedule-period-bad"),
                            ValidationConstraint.CONSISTENCY);
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                try {
                    // Dates that are all in the past only produce a warning and the operation
                    // still goes ahead. An exception from the check is ignored.
                    if (!DateTimeUtils.hasDateInFuture(customDates)) {
                        addWarningMessage(getMessage("custom-schedule-period-past"));
                    }
                } catch (Exception e) {
                    //fall through
                }

                // The raw CSV text is passed on only after it has parsed to at least one date.
                customSchedulePeriod = getCustomSchedulePeriod();
            }

            scheduleAmount = getScheduleAmount();

            //set the maximum that these accounts can accumulate
            if (getUseMaxAccumulationBalance()) { //use the max accumulation provided
                // With the max option ticked, a positive max is used as is. Zero or less falls
                // back to the schedule amount, so schedule 5.0 with max 0.0 gives a max of 5.0.
                // With the option unticked, or no period change, the value stays 0.0.
                if (getMaxAccumulationBalance() > 0.0) { //some value set
                    maxAccumulationAmount = getMaxAccumulationBalance();
                } else { //set it same as main schedule instead
                    maxAccumulationAmount = getScheduleAmount();
                }
            }
        }

        // groups that should be added to, if applicable
        List<Group> addGroups = new ArrayList<Group>();
        // The group drop-down lists localized display names, so the chosen name is turned back
        // into the internal name before lookup. The blank first entry from getGroupModel gives a
        // blank name, and no group is added.
        String addGroupName = Group.getInternalName(getAddGroupName(), getLocale());
        if (isAddGroups() && StringUtils.isNotBlank(addGroupName)) {
            addGroups.add(getGroupManager().getGroup(addGroupName));
        }

        // groups that should be removed from, if applicable
        List<Group> removeGroups = new ArrayList<Group>();
        String removeGroupName = Group.getInternalName(getRemoveGroupName(), getLocale());
        if (isRemoveGroups() && StringUtils.isNotBlank(removeGroupName)) {
            removeGroups.add(getGroupManager().getGroup(removeGroupName));
        }

        // users that should be added to, if applicable
        List<User> addUsers = new ArrayList<User>();
        String addUserName = getAddUserName();
        if (isAddUsers() && StringUtils.isNotBlank(addUserName)) {
            // The user is looked up again to build the list passed to the task. formSubmit has
            // already checked the same name.
            User user = getUserManager().getUser(addUserName);
            if (user == null) {
                addErrorMessage(Messages.getString(AccountOperations.class, "AccountOperations.user-not-found-error", new String[]{addUserName}));
                return;
            } else {
                addUsers.add(user);
            }
        }

        // users that should be removed from, if applicable
        List<User> removeUsers = new ArrayList<User>();
        String removeUserName = getRemoveUserName();
        if (isRemoveUsers() && StringUtils.isNotBlank(removeUserName)) {
            User user = getUserManager().getUser(removeUserName);
            if (user == null) {
                addErrorMessage(Messages.getString(AccountOperations.class, "AccountOperations.user-not-found-error", new String[]{removeUserName}));
                return;
            } else {
                removeUsers.add(user);
            }
        }

        //do the costing bits
        int costAdjustmentRate = 100;
        // Null means the cost adjustment setting is left unchanged on each account.
        Boolean applyCostAdjustment = null;
        if (isChangeCostRate()) {
            applyCostAdjustment = getApplyCostAdjustment();
            if (applyCostAdjustment) {
                costAdjustmentRate = getCostAdjustmentRate();
            }
        }

        // The argument array is passed positionally to the "bulkOperations" method of
        // AccountSyncOperations, looked up by name, so its order and types must match that method
        // exactly. Adding, removing or reordering an entry here needs the same change there. Null
        // entries mean "leave unchanged" for that setting.
        getBackgroundTaskManager().addSingleRunTask(
                taskStatus,
                getAccountSyncOperations(),
                "bulkOperations",
                new Object[] { taskStatus, filter, currentUser, performAdjustment, 
                        setBalance, adjustment, AccountTransactionType.ADJUST, comment,
                        restriction, disabledUntil, invoicing, comments,
                        applyCostAdjustment, costAdjustmentRate,
                        schedulePeriod, customSchedulePeriod, scheduleAmount,
                        maxAccumulationAmount, addGroups, removeGroups, addUsers,
                        removeUsers, isDeleteSharedAccounts() },
                500);

        getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                "AccountOperations.initiated-account-operations", new String[] { currentUser });

        // register the task with the status popup to show it running
        LongRunningTaskStatus popup = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        // Registered after the task is queued, so the popup opened for this ID can follow it.
        popup.addTask(taskStatus);

        // return to the calling page
        leavePage(cycle, getMessage("account-operation-started"));
    }


    /**
     * Returns the JavaScript to be executed on clicking the job. We must pop up the task status page so
     * the user sees what is going on.
     * @return JavaScript
     */
    public String getTaskOnClickJS() {

        // get the status page
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        // On confirm, the status popup is opened for the current task ID before the form submits.
        // Returning false stops the submit when nothing is selected or the delete warning applies.
        String js = "if (!isAnythingSelected()) {"
                + " alert('" + getMessage("nothing-selected") + "');"
                + " return false;"
                + " }"
                + " if (isDisplayDeleteSharedAccountWarning()) {"
                + " alert('" + getMessage("not-allowed-operation") + "');"
                + " return false;"
                + " }"
                + " if (confirm('" + getMessage("are-you-sure") + "')) {"
                + page.getPopupJavaScriptForPage(getTaskID())
                + " return true;"
                + " } else { return false; }";
        return js;
    }

    /**
     * Helper class for the listing of restriction options to be selected
     */
    static class RestrictionModel extends LocalizedEnum {

        /** UID */
        private static final long serialVersionUID = 1617907099387988818L;

        /**
         * The key is the name used for lookups through getEnum and, with the "RestrictionModel"
         * prefix, for the option labels.
         */
        public static final RestrictionModel RESTRICTED = new RestrictionModel("RESTRICTED");
        public static final RestrictionModel UNRESTRICTED = new RestrictionModel("UNRESTRICTED");

        /**
         * Constructor
         * @param key
         */
        protected RestrictionModel(String key) {
            super(key);
        }

        /**
         * Get the enum for the specified key
         * @return enum
         */
        public static RestrictionModel getEnum(String key) {
            return (RestrictionModel) getEnum(RestrictionModel.class, key);
        }

        /**
         * Get the list of all possible values
         * @return list
         */
        public static List<RestrictionModel> getEnumList() {
            return getEnumList(RestrictionModel.class);
        }
    }

    /**
     * Helper class for the listing of target accounts to be selected
     */
    static class TargetAccounts extends LocalizedEnum {

        /** UID */
        private static final long serialVersionUID = -3470960816115830997L;

        /**
         * The key is the name used for lookups through getEnum and, with the "TargetAccounts"
         * prefix, for the option labels.
         */
        public static final TargetAccounts ALL = new TargetAccounts("ALL");
        public static final TargetAccounts PARENTS = new TargetAccounts("PARENTS");
        public static final TargetAccounts SUBS = new TargetAccounts("SUBS");

        /**
         * Constructor
         * @param key
         */
        protected TargetAccounts(String key) {
            super(key);
        }

        /**
         * Get the enum for the specified key
         * @return enum
         */
        public static TargetAccounts getEnum(String key) {
            return (TargetAccounts) getEnum(TargetAccounts.class, key);
        }

        /**
         * Get the list of all possible values
         * @return list
         */
        public static List<TargetAccounts> getEnumList() {
            return getEnumList(TargetAccounts.class);
        }
    }
}
