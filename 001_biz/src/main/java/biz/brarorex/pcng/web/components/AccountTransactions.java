/*
 * Lists an account's transactions in a pageable, filterable table, scoped to one account, user or
 * external device when those properties are set. Form listeners store filter values in component
 * properties, and getTransactionFilter turns them into an AccountTransactionFilter. That filter
 * feeds the inner table model's count and page queries and the DataParams passed to both reports.
 * Row helpers build link text and an escaped HTML detail list from each transaction's usage log,
 * and choose between plain device text and a device link based on admin login and value-loader
 * support. The table model caches the row count and discards it each time a page of rows is
 * fetched.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.HardwareCheck;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.AccountDetails;
import biz.brarorex.pcng.web.pages.DeviceDetails;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * The abstract property accessors are implemented by the framework. Every query helper reads them
 * at call time, so changing a filter property affects the next count or page fetch.
 */
public abstract class AccountTransactions extends BaseComponent {
    /**
     * One model per component instance. Its cached row count must be reset through
     * getCurrentPageRows so that filter changes are picked up.
     */
    private final IBasicTableModel _tableModel = new AccountTransactionTableModel();

    @Nullable
    public abstract Account getOnlyForAccount();

	@Nullable
	public abstract User getOnlyForUser();

	/**
	 * When true, getTransactionFilter throws unless getOnlyForUser is set, so the data cannot be
	 * read without a user scope.
	 */
	public abstract boolean isRequiresOnlyForUser();

	public abstract void setOnlyForAccount(Account onlyAccount);

    // Filter fields
    @Nullable
    public abstract Date getFilterMinDate();
    public abstract void setFilterMinDate(Date minDate);
    @Nullable
    public abstract Date getFilterMinTime();
    public abstract void setFilterMinTime(Date minTime);
    @Nullable
    public abstract Date getFilterMaxDate();
    public abstract void setFilterMaxDate(Date maxDate);
    @Nullable
    public abstract Date getFilterMaxTime();
    public abstract void setFilterMaxTime(Date maxTime);
    @Nullable
    public abstract String getFilterUserName();
    public abstract void setFilterUserName(String username);
    @Nullable
	public abstract String getFilterTransactedBy();
	public abstract void setFilterTransactedBy(String transactedBy);
    @Nullable
    public abstract String getFilterCommentText();
    public abstract void setFilterCommentText(String commentText);
	@Nullable
	public abstract AccountTransactionType getFilterTransType();

	public abstract void setFilterTransType(AccountTransactionType transType);

	@Nullable
    public abstract Printer getOnlyForExtDevice();

    public abstract AccountManager getAccountManager();
    public abstract UserManager getUserManager();

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Fills missing times with their defaults before reporting the first validation error. A
     * missing min time becomes the start of today. A missing max time stays null, because its
     * default is null. The table reads the stored properties on its next query.
     */
    public void applyFilter(IRequestCycle cycle) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean(
                "delegate");

