/*
 * Backs a Tapestry table component that lists account transactions, optionally limited to one
 * account, user or external device, and narrowed by a date range, user name, transacted-by text,
 * transaction type and comment text. The inner table model asks the account manager to count the
 * rows and fetch one page at a time, rebuilding an AccountTransactionFilter from the current
 * parameters and filter fields on every call. The same filter is stored in the report data params,
 * so the reports follow the list on screen. Other methods build each row's localized usage-log
 * link and HTML info text, pick the table columns, and decide whether an administrator sees device
 * text or a device link.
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
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.AccountDetails;
import biz.brarorex.pcng.web.pages.DeviceDetails;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * Lists and filters account transactions.
 */
public abstract class AccountTransactions extends BaseComponent {

    /**
     * A single model per component instance; it keeps only the cached row count and reads the
     * filter afresh from the abstract properties, so filter changes need no new model.
     */
    private IBasicTableModel _tableModel = new AccountTransactionTableModel();

    /**
     * These abstract accessors are implemented by the framework from the component's bindings; a
     * null onlyFor value leaves that id unset in getTransactionFilter.
     */
    public abstract Account getOnlyForAccount();
    public abstract User getOnlyForUser();
    public abstract boolean isRequiresOnlyForUser();
    public abstract void setOnlyForAccount(Account account);
    /**
     * Each bound keeps its date and time in separate properties, and getTransactionFilter joins
     * them, so a time without its date has no effect.
     */
    public abstract Date getFilterMinDate();
    public abstract void setFilterMinDate(Date minDate);
    public abstract Date getFilterMinTime();
    public abstract void setFilterMinTime(Date minTime);
    public abstract Date getFilterMaxDate();
    public abstract void setFilterMaxDate(Date maxDate);
    public abstract Date getFilterMaxTime();
    public abstract void setFilterMaxTime(Date maxTime);
    public abstract String getFilterUserName();
    public abstract void setFilterUserName(String userName);
    public abstract String getFilterTransactedBy();
    public abstract void setFilterTransactedBy(String transactedBy);
    public abstract String getFilterCommentText();
    public abstract void setFilterCommentText(String commentText);
    public abstract AccountTransactionType getFilterTransType();
    public abstract void setFilterTransType(AccountTransactionType transType);
    public abstract Printer getOnlyForExtDevice();

