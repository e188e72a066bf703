/*
 * Drives a web page that applies one bulk action to many users at once: it either deletes them, or
 * changes balances and a set of per-user settings. Members are chosen either by a group plus
 * optional filters, or from a comma-separated list of names. On submit, formSubmit checks the form
 * and any shared-account names, then checks the admin's group limits, then builds a filter or a
 * user list and an update template and hands the work to a background task. That task is tracked
 * by a task ID, which the client popup script also uses. The ID is created in pageBeginRender and
 * cleared once a submit has turned it into a task status.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.LastUserActivityEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.GroupMemberFunctions;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.AccountSelectionMode;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.GroupSelectionModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.TapestryMessageSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GroupMemberOperations extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(GroupMemberOperations.class);
    /**
     * Compared with getCreditOption(): SET replaces the balance with the set value, and any other
     * value, null included, adjusts the balance by the adjust value.
     */
    public static final String CREDIT_SET = "SET";
    public static final String CREDIT_ADJUST = "ADJUST";
    /**
     * These keys serve as option values in the selection models built with the page messages, and
     * submitted values are compared against them in getFilter and performBulkOperation.
     */
    private static final String KEY_LESS = "less-than";
    private static final String KEY_MORE = "more-than";
    private static final String KEY_EQUAL = "equal-to";
    private static final String KEY_RESTRICTED = "restricted";
    private static final String KEY_UNRESTRICTED = "unrestricted";
    private static final String KEY_AUTHENTICATED = "authenticated";
    private static final String KEY_UNAUTHENTICATED = "unauthenticated";

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessBulkUserActions);
    }

    /**
     * Tapestry supplies the implementations of these abstract accessors when it enhances the page
     * class, so each one is a page property bound to a form field, a persisted value or an
     * injected service.
     */
    public abstract UserSourceOption getSourceSelector();

    public abstract void setSourceSelector(UserSourceOption sourceSelector);

    public abstract Group getGroupSelector();

    public abstract void setGroupSelector(Group sel);

    public abstract String getListOfUsers();

    public abstract void setListOfUsers(String arg);

    public abstract boolean isDoBalanceSelector();

    public abstract AccountTypeEnum getFilterAccountType();

    public abstract void setFilterAccountType(AccountTypeEnum b);

    public abstract String getBalanceSelectorDirection();

    /**
     * Balance threshold for the filter; it is read only when isDoBalanceSelector() is true.
     */
    public abstract double getBalanceSelector();

    public abstract boolean isDoRestrictionSelector();

    public abstract String getRestrictionSelector();

    public abstract boolean isDoDepartmentSelector();

    public abstract String getDepartmentSelector();

    public abstract boolean isDoOfficeSelector();

    public abstract String getOfficeSelector();

    public abstract boolean isDoLastUserActivitySelector();

    public abstract void setFilterLastUserActivity(LastUserActivityEnum sel);

    public abstract LastUserActivityEnum getFilterLastUserActivity();

    public abstract Date getFilterLastUserActivityDate();

    public abstract void setFilterLastUserActivityDate(Date arg);

    public abstract boolean isChangeRestriction();

    public abstract String getRestriction();

    public abstract void setChangeRestriction(boolean arg);

    public abstract boolean isChangeOverdraftSettings();

    public abstract boolean isUseGlobalOverdraft();

    /**
     * Overdraft applied only when overdraft settings change and the global overdraft is not used.
     */
    public abstract double getIndividualOverdraft();

    public abstract AccountTypeEnum getCreditAccountType();

    public abstract void setCreditAccountType(AccountTypeEnum creditAccountType);

    public abstract String getCreditOption();

    public abstract void setCreditOption(String string);

    public abstract double getAdjustCreditValue();

    public abstract boolean isUseMaxAccumAmount();

    public abstract double getMaxAccumAmount();

    public abstract double getSetCreditValue();

    public abstract String getTransactionComment();

    public abstract boolean isResetCounts();

    public abstract void setResetCounts(boolean arg);

    public abstract boolean isApplyInitialSettings();

    public abstract void setApplyInitialSettings(boolean b);

    public abstract boolean isDeleteUsers();

    public abstract boolean isRevokeTokens();

    public abstract boolean isChangeAccountSelection();

    public abstract PrintAccountSelectionModeEnum getPrintAccountSelectionMode();

    public abstract boolean isPopupPersonalAccount();

    public abstract boolean isPopupAccountsWithPin();

    public abstract boolean isPopupAccountsFromList();

    public abstract boolean isPopupOtherUsers();

    public abstract String getPopupSelectAccountChargeAction();

    public abstract String getAutoSharedAccountName();

    public abstract String getDefaultSharedAccountName();

    public abstract boolean isChangeAdvancedSettings();

    public abstract boolean isPrinterOverrideEnabled();

    public abstract boolean isDontHoldJobsInReleaseStation();

    public abstract boolean isDontApplyPrinterFilters();

    public abstract boolean isApplyCostAdjustmentRate();

    public abstract double getCostAdjustmentRate();

    public abstract boolean isDontArchive();

    public abstract boolean isDontArchiveScan();
    
    public abstract boolean isAutoReleaseJobs();

    public abstract boolean isDontCachePasswords();

    public abstract boolean isChangeReleaseForOthers();

    public abstract String getReleaseForOtherUserNames();

    public abstract void setReleaseForOtherUserNames(String s);

    public abstract String getReleaseForOtherGroupNames();

    public abstract void setReleaseForOtherGroupNames(String s);

    public abstract boolean isChangeUnauthenticated();

    public abstract String getUnauthenticated();

    public abstract void setChangeUnauthenticated(boolean b);

    public abstract boolean isEnableDisablePrinting();

    public abstract DisableUntilPeriodEnum getDisablePrintingUntil();

    public abstract void setGroupModel(IPropertySelectionModel m);

    public abstract IPropertySelectionModel getBalanceSelectorDirectionModel();

    public abstract void setBalanceSelectorDirectionModel(IPropertySelectionModel balanceSelectorDirectionModel);

    public abstract IPropertySelectionModel getRestrictionModel();

    public abstract void setRestrictionModel(IPropertySelectionModel restrictionModel);

    public abstract IPropertySelectionModel getLastUserActivityModel();

    public abstract void setLastUserActivityModel(IPropertySelectionModel m);

    public abstract boolean isGeneratePrimaryCardNumbers();

    public abstract boolean isReplacePrimaryCardNumbersIfBlank();

    public abstract boolean isGenerateSecondaryCardNumbers();

    public abstract boolean isReplaceSecondaryCardNumbersIfBlank();

    /**
     * Length passed to the update template for generated primary card numbers; it is read only
     * when generation is ticked.
     */
    public abstract int getCardIdAutoGenerateLength();

    public abstract int getSecondaryCardIdAutoGenerateLength();

    /**
     * Links the client-side status popup to the background task; a new TaskStatus is created with
     * this ID, and the ID is then set to null so the next render makes a fresh one.
     */
    public abstract String getTaskID();

    public abstract void setTaskID(String arg);

    public abstract String getSelectedButton();

    /**
     * Name of the page that opened this one; leavePage redirects back to it.
     */
    public abstract String getCallbackPage();

    public abstract void setCallbackPage(String callbackPage);

    /**
     * Service accessors injected by Tapestry; the background runnables call them when they run,
     * not when they are created.
     */
    public abstract GroupManager getGroupManager();

    public abstract GroupMemberFunctions getGroupMemberFunctions();

    public abstract AccountManager getAccountManager();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract UserManager getUserManager();

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract TransactionHelper getTransactionHelper();

    @Override
    public void pageBeginRender(PageEvent event) {
        if (getTaskID() == null) {
            setTaskID(TaskStatus.getUniqueTaskID());
        }

        if (getBalanceSelectorDirectionModel() == null) {
            // The option order here is the order shown in the balance direction list.
            setBalanceSelectorDirectionModel(new TapestryMessageSelectionModel(new String[] {KEY_LESS, KEY_MORE,
                    KEY_EQUAL }, getMessages()));
        }
        if (getRestrictionModel() == null) {
            setRestrictionModel(new TapestryMessageSelectionModel(
                    new String[] {KEY_RESTRICTED, KEY_UNRESTRICTED }, getMessages()));
        }

        if (getLastUserActivityModel() == null) {
            // Activity options come from the enum list, localized for the current locale.
            setLastUserActivityModel(new LocalizedEnumPropertySelectionModel(LastUserActivityEnum.getEnumList(),
                    getLocale()));
        }
    }

    /**
     * Entry point used by other pages. It fills the group list, records the calling page as the
     * callback, and then makes this page the active one for the request.
     */
    public void showPage() {
        Collection<Group> groups = getGroupManager().getAllGroups();
        // An empty set means the admin may see every group.
        Set<String> accessGroupList = getPaperCutVisit().getAdminLimitUserAccessToGroups();

        if (!accessGroupList.isEmpty()) {
        	logger.debug("Restricting group list to: {}", accessGroupList);
            // Guava's filtered collection is a live view; it is copied into a new list before it
            // reaches the selection model.
            groups = Collections2.filter(groups, new Predicate<Group>() {
                @Override
                public boolean apply(Group input) {
                    return accessGroupList.contains(input.getGroupName());
                }
            });
        }

        setGroupModel(new GroupSelectionModel(Lists.newArrayList(groups), getLocale()));

        // This is read before activate(this), so it names the page that made the request;
        // leavePage later returns there.
        IPage sourcePage = getRequestCycle().getPage();
        setCallbackPage(sourcePage.getPageName());
        getRequestCycle().activate(this);
    }

    /**
     * Preselects a group by ID and then opens the page as showPage does.
     */
    public void selectGroup(long groupId) {
        Group selectedGroup = getGroupManager().getGroupById(groupId);
        setGroupSelector(selectedGroup);
        showPage();
    }

    /**
     * Runs when the form is posted. The order of checks matters: form validation, then the
     * shared-account lookups, then the admin group limit, and only after all of those does the
     * operation start. Each failure returns before any task is scheduled.
     */
    public void formSubmit(IRequestCycle cycle) {
        if ("OK".equals(getSelectedButton())) {
            // Validation errors are also written into the popup's task status, because the popup
            // was opened by the onclick script before the post and is waiting on this task ID.
            ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                cancelTaskStatus(delegate.getFirstError().toString());
                return;
            }

            // Auto-charge mode needs an existing shared account; a negative ID from the lookup
            // means it failed, and the error text travels in the response.
            if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.getAutoSharedAccount(getAccountManager(),
                        getAutoSharedAccountName());
                if (r.sharedAccountId < 0) {
                    addErrorMessage(r.errorMessage);
                    cancelTaskStatus(r.errorMessage);
                    return;
                }
            }
            // Both popup modes accept an optional default shared account. A blank name skips the
            // lookup, and a non-blank name must resolve.
            if ((getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP || getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
                    && StringUtils.isNotBlank(getDefaultSharedAccountName())) {
                AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.lookupSharedAccount(getAccountManager(),
                        getDefaultSharedAccountName());
                if (r.sharedAccountId < 0) {
                    addErrorMessage(r.errorMessage);
                    cancelTaskStatus(r.errorMessage);
                    return;
                }
            }

            boolean canPerformAction = true;
            // Example: with limits {"Staff"} and the group "Students" selected, canPerformAction
            // ends false and the admin is sent to the access denied page.
            Collection<String> limitGroups = getPaperCutVisit().getAdminLimitUserAccessToGroups();

            // An empty limit set means the admin is unrestricted. Otherwise the selected group's
            // group name must be in the set, and this applies for the user-list source as well.
            if (!limitGroups.isEmpty()) {
                canPerformAction = false;
                if (limitGroups.contains(getSelectedGroupName())) {
                    logger.debug("Found match on limit group so allow bulk user action");
                    canPerformAction = true;
                }
            }

            if (!canPerformAction) {
                logger.debug("Bulk user action denied as admin is restricted to a subgroup of users");
                IPage accessDeniedPage = getRequestCycle().getPage("ErrorAccessDenied");
                WebUtils.redirectToPage(accessDeniedPage);
                return;
            }

            performGroupMemberOperation(cycle);
        } else {
            // Any button other than OK counts as cancel and returns to the callback page with a
            // message.
            leavePage(cycle, getMessage("group-operation-cancelled"));
        }
    }

    /**
     * Ends the task before it starts. It creates a status under the current task ID, registers it
     * on the status popup page that is polling that ID, and marks it complete with the not-started
     * message and the reason. Clearing the ID makes the next render issue a new one.
     */
    private void cancelTaskStatus(String errorMessage) {
        final TaskStatus taskStatus = new TaskStatus(getMessage("group-operation"), getTaskID());
        setTaskID(null);
        LongRunningTaskStatus popup = ((LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus"));
        popup.addTask(taskStatus);
        taskStatus.appendStatusMessage(getMessages().getMessage("operation-not-started"));
        taskStatus.appendStatusMessage(errorMessage);
        taskStatus.setComplete(true);
    }

    /**
     * Returns to the page recorded in showPage, or to GroupList when none is recorded. The target
     * page is cast to BasePaperCutPage so that it can show the status message.
     */
    private void leavePage(IRequestCycle cycle, String statusMessage) {
        String pageName;
        if (getCallbackPage() != null) {
            pageName = getCallbackPage();
        } else {
            pageName = "GroupList";
        }
        BasePaperCutPage page = (BasePaperCutPage) cycle.getPage(pageName);
        page.addStatusMessage(statusMessage);
        WebUtils.redirectToPage(page);
    }

    private void performGroupMemberOperation(IRequestCycle cycle) {
        // One TaskStatus is shared by the scheduled runnable and any error path; the ID is cleared
        // at once so that a reused form cannot submit the same ID twice.
        final TaskStatus taskStatus = new TaskStatus(getMessage("group-operation"), getTaskID());
        setTaskID(null);

        if (logger.isDebugEnabled()) {
            logger.debug("starting background task to perform group member operation(s)");
        }
        
        boolean started = false;
        // Delete takes precedence. When it is ticked, the balance and settings options on the form
        // are not applied.
        if (isDeleteUsers()) {
            started = performDeleteOperation(taskStatus); 
        } else {
            started = performBulkOperation(taskStatus);
        }
               
        // When nothing was started, the user stays on this page, where the error message has
        // already been added.
        if (started) {
            leavePage(getRequestCycle(), getMessage("group-operation-started"));
        }
    }

    /**
     * Schedules a single-run background delete. For the group source it passes the filter; for the
     * user-list source it passes the list text and the acting admin's name, and the names are
     * resolved inside the task. A blank list stops here and returns false.
     */
    private boolean performDeleteOperation(final TaskStatus taskStatus) {
        // The filter is built now, on the request thread, because it reads the selected group and
        // the filter fields of the page.
        final GroupMemberFilter filter = getFilter();
               
        if (getSourceSelector() == UserSourceOption.GROUP) {
            getBackgroundTaskManager().addSingleRunTask(taskStatus, new Runnable() {
                @Override
                public void run() {
                    getGroupMemberFunctions().delete(taskStatus, filter, AccountTypeEnum.USER, null);
                }
            });
        } else if (getSourceSelector() == UserSourceOption.USERLIST) {
            final String userList = getListOfUsers();
            if (StringUtils.isBlank(userList)) {
                setUpErrorStatus(getMessage("user-list-empty"), taskStatus);
                return false;
            }
            // Captured here because the background task later checks write access for this admin
            // against each listed user.
            final String actorUsername = getPaperCutVisit().getUserName();

            getBackgroundTaskManager().addSingleRunTask(taskStatus, new Runnable() {
                @Override
                public void run() {
                    performDeleteUserListOperation(taskStatus, userList, actorUsername);
                }
            });
        }
        
        return true;
    }

    /**
     * Runs on the background thread. If even one entry fails to resolve or is not writable,
     * nothing is deleted; the status then lists the bad entries, formatted as a set's toString,
     * and the task is registered as complete.
     */
    private void performDeleteUserListOperation(final TaskStatus taskStatus, final String userList,
            final String actorUsername) {
        Pair<Set<String>, Set<String>> r = createUserList(userList, actorUsername);
        Set<String> validUsers = r.get0();
        Set<String> invalidUsers = r.get1();
        if (invalidUsers.isEmpty()) {
            getGroupMemberFunctions().delete(taskStatus, null, AccountTypeEnum.USER, new ArrayList<String>(validUsers));
        } else {
            taskStatus.appendStatusMessage(format("invalid-users", invalidUsers.toString()));
            taskStatus.setComplete(true);
            getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
        }
    }

    /**
     * Turns the form into the arguments of one bulk call: a balance change, an optional cap, a
     * comment, a UserUpdateTemplate that holds only the sections whose change box is ticked, and
     * the token revocation flag. Every value is read into a final local on the request thread, so
     * the runnable works from what this request submitted. It returns false, without scheduling
     * anything, when a name or account check fails.
     */
    private boolean performBulkOperation(final TaskStatus taskStatus) {
        final String currentUser = ((Visit) getVisit()).getUserName();

        final boolean setBalance = getCreditOption() != null && getCreditOption().equals(CREDIT_SET);
        // Example: option SET with a set value of 10 gives adjustment 10.0 and setBalance true;
        // with any other option the adjust value is used instead, and setBalance is false.
        final Double adjustment = setBalance ? getSetCreditValue() : getAdjustCreditValue();
        final boolean revokeTokens = isRevokeTokens();

        final String comment;
        // A blank comment falls back to a message-based default text.
        if (StringUtils.isBlank(getTransactionComment())) {
            comment = getMessage("group-credit-change-comment2");
        } else {
            comment = getTransactionComment();
        }

        final Double maxAccumAmount;
        // Null means no cap on the accumulated amount.
        if (isUseMaxAccumAmount()) {
            maxAccumAmount = getMaxAccumAmount();
        } else {
            maxAccumAmount = null;
        }

        final boolean isApplyInitialSettings = isApplyInitialSettings();

        final UserUpdateTemplate uut = new UserUpdateTemplate();
        // Only ticked sections touch the template; sections left unset are left to
        // GroupMemberFunctions to handle.
        if (isChangeRestriction()) {
            uut.setRestriction(getRestriction().equals(KEY_RESTRICTED));
        }

        if (isChangeOverdraftSettings()) {
            uut.setUseGlobalOverdraft(isUseGlobalOverdraft());
            // With the global overdraft chosen, 0.0 is stored as the individual overdraft and the
            // individual field is ignored.
            if (isUseGlobalOverdraft()) {
                uut.setOverdraft(0.0);
            } else {
                uut.setOverdraft(getIndividualOverdraft());
            }
        }

        if (isChangeAccountSelection()) {
            PrintAccountSelectionMode pasm = new PrintAccountSelectionMode();
            pasm.setMode(getPrintAccountSelectionMode());
            pasm.setChargePersonal(isPopupPersonalAccount());
            pasm.setSelectFromList(isPopupAccountsFromList());
            pasm.setSelectByPin(isPopupAccountsWithPin());
            pasm.setPrintAsUser(isPopupOtherUsers());

            // The same lookups run again here, even though formSubmit already checked them,
            // because the resolved IDs are needed for the template.
            if (getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.getAutoSharedAccount(getAccountManager(),
                        getAutoSharedAccountName());
                if (r.sharedAccountId < 0) {
                    addErrorMessage(r.errorMessage);
                    return false;
                }
                pasm.setAutoSharedAccountId(r.sharedAccountId);
            }
            if ((getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP || getPrintAccountSelectionMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)
                    && StringUtils.isNotBlank(getDefaultSharedAccountName())) {
                AccountSelectionMode.SharedAccountLookupResponse r = AccountSelectionMode.lookupSharedAccount(getAccountManager(),
                        getDefaultSharedAccountName());
                if (r.sharedAccountId < 0) {
                    addErrorMessage(r.errorMessage);
                    return false;
                }
                pasm.setDefaultSharedAccountId(r.sharedAccountId);
            }

            // Only the exact value SHARED selects shared charging, and any other value selects
            // personal charging.
            if (getPopupSelectAccountChargeAction().equals("SHARED")) {
                pasm.setAccountChargeAction(PersonalOrSharedEnum.SHARED);
            } else {
                pasm.setAccountChargeAction(PersonalOrSharedEnum.PERSONAL);
            }

            uut.setPrintAccountSelectionMode(pasm);
        }

        if (isChangeAdvancedSettings()) {
            uut.setOverridePrinterSettings(isPrinterOverrideEnabled());
            uut.setDontHoldJobsInReleaseStation(isDontHoldJobsInReleaseStation());
            uut.setDontApplyPrinterFilters(isDontApplyPrinterFilters());
            uut.setApplyCostAdjustmentRate(isApplyCostAdjustmentRate());
            uut.setCostAdjustmentRate(getCostAdjustmentRate());
            uut.setDontArchive(isDontArchive());
            uut.setDontArchiveScan(isDontArchiveScan());
            uut.setAutoReleaseJobs(isAutoReleaseJobs());            
            uut.setChangeReleaseForOthers(isChangeReleaseForOthers());
            uut.setDontCachePasswords(isDontCachePasswords());

            // Each name list is split on commas with the surrounding whitespace removed, blank
            // items are skipped, and every name must exist; the first unknown name aborts the
            // whole operation. Example: "alice , bob" becomes "alice, bob", and an empty field
            // becomes "".
            if (isChangeReleaseForOthers()) {
                String releaseForOtherUserNames = "";
                String releaseForOtherGroupNames = "";

                ArrayList<String> users = Lists.newArrayList();
                for (String un : getReleaseForOtherUserNames().split("\\s*,\\s*")) {
                    if (!StringUtils.isBlank(un)) {
                        // User names are normalised before the existence check and are stored in
                        // that form; group names below are checked and stored as typed.
                        un = UserUtils.normaliseUsername(un);
                        if (!getUserManager().userExists(un)) {
                            setUpErrorStatus(format("release-for-other-username-doesnt-exist", un), taskStatus);
                            return false;
                        }
                        users.add(un);
                    }
                }
                releaseForOtherUserNames = Joiner.on(", ").join(users);

                ArrayList<String> groups = Lists.newArrayList();
                for (String gn : getReleaseForOtherGroupNames().split("\\s*,\\s*")) {
                    if (!StringUtils.isBlank(gn)) {
                        if (getGroupManager().getGroup(gn) == null) {
                            setUpErrorStatus(format("release-for-other-group-doesnt-exist", gn), taskStatus);
                            return false;
                        }
                        groups.add(gn);
                    }
                }
                releaseForOtherGroupNames = Joiner.on(", ").join(groups);
                uut.setReleaseForOtherUserNames(releaseForOtherUserNames);
                uut.setReleaseForOtherGroupNames(releaseForOtherGroupNames);
            }

            // This is inside the advanced section, so the unauthenticated choice applies only when
            // advanced settings change. Only the unauthenticated key sets the flag to true.
            if (getUnauthenticated() != null) {
                uut.setIsUnauthenticated(getUnauthenticated().equals(KEY_UNAUTHENTICATED));
            }
        }

        if (isEnableDisablePrinting()) {
            uut.setDisablePrintingUntil(getDisablePrintingUntil());
        }
        // When replace-if-blank is unticked, the template flag keeps its default value.
        if (isGeneratePrimaryCardNumbers()) {
            if (isReplacePrimaryCardNumbersIfBlank()) {
                uut.setReplaceCardNumberOnlyIfBlank(true);
            }
            uut.setGenerateCardNumberLength(getCardIdAutoGenerateLength());
        }
        if (isGenerateSecondaryCardNumbers()) {
            if (isReplaceSecondaryCardNumbersIfBlank()) {
                uut.setReplaceCardNumber2OnlyIfBlank(true);
            }
            uut.setGenerateCardNumber2Length(getSecondaryCardIdAutoGenerateLength());
        }

        // The reset flag is always copied, ticked or not, unlike the optional sections above.
        uut.setResetCounts(isResetCounts());

        // A null credit account type falls back to the user's own account.
        final AccountTypeEnum balanceAcctType = getCreditAccountType() == null ? AccountTypeEnum.USER
                : getCreditAccountType();

        final GroupMemberFilter filter = getFilter();

        // For a group, the filter selects the members while the task runs; for a list, the names
        // are resolved in the task, and this page passes null for the name list or the filter as
        // appropriate.
        if (getSourceSelector() == UserSourceOption.GROUP) {
            getBackgroundTaskManager().addSingleRunTask(taskStatus, new Runnable() {
                @Override
                public void run() {
                    getGroupMemberFunctions().bulkOperations(taskStatus, filter, balanceAcctType, currentUser, null,
                            adjustment, setBalance, maxAccumAmount, isApplyInitialSettings,
                            AccountTransactionType.ADJUST, comment, uut, revokeTokens);
                }
            });
            return true;
        } else if (getSourceSelector() == UserSourceOption.USERLIST) {
            final String userList = getListOfUsers();
            if (StringUtils.isBlank(userList)) {
                setUpErrorStatus(getMessage("user-list-empty"), taskStatus);
                return false;
            }
            final String actorUsername = getPaperCutVisit().getUserName();
            getBackgroundTaskManager().addSingleRunTask(taskStatus, new Runnable() {
                @Override
                public void run() {
                    performBulkUserListOperation(taskStatus, userList, actorUsername, balanceAcctType, currentUser,
                            adjustment, setBalance, maxAccumAmount, isApplyInitialSettings, comment, uut, revokeTokens);
                }
            });
        }
        
        return true;
    }

    /**
     * Background body for the user-list source. It resolves the names, and then either runs the
     * bulk operation on the resolved usernames or, if any entry is invalid, runs nothing and
     * reports the invalid entries joined by ", ".
     */
    private void performBulkUserListOperation(final TaskStatus taskStatus, final String userList,
            final String actorUsername, final AccountTypeEnum balanceAcctType, final String currentUser,
            final Double adjustment, final boolean setBalance, final Double maxAccumAmount,
            final boolean isApplyInitialSettings, final String comment, final UserUpdateTemplate uut,
            final boolean revokeTokens) {
        Pair<Set<String>, Set<String>> r = createUserList(userList, actorUsername);
        Set<String> validUsers = r.get0();
        Set<String> invalidUsers = r.get1();
        if (invalidUsers.isEmpty()) {
            getGroupMemberFunctions().bulkOperations(taskStatus, null, balanceAcctType, currentUser,
                    new ArrayList<String>(validUsers), adjustment, setBalance, maxAccumAmount, isApplyInitialSettings,
                    AccountTransactionType.ADJUST, comment, uut, revokeTokens);
        } else {
            taskStatus.appendStatusMessage(format("invalid-users", StringUtils.join(invalidUsers, ", ")));
            taskStatus.setComplete(true);
            getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
        }
    }

    /**
     * Puts an error both on the page and in a completed task status held by the background task
     * manager, so the popup shows it in place of a running task.
     */
    private void setUpErrorStatus(String errorMessage, final TaskStatus taskStatus) {
        addErrorMessage(errorMessage);
        taskStatus.appendStatusMessage(getMessage("operation-not-started"));
        taskStatus.appendStatusMessage(errorMessage);
        taskStatus.setComplete(true);
        getBackgroundTaskManager().addTaskStatusToHolder(taskStatus);
    }

    /**
     * Resolves each comma-separated entry within one transaction. An entry is looked up first as a
     * username; if that fails, it is looked up as a full name, which counts only when exactly one
     * user has it. Valid entries are stored as resolved usernames, while invalid ones stay exactly
     * as typed. Because the results are sets, duplicates collapse. Example: "jdoe, Jane Doe",
     * where both point to the same user, yields {jdoe}; a full name shared by two users is
     * invalid.
     */
    private Pair<Set<String>, Set<String>> createUserList(final String listOfUsers, final String actorUsername) {
        final Set<String> validUsers = Sets.newHashSet();
        final Set<String> invalidUsers = Sets.newHashSet();

        getTransactionHelper().runInTransaction(new Runnable() {
            @Override
            public void run() {
                for (String userName : Splitter.on(',').trimResults().omitEmptyStrings().split(listOfUsers)) {
                    User u = getUserManager().getUser(userName);
                    if (u == null) {
                        List<User> ul = getUserManager().getUsersWithFullName(userName);
                        // Zero matches or several matches both leave u null, so the entry is
                        // treated as invalid.
                        if (ul.size() == 1) {
                            u = ul.getFirst();
                        }
                    }

                    if (u == null) {
                        invalidUsers.add(userName);
                    } else {
                        // The write-access check and the stored value both use the username of
                        // the resolved user, not the entry as typed.
                        if (getAuthenticationManager().userHasWriteAccessToUser(actorUsername, u.getUserName())) {
                            validUsers.add(u.getUserName());
                        } else {
                        	// A user that cannot be written to is reported as invalid in the same
                        	// way as an unknown one, so the task refuses to run.
                        	logger.debug("Do not have write access to user: {}.", userName);
                            invalidUsers.add(userName);
                        }
                    }
                }
            }
        });
        return Pair.from(validUsers, invalidUsers);
    }

    /**
     * Reads the config flag for card ID auto-generation notices.
     */
    public boolean isCardIDNotificationOptionEnabled() {
        return getConfigManager().getBoolean("notify.card-id-auto-generate.enable");
    }

    /**
     * Opens the notification options page.
     */
    public void optionsNotifications(IRequestCycle cycle) {
        ((OptionsNotify) (cycle.getPage("OptionsNotify"))).activate();
    }

    /**
     * Builds the member filter from the ticked filter sections. Any section left unticked adds no
     * constraint.
     */
    private GroupMemberFilter getFilter() {
        GroupMemberFilter f = new GroupMemberFilter();

        // The all-users group is not set as a group constraint, so the filter is not tied to group
        // membership.
        if (!getGroupSelector().isAllUsersGroup()) {
            f.setGroup(getGroupSelector());
        }

        if (isDoBalanceSelector()) {
            // equal-to sets neither direction, which leaves the less-than flag at its default.
            if (getBalanceSelectorDirection().equals(KEY_LESS)) {
                f.setBalanceLessThan(true);
            } else if (getBalanceSelectorDirection().equals(KEY_MORE)) {
                f.setBalanceLessThan(false);
            }
            f.setBalance(getBalanceSelector());
            // The balance account type falls back to the user account when none is chosen.
            f.setBalanceAccountType(getFilterAccountType() == null ? AccountTypeEnum.USER : getFilterAccountType());
        }
        if (isDoRestrictionSelector()) {
            // Any value other than the restricted key filters for unrestricted users.
            f.setRestricted(getRestrictionSelector().equals(KEY_RESTRICTED));
        }
        if (isDoDepartmentSelector()) {
            f.setDepartment(getDepartmentSelector());
        }
        if (isDoOfficeSelector()) {
            f.setOffice(getOfficeSelector());
        }
        if (isDoLastUserActivitySelector()) {
            // AFTER sets a minimum date, BEFORE a maximum date, and NEVER asks for users with no
            // activity. Any other value adds nothing.
            if (getFilterLastUserActivity() == LastUserActivityEnum.AFTER) {
                f.setMinActivityDate(getFilterLastUserActivityDate());
            } else if (getFilterLastUserActivity() == LastUserActivityEnum.BEFORE) {
                f.setMaxActivityDate(getFilterLastUserActivityDate());
            } else if (getFilterLastUserActivity() == LastUserActivityEnum.NEVER) {
                f.setHasActivity(false);
            }
        }
        return f;

    }

    private String getSelectedGroupName() {
        // It is used by the access check even when the list source is chosen.
        return getGroupSelector().getGroupName();
    }

    /**
     * A new model is created on each call and is not cached.
     */
    public IPropertySelectionModel getDisableUntilSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getUnauthenticatedModel() {
        // These option keys are compared in performBulkOperation.
        return new TapestryMessageSelectionModel(new String[] {

        KEY_AUTHENTICATED, KEY_UNAUTHENTICATED }, getMessages());
    }

    public IPropertySelectionModel getAccountTypeModel() {
        return getAccountManager().getAccountTypeSelectionModel(false, getLocale());
    }

    /**
     * Options come from UserSourceOption, labelled with message keys prefixed by
     * "UserSourceOption".
     */
    public IPropertySelectionModel getUserSourceOptionModel() {
        return new EnumPropertySelectionModel(UserSourceOption.getEnumList(), getMessages(), "UserSourceOption");
    }

    public boolean isMultipleAccountsEnabled() {
        return getAccountManager().isMultiplePersonalAccountsEnabled();
    }

    /**
     * Check the selected operation on the form before popping up the status
     * page.
     */
    public String getTaskOnClickJS() {
        // The script checks the form on the client, asks for confirmation with a message that
        // depends on the source, and only then opens the status popup for the current task ID.
        // Returning false stops the submit. The messages are placed inside single-quoted
        // JavaScript strings, and the called functions must exist on the rendered page.
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = ((LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus"));

        String js = "if (!isAnythingSelected()) { alert('" + getMessage("nothing-selected")
                + "'); return false; } if (displayApplyInitialSettingsErrorMessage()) { alert('"
                + getMessage("not-allowed-operation")
                + "'); return false; } if (displayDeleteUsersErrorMessage()) { alert('"
                + getMessage("delete-users-sole-selection-error")
                + "'); return false; } if (isGroupSelected()) { if (confirm('" + getMessage("are-you-sure-group")
                + "')) { " + page.getPopupJavaScriptForPage(getTaskID())
                + " return true; } else { return false; } } else { if (confirm('" + getMessage("are-you-sure-list")
                + "')) { " + page.getPopupJavaScriptForPage(getTaskID()) + " return true; } else { return false; } } ";
        return js;
    }

    /**
     * Localized enum with the two sources of users; performDeleteOperation and
     * performBulkOperation compare against these constants by reference.
     */
    static class UserSourceOption extends LocalizedEnum {
        public static final UserSourceOption GROUP = new UserSourceOption("GROUP");
        public static final UserSourceOption USERLIST = new UserSourceOption("USERLIST");

        private static final long serialVersionUID = -5219646634871241696L;

        protected UserSourceOption(String name) {
            super(name);
        }

        public static UserSourceOption getEnum(String name) {
            // The lookup by name goes through the base class and is cast back to this type.
            return (UserSourceOption) getEnum(UserSourceOption.class, name);
        }

        public static List<UserSourceOption> getEnumList() {
            return getEnumList(UserSourceOption.class);
        }
    }

}
