/*
 * Shows audit log entries in a paged table, filtered by an AuditLogFilter kept in a page property.
 * Access needs CanAccessAuditLogSection, and pageValidate also sends the visitor to PrinterLog
 * when audit logging is switched off in configuration. Each render ensures a filter exists. The
 * table model copies the visitor's admin group limits into that filter before asking the audit log
 * manager for both the row count and the current page, so counts and rows are restricted alike.
 * showAuditLogForUser narrows the filter to one user's name before activating the page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AuditLogActionEnum;
import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AuditLogManager;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;

import java.util.Iterator;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page for displaying audit log details.<br>
 *
 */
public abstract class AuditLog extends LogPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(AuditLog.class);

    private static final int INITIAL_TABLE_ROW_COUNT = 1;

    public static final String PAGE_NAME = "AuditLog";

    /**
     * Restarted at 1 on each render, so the first rowClass call makes it 2 and returns "even",
     * then "odd", "even" and so on.
     */
    private int _rowCount = INITIAL_TABLE_ROW_COUNT;

    private AuditLogTableModel _tableModel;
    private IPropertySelectionModel _actionModel;

    public abstract AuditLogManager getAuditLogManager();

    public abstract AuditLogFilter getAuditLogFilter();

    public abstract void setAuditLogFilter(AuditLogFilter filter);

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessAuditLogSection);
    }

    @Override
    public String getAccessDeniedPage() {
        // Also the redirect target in pageValidate when audit logging is disabled.
        return "PrinterLog";
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);

        boolean auditLoggingEnabled = getConfigManager().getBoolean("logging.audit-logging-enabled");
        if (!auditLoggingEnabled) {

            logger.debug("{} trying to access Audit logs, but the feature has been disabled",
                    getPaperCutVisit().getUserName());
            // Runs after the inherited validation, so both the access-right check and this feature
            // check apply.
            redirectToPage(getAccessDeniedPage());
        }
    }

    public AuditLogTableModel getTableModel() {
        if (_tableModel == null) {
            _tableModel = new AuditLogTableModel();
        }
        return _tableModel;
    }

    /**
     * Built once per page instance; the array puts a null entry ahead of UPDATE, CREATE and
     * DELETE, and labels come from the page's messages.
     */
    public IPropertySelectionModel getActionModel() {
        if (_actionModel == null) {
            AuditLogActionEnum enumArray[] = { null, AuditLogActionEnum.UPDATE, AuditLogActionEnum.CREATE,
                    AuditLogActionEnum.DELETE };
            _actionModel = new EnumPropertySelectionModel(enumArray, getPage().getMessages());
        }
        return _actionModel;
    }

    public void pageBeginRender(PageEvent pageEvent) {
        _rowCount = INITIAL_TABLE_ROW_COUNT;

        // A fresh filter is created only when none is held, so a filter set earlier, for example
        // by showAuditLogForUser, survives the render.
        if (getAuditLogFilter() == null) {
            setAuditLogFilter(new AuditLogFilter());
        }

    }

    private class AuditLogTableModel implements IBasicTableModel {
        private static final int INITIAL_RECORD_COUNT = -1;
        /**
         * -1 marks the count as not yet fetched; getCurrentPageRows resets it, so each page fetch
         * is followed by a fresh count query.
         */
        private int _recordCount = INITIAL_RECORD_COUNT;

        @Override
        public int getRowCount() {
            if (_recordCount < 0) {
                // Group limits are copied in again before counting, because the filter may have
                // been cleared since the last query.
                getAuditLogFilter().setGroupNames(getPaperCutVisit().getAdminLimitUserAccessToGroups());
                _recordCount = getAuditLogManager().getAuditLogResultRowCount(getAuditLogFilter());
            }

            return _recordCount;
        }

        public Iterator<AuditLogEntry> getCurrentPageRows(final int nFirst, final int nPageSize,
                final ITableColumn objSortColumn, final boolean bSortOrder) {
            _recordCount = INITIAL_RECORD_COUNT;
            // A null column name is passed when the table has no sort column.
            String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            getAuditLogFilter().setGroupNames(getPaperCutVisit().getAdminLimitUserAccessToGroups());

            return getAuditLogManager().getAuditLogDetails(getAuditLogFilter(), sortColumn, bSortOrder, nFirst,
                    nPageSize).iterator();

        }

    }

    public String rowClass() {
        _rowCount++;
        // Alternates the two row class names by the parity of the counter.
        if (_rowCount % 2 == 0) {
            return "even";
        }
        return "odd";
    }

    public String getPropertyDescription(String entityType, String propertyName) {
        // Builds the key from both names, for example "User" and "email" give "User.email", and
        // returns an empty string when the key is absent.
        return getMessages().getMessage(entityType + "." + propertyName, "");
    }

    public String getActionLabel(AuditLogActionEnum action) {
        return getMessages().getMessage(action.getName());
    }

    public void showAuditLogForUser(User user) {
        if (user != null) {

            if (getAuditLogFilter() == null) {
                setAuditLogFilter(new AuditLogFilter());
            }

            // Clearing first drops earlier criteria, so only the entity name remains; a null user
            // leaves the page and filter untouched.
            getAuditLogFilter().clearFilter();
            getAuditLogFilter().setEntityName(user.getUserName());

            getRequestCycle().activate(this);
        }
    }

    public void clearFilterListener(IRequestCycle cycle) {
        getAuditLogFilter().clearFilter();
    }

    public boolean isFilterApplied() {
        // The first check excludes filters that report holding only user IDs or group names, such
        // as the group limits the table model copies in on every query.
        return !getAuditLogFilter().isOnlyUserIdsOrGroupNames() && getAuditLogFilter().isFilterApplied();
    }
}
