/*
 * Backs the group listing page: a paged, sortable table of groups, plus navigation to group
 * details, the add/remove page and bulk member operations. The inner table model takes its row
 * count and page rows from the group manager, filtered by the current quick-find text. It caches
 * the count in a field that both pageBeginRender and getCurrentPageRows reset to -1, so the next
 * getRowCount queries again. Quick find either jumps straight to a group found by that name or
 * leaves the text in place to act as the table filter.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class GroupList extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(GroupList.class);
    public static final String PAGE_NAME = "GroupList";

    /**
     * One model instance lives as long as the page object, which is why pageBeginRender casts it
     * back to GroupListTableModel to reset its cached count.
     */
    private final IBasicTableModel _tableModel = new GroupListTableModel();
    private UserSourceTypeConfig userSourceTypeConfig;

    @Override
    public AccessRightList getPageAccessRights() {
        // Only users holding the groups-section access right may open this page.
        return new AccessRightList(AccessRight.CanAccessGroupsSection);
    }

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    public abstract GroupManager getGroupManager();

    public abstract UsageLogManager getUsageLogManager();

    public abstract String getQuickFindGroupName();

    public abstract void setQuickFindGroupName(String quickFindGroupName);

    public boolean isPrintingReportVisible() {
        return getPaperCutGlobal().hasPrintModule() && canAccessReports();
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // Each render starts with a fresh count for the current quick-find text.
        ((GroupListTableModel) _tableModel)._groupCount = -1;
        // Skipped while rewinding a form submission, so the warning is only added on the rendering
        // pass.
        if (!event.getRequestCycle().isRewinding()) {
            // Show warning if users source is not defined
            if (userSourceTypeConfig.get().equals(OptionsUserSourceType.NONE)) {
                addWarningMessage(OptionsUserSourceType.getWarnMessageForNoUserSource());
            }
        }
    }

    /** Used when a group is selected. */
    public void selectGroup(IRequestCycle cycle) {
        // The first service parameter must be the group id as a Long; any other type makes this
        // cast throw ClassCastException.
        Long id = (Long) cycle.getServiceParameters()[0];
        logger.debug("Selected group: {}", id);

        GroupDetails page = (GroupDetails) cycle.getPage("GroupDetails");
        page.editGroup(id);
    }

    /**
     * Selects groups. Prepares a page for adding or removing paper cut groups.
     */
    public void selectGroups(IRequestCycle cycle) {
        GroupAddRemove page = (GroupAddRemove) cycle.getPage("GroupAddRemove");
        page.selectGroups();
    }

    public void actionOtherBulk(IRequestCycle cycle) {
        GroupMemberOperations page = this.getGroupMemberOpPage(cycle);
        page.showPage();
    }

    public DataParams getGroupPrintSummaryDataParams() {
        // Spans the last 30 days through today: from is 30 days back with its time truncated, and
        // to is the last second of the current day.
        Date from = DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -30));
        Date to = DateTimeUtils.getLastSecondOfDay(new Date());

        return new DataParams(from, to);
    }

    private GroupMemberOperations getGroupMemberOpPage(IRequestCycle cycle) {
        return (GroupMemberOperations) cycle.getPage("GroupMemberOperations");
    }

    public void doQuickFind(IRequestCycle cycle) {
        final String groupName = getQuickFindGroupName();

        // An empty name skips the lookup. When a group is found, the page switches to its details
        // and the field is cleared; otherwise the text stays set and the table model uses it as
        // the filter for countGroups and findGroups.
        if (!StringUtils.isEmpty(groupName)) {
            Group g = getGroupManager().getGroup(groupName);

            if (g != null) {
                GroupDetails groupDetails = (GroupDetails) cycle.getPage("GroupDetails");
                groupDetails.editGroup(g.getId());
                // reset field for next time
                setQuickFindGroupName("");
                return;
            }
        }

        logger.debug("Performing quick filter for: {}", getQuickFindGroupName());
    }

    /**
     * Takes the value of the schedulePeriod enum and formats it in a custom made readable string.
     *
     * @param group
     *            The current "loop context" instance of Group
     * @return The formatted label from the message properties
     */
    public String getSchedulePeriodText(Group group) {
        SchedulePeriodEnum s = group.getSchedulePeriod();

        // Custom periods pass the next custom date as a message argument, or the 'none' message
        // when no date is set; other periods use their message text as is.
        if (s.equals(SchedulePeriodEnum.CUSTOM)) {
            Date d = group.getNextCustomSchedulePeriod();

            return format("SchedulePeriod." + s.getName(), d == null ? getMessage("none") : formatDate(d));
        }

        return getMessage("SchedulePeriod." + s.getName());
    }

    public String formatGroupName(String groupName) {
        return Group.getDisplayName(groupName, getLocale());
    }

    public String formatInitialCredit(Group g) {
        // The all-users group always shows its initial credit; other groups show it only when
        // initial settings are enabled, and show a dash otherwise.
        if (g.isInitialSettingsEnabled() || g.isAllUsersGroup()) {
            return formatBalance(g.getInitialCredit());
        }

        return "-";
    }

    public String formatInitiallyRestricted(Group g) {
        if (g.isInitialSettingsEnabled() || g.isAllUsersGroup()) {
            return formatBooleanYesNo(g.getInitiallyRestricted());
        }

        return "-";
    }

    //
    // Inner classes
    //

    class GroupListTableModel implements IBasicTableModel {
        /** Cached total group count; -1 when it has to be retrieved again */
        private int _groupCount = -1;

        @Override
        public int getRowCount() {
            // A negative count marks the cache as stale, so the count query runs at most once
            // until the next reset.
            if (_groupCount < 0) {
                logger.debug("Retrieve group count: {}", getQuickFindGroupName());

                _groupCount = getGroupManager().countGroups(getQuickFindGroupName());
            }

            return _groupCount;
        }

        @Override
        public Iterator<Group> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
            logger.debug("{} {}", objSortColumn != null ? objSortColumn.getColumnName() : "", bSortOrder);

            String sortColumn = (objSortColumn == null) ? null : objSortColumn.getColumnName();

            // Invalidating the count after fetching rows makes a later getRowCount query again
            // rather than reuse a total from an earlier filter.
            _groupCount = -1;

            return getGroupManager().findGroups(getQuickFindGroupName(), sortColumn, bSortOrder, nFirst, nPageSize).iterator();
        }

    } // end of Model

    /**
     * Injected by Spring; pageBeginRender dereferences this field, so rendering before injection
     * would throw NullPointerException.
     */
    @Autowired
    public void setUserSourceTypeConfig(UserSourceTypeConfig userSourceTypeConfig) {
        this.userSourceTypeConfig = userSourceTypeConfig;
    }

}