        if (getFilterMinTime() == null) {
            setFilterMinTime(getDefaultFilterMinTime());
        }
        if (getFilterMaxTime() == null) {
            setFilterMaxTime(getDefaultFilterMaxTime());
        }

        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(
                    delegate.getFirstError().toString());
        }
    }

    /**
     * Resets the dates, times, transacted-by, type and comment filters only when a cycle is given.
     * The user name filter is left unchanged.
     */
    public void clearFilter(IRequestCycle cycle) {
        if (cycle != null) {
            setFilterMinDate(null);
            setFilterMinTime(getDefaultFilterMinTime());
            setFilterMaxDate(null);
            setFilterMaxTime(getDefaultFilterMaxTime());
            setFilterTransactedBy(null);
            setFilterTransType(null);
            setFilterCommentText(null);
        }
    }

    /**
     * Times are ignored because they only take effect together with a date in
     * getTransactionFilter, and min time always carries a default. The user name filter is not
     * checked here.
     */
    public boolean getFilterApplied() {
        return getFilterMinDate() != null
                || getFilterMaxDate() != null
                || StringUtils.isNotBlank(getFilterTransactedBy())
				|| getFilterTransType() != null
                || StringUtils.isNotBlank(getFilterCommentText());
    }

	public void selectSharedAccount(IRequestCycle cycle) {
		// The first service parameter must be a Long account id, or the cast fails.
		Long id = (Long) cycle.getServiceParameters()[0];
		AccountDetails acctDetails = (AccountDetails) cycle
				.getPage("AccountDetails");
		acctDetails.editAccount(id);
	}

	public void selectDevice(IRequestCycle cycle) {
		Long id = (Long) cycle.getServiceParameters()[0];
		DeviceDetails devDetails = (DeviceDetails) cycle
				.getPage("DeviceDetails");
		devDetails.showDevice(id);
	}

    /**
     * Usage log subtype checks come before the transaction type. For example, a net log with any
     * type still gets the net-usage text. A null log falls through to the type's localized name,
     * or to the fixed fallback when the type is also null.
     */
    public String getUsageLogLinkText(AccountTransactionLog transLog) {
        UsageLog log = transLog.getUsageLog();
	    AccountTransactionType type = transLog.getTransactionType();
        if (log instanceof PrinterUsageLog) {
            PrinterUsageLog printLog = (PrinterUsageLog) log;
            if (type == AccountTransactionType.PRINT_HW_CHECK) {
	            return getMessage("print-usage-log") + " (" + getMessage("updated") + ")";
            } else if (type == AccountTransactionType.PAYMENT_FOR_PRINT) {
				return type.getLocalizedName(getLocale());
            } else {
                String text = getMessage("print-usage-log");
                // Refund notes are added only when the amount is positive. For example, an amount
                // of 0.50 with status REFUNDED_AUTO_PARTIAL gives the print-usage-log text
                // followed by the partial-refund note in brackets.
                if (transLog.getAmount() > 0) {
                    if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL
                            || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
                        text += " (" + getMessages().getMessage("full-refund") + ")";
                    } else if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL
                        || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
                        text += " (" + getMessages().getMessage("partial-refund") + ")";
                    }
                }
                return text;
            }
        } else if (log instanceof NetUsageLog) {
            NetUsageLog netLog = (NetUsageLog) log;
            return format("net-usage-log2", formatDate(netLog.getUsageDay()));
        } else if (log instanceof WebCashierOrder) {
            return getMessage("web-cashier-usage-log");
        } else if (type != null) {
	        return type.getLocalizedName(getLocale());
        } else {
            return "Unknown log type";
        }
    }

    /**
     * Builds an HTML fragment. List items are escaped by appendListItem, but the hardware-check
     * reason and the line breaks are appended as they are. The net and web cashier branches cast
     * the log based on its usage type string, not on instanceof.
     */
    public String getUsageLogInfoText(AccountTransactionLog txnLog) {
        UsageLog log = txnLog.getUsageLog();
        if (log instanceof PrinterUsageLog) {
            PrinterUsageLog printLog = (PrinterUsageLog) log;
            StringBuilder sb = new StringBuilder();
            String pagesDiff = "";
            String colorDiff = "";
            String costDiff = "";
            if (txnLog.getTransactionType() == AccountTransactionType.PRINT_HW_CHECK) {
	            // Zero or positive amounts use the reduce message. Negative amounts use the
	            // increase message with the sign removed, so -1.20 is shown as 1.20. The else-if
	            // always holds when it is reached.
	            if (txnLog.getAmount() >= 0) {
		            sb.append(format("hw-check-reason-reduce", formatBalance(txnLog.getAmount())));
	            } else if (txnLog.getAmount() < 0) {
		            sb.append(format("hw-check-reason-increase", formatBalance(-txnLog.getAmount())));
	            }
                sb.append("<br/><br/>");
                HardwareCheck hwc = printLog.getHardwareCheck();
                // The original page counts are added only when their difference is positive. The
                // original cost is always added for a hardware check.
                if (hwc.getTotalPagesDiff() > 0) {
                    pagesDiff = " (" + format("hw-was", hwc.getOrigTotalPages()) + ")";
                }
                if (hwc.getColorPagesDiff() > 0) {
                    colorDiff = " (" + format("hw-was", hwc.getOrigColorPages()) +")";
                }
                costDiff = " (" + format("hw-was", formatCost(hwc.getOrigCost())) + ")";
            }
            sb.append("<ul>");
            appendListItem(sb, getMessage("printer") + ": " + printLog.getPrinter().getDisplayName());
            appendListItem(sb, getMessage("document-name") + ": " + printLog.getDocumentName());
            appendListItem(sb, getMessage("pages") + ": " + formatInteger(printLog.getTotalPages()) + pagesDiff);
            // Colour pages are listed only when they were counted rather than estimated, and only
            // when there is at least one.
            if (!printLog.isColorPagesEstimated() && printLog.getTotalColorPages() > 0) {
                appendListItem(sb, getMessage("color-pages") + ": "
		                + formatInteger(printLog.getTotalColorPages()) + colorDiff);
            }
            if (printLog.isDuplex()) {
                appendListItem(sb, getMessage("duplex"));
            }
            if (printLog.isGrayScale()) {
                appendListItem(sb, getMessage("grayscale"));
            }
            appendListItem(sb, getMessage("cost") + ": " + formatCost(printLog.getOriginalUsageCost()) + costDiff);
            // The user line is left out under a user scope. The net branch below always includes
            // it.
            if (getOnlyForUser() == null) {
                appendListItem(sb, getMessage("user") + ": " + printLog.getUsedByUser().getUserName());
            }
            if (printLog.isCancelled()) {
                appendListItem(sb, getMessage("cancelled"));
            }
            // Full and partial refund statuses are grouped in the same way as in
            // getUsageLogLinkText. Any other status adds no list item.
            if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL
                    || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
                appendListItem(sb, getMessage("full-refund"));
            } else if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL
                || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
                appendListItem(sb, getMessage("partial-refund"));
            }
            if (printLog.isOfflineUsage()) {
                appendListItem(sb, getMessage("offline-print-time") + ": " +
                    formatDateTime(printLog.getUsageDate()));
            }
            sb.append("</ul>");
            return sb.toString();
        } else if (log.getUsageType().equals("NET")) {
            NetUsageLog netLog = (NetUsageLog) log;
            StringBuilder sb = new StringBuilder("<ul>");
            appendListItem(sb, getMessage("date") + ": " + formatDate(netLog.getUsageDay()));
            appendListItem(sb, getMessage("hours") + ": " + formatHours(netLog.getHoursUsed()));
            appendListItem(sb, getMessage("megabytes") + ": " + formatMegabytes(netLog.getMegabytesReceived()));
            appendListItem(sb, getMessage("cost") + ": " + formatCost(netLog.getUsageCost()));
            appendListItem(sb, getMessage("user") + ": " + netLog.getUsedByUser().getUserName());
            sb.append("</ul>");
            return sb.toString();
        } else if (log.getUsageType().equals("WEB_CASHIER")) {
            WebCashierOrder order = (WebCashierOrder)log;
            StringBuilder sb = new StringBuilder("<ul>");
            appendListItem(sb, getMessage("receipt-number") + ": " + order.getReceiptNumber());
            // The order's usage cost is shown with its sign flipped, so a stored -5.00 is
            // displayed as 5.00.
            appendListItem(sb, getMessage("total-amount") + ": " + formatCost(-order.getUsageCost()));
            sb.append("</ul>");
            return sb.toString();
        } else {
            return "Unknown log type";
        }
    }

    public boolean isDisplayOfflineText(AccountTransactionLog txnLog) {
        UsageLog log = txnLog.getUsageLog();
        if (log instanceof PrinterUsageLog) {
            PrinterUsageLog printLog = (PrinterUsageLog) log;
            return printLog.isOfflineUsage();
        }
        return false;
    }

	/**
	 * A null device counts as not a value loader.
	 */
	public boolean isValueLoader(@Nullable Printer device) {
		return device != null
			&& device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER);
    }

    /**
     * Column ids used by the table. The account column appears only without an account scope, and
     * only when there is either no user scope or multiple personal accounts are enabled. For
     * example, a user scope with a single personal account gives "transactionDate, transactedBy,
     * amount, balance, transType, comment".
     */
    public String getTableCols() {
        StringBuilder sb = new StringBuilder();

        sb.append("transactionDate, ");
        if (getOnlyForAccount() == null
	            && (getOnlyForUser() == null
	                || getAccountManager().isMultiplePersonalAccountsEnabled())) {
            sb.append("account, ");
        }
        sb.append("transactedBy, amount, balance, transType, comment");

        return sb.toString();
    }
   
    public String getTransactionTypeAtDevice(Printer device) {
        return format("transaction-at-device", device.getLocalizedDisplayName(getLocale()));
    }

    /**
     * Shows device text only for devices that are not value loaders. isDisplayDeviceLink covers
     * value loaders, so at most one of the two is true for a row.
     */
    public boolean isDisplayDeviceText(AccountTransactionLog log) {
        if (isDeviceTransaction(log)) {
            return false;
        }
        return !isValueLoader(log.getExtDevice());
    }

    /**
     * True means no device text or link is shown. This holds for non-admin visits, for PRINT
     * transactions, and for logs without an external device. In every other case it returns false.
     */
    boolean isDeviceTransaction(final AccountTransactionLog log) {
        if (!isEnableAdminFunctions()) {
            return true;
        } else if (log.getTransactionType() == AccountTransactionType.PRINT) {
	        return true;
        } else {
            return log.getExtDevice() == null;
        }
    }

    public boolean isDisplayDeviceLink(AccountTransactionLog log) {
        if (isDeviceTransaction(log)) {
            return false;
        }
        return isValueLoader(log.getExtDevice());
    }

    /**
     * Escapes each item, so document names, user names and messages are rendered as text, not
     * markup.
     */
    private void appendListItem(StringBuilder sb, String item) {
        sb.append("<li>").append(StringEscapeUtils.escapeHtml(item)).append("</li>");
    }

    /** Whether the current visit is a logged-in admin. */
    public boolean isEnableAdminFunctions() {
        final Visit v = getPaperCutPage().getPaperCutVisit();
        return v.isLoggedIn() && v.getLoginType() == LoginType.Admin;
    }

    /**
     * Throws IllegalAccessError, which is an Error rather than an Exception, when the required
     * user scope is missing. Any scope that is not set is passed as a null id.
     */
    private AccountTransactionFilter getTransactionFilter() {
        if (isRequiresOnlyForUser() && getOnlyForUser() == null) {
            throw new IllegalAccessError("Unable to access data. Required parameter is not provided.");
        }

        AccountTransactionFilter filter = new AccountTransactionFilter();
        filter.setAccountId(getOnlyForAccount() == null ? null : getOnlyForAccount().getId());
        filter.setUserId(getOnlyForUser() == null ? null : getOnlyForUser().getId());
	    filter.setExtDeviceId(getOnlyForExtDevice() == null ? null : getOnlyForExtDevice().getId());

        // Create a min date
        Date minDate = getFilterMinDate();
        // The date is cut back to the start of its day, then combined with the min time. The time
        // is used only when a date is present.
        if (minDate != null) {
            minDate = DateTimeUtils.truncateTime(getFilterMinDate());

            Date minTime = getFilterMinTime();
            if (minTime != null) {
                minDate = DateTimeUtils.addTimeToDate(minDate, minTime);
            }
        }
        filter.setMinDate(minDate);

        // Create a max date
        Date maxDate = getFilterMaxDate();
        // The max date is moved to the last second of its day before any max time is combined with
        // it.
        if (maxDate != null) {
            //Default filter does not come through here as maxDate is
            // null in that case
            maxDate = DateTimeUtils.getLastSecondOfDay(getFilterMaxDate());

            Date maxTime = getFilterMaxTime();
            if (maxTime != null) {
                maxDate = DateTimeUtils.addTimeToDate(maxDate, maxTime);
            }
        }
        filter.setMaxDate(maxDate);

        // Setup user & transacted by search filters
        if (StringUtils.isNotBlank(getFilterUserName())) {
            User user = getUserManager().getUser(getFilterUserName());
            filter.setUserId(user == null ? 0 : user.getId());
        }

        if (StringUtils.isNotBlank(getFilterTransactedBy())) {
            filter.setTransactedBy(getFilterTransactedBy());
        }

	    // Set every time, including when it is null.
	    filter.setTransactionType(getFilterTransType());

        // Search for like text in the comment field
        if (StringUtils.isNotBlank(getFilterCommentText())) {
            filter.setLikeCommentText(getFilterCommentText());
        }
        return filter;
    }

    /**
     * The start of today, used as the min time whenever none has been chosen.
     */
    public Date getDefaultFilterMinTime() {
        return DateTimeUtils.truncateTime(new Date());
    }

    /**
     * Null, so without an explicit max time the whole last day of the max date is included.
     */
    public Date getDefaultFilterMaxTime() {
        return null;
    }

    /**
     * Sort settings come from the child component with id "table". The filter is built as it is
     * for the table, including the user scope check, so the report matches what the table shows.
     */
    public DataParams getTransactionLogDataParams() {
        DataParams params = new DataParams();

        // Get the sort params from the TABLE component
        params.getSortParams((Table) getComponent("table"));

        // Create a filter object
        params.setParam("filter", getTransactionFilter());
        return params;
    }

    /**
     * A blank name is returned as it is, possibly null. Under a user scope the name is returned
     * bare. Otherwise it is put in brackets, so "Personal" becomes "(Personal)".
     */
    public String getPersonalAccountDesc(Account acct) {
        String s = getAccountManager().getUserAccountName(
                acct.getAccountType());

        if (StringUtils.isBlank(s)) {
            return s;
        }

        if (getOnlyForUser() != null) {
            return (s);
        }

        return "(" + s + ")";

    }

    /**
     * The account title is used only when the account has a non-blank display name. Otherwise the
     * device title is used when a device scope is set, else null is returned.
     */
    public String getTxnLogReportTitle() {
        if (getOnlyForAccount() != null && StringUtils.isNotBlank(getOnlyForAccount().getDisplayName())) {
            return format("transaction-logs-report-for", getOnlyForAccount().getDisplayName());
        } else if (getOnlyForExtDevice() != null) {
	        return format("transaction-logs-report-for", getOnlyForExtDevice().getLocalizedDisplayName(getPage().getLocale()));
        }
        return null;
    }

    public String getTxnTypeSummaryReportTitle() {
        if (getOnlyForAccount() != null && StringUtils.isNotBlank(getOnlyForAccount().getDisplayName())) {
            return format("transaction-type-summary-report-for", getOnlyForAccount().getDisplayName());
        } else if (getOnlyForExtDevice() != null) {
            return format("transaction-type-summary-report-for", getOnlyForExtDevice().getLocalizedDisplayName(getPage().getLocale()));
        }
        return null;
    }

	public IPropertySelectionModel getTransTypeModel () {
		return new LocalizedEnumPropertySelectionModel(
				AccountTransactionType.getEnumList(), getLocale(), true);
	}

    /**
     * Builds the same sort settings and filter as getTransactionLogDataParams.
     */
    public DataParams getReconciliationReportDataParams() {
        DataParams params = new DataParams();

        // Get the sort params from the TABLE component
        params.getSortParams((Table) getComponent("table"));

        // Create a filter object
        params.setParam("filter", getTransactionFilter());
        return params;
    }

    /**
     * Requires getOnlyForExtDevice to be non-null.
     */
    public String getReconciliationReportTitle() {
        return format("cash-reconciliation-report-for",
            getOnlyForExtDevice().getPrinterName());
    }

    /**
     * Inner, non-static class, so each query reads the enclosing component's current filter
     * properties.
     */
    class AccountTransactionTableModel implements IBasicTableModel {
        /**
         * -1 means the count has not been loaded yet.
         */
        private int _accountCount = -1;

        /**
         * Counts with the current filter on first use, then returns the cached value until
         * getCurrentPageRows resets it.
         */
        public int getRowCount() {
            if (_accountCount < 0) {
                _accountCount = getAccountManager().countTransactions(
                        getTransactionFilter());
            }

            return _accountCount;
        }

        public Iterator<AccountTransactionLog>
	    getCurrentPageRows(int nFirst, int nPageSize,
                                           ITableColumn objSortColumn,
                                           boolean bSortOrder) {

			Collection<AccountTransactionLog> logs;

			// With no sort column, null is passed through as the sort column name.
			String sortColumn = objSortColumn == null ? null : objSortColumn
					.getColumnName();

			// Clears the cached count so the next getRowCount runs a new query with the filter as
			// it is at that time.
			_accountCount = -1;

			logs = getAccountManager().getTransactions(getTransactionFilter(),
					nFirst, nPageSize, sortColumn, bSortOrder);

            return logs.iterator();
        }
    }
}
