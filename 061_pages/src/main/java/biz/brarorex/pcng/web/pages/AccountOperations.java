/*
 * Drives a bulk-edit form that applies one set of changes to many shared accounts as a single
 * background task. The abstract accessors hold the form's inputs. pageBeginRender lazily fills in
 * a task ID and the drop-down models, and getTaskOnClickJS embeds that task ID in the submit
 * button's confirm script. On submit, formSubmit either leaves via leavePage or validates and
 * hands off to performAccountOperation. That method turns the inputs into a SharedAccountFilter
 * plus optional settings, queues one run of the account sync bulk operation, and registers the
 * task with the status popup; the task ID is cleared once a TaskStatus is built from it, so the
 * next render issues a fresh one.
 */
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
 * Allows bulk operations across any combination of sub-, parent, and
 * shared accounts.
 */

public abstract class AccountOperations extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(AccountOperations.class);

    public static final String PAGE_NAME = "AccountOperations";

    /**
     * Choice of which accounts the bulk operation touches; pageBeginRender builds its selection
     * model under the TargetAccounts message prefix, and performAccountOperation maps it onto the
     * filter's parent and sub-account flags.
     */
    static class TargetAccounts extends LocalizedEnum {
        public static final TargetAccounts ALL = new TargetAccounts("ALL");
        public static final TargetAccounts PARENTS = new TargetAccounts("PARENTS");
        public static final TargetAccounts SUBS = new TargetAccounts("SUBS");

        private static final long serialVersionUID = -3470960816115830997L;

        protected TargetAccounts(String key) {
            super(key);
        }

        /**
         * Looks a constant up by its key through the base LocalizedEnum registry and casts it back
         * to this type.
         */
        public static TargetAccounts getEnum(final String key) {
            return (TargetAccounts) getEnum(TargetAccounts.class, key);
        }

        public static List<TargetAccounts> getEnumList() {
            return getEnumList(TargetAccounts.class);
        }
    }

    /**
     * Identifier shared by the status popup script and the TaskStatus of the next submission; null
     * means pageBeginRender must generate one before the page renders.
     */
    public abstract String getTaskID();

    public abstract void setTaskID(String TaskID);

    public abstract String getSelectedButton();

    public abstract TargetAccounts getTargetAccounts();

    public abstract IPropertySelectionModel getTargetAccountsModel();

    public abstract void setTargetAccountsModel(IPropertySelectionModel model);

    public abstract boolean isChkAccountNameLike();

    public abstract String getAccountNameLike();

    public abstract void setAccountNameLike(String txt);

    /**
     * Values of getCreditOption: SET replaces the balance, while any other non-null value, such as
     * ADJUST, is treated as an adjustment by performAccountOperation; null means no credit change.
     */
    public static final String CREDIT_SET = "SET";
    public static final String CREDIT_ADJUST = "ADJUST";

    public abstract String getCreditOption();

    public abstract double getSetCreditValue();

    public abstract double getAdjustCreditValue();

    public abstract String getTransactionComment();

    public abstract boolean isChangeRestriction();

    public abstract IPropertySelectionModel getRestrictionModel();

    public abstract void setRestrictionModel(IPropertySelectionModel model);

    /**
     * Returns the selected restriction option.
     * Caller should check whether {@link #isChangeRestriction()} is enabled.
     * @return the selected option
     */
    public abstract RestrictionModel getRestriction();

    public abstract boolean isChangeEnabled();

    public abstract IPropertySelectionModel getDisableUntilModel();

    public abstract void setDisableUntilModel(IPropertySelectionModel model);

    /**
     * Returns the selected disable-until option.
     * Caller should check whether {@link #isChangeEnabled()} is enabled.
     * @return the selected option
     */
    public abstract DisableUntilPeriodEnum getDisableUntil();

    public abstract boolean isChangeInvoicing();

    public abstract IPropertySelectionModel getInvoicingModel();

    public abstract void setInvoicingModel(IPropertySelectionModel model);

    /** Get the invoicing selection.   Call {@link #isChangeInvoicing()} to know
     * whether the caller should update invoicing.
     * @return the invoicing selection
     */
    public abstract AccountInvoiceOption getInvoicing();

    public abstract boolean isChangeComments();

    public abstract IPropertySelectionModel getCommentsModel();

    public abstract void setCommentsModel(IPropertySelectionModel model);

    /** Get the comments selection.   Call {@link #isChangeComments()} to know
     * whether the caller should update comments.
     * @return the comments selection
     */
    public abstract AccountCommentOption getComments();

    public abstract boolean isChangeCostRate();

    public abstract int getCostAdjustmentRate();

    public abstract void setCostAdjustmentRate(int i);

    /**
     * Only read when isChangeCostRate is on; when it is off, or this is false, the rate sent is
     * forced to 100.
     */
    public abstract boolean getApplyCostAdjustment();

    public abstract void setApplyCostAdjustment(boolean b);

    public abstract boolean isAddGroups();

    public abstract String getAddGroupName();

    public abstract boolean isRemoveGroups();

    public abstract String getRemoveGroupName();

    public abstract boolean isAddUsers();

    public abstract String getAddUserName();

    public abstract boolean isRemoveUsers();

    public abstract String getRemoveUserName();

    public abstract boolean isChangePeriod();

    public abstract SchedulePeriodEnum getSchedulePeriod();

    public abstract double getScheduleAmount();

    /**
     * Used only with a period change; a maximum of zero or less falls back to the schedule amount,
     * see performAccountOperation.
     */
    public abstract boolean getUseMaxAccumulationBalance();

    public abstract double getMaxAccumulationBalance();

    public abstract String getCustomSchedulePeriod();

    public abstract boolean isDeleteSharedAccounts();

    public abstract String getCallbackPage();

    public abstract void setCallbackPage(String callbackPage);

    public abstract AccountManager getAccountManager();

    public abstract AccountSyncOperations getAccountSyncOperations();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract GroupManager getGroupManager();

    public abstract UsageLogManager getUsageLogManager();

    public abstract UserManager getUserManager();

    /**
     * Declares the bulk account actions right as the one this page requires.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessBulkAccountActions);
    }

    @Override
    public void pageValidate(final PageEvent event) {
        super.pageValidate(event);
        // Any account restriction on the current administrator, whatever its contents, triggers
        // the access-denied redirect; the filter built in performAccountOperation does not consult
        // such a restriction.
        getPaperCutVisit().adminLimitAccessToAccounts().ifPresent(accounts -> redirectOnAccessDenied());
    }

    /**
     * Runs before each render and only fills values that are still null, so models already set are
     * reused across redisplays. The task ID must exist here because getTaskOnClickJS embeds it in
     * the submit script.
     */
    public void pageBeginRender(final PageEvent event) {
        if (this.getTaskID() == null) {
            this.setTaskID(TaskStatus.getUniqueTaskID());
        }

        if (this.getTargetAccountsModel() == null) {
            this.setTargetAccountsModel(new EnumPropertySelectionModel(TargetAccounts.getEnumList(), getMessages(),
                                                                       "TargetAccounts"));
        }

        if (this.getRestrictionModel() == null) {
            this.setRestrictionModel(new EnumPropertySelectionModel((RestrictionModel.getEnumList()), getMessages(),
                                                                    "RestrictionModel"));
        }

        if (this.getDisableUntilModel() == null) {
            this.setDisableUntilModel(new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale()));
        }

        if (this.getInvoicingModel() == null) {
            this.setInvoicingModel(new LocalizedEnumPropertySelectionModel(AccountInvoiceOption.getEnumList(), getLocale()));
        }

        if (this.getCommentsModel() == null) {
            this.setCommentsModel(new LocalizedEnumPropertySelectionModel(AccountCommentOption.getEnumList(), getLocale()));
        }
    }

    /**
     * Builds the group drop-down fresh on each call from every group's locale display name, with
     * an empty first entry meaning no group; for example three groups give four options.
     * performAccountOperation maps the chosen display name back with Group.getInternalName.
     */
    public IPropertySelectionModel getGroupModel() {
        final List<Group> groups = getGroupManager().getAllGroups();
        final List<String> groupList = new ArrayList<String>(groups.size());
        groupList.add("");
        for (final Group group : groups) {
            groupList.add(group.getDisplayName(getLocale()));
        }

        return new StringPropertySelectionModel(groupList.toArray(new String[]{}));
    }

    /**
     * Built on every call rather than kept like the models set up in pageBeginRender.
     */
    public IPropertySelectionModel getPeriodModel() {
        return new LocalizedEnumPropertySelectionModel(SchedulePeriodEnum.getEnumList(), getLocale());
    }

    /**
     * Records the page that is current before the switch so leavePage can return there after
     * submit or cancel; it must run before activate, which makes this page the current one.
     */
    public void showPage() {
        setCallbackPage(getRequestCycle().getPage().getPageName());
        getRequestCycle().activate(this);
    }

    /**
     * Any button other than OK is treated as cancel. On OK, validation errors recorded by the
     * form's delegate stop processing and redisplay the form with the first error; the user-name
     * checks then run before any task is queued, so an unknown name does not start a bulk run.
     */
    public void formSubmit(final IRequestCycle cycle) {
        if (this.getSelectedButton().equals("OK")) {
            final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
            if (delegate.getHasErrors()) {
                // things are bad...
                addErrorMessage(delegate.getFirstError().toString());
                return; // redisplay form
            } else {
                // check other stuff
                if (isAddUsers() && StringUtils.isNotBlank(getAddUserName())) {
                    // An unknown user both shows the error on the page and closes out the task
                    // under the current task ID as not started, so a status popup opened for that
                    // ID has a finished entry carrying the error.
                    final User user = getUserManager().getUser(getAddUserName());
                    if (user == null) {
                        // we have a problem...
                        addErrorMessage(Messages.getString(AccountOperations.class,
                                                           "AccountOperations.user-not-found-error",
                                                           new String[] { getAddUserName() }));
                        cancelTaskStatus(Messages.getString(AccountOperations.class,
                                                            "AccountOperations.user-not-found-error",
                                                            new String[] { getAddUserName() }));
                        return;
                    }
                }

                // Same check for the user to remove, with the same page error and cancelled task.
                if (isRemoveUsers() && StringUtils.isNotBlank(getRemoveUserName())) {
                    final User user = getUserManager().getUser(getRemoveUserName());
                    if (user == null) {
                        // we have a problem...
                        addErrorMessage(Messages.getString(AccountOperations.class,
                                                           "AccountOperations.user-not-found-error",
                                                           new String[] { getRemoveUserName() }));
                        cancelTaskStatus(Messages.getString(AccountOperations.class,
                                                            "AccountOperations.user-not-found-error",
                                                            new String[] { getRemoveUserName() }));
                        return;
                    }
                }

                performAccountOperation(cycle);
            }
        } else {
            // cancel clicked
            leavePage(cycle, this.getMessage("account-operation-cancelled"));
        }
    }

    /**
     * Builds a TaskStatus for the current task ID, clears the ID so the next render creates a new
     * one, and registers the task with the status popup already marked complete. The confirm
     * script from getTaskOnClickJS passes this same ID to the popup's script.
     */
    private void cancelTaskStatus(final String errorMessage) {
        final TaskStatus taskStatus = new TaskStatus(getMessage("account-operation"), getTaskID());
        this.setTaskID(null);

        final LongRunningTaskStatus popup = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
        popup.addTask(taskStatus);
        taskStatus.setMessage(getMessages().getMessage("operation-not-started"));
        taskStatus.setMessage(errorMessage);
        taskStatus.setComplete(true);
    }

    /**
     * Falls back to the AccountList page when showPage never recorded a callback; the status
     * message is attached to the destination page before the redirect so it is shown there.
     */
    private void leavePage(final IRequestCycle cycle, final String statusMessage) {
        // redirect to appropriate page...
        String pageName = null;
        if (getCallbackPage() != null) {
            pageName = getCallbackPage();
        } else {
            pageName = "AccountList";
        }

        final BasePaperCutPage page = (BasePaperCutPage) cycle.getPage(pageName);
        page.addStatusMessage(statusMessage);
        WebUtils.redirectToPage(page);
    }

    /**
     * Hands off to the account details page, which creates and displays a new account.
     */
    public void actionCreateNewAccount(final IRequestCycle cycle) {
        final AccountDetails page = (AccountDetails) cycle.getPage("AccountDetails");
        page.createAndShowNewAccount();
    }

    /**
     * Collects every input into final locals first, checking custom schedule dates and user names,
     * and only then queues the background task, so a validation failure returns before anything is
     * queued and the form is redisplayed. The task ID is cleared at the start, so each early
     * return leaves the next render with a fresh ID.
     */
    private void performAccountOperation(final IRequestCycle cycle) {
        final TaskStatus taskStatus = new TaskStatus(getMessage("account-operation"), getTaskID());
        this.setTaskID(null);

        // While an account sync is running the request is refused: the task is shown in the popup
        // as already complete with the in-progress message, and the same message appears on the
        // page.
        if (getAccountSyncOperations().isSyncRunning()) {
            // exclusive operations are running - we can't do this now...
            final LongRunningTaskStatus popup = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
            popup.addTask(taskStatus);
            taskStatus.setMessage(getMessage("error-oper-in-progress"));
            taskStatus.setComplete(true);

            addErrorMessage(getMessage("error-oper-in-progress"));
            return;
        }

        //
        // Start by getting all the inputs we're going to need. Make sure that the data entered is actually valid
        // as we're only letting the operation continue if we can perform all of the actions that we've asked for.
        //
        if (logger.isDebugEnabled()) {
            logger.debug("starting background task to perform account operation(s)");
        }

        // Create a filter...
        final SharedAccountFilter filter = new SharedAccountFilter();
        // ALL sets both parent and sub-account flags, PARENTS only parents, SUBS only
        // sub-accounts; the filter keeps its own defaults for any other value.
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

        // The name pattern applies only when its box is checked and the text is not blank;
        // whitespace-only text is ignored.
        if (isChkAccountNameLike() && StringUtils.isNotBlank(getAccountNameLike())) {
            filter.setNameLike(getAccountNameLike());
        }

        // no template accounts...
        filter.setIncludeTemplateAccount(false);

        // do the credit operation

        final String currentUser = ((Visit) getVisit()).getUserName();

        // Example: option SET with a set value of 50 gives performAdjustment true, setBalance true
        // and adjustment 50; option ADJUST with an adjust value of -5 gives true, false and -5; a
        // null option gives false and false, with adjustment still holding the adjust value.
        final boolean performAdjustment = getCreditOption() != null;
        final boolean setBalance = getCreditOption() != null && getCreditOption().equals(CREDIT_SET);
        final double adjustment = setBalance ? getSetCreditValue() : getAdjustCreditValue();

        // A blank comment is replaced by a formatted default naming the user who started the
        // operation.
        final String comment = StringUtils.isBlank(getTransactionComment())
                ? formatHtml("account-credit-change-comment", currentUser)
                : getTransactionComment();

        // Each optional setting from here down is null unless its change box is checked, and is
        // passed to the bulk operation that way; restriction becomes TRUE only for RESTRICTED.
        final Boolean restriction = isChangeRestriction()
                ? Boolean.valueOf(getRestriction().equals(RestrictionModel.RESTRICTED))
                : null;

        final DisableUntilPeriodEnum disabledUntil = isChangeEnabled() ? getDisableUntil() : null;

        final AccountInvoiceOption invoicing = isChangeInvoicing() ? getInvoicing() : null;

        final AccountCommentOption comments = isChangeComments() ? getComments() : null;

        final SchedulePeriodEnum schedulePeriod = isChangePeriod() ? getSchedulePeriod() : null;

        // The custom period text is sent only for a CUSTOM period and is empty otherwise.
        final String customSchedulePeriod =
                schedulePeriod == SchedulePeriodEnum.CUSTOM ? getCustomSchedulePeriod() : "";
        final double scheduleAmount = isChangePeriod() ? getScheduleAmount() : 0.0;
        // Example: with a period change and the maximum box checked, a maximum of 200 is used as
        // is, while 0 or a negative value falls back to the schedule amount, say 25; without the
        // period change or the box, 0.0 is sent.
        final double maxAccumulationAmount =
                isChangePeriod() && getUseMaxAccumulationBalance()
                ? getMaxAccumulationBalance() > 0 ? getMaxAccumulationBalance() : getScheduleAmount()
                : 0.0;

        // Custom dates are checked after the period values are read but before groups, users or
        // the task are touched; a blank field, or text that csvToSet cannot turn into at least one
        // date, is recorded against the customSchedulePeriod field and the form is redisplayed.
        if (isChangePeriod() && schedulePeriod == SchedulePeriodEnum.CUSTOM) {
            final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

            if (StringUtils.isBlank(getCustomSchedulePeriod())) {
                delegate.setFormComponent((IFormComponent) this.getComponent("customSchedulePeriod"));
                delegate.record(getMessage("custom-schedule-period-required"), ValidationConstraint.CONSISTENCY);
                addErrorMessage(delegate.getFirstError().toString());

                return; // force redisplay
            } else {
                // A parse exception is swallowed and leaves customDates null, which the check
                // below reports as a bad period.
                SortedSet<Date> customDates = null;
                if (StringUtils.isNotBlank(getCustomSchedulePeriod())) {
                    try {
                        customDates = DateTimeUtils.csvToSet(getCustomSchedulePeriod());
                    } catch (final Exception e) {
                    }
                }

                if (customDates == null || customDates.isEmpty()) {
                    delegate.setFormComponent((IFormComponent) this.getComponent("customSchedulePeriod"));
                    delegate.record(getMessage("custom-schedule-period-bad"), ValidationConstraint.CONSISTENCY);
                    addErrorMessage(delegate.getFirstError().toString());

                    return; // force redisplay
                } else {
                    // Dates that all lie in the past only produce a warning and the operation
                    // still proceeds; if the future-date check throws, no warning is shown.
                    try {
                        if (!DateTimeUtils.hasDateInFuture(customDates)) {
                            addWarningMessage(getMessage("custom-schedule-period-past"));
                        }
                    } catch (final Exception e) {
                    }
                }
            }
        }

        // check the add and remove groups
        final List<Group> addGroups = new ArrayList<Group>();
        // The internal name is computed even when adding is off; the lookup only happens when the
        // box is checked and the mapped name is not blank, so the empty first entry of
        // getGroupModel adds nothing. At most one group ends up in each list.
        final String addGroupName = Group.getInternalName(getAddGroupName(), getLocale());
        if (isAddGroups() && StringUtils.isNotBlank(addGroupName)) {
            addGroups.add((getGroupManager().getGroup(addGroupName)));
        }

        final List<Group> removeGroups = new ArrayList<Group>();
        final String removeGroupName = Group.getInternalName(getRemoveGroupName(), getLocale());
        if (isRemoveGroups() && StringUtils.isNotBlank(removeGroupName)) {
            removeGroups.add((getGroupManager().getGroup(removeGroupName)));
        }

        // check the add and remove users
        final List<User> addUsers = new ArrayList<User>();
        // Repeats the lookup from formSubmit to get the User objects; a missing user here adds a
        // page error and returns without touching the task status.
        final String addUserName = getAddUserName();
        if (isAddUsers() && StringUtils.isNotBlank(addUserName)) {
            final User user = getUserManager().getUser(addUserName);
            if (user == null) {
                // we have a problem...
                addErrorMessage(Messages.getString(AccountOperations.class,
                                                   "AccountOperations.user-not-found-error",
                                                   new String[] { addUserName }));
                return;
            } else {
                addUsers.add(user);
            }
        }

        final List<User> removeUsers = new ArrayList<User>();
        final String removeUserName = getRemoveUserName();
        if (isRemoveUsers() && StringUtils.isNotBlank(removeUserName)) {
            final User user = getUserManager().getUser(removeUserName);
            if (user == null) {
                // we have a problem...
                addErrorMessage(Messages.getString(AccountOperations.class,
                                                   "AccountOperations.user-not-found-error",
                                                   new String[] { removeUserName }));
                return;
            } else {
                removeUsers.add(user);
            }
        }

        // Example: cost rate change off gives null and a rate of 100; change on with apply
        // unchecked gives FALSE and 100; change on with apply checked and a rate of 80 gives TRUE
        // and 80.
        final Boolean applyCostAdjustment = isChangeCostRate() ? Boolean.valueOf(getApplyCostAdjustment()) : null;
        final int costAdjustmentRate = Boolean.TRUE.equals(applyCostAdjustment) ? getCostAdjustmentRate() : 100;

        // The captured final values are fixed at submission, but getAccountSyncOperations and
        // isDeleteSharedAccounts sit inside the lambda, so they are read when the background task
        // runs. The same TaskStatus is passed to the bulk operation and registered with the popup
        // below.
        getBackgroundTaskManager().addSingleRunTask(taskStatus,
            () -> getAccountSyncOperations().bulkOperations(taskStatus,
                filter, currentUser, performAdjustment, setBalance, adjustment, AccountTransactionType.ADJUST, comment,
                restriction, disabledUntil, invoicing, comments, applyCostAdjustment, costAdjustmentRate, schedulePeriod,
                customSchedulePeriod, scheduleAmount, maxAccumulationAmount, addGroups, removeGroups, addUsers, removeUsers, this.isDeleteSharedAccounts()));

        // The application log records who started the run, not what it changed.
        getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
                "AccountOperations.initiated-account-operations", new String[] { currentUser });

        // show the task status popup window...
        final LongRunningTaskStatus popup = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        // Registered after the task is queued, so on this path the popup lists a run that was
        // actually started.
        popup.addTask(taskStatus);

        // redirect back to appropriate page...
        leavePage(cycle, this.getMessage("account-operation-started"));
    }

    /**
     * Builds the submit button's onclick handler: it returns false to block submission when
     * nothing is selected or the shared-account delete warning applies, otherwise asks for
     * confirmation and, on yes, runs the status popup script for the current task ID and returns
     * true so the form posts. It reads getTaskID, so pageBeginRender must have set an ID first.
     */
    public String getTaskOnClickJS() {
        final IRequestCycle cycle = getPage().getRequestCycle();

        final LongRunningTaskStatus page = ((LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus"));

        final StringBuilder js = new StringBuilder();
        // isAnythingSelected and isDisplayDeleteSharedAccountWarning are client-side functions
        // called by name; the localized messages are placed inside single-quoted JavaScript
        // strings.
        js.append("if (!isAnythingSelected()) { alert('" + getMessage("nothing-selected") + "'); return false; } if (isDisplayDeleteSharedAccountWarning()) { alert('" + getMessage("not-allowed-operation") + "'); return false; } ");
        js.append("if (confirm('" + getMessage("are-you-sure") + "')) {");
        js.append(page.getPopupJavaScriptForPage(getTaskID())).append(" return true; } else { return false; }");

        return js.toString();
    }

    /**
     * Restricted or unrestricted choice for the restriction drop-down; performAccountOperation
     * reduces it to a Boolean that is TRUE only for RESTRICTED.
     */
    static class RestrictionModel extends LocalizedEnum {
        public static final RestrictionModel RESTRICTED = new RestrictionModel("RESTRICTED");
        public static final RestrictionModel UNRESTRICTED = new RestrictionModel("UNRESTRICTED");

        private static final long serialVersionUID = 1617907099387988818L;

        protected RestrictionModel(String key) {
            super(key);
        }

        /**
         * Key lookup mirroring TargetAccounts.getEnum.
         */
        public static RestrictionModel getEnum(final String key) {
            return (RestrictionModel) getEnum(RestrictionModel.class, key);
        }

        public static List<RestrictionModel> getEnumList() {
            return getEnumList(RestrictionModel.class);
        }
    }
}
