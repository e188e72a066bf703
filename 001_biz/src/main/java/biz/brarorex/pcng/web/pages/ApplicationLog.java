package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Page used to browse application logs.
 * <br/>This page contains a convenience public method called {@link #rowClass(ApplicationLogLevelEnum)}
 * which can be used on a page with the logic <code>class="{rowClass(log.level)}"</code>
 */
public abstract class ApplicationLog extends BasePaperCutPage implements PageRenderListener {

    private static final Log logger = LogFactory.getLog(ApplicationLog.class);

    private IPropertySelectionModel _levelModel;

    private ApplicationLogTableModel _tableModel;

    /**
     * Starts at 1 and is incremented before it is tested, so the first striped row gets 2 and is
     * "even". pageBeginRender resets it to the same value.
     */
    private int _rowCount = 1;

    /**
     * @see biz.brarorex.pcng.web.pages.BasePaperCutPage#getPageAccessRights()
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessApplicationLogSection);
    }


    /**
     * Injected
     */
    public abstract ApplicationLogManager getApplicationLogManager();

    /**
     * Gets the minimum date used in the filter.  Set before the filter is run.
     */
    public abstract Date getFilterMinDate();
    /**
     * Sets the minimum date used in the filter.  Set before the filter is run.
     */
    public abstract void setFilterMinDate(Date minDate);

    /**
     * Gets the maximum date used in the filter.  Set before the filter is run.
     */
    public abstract Date getFilterMaxDate();
    /**
     * Sets the maximum date used in the filter.  Set before the filter is run.
     */
    public abstract void setFilterMaxDate(Date maxDate);


    public abstract ApplicationLogLevelEnum getFilterLevel();
    public abstract void setFilterLevel(ApplicationLogLevelEnum level);

    public abstract String getFilterMessageText();
    public abstract void setFilterMessageText(String messageText);

    public abstract String getFilterOnServer();
    public abstract void setFilterOnServer(String onServer);


    /**
     * Construct the table model
     */
    public ApplicationLogTableModel getTableModel() {
        if (_tableModel == null) {
            _tableModel = new ApplicationLogTableModel();
        }
        return _tableModel;
    }

    /**
     * @see org.apache.tapestry.event.PageRenderListener#pageBeginRender(PageEvent)
     */
    public void pageBeginRender(PageEvent event) {
        // Resets the stripe counter on every render. Without it the count would carry over from
        // the last render and the first row could start "odd".
        _rowCount = 1;
    }

    /**
     * Called when the clear link is pressed in the search form
     */
    public void clearFilterListener(IRequestCycle cycle) {

        setFilterOnServer("");
        setFilterLevel(null);
        setFilterMaxDate(null);
        setFilterMinDate(null);
        setFilterMessageText("");
    }

    /**
     * Overrides the BasePaperCutPage method
     */
    @Override
    public Date getDefaultFilterMinDate() {

        int days = getConfigManager().getInteger("display.default-log-days-to-display");
        // Zero or a negative setting turns the default lower date limit off, and null is returned.
        if (days <= 0) { return null; }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Moves back whole calendar days from now; for example, 7 gives this clock time one week
        // ago. The result then goes through truncateTime.
        cal.add(Calendar.DATE, -days);

        return DateTimeUtils.truncateTime(cal.getTime());
    }

    /**
     * Returns the localized version of the level
     */
    public String getLevelLabel(ApplicationLogLevelEnum level) {
        // The level must not be null. The message key is the level's name.
        return getMessage(level.getName());
    }

    /**
     * Determine if any filter values have been set
     */
    public boolean isFilterApplied() {

        // A single set field is enough. Whitespace-only text counts as unset, as it does when the
        // table model turns blank text into null.
        if (!StringUtils.isBlank(getFilterOnServer())) { return true; }

        if (getFilterMinDate() != null) { return true; }
        if (getFilterMaxDate() != null) { return true; }
        if (!StringUtils.isBlank(getFilterMessageText())) { return true; }
        if (getFilterLevel() != null) { return true; }

        return false;
    }

    /**
     * Advances the counter on every call, warning and error rows included. Call it exactly once
     * per rendered row, or the odd/even stripes shift. Warning and error take precedence over
     * striping.
     */
    public String rowClass(ApplicationLogLevelEnum level) {
        _rowCount++;
        if (ApplicationLogLevelEnum.WARNING == level) {
            return "warning";
        }
        if (ApplicationLogLevelEnum.ERROR == level) {
            return "error";
        }
        if (_rowCount % 2 == 0) {
            return "even";
        }
        return "odd";
    }

    public IPropertySelectionModel getLevelModel() {
        if (_levelModel == null) {
            // The leading null is the "any level" option. A null filter level is treated as no
            // level filter, and this array order is the option order.
            ApplicationLogLevelEnum[] enumArray = { null, ApplicationLogLevelEnum.INFORMATION
                    , ApplicationLogLevelEnum.WARNING, ApplicationLogLevelEnum.ERROR };

            // Built once and kept for the life of the page instance, with the messages from the
            // first call.
            _levelModel = new EnumPropertySelectionModel(enumArray, getPage().getMessages());
        }

        return _levelModel;
    }

    /**
     * Inner class to provide paging support.
     * @see biz.brarorex.pcng.web.pages.ApplicationLog#getTableModel()
     */
    private class ApplicationLogTableModel implements IBasicTableModel {

        /**
         * -1 means "not counted yet". The count is queried lazily and cached until it is reset.
         */
        private int _recordCount = -1;

        /**
         * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getRowCount()
         */
        public int getRowCount() {
            if (_recordCount < 0) {
                // Blank or whitespace-only text is passed as null so that it does not filter
                // anything.
                String msg = StringUtils.isBlank(getFilterMessageText()) ? null : getFilterMessageText();
                // Must pass the same filters, including getLastSecondOfDay on the max date, as
                // findLogEntries. Otherwise the pager's total would not match the rows it pages
                // through.
                _recordCount = getApplicationLogManager().countLogEntries(getFilterOnServer(), getFilterLevel()
                        , getFilterMinDate(), DateTimeUtils.getLastSecondOfDay(getFilterMaxDate()), msg);
            }
            return _recordCount;
        }
        /**
         * @see org.apache.tapestry.contrib.table.model.IBasicTableModel#getCurrentPageRows(int,
         *      int, org.apache.tapestry.contrib.table.model.ITableColumn, boolean)
         */
        public Iterator<ApplicationLogEntry> getCurrentPageRows(int firstRow, int pageSize, ITableColumn tableColumn, boolean sortOrder) {

            if (logger.isDebugEnabled()) {
                logger.debug((tableColumn != null ? tableColumn.getColumnName() : "") + " " + sortOrder);
            }

            // A null column lets the manager choose the order.
            String sortColumn = ((tableColumn == null ? null : tableColumn.getColumnName()));

            // Clears the cached count after each page fetch, so the next getRowCount queries
            // again.
            _recordCount = -1; // Retrigger a recount, in case it has changed.

            String msg = StringUtils.isBlank(getFilterMessageText()) ? null : getFilterMessageText();
            return getApplicationLogManager().findLogEntries(getFilterOnServer()
                    , getFilterLevel(), getFilterMinDate(), DateTimeUtils.getLastSecondOfDay(getFilterMaxDate())
                    , msg, sortColumn, sortOrder, firstRow, pageSize).iterator();
        }

    }
}