    public abstract AccountManager getAccountManager();
    public abstract UserManager getUserManager();

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Form listener that only fills in missing times and reports validation errors; the table
     * picks up the new filter because its model rebuilds the filter on its next call.
     */
    public void applyFilter(IRequestCycle cycle) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        // if the filter start and end times are not defined, make sure that they have some
        // valid default
        if (getFilterMinTime() == null) {
            setFilterMinTime(getDefaultFilterMinTime());
        }
        // getDefaultFilterMaxTime returns null, so this leaves the max time unset.
        if (getFilterMaxTime() == null) {
            setFilterMaxTime(getDefaultFilterMaxTime());
        }
        // Only the first validation error reaches the page's error messages.
        if ( delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
        }
    }

    /**
     * With a null cycle nothing is reset; otherwise every filter field except the user name is
     * cleared.
     */
    public void clearFilter(IRequestCycle cycle) {

        if (cycle != null) {
            // reset the account and time filter
            setFilterMinDate(null);
            // The min time goes back to midnight today rather than null, but it only matters once
            // a min date is set again.
            setFilterMinTime(getDefaultFilterMinTime());
            setFilterMaxDate(null);
            setFilterMaxTime(getDefaultFilterMaxTime());
            setFilterTransactedBy(null);
            setFilterTransType(null);
            setFilterCommentText(null);
        }
    }

    /**
     * True when a date bound, transacted-by text, type or comment text is set; times alone don't
     * count because they only apply with their dates, and the user name is not checked.
     */
    public boolean getFilterApplied() {
        return (
            getFilterMinDate() != null
            || getFilterMaxDate() != null
            || StringUtils.isNotBlank(getFilterTransactedBy())
            || getFilterTransType() != null
            || StringUtils.isNotBlank(getFilterCommentText())
        );
    }

    /**
     * The first service parameter must be the account id as a Long or the cast fails; the
     * AccountDetails page is then asked to edit that account.
     */
    public void selectSharedAccount(IRequestCycle cycle) {
        Long id = (Long) cycle.getServiceParameters() [0];
        AccountDetails acctDetails =(AccountDetails)cycle.getPage("AccountDetails");
        acctDetails.editAccount(id);
    }

    public void selectDevice(IRequestCycle cycle) {
        // The first service parameter must be the device id as a Long, which DeviceDetails then
        // shows.
        Long id = (Long) cycle.getServiceParameters()[0];
        DeviceDetails devDetails = (DeviceDetails)cycle.getPage("DeviceDetails");
        devDetails.showDevice(id);
    }

    /**
     * Gets return message for usage log link text.
     */
    public String getUsageLogLinkText(AccountTransactionLog transLog) {
        UsageLog log = transLog.getUsageLog();
        AccountTransactionType type = transLog.getTransactionType();

        // A hardware-check transaction is labelled as an updated print log, a payment for print
        // takes the type's own name, and any other print transaction gets the plain label with an
        // optional refund note.
        if (log instanceof PrinterUsageLog) {
            PrinterUsageLog printLog = (PrinterUsageLog) log;
            if (type == AccountTransactionType.PRINT_HW_CHECK) {
                return getMessage("print-usage-log") + " (" + getMessage("updated") + ")";
            }
            else if (type == AccountTransactionType.PAYMENT_FOR_PRINT) {
                return type.getLocalizedName(getLocale());
            }
            else {
                String text = getMessage("print-usage-log");
                // Only a positive amount gets a suffix: a full refund, auto or manual, adds one
                // note and a partial refund another; a zero or negative amount returns the plain
                // label.
                if (transLog.getAmount() > 0) {
                    if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
                        text += " (" + getMessages().getMessage("full-refund") +")";
                    }
                    else if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
                        text += " (" + getMessages().getMessage("partial-refund") +")";
                    }
                }
                return text;
            }
        }
        else if (log instanceof NetUsageLog) {
            NetUsageLog netLog = (NetUsageLog)log;
            // Net usage is labelled with its usage day as formatted by the page.
            return format("net-usage-log2", formatDate(netLog.getUsageDay()));
        }
        else if (log instanceof WebCashierOrder) {
            return getMessage("web-cashier-usage-log");
        }
        else if (type != null) {
            return type.getLocalizedName(getLocale());
        }
        else {
            // Reached only when no subclass matches and the type is null; the text is a fixed
            // string, not a message.
            return "Unknown log type";
        }
    }

    /**
     * Gets return message for usage log info text.
     */
    public String getUsageLogInfoText(AccountTransactionLog txnLog) {

        UsageLog log = txnLog.getUsageLog();
        // Returns an HTML list; printer, document and user names are escaped before they go into
        // the markup.
        if (log instanceof PrinterUsageLog) {
            PrinterUsageLog printLog = (PrinterUsageLog) log;
            StringBuilder sb = new StringBuilder();

            // The original-value suffixes stay empty unless this is a hardware-check row, so
            // ordinary print rows show only current values.
            String pagesDiff = "";
            String colorDiff = "";
            String costDiff = "";

            if (txnLog.getTransactionType() == AccountTransactionType.PRINT_HW_CHECK) {

                // A non-negative amount is reported as a reduction and a negative one as an
                // increase; the negative amount is negated so the message gets a positive figure,
                // e.g. -2.50 is shown as 2.50.
                if (txnLog.getAmount() >= 0) {
                    sb.append(
                            format("hw-check-reason-reduce", formatBalance(txnLog.getAmount()))
                    );
                } else if (txnLog.getAmount() < 0) {
                    sb.append(
                            format("hw-check-reason-increase", formatBalance(-txnLog.getAmount()))
                    );
                }
                sb.append("<br/><br/>");

                HardwareCheck hwc = printLog.getHardwareCheck();
                // The original page and color counts show only when their diff is positive, while
                // the original cost is shown on every hardware-check row.
                if (hwc.getTotalPagesDiff() > 0) pagesDiff = " (" + format("hw-was", hwc.getOrigTotalPages()) + ")";
                if (hwc.getColorPagesDiff() > 0) colorDiff = " (" + format("hw-was", hwc.getOrigColorPages()) + ")";
                costDiff = " (" + format("hw-was", formatCost(hwc.getOrigCost())) + ")";
            }

            sb.append("<ul>");
            appendListItem(sb, getMessage("printer") + ": " + StringEscapeUtils.escapeHtml(printLog.getPrinter().getDisplayName()));
            appendListItem(sb, getMessage("document-name") + ": " + StringEscapeUtils.escapeHtml(printLog.getDocumentName()));
            appendListItem(sb, getMessage("pages") + ": " + formatInteger(printLog.getTotalPages()) + pagesDiff);
            // Color pages are listed only when counted rather than estimated and above zero.
            if (!printLog.isColorPagesEstimated() && printLog.getTotalColorPages() > 0) {
                appendListItem(sb, getMessage("color-pages") + ": " + formatInteger(printLog.getTotalColorPages()) + colorDiff);
            }
            if (printLog.isDuplex()) appendListItem(sb, getMessage("duplex"));
            if (printLog.isGrayScale()) appendListItem(sb, getMessage("grayscale"));
            appendListItem(sb, getMessage("cost") + ": " + formatCost(printLog.getOriginalUsageCost()) + costDiff);
            // The user line is left out when the list is already limited to one user, since that
            // user's id is then set in the filter.
            if (getOnlyForUser() == null) {
                appendListItem(sb, getMessage("user") + ": " + StringEscapeUtils.escapeHtml(printLog.getUsedByUser().getUserName()));
            }
            if (printLog.isCancelled()) appendListItem(sb, getMessage("cancelled"));
            if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_FULL || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_FULL) {
                appendListItem(sb, getMessage("full-refund"));
            }
            else if (printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_MANUAL_PARTIAL || printLog.getRefundStatus() == RefundStatusEnum.REFUNDED_AUTO_PARTIAL) {
                appendListItem(sb, getMessage("partial-refund"));
            }
            sb.append("</ul>");
            return sb.toString();

        } else if (log.getUsageType().equals("NET")) {
            NetUsageLog netLog = (NetUsageLog)log;
            StringBuilder sb = new StringBuilder("<ul>");

            appendListItem(sb, getMessage("date") + ": " + formatDate(netLog.getUsageDay()));
            appendListItem(sb, getMessage("hours") + ": " + formatHours(netLog.getHoursUsed()));
            appendListItem(sb, getMessage("megabytes") + ": " + formatMegabytes(netLog.getMegabytesReceived()));
            appendListItem(sb, getMessage("cost") + ": " + formatCost(netLog.getUsageCost()));
            appendListItem(sb, getMessage("user") + ": " + StringEscapeUtils.escapeHtml(netLog.getUsedByUser().getUserName()));

            sb.append("</ul>");
            return sb.toString();

        } else if (log.getUsageType().equals("WEB_CASHIER")) {
            WebCashierOrder order = (WebCashierOrder) log;

            StringBuilder sb = new StringBuilder("<ul>");

            appendListItem(sb, getMessage("receipt-number") + ": " + StringEscapeUtils.escapeHtml(String.valueOf(order.getReceiptNumber())));
            // the total amount is shown as the negated usage cost
            appendListItem(sb, getMessage("total-amount") + ": " + formatCost(-order.getUsageCost()));

            sb.append("</ul>");
            return sb.toString();

        } else {
            return "Unknown log type";
        }
    }

    /**
     * Chooses between plain device text and a device link for a row.
     */
    public boolean isValueLoader(Printer device) {
        return device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER);
    }

    /**
     * Builds the comma-separated column list; the account column appears only when no account is
     * fixed and either no user is fixed or multiple personal accounts are enabled, so a
     * user-limited list with single personal accounts shows just the other six columns.
     */
    public String getTableCols() {

        StringBuilder sb = new StringBuilder();
        sb.append("transactionDate, ");

        if (getOnlyForAccount() == null &&
         (getOnlyForUser() == null ||
                    getAccountManager().isMultiplePersonalAccountsEnabled())) {
            sb.append("account, ");
        }

        sb.append("transactedBy, amount, balance, transType, comment");

        return sb.toString();
    }

    public String getTransactionTypeAtDevice(Printer device) {
        return format("transaction-at-device", device.getDisplayableName(getLocale()));
    }

    /**
     * Plain text goes to logged-in admins for non-print rows at a device that is not a value
     * loader; isDisplayDeviceLink covers value loaders, so at most one of the two is true for a
     * row.
     */
    public boolean isDisplayDeviceText(AccountTransactionLog log) {
        if (!isEnableAdminFunctions()) {
            return false;
        } else if (log.getTransactionType() == AccountTransactionType.PRINT) {
            return false;
        } else if (log.getExtDevice() == null) {
            return false;
        } else if (isValueLoader(log.getExtDevice())) {
            return false;
        }
        return true;
    }

    public boolean isDisplayDeviceLink(AccountTransactionLog log) {
        if (!isEnableAdminFunctions()) {
            return false;
        } else if (log.getTransactionType() == AccountTransactionType.PRINT) {
            return false;
        } else if (log.getExtDevice() == null) {
            return false;
        } else if (!isValueLoader(log.getExtDevice())) {
            return false;
        }
        return true;
    }

    /**
     * Appends a string in a list item <LI> to the string builder.
     */
    private void appendListItem(StringBuilder sb, String item){
        sb.append("<li>").append(item).append("</li>");
    }

    /**
     * Admin functions need a logged-in visit whose login type is Admin.
     */
    public boolean isEnableAdminFunctions() {
        Visit v = getPaperCutPage().getPaperCutVisit();
        return v.isLoggedIn() && v.getLoginType() == LoginType.Admin;
    }

    /**
     * Passes the child component with id table to getSortParams and stores the same filter the
     * list uses under the key filter.
     */
    public DataParams getTransactionLogDataParams() {

        DataParams params = new DataParams();
        params.getSortParams((org.apache.tapestry.contrib.table.components.Table) this.getComponent("table"));
        params.setParam("filter", getTransactionFilter());
        return params;
    }

    /**
     * A blank name is returned unchanged; it is shown bare when the list is limited to a user, and
     * otherwise wrapped in parentheses, so a name N becomes (N).
     */
    public String getPersonalAccountDesc(Account acct) {

        String s = getAccountManager().getUserAccountName(acct.getAccountType());
        if (StringUtils.isBlank(s)) {
            return s;
        } else if (getOnlyForUser() != null) {
            return s;
        }
        return "(" + s + ")";
    }

    /**
     * An account with a display name takes priority; otherwise a fixed device gives the title, and
     * null means there is no specific title.
     */
    public String getTxnLogReportTitle() {
        if (getOnlyForAccount() != null && StringUtils.isNotBlank(getOnlyForAccount().getDisplayName())) {
            return format("transaction-logs-report-for", getOnlyForAccount().getDisplayName());
        } else if (getOnlyForExtDevice() != null) {
            return format("transaction-logs-report-for", getOnlyForExtDevice().getDisplayableName(getPage().getLocale()));
        }
        return null;
    }

    public String getTxnTypeSummaryReportTitle() {
        if (getOnlyForAccount() != null && StringUtils.isNotBlank(getOnlyForAccount().getDisplayName())) {
            return format("transaction-type-summary-report-for", getOnlyForAccount().getDisplayName());
        } else if (getOnlyForExtDevice() != null) {
            return format("transaction-type-summary-report-for", getOnlyForExtDevice().getDisplayableName(getPage().getLocale()));
        }
        return null;
    }

    public IPropertySelectionModel getTransTypeModel() {
        return new LocalizedEnumPropertySelectionModel(AccountTransactionType.getEnumList(), getLocale(), true);
    }

    /**
     * Built the same way as getTransactionLogDataParams, from the table's sort and the shared
     * filter.
     */
    public DataParams getReconciliationReportDataParams() {
        DataParams params = new DataParams();
        params.getSortParams((org.apache.tapestry.contrib.table.components.Table) this.getComponent("table"));
        params.setParam("filter", getTransactionFilter());
        return params;
    }

    public String getReconciliationReportTitle(){
        // Needs a fixed device, and uses its printer name rather than the displayable name used in
        // the other titles.
        return  format("cash-reconciliation-report-for", getOnlyForExtDevice().getPrinterName());
    }

    /**
     * Builds the transaction filter from the component parameters and the filter fields.
     *
     * @return The filter to apply.
     */
    private AccountTransactionFilter getTransactionFilter() {

        // Throws when the component is set to need a user and none is bound, so neither the count
        // nor the rows are fetched without one.
        if(isRequiresOnlyForUser() && getOnlyForUser() == null){
            throw new IllegalAccessError("Unable to access data. Required parameter is not provided.");
        }

        AccountTransactionFilter filter = new AccountTransactionFilter();
        filter.setAccountId(getOnlyForAccount() == null ? null : getOnlyForAccount().getId());
        filter.setUserId(getOnlyForUser() == null ? null : getOnlyForUser().getId());
        filter.setExtDeviceId(getOnlyForExtDevice() == null ? null : getOnlyForExtDevice().getId());

        Date minDate = getFilterMinDate();
        // The min date is first cut by truncateTime and the min time is then added via
        // addTimeToDate; with no min date the time is ignored and the bound stays null.
        if (minDate != null) {
            minDate = DateTimeUtils.truncateTime(getFilterMinDate());
            Date minTime = getFilterMinTime();
            if (minTime != null) {
                minDate = DateTimeUtils.addTimeToDate(minDate, minTime);
            }
        }
        filter.setMinDate(minDate);

        Date maxDate = getFilterMaxDate();
        if (maxDate != null) {
            // The max bound starts from the last second of the chosen day and, if a max time is
            // set, is passed with it to addTimeToDate; with the default null max time the whole
            // chosen day is included.
            maxDate = DateTimeUtils.getLastSecondOfDay(getFilterMaxDate());
            Date maxTime = getFilterMaxTime();
            if (maxTime != null) {
                maxDate = DateTimeUtils.addTimeToDate(maxDate, maxTime);
            }
        }
        filter.setMaxDate(maxDate);

        // A user name only sets the user id when the list is not already limited to a user. An
        // unknown name sets the id to 0 instead of leaving it unset.
        if (filter.getUserId() == null && StringUtils.isNotBlank(getFilterUserName())) {
            User user = getUserManager().getUser(getFilterUserName());
            filter.setUserId(user == null ? 0L : user.getId());
        }

        // Blank text fields are left unset, and the comment text goes to the like-match field.
        if (StringUtils.isNotBlank(getFilterTransactedBy())) {
            filter.setTransactedBy(getFilterTransactedBy());
        }

        // A null type is passed through unchanged.
        filter.setTransactionType(getFilterTransType());

        if (StringUtils.isNotBlank(getFilterCommentText())) {
            filter.setLikeCommentText(getFilterCommentText());
        }
        return filter;
    }

    /**
     * Computed on each call, so the default follows the current day.
     */
    public Date getDefaultFilterMinTime() {
        // default to the start of the day as the time component of start date is absent
        return DateTimeUtils.truncateTime(new Date());
    }

    public Date getDefaultFilterMaxTime() {
        // default to null, which will pass every datetime that is passed in
        return null;
    }

    /**
     * Table model that pages through transactions: the count is cached between page fetches, and
     * both calls rebuild the filter from the current properties.
     */
    class AccountTransactionTableModel implements IBasicTableModel {

        /**
         * -1 marks the count as not loaded yet.
         */
        private int _accountCount = -1;

        public int getRowCount() {
            if (_accountCount < 0 ) {
                _accountCount = getAccountManager().countTransactions(getTransactionFilter());
            }
            return _accountCount;
        }

        /**
         * Fetches one page starting at nFirst using the sort column name, null when there is none,
         * and the sort order; clearing the cached count makes the next getRowCount query again
         * with the current filter.
         */
        public Iterator<AccountTransactionLog> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {

            String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
            _accountCount = -1; // Ensure count is refreshed
            return getAccountManager().getTransactions(getTransactionFilter(), nFirst, nPageSize, sortColumn, bSortOrder).iterator();
        }
    }
}
