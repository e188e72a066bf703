/*
 * Shows the list of users with their accounts for administrators, filtered by abstract page
 * properties that the framework implements. loadFilter turns the filter properties, the quick-find
 * text and the admin's group limits into a UserListFilter. The inner table model passes that
 * filter to UserManager, once for the row count and once for each page of rows. pageBeginRender
 * builds the group and last-activity dropdown models once, then adds setup warnings on real
 * renders. Quick find opens UserDetails on an exact match; otherwise its text stays behind as a
 * name filter for the list.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.LastUserActivityEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.components.FilterPanel;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Kept abstract so the framework can supply the property and service accessors declared below.
 */
public abstract class UserList extends BasePaperCutPage implements PageRenderListener {

    protected static final Logger logger = LoggerFactory.getLogger(UserList.class);

    public static final String PAGE_NAME = "UserList";

    /**
     * Built by the overridable factory during field initialization, so an override runs before any
     * subclass fields are set and must not depend on them.
     */
    private final IBasicTableModel _tableModel = createNewTableModel();

    /**
     * Set by Spring through the setter at the end of the class and read in pageBeginRender, so it
     * must be injected before the page renders.
     */
    private UserSourceTypeConfig userSourceTypeConfig;

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessUsersSection);
    }

    public abstract String getFilterGroup();

    public abstract void setFilterGroup(String group);

    public abstract Boolean getFilterAccountRestrictionStatus();

    public abstract void setFilterAccountRestrictionStatus(Boolean restrictionStatus);

    public abstract Double getFilterMinBalance();

    public abstract void setFilterMinBalance(Double minBalance);

    public abstract Double getFilterMaxBalance();

    public abstract void setFilterMaxBalance(Double maxBalance);

    public abstract String getFilterOffice();

    public abstract String getFilterDepartment();

    public abstract String getFilterNotes();

    public abstract void setFilterOffice(String office);

    public abstract void setFilterDepartment(String department);

    public abstract void setFilterNotes(String notes);

    public abstract LastUserActivityEnum getFilterLastUserActivity();

    public abstract void setFilterLastUserActivity(LastUserActivityEnum lastActivity);

    public abstract Date getFilterLastUserActivityDate();

    public abstract void setFilterLastUserActivityDate(Date filterLastUserActivityDate);

    public abstract Boolean getFilterPrintingDisabledStatus();

    public abstract void setFilterPrintingDisabledStatus(Boolean printingDisabledStatus);

    public abstract Boolean getFilterShowUsersWithNoGroupEnabled();

    public abstract void setFilterShowUsersWithNoGroupEnabled(Boolean filterShowUsersWithNoGroupEnabled);

    public abstract void setFilterShowUsersWithNoCardNumber(Boolean filterShowUsersWithNoCardNumber);

    public abstract Boolean getFilterShowUsersWithNoCardNumber();

    public abstract IPropertySelectionModel getGroupListModel();

    public abstract void setGroupListModel(IPropertySelectionModel model);

    public abstract IPropertySelectionModel getLastUserActivityModel();

    public abstract void setLastUserActivityModel(IPropertySelectionModel model);

    /* @inject */
    public abstract AccountManager getAccountManager();

    /* @inject */
    public abstract GroupManager getGroupManager();

    /* @inject */
    public abstract UsageLogManager getUsageLogManager();

    /* @inject */
    public abstract UserManager getUserManager();

    @Override
    public void pageBeginRender(PageEvent event) {
        // The models are stored as page properties, so each is built only while it is still null
        // rather than on every render.
        if (getGroupListModel() == null) {
            // prepare group list
            Collection<Group> groupList = getGroupManager().getAllGroups();

            final Set<String> accessGroupList = getPaperCutVisit().getAdminLimitUserAccessToGroups();
            // An empty set means the admin may see every group, so no restriction is applied.
            if (!accessGroupList.isEmpty()) {
                //Restrict the group list to the ones the admin is allowed to view
                logger.debug("Restricting group list to: {}", accessGroupList);
                // The all-users group is kept even under a restriction because it supplies the
                // blank "any group" choice.
                groupList = Collections2.filter(groupList, group -> group.isAllUsersGroup() || accessGroupList.contains(group.getGroupName()));
            }

            // Collections2.filter returns a filtered view, so size() here counts only the groups
            // that pass the restriction and matches the loop below.
            String[] groups = new String[groupList.size()];

            int i = 0;
            for (Group group : groupList) {
                if (group.isAllUsersGroup()) {
                    // The all-users group becomes the empty string, which isFilterApplied and
                    // loadFilter treat as no group filter; for example [All Users, Staff] becomes
                    // ["", "Staff"].
                    groups[i++] = "";
                } else {
                    // Dropdown values are localized display names; loadFilter maps the chosen one
                    // back with Group.getInternalName.
                    groups[i++] = group.getDisplayName(getLocale());
                }
            }

            IPropertySelectionModel model = new StringPropertySelectionModel(groups);
            setGroupListModel(model);
        }

        if (getLastUserActivityModel() == null) {
            List<LastUserActivityEnum> enumList = Lists.newArrayList();
            // The leading null entry is the blank "no activity filter" option in the dropdown.
            enumList.add(null);
            enumList.addAll(LastUserActivityEnum.getEnumList());
            setLastUserActivityModel(new EnumPropertySelectionModel(enumList, getMessages(), "LastUserActivityEnum"));
        }

        // Warnings are added only on a real render, not while a form submission is being rewound.
        if (!event.getRequestCycle().isRewinding()) {
            // Warns when the configured user source type is NONE.
            if (userSourceTypeConfig.get().equals(OptionsUserSourceType.NONE)) {
                addWarningMessage(OptionsUserSourceType.getWarnMessageForNoUserSource());
            }

            // Also warns while the account-selection setup flag in the config is still true.
            if (getConfigManager().getBoolean("setup.account-selection.show-setup-msg")) {
                addWarningMessage(getMessage("account-selection-not-setup"));
            }
        }
    }

    public boolean isPrintingReportVisible() {
        // The printing report needs both the print module and report access.
        return getPaperCutGlobal().hasPrintModule() && canAccessReports();
    }

    public boolean isFilterGroupOptionDisabled() {
        // The group dropdown is disabled while "users with no group" is ticked, because loadFilter
        // ignores the group in that case; null counts as unticked.
        return getFilterShowUsersWithNoGroupEnabled() != null && getFilterShowUsersWithNoGroupEnabled();
    }

    public boolean isFilterUsersWithNoGroupVisible() {
        //check that the group list hasn't been limited (i.e. it is visible to all)
        Set<String> adminLimitUserAccessToGroups = getPaperCutVisit().getAdminLimitUserAccessToGroups();
        // A null or non-empty access set means the admin is limited to some groups, so the "no
        // group" option is hidden.
        return (adminLimitUserAccessToGroups != null && adminLimitUserAccessToGroups.isEmpty());
    }

    /**
     * True when any filter would narrow the list; the quick-find text and the activity date on its
     * own are not checked, only the activity type is.
     */
    public boolean isFilterApplied() {
        if (StringUtils.isNotBlank(getFilterGroup())) {
            return true;
        }
        if (getFilterMaxBalance() != null || getFilterMinBalance() != null) {
            return true;
        }
        if (getFilterAccountRestrictionStatus() != null) {
            return true;
        }

        if (StringUtils.isNotBlank(getFilterDepartment())) {
            return true;
        }

        if (StringUtils.isNotBlank(getFilterOffice())) {
            return true;
        }

        if (StringUtils.isNotBlank(getFilterNotes())) {
            return true;
        }

        if (getFilterLastUserActivity() != null) {
            return true;
        }

        if (getFilterPrintingDisabledStatus() != null) {
            return true;
        }

        if (getFilterShowUsersWithNoGroupEnabled() != null && getFilterShowUsersWithNoGroupEnabled()) {
            return true;
        }

        // The two checkbox filters count only when explicitly TRUE; FALSE and null both mean off.
        return getFilterShowUsersWithNoCardNumber() != null && getFilterShowUsersWithNoCardNumber();
    }

    /**
     * Resets every filter property to null; the quick-find text is left as it is.
     */
    public void clearFilters(IRequestCycle cycle) {
        setFilterGroup(null);
        setFilterAccountRestrictionStatus(null);
        setFilterShowUsersWithNoGroupEnabled(null);
        setFilterPrintingDisabledStatus(null);
        setFilterMinBalance(null);
        setFilterMaxBalance(null);
        setFilterDepartment(null);
        setFilterOffice(null);
        setFilterNotes(null);
        setFilterLastUserActivity(null);
        setFilterLastUserActivityDate(null);
        setFilterShowUsersWithNoCardNumber(null);
    }

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    public abstract String getQuickFindUserName();

    public abstract void setQuickFindUserName(String userName);

    /**
     * Column spec for the table: the base columns always appear, and the page and job totals are
     * added only with the print module, giving 5 or 7 columns.
     */
    public String getTableCols() {
        StringBuilder sb = new StringBuilder();
        sb.append("!icon, userName, fullName, balance, restricted");

        if (getPaperCutGlobal().hasPrintModule()) {
            sb.append(",totalPages, totalJobs");
        }

        return sb.toString();
    }

    /**
     * Tries an exact user name first, then a card number, then a secondary user name when that
     * option is enabled in the config.
     */
    public void doQuickFind(IRequestCycle cycle) {
        String userName = getQuickFindUserName();

        if (StringUtils.isNotBlank(userName)) {
            User u = getUserManager().getUser(userName);
            if (u == null) {
                u = getUserManager().getUserByCardNumber(userName);
                if (u == null && getConfigManager().getBoolean("secondary-user-name.enabled")) {
                    // see if there is a user with this secondary name
                    u = getUserManager().getUserBySecondaryUserName(userName);
                }
            }

            // if we found the user redirect to the user details page
            // for the user
            if (u != null) {
                // A match opens the user's details page, and the quick-find text is cleared so the
                // list is not left filtered by it.
                UserDetails userDetails = (UserDetails) cycle.getPage("UserDetails");
                userDetails.editUser(u.getId());
                setQuickFindUserName("");
                return;
            }
        }

        // fall back to a filter on the quickfind
        logger.debug("Performing quick filter for: {}", getQuickFindUserName());
    }

    /**
     * Picks the row icon: disabled printing wins when the print module is present; otherwise
     * unrestricted, then restricted with a positive balance, else no credit (for example
     * restricted with balance 0.00).
     */
    public IAsset getAccountIconAsset(Object[] row) {
        //row[0]: user, row[1]: restricted, row[4]: balance
        User u = (User) row[0];
        // row[1] and row[4] are unboxed here, so they must not be null.
        boolean restricted = (Boolean) row[1];
        double balance = (Double) row[4];

        if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
            return getAsset("userDisabled");
        }

        if (!restricted) {
            return getAsset("accountUnrestricted");
        } else if (balance > 0) {
            return getAsset("accountRestricted");
        } else {
            return getAsset("accountNoCredit");
        }
    }

    /**
     * Builds the tooltip with the same precedence as getAccountIconAsset; a disabled user who is
     * also restricted gets both parts, joined by ", ".
     */
    public String getRestrictedTitle( Object[] row) {
        //row[0]: user, row[1]: restricted, row[4]: balance
        User u = (User) row[0];
        boolean restricted = (Boolean) row[1];
        double balance = (Double) row[4];

        if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
            StringBuilder message = new StringBuilder();

            if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
                // A null end date means printing is disabled with no end, so a different message
                // is used.
                if (u.getDisabledPrintingUntil() == null) {
                    message.append(getMessages().getMessage("disabled-printing-indefinitely"));
                } else {
                    message.append(getMessages().format("disabled-printing-until", formatDateTime(u.getDisabledPrintingUntil())));
                }
            }

            if (restricted) {
                message.append(", ");
                message.append(getMessages().getMessage(balance > 0 ? "restricted" : "no-credit"));
            }

            return StringUtils.removeEnd(message.toString(), ", ");
        } else if (!restricted) {
            return getMessages().getMessage("unrestricted");
        } else if (balance > 0) {
            return getMessages().getMessage("restricted");
        } else {
            return getMessages().getMessage("no-credit");
        }
    }

    public DataParams getUserReportDataParams() {
        // The report copies the table's current sort and the same filter as the list, so it covers
        // the rows the admin is looking at.
        Table table = (Table) getComponent("table");

        final DataParams dataParams = new DataParams();

        // restore table sort parameters
        dataParams.getSortParams(table);

        // get filter params
        dataParams.setParam("filter", loadFilter());
        return dataParams;
    }

    public DataParams getLast30DaysParams() {
        // Runs from midnight 30 days ago to the last second of today, 31 calendar days in all.
        Date from = DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -30));
        Date to = DateTimeUtils.getLastSecondOfDay(new Date());
        return new DataParams(from, to);
    }

    public void actionBulkUser(IRequestCycle cycle) {
        GroupMemberOperations page;
        // Opens the bulk group-member operations page.
        page = (GroupMemberOperations) (cycle.getPage("GroupMemberOperations"));
        page.showPage();
    }

    /**
     * Opens this page filtered to one group, with the filter panel shown.
     */
    public void showGroupMembers(String groupName) {
        // clear filters in case they conflict with, for example, we provide a group filter
        clearFilters(getRequestCycle());

        // A group-limited admin gets no group filter for a group outside the limit; loadFilter
        // then still narrows the list to the allowed groups.
        if (!getPaperCutVisit().getAdminLimitUserAccessToGroups().isEmpty()
                && !getPaperCutVisit().getAdminLimitUserAccessToGroups().contains(groupName)) {
            //Ignore the filter as the user doesn't have access to the group
            setFilterGroup(null);
        } else {
            setFilterGroup(groupName);
        }


        FilterPanel fp = (FilterPanel) getComponent("filter");
        // Shows the filter panel so the applied group filter is visible.
        fp.setHidden(false);

        //show this page
        getRequestCycle().activate(this);
    }

    /**
     * Inner class that uses the page's UserManager and loadFilter, so every query reflects the
     * page's current filter state.
     */
    class UserListTableModel implements IBasicTableModel {

        /**
         * Cached row count; -1 means it must be fetched again.
         */
        private int _userCount = -1;

        @Override
        public int getRowCount() {
            // The count is fetched once and then reused until the next page fetch clears it.
            if (_userCount < 0) {
                _userCount = getUserManager().countUsersWithAccount(loadFilter());
            }
            return _userCount;
        }

        //row[0]: user, row[1]: restricted, row[4]: balance
        @Override
        public Iterator<Object[]> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder)
        {
            // With no sort column, null is passed and the order is left to UserManager.
            final String sortColumn = (objSortColumn == null) ? null : objSortColumn.getColumnName();
            // Clears the cached count on every page fetch, so the next getRowCount re-queries with
            // the filter then in force.
            _userCount = -1;
            final List<Object[]> r = getUserManager().getUsersWithAccountInfo(loadFilter(), nFirst, nPageSize, sortColumn, bSortOrder, true);
            return r.iterator();
        }
    }

    protected IBasicTableModel createNewTableModel() {
        return new UserListTableModel();
    }

    /**
     * Builds a new filter from the page state on each call; nothing is cached between calls.
     */
    protected UserListFilter loadFilter() {
        UserListFilter filter = new UserListFilter();

        String filterGroup = Group.getInternalName(getFilterGroup(), getLocale());

        // Mode 1 matches user names starting with the text; any other mode matches the text
        // anywhere in a wider set of name fields, so "ann" becomes "ann%" or "%ann%" after
        // escaping.
        if (StringUtils.isNotBlank(getQuickFindUserName())) {
            int quickSearchMode = getConfigManager().getInteger("user-list.quick-find-mode");
            if (quickSearchMode == 1) {
                filter.setLikeName(UserListFilter.escapeLikeWildcards(getQuickFindUserName()) + "%");
                filter.setLikeNameSearchesUserNameOnly(true);
            } else {
                filter.setLikeName("%" + UserListFilter.escapeLikeWildcards(getQuickFindUserName()) + "%");
                filter.setLikeNameSearchesUserNameOnly(false);
            }
        }

        // Precedence: "no group only" overrides any selected group; next, a blank group under an
        // admin limit means all the allowed groups; otherwise the selected group is used, and
        // blank means all groups.
        if (getFilterShowUsersWithNoGroupEnabled() != null && getFilterShowUsersWithNoGroupEnabled()) {
            //show users with no group only
            filter.setUsersWithNoGroupOnly(getFilterShowUsersWithNoGroupEnabled());
            filter.setGroupName(null);
        } else if (StringUtils.isBlank(filterGroup) && !getPaperCutVisit().getAdminLimitUserAccessToGroups().isEmpty()) {
            //Restrict by users allocated groups
            filter.setGroupNames(getPaperCutVisit().getAdminLimitUserAccessToGroups());
        } else {
            // filter by the selected group (blank means all groups)
            filter.setGroupName(filterGroup);
        }

        filter.setAccountRestrictionStatus(getFilterAccountRestrictionStatus());
        filter.setDisabledPrinting(getFilterPrintingDisabledStatus());

        // When both bounds are given they are put in order, so min 50 and max 10 become min 10 and
        // max 50; a single bound is passed through as it is.
        if (getFilterMinBalance() != null && getFilterMaxBalance() != null) {
            Double maxValue = Math.max(getFilterMinBalance(), getFilterMaxBalance());
            Double minValue = Math.min(getFilterMinBalance(), getFilterMaxBalance());

            filter.setMaxBalance(maxValue);
            filter.setMinBalance(minValue);
        } else {
            filter.setMinBalance(getFilterMinBalance());
            filter.setMaxBalance(getFilterMaxBalance());
        }

        filter.setDepartmentName(getFilterDepartment());
        filter.setOfficeName(getFilterOffice());
        filter.setLikeNotes(getFilterNotes());

        // AFTER sets a lower bound on the activity date and BEFORE an upper bound, using the
        // chosen date even if it is null; NEVER asks for users with no activity; any other value
        // adds nothing.
        if (getFilterLastUserActivity() != null) {
            if (getFilterLastUserActivity() == LastUserActivityEnum.AFTER) {
                filter.setMinActivityDate(getFilterLastUserActivityDate());
            } else if (getFilterLastUserActivity() == LastUserActivityEnum.BEFORE) {
                filter.setMaxActivityDate(getFilterLastUserActivityDate());
            } else if (getFilterLastUserActivity() == LastUserActivityEnum.NEVER) {
                filter.setHasActivity(false);
            }
        }

        // Set only when ticked, so FALSE and null leave this part of the filter unset.
        if (getFilterShowUsersWithNoCardNumber() != null && getFilterShowUsersWithNoCardNumber()) {
            filter.setUsersWithNoCardNumber(getFilterShowUsersWithNoCardNumber());
        }

        return filter;
    }

    public IPropertySelectionModel getYesNoEitherModel() {
        // select the possible values
        Boolean[] values = new Boolean[]{
                null, Boolean.TRUE, Boolean.FALSE
        };

        // get the labels for the possible (boolean) values
        final Locale locale = getPage().getLocale();
        String[] labels = new String[]{
                "", Messages.getString(Messages.class, locale, "yes"),
                Messages.getString(Messages.class, locale, "no")
        };

        // Values and labels are paired by position, so both arrays must stay in the same order.
        return new ValueAndLabelSelectionModel(values, labels);
    }

    /**
     * Spring supplies the user source configuration read by pageBeginRender.
     */
    @Autowired
    public void setUserSourceTypeConfig(final UserSourceTypeConfig userSourceTypeConfig) {
        this.userSourceTypeConfig = userSourceTypeConfig;
    }
}
