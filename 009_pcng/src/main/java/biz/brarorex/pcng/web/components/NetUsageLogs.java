/*
 * Pages internet usage logs from the usage log manager into a table, filtered by date range, user
 * name and group. loadFilter builds a fresh NetUsageLogFilter from the filter properties each time
 * it is called. The row count, every page of rows and the report parameters therefore all see the
 * current filter. When onlyOnUser is bound, the user column is dropped and a per-user report title
 * is offered. The inner table model caches the row count and drops the cache each time a page of
 * rows is fetched.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Displays internet usage logs. Pass in a user to restrict the logs by a
 * specific user only.
 *
 */
@SuppressWarnings("unchecked")
public abstract class NetUsageLogs extends BaseComponent {

    private static final Log logger = LogFactory.getLog(PrintLogs.class);

    public abstract User getOnlyOnUser();

    public abstract Date getFilterMinDate();

    public abstract void setFilterMinDate(Date value);

    public abstract Date getFilterMaxDate();

    public abstract void setFilterMaxDate(Date value);

    public abstract String getFilterUserName();

    public abstract void setFilterUserName(String value);

    public abstract String getFilterGroupName();

    public abstract void setFilterGroupName(String value);

    public abstract UsageLogManager getUsageLogManager();

    public abstract GroupManager getGroupManager();

    /**
     * Created once per component instance; the model reads the filter lazily through loadFilter,
     * not when it is built.
     */
    private IBasicTableModel _tableModel = new NetLogTableModel();

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Values under 0.01 MB show as blank rather than a zero; 0.004 gives "", while 1.5 goes to
     * formatMegabytes.
     */
    public String formatUsage(double data) {
        if (data < .01) {
            return "";
        }
        return formatMegabytes(data);
    }

    /**
     * Clears only the four filter properties; a bound onlyOnUser restriction stays in force.
     */
    public void clearFilter(IRequestCycle cycle) {
        setFilterMaxDate(null);
        setFilterMinDate(null);
        setFilterUserName(null);
        setFilterGroupName(null);
    }

    /**
     * True as soon as any one filter is set; blank user or group names count as unset, as they do
     * in loadFilter.
     */
    public boolean getFilterApplied() {
        if (getFilterMinDate() != null) {
            return true;
        }
        if (getFilterMaxDate() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterUserName())) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterGroupName())) {
            return true;
        }
        return false;
    }

    /**
     * With a bound user, "userName, " is removed, leaving "usageDay, usageCost, ..."; replaceAll
     * takes a regex, but this text has no special characters.
     */
    public String getDisplayColumnDefinition() {
        String colSet = "usageDay, userName, usageCost, hoursUsed, " +
                "megabytesReceived, megabytesReceivedExCached, cachedMegabytesReceived, megabytesSent";
        if (getOnlyOnUser() != null) {
            colSet = colSet.replaceAll("userName, ", "");
        }
        return colSet;
    }

    public String getNetLogsReportTitle() {
        if (getOnlyOnUser() != null) {
            return format("internet-logs-report-for-title", getOnlyOnUser().getUserName());
        }
        return null;
    }

    /**
     * Gives a report the table component's current sort together with the filter the table itself
     * uses.
     */
    public DataParams getNetLogDataParams() {
        DataParams params = new DataParams();
        params.getSortParams((Table) getComponent("table"));
        params.setParam("filter", loadFilter());
        return params;
    }

    public boolean isRestrictedToUser() {
        return getOnlyOnUser() != null;
    }

    /**
     * The all-users group appears as an empty string, so choosing it sets a blank group name,
     * which loadFilter treats as no group filter. The array holds exactly one entry per group, so
     * index stays in range.
     */
    public IPropertySelectionModel getGroupListModel() {
        List<Group> groupList = getGroupManager().getAllGroups();
        String[] groups = new String[groupList.size()];

        int index = 0;
        for (Group group : groupList) {
            if (group.isAllUsersGroup()) {
                groups[index++] = "";
            } else {
                groups[index++] = group.getDisplayName(getPage().getLocale());
            }
        }

        IPropertySelectionModel model = new org.apache.tapestry.form.StringPropertySelectionModel(groups);
        return model;
    }

    public boolean isEnableAdminFunctions() {
        Visit visit = getPaperCutPage().getPaperCutVisit();
        // Both conditions must hold: a visit that is not logged in gets false whatever its login
        // type.
        return visit.isLoggedIn() && visit.getLoginType() == LoginType.Admin;
    }

    /**
     * The bound user is applied first, so a non-blank user-name filter set afterwards takes its
     * place; a blank group name adds no group condition.
     */
    private NetUsageLogFilter loadFilter() {
        NetUsageLogFilter filter = new NetUsageLogFilter();
        if (getOnlyOnUser() != null) {
            filter.setLikeUser(getOnlyOnUser().getUserName());
        }
        filter.setMinDate(getFilterMinDate());
        filter.setMaxDate(getFilterMaxDate());
        if (StringUtils.isNotBlank(getFilterUserName())) {
            filter.setLikeUser(getFilterUserName());
        }
        if (StringUtils.isNotBlank(getFilterGroupName())) {
            filter.setGroupName(getFilterGroupName());
        }
        return filter;
    }

    class NetLogTableModel implements IBasicTableModel {
        /**
         * -1 marks the count as not yet fetched.
         */
        private int _recordCount = -1;

        public int getRowCount() {
            // Queried at most once until the next getCurrentPageRows resets the cache.
            if (_recordCount < 0) {
                _recordCount = getUsageLogManager().countNetLogs(loadFilter());
            }
            return _recordCount;
        }

        public Iterator<?> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn,
                boolean bSortOrder) {
            logger.debug((objSortColumn != null ? objSortColumn.getColumnName() : "") + " " +
                            bSortOrder);
            // With no sort column, null is passed through to the manager.
            String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            // Resetting here makes the next getRowCount query again with the filter as it then
            // stands.
            _recordCount = -1;
            return getUsageLogManager().getNetUsageLogs(loadFilter(), nFirst, nPageSize,
                            sortColumn, bSortOrder).iterator();
        }
    }

}
