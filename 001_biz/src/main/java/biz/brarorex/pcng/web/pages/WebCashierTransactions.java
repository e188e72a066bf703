/*
 * Lists Web Cashier orders in a paged, sortable table with a filter form. Each filter field is a
 * page property. getWebCashierFilter turns those properties into a WebCashierFilter whenever the
 * inner table model counts or fetches rows, so applying a filter only has to update the
 * properties. applyFilter and clearFilter are form listeners. The two select methods pass an order
 * id to the matching receipt page. The remaining helpers build escaped HTML and labels for the
 * table cells.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderDetail;
import biz.brarorex.pcng.domain.WebCashierOrderType;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class WebCashierTransactions extends BasePaperCutPage {

    /**
     * One table model per page instance. It also holds the cached row count.
     */
    private final IBasicTableModel _tableModel = new WebCashierTransactionsTable();

    public abstract WebCashierManager getWebCashierManager();

    public abstract Date getFilterMinDate();

    public abstract void setFilterMinDate(Date filterMinDate);

    public abstract Date getFilterMinTime();

    public abstract void setFilterMinTime(Date filterMinTime);

    public abstract Date getFilterMaxDate();

    public abstract void setFilterMaxDate(Date filterMaxDate);

    public abstract Date getFilterMaxTime();

    public abstract void setFilterMaxTime(Date filterMaxTime);

    public abstract String getFilterUserName();

    public abstract void setFilterUserName(String s);

    public abstract String getFilterReceiptNumber();

    public abstract void setFilterReceiptNumber(String s);

    public abstract String getFilterTransactedBy();

    public abstract void setFilterTransactedBy(String s);

    public abstract String getFilterCommentText();

    public abstract void setFilterCommentText(String s);

    public abstract PersonalOrSharedEnum getFilterAssociatedAccountType();

    public abstract void setFilterAssociatedAccountType(PersonalOrSharedEnum s);

    public abstract WebCashierOrderType getFilterWebCashierOrderType();

    public abstract void setFilterWebCashierOrderType(WebCashierOrderType s);

    public abstract String getFilterItemName();

    public abstract void setFilterItemName(String s);

    public abstract String getFilterPaymentMethod();

    public abstract void setFilterPaymentMethod(String s);

    public static final String PAGE_NAME = "WebCashierTransactions";

    @Override
	public AccessRightList getPageAccessRights() {
        // Only users with the WebCashierManager right can open this page.
        return new AccessRightList(AccessRight.WebCashierManager);
    }

    public abstract AccountManager getAccountManager();

    public abstract UserManager getUserManager();

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Empty time fields are filled with their defaults so a chosen date gets a time part. No query
     * runs here, because the table rebuilds the filter from these properties when it renders. Only
     * the first validation error is shown.
     */
    public void applyFilter(IRequestCycle cycle) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (getFilterMinTime() == null) {
            setFilterMinTime(getDefaultFilterMinTime());
        }
        if (getFilterMaxTime() == null) {
            setFilterMaxTime(getDefaultFilterMaxTime());
        }
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
        }
    }

    /**
     * Dates and text fields are reset to null, but the times go back to their defaults rather than
     * null, which matches what applyFilter fills in.
     */
    public void clearFilter(IRequestCycle cycle) {
        if (cycle != null) {
            setFilterMinDate(null);
            setFilterMinTime(getDefaultFilterMinTime());
            setFilterMaxDate(null);
            setFilterMaxTime(getDefaultFilterMaxTime());

            setFilterTransactedBy(null);
            setFilterCommentText(null);
            setFilterReceiptNumber(null);
            setFilterUserName(null);
            setFilterAssociatedAccountType(null);


            setFilterWebCashierOrderType(null);
            setFilterItemName(null);
            setFilterPaymentMethod(null);
        }
    }
    
    /**
     * The time fields are not checked. A time set without its date does not narrow the results,
     * because getWebCashierFilter ignores a time when its date is null.
     */
    public boolean getFilterApplied() {
    	return getFilterMinDate() != null 
    			|| getFilterMaxDate() != null  
    			|| StringUtils.isNotBlank(getFilterTransactedBy())
    			|| StringUtils.isNotBlank(getFilterUserName())
    			|| StringUtils.isNotBlank(getFilterReceiptNumber())
    			|| StringUtils.isNotBlank(getFilterCommentText())
    			|| getFilterAssociatedAccountType() != null
    			|| getFilterWebCashierOrderType() != null
    			|| StringUtils.isNotBlank(getFilterItemName())
    			|| StringUtils.isNotBlank(getFilterPaymentMethod())    			
    			|| StringUtils.isNotBlank(getFilterCommentText());
    }

    public void selectWebCashierDepositOrder(IRequestCycle cycle) {
        // The first service parameter must be the order id as a Long. This page's name is handed
        // to the receipt page together with the id.
        Long orderId = (Long) cycle.getServiceParameters()[0];
        WebCashierDepositReceipt depositReceiptPage = (WebCashierDepositReceipt) cycle.getPage("WebCashierDepositReceipt");

        depositReceiptPage.leavePage(orderId, cycle.getPage().getPageName());
    }

    public IPropertySelectionModel getPaymentMethodModel() {
        List<String> paymentMethods = getWebCashierManager().getWebCashierPaymentMethods();
        // A leading empty option stands for "any method". An empty selection adds no payment type
        // to the filter, because getWebCashierFilter skips blank values.
        paymentMethods.addFirst("");
        String[] paymentMethodsArray = paymentMethods.toArray(new String[0]);
        return new StringPropertySelectionModel(paymentMethodsArray);
    }

    public Boolean getPaymentMethodsExist() {
        return !getWebCashierManager().getWebCashierPaymentMethods().isEmpty();
    }

    public void selectWebCashierPurchaseOrder(IRequestCycle cycle) {
        Long orderId = (Long) cycle.getServiceParameters()[0];
        WebCashierPurchaseReceipt purchaseReceiptPage = (WebCashierPurchaseReceipt) cycle.getPage("WebCashierPurchaseReceipt");

        purchaseReceiptPage.leavePage(orderId, cycle.getPage().getPageName());
    }

    /**
     * Builds one HTML row per detail with three cells: the item name followed by ": ", the
     * formatted quantity, and the formatted subtotal. Each cell is escaped by appendTableColumn.
     * If the order has no detail list, the result is an empty "<table></table>".
     */
    public String getInfoText(WebCashierOrder order) {
        List<WebCashierOrderDetail> details = order.getDetails();

        StringBuilder sb = new StringBuilder("<table>");
        if (details != null) {
            for (WebCashierOrderDetail detail : details) {
                sb.append("<tr>");
                appendTableColumn(sb, detail.getItemName() + ": ");
                appendTableColumn(sb, formatInteger(detail.getQuantity()));
                appendTableColumn(sb, formatCost(detail.getSubTotal()));
                sb.append("</tr>");
            }
        }
        sb.append("</table>");

        return sb.toString();
    }

    public String getCommentText(WebCashierOrder order) {
        // The comment is HTML-escaped before it is rendered.
        return StringEscapeUtils.escapeHtml(order.getComment());
    }

    public DataParams getWebCashierLogDataParams() {
        DataParams params = new DataParams();
        // Sort settings are taken from the "table" component, and the filter is built from the
        // current form properties.
        params.getSortParams((Table) getComponent("table"));
        params.setParam("filter", getWebCashierFilter());
        return params;
    }

    public String getLinkText(WebCashierOrder order) {
        return getMessage("web-cashier-order-details");
    }

    public String getTableCols() {
        // Comma-separated property names that define the table's columns and their order.
        return "usageDate, receiptNumber, usedByUser, associatedWithAccount, transactedBy, usageCost, creditAmount, paymentType";
    }

    /**
     * Account types whose name starts with "USER" get " (name)", with a leading space so it can be
     * appended, but only when multiple personal accounts are enabled; otherwise they get "".
     * "SHARED" gets the localized shared-account label. Any other type gets "".
     */
    public String getAccountName(Account account) {
        String chargeTo = "";
        if (account.getAccountType().getName().startsWith("USER")) {
            if (getAccountManager().isMultiplePersonalAccountsEnabled()) {
                chargeTo = " (" + getAccountManager().getUserAccountName(account.getAccountType()) + ")";
            }
        } else if (account.getAccountType().getName().equals("SHARED")) {
            chargeTo = getMessage("shared-account");
        }
        return chargeTo;
    }

    private void appendTableColumn(StringBuilder sb, String item) {
        sb.append("<td>").append(StringEscapeUtils.escapeHtml(item)).append("</td>");
    }

    /**
     * The min date is cut to the start of its day and the max date is moved to the last second of
     * its day. After that, each is combined with its time field when one is set. If a date is
     * null, its time is ignored and that bound stays open. Blank text fields and null enums are
     * left unset, so they do not restrict the query.
     */
    protected WebCashierFilter getWebCashierFilter() {
        WebCashierFilter filter = new WebCashierFilter();
        Date minDate = getFilterMinDate();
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
            maxDate = DateTimeUtils.getLastSecondOfDay(getFilterMaxDate());
            Date maxTime = getFilterMaxTime();
            if (maxTime != null) {
                maxDate = DateTimeUtils.addTimeToDate(maxDate, maxTime);
            }
        }
        filter.setMaxDate(maxDate);

        if (StringUtils.isNotBlank(getFilterUserName())) {
            filter.setUsername(getFilterUserName());
        }
        if (StringUtils.isNotBlank(getFilterTransactedBy())) {
            filter.setTransactedBy(getFilterTransactedBy());
        }

        if (StringUtils.isNotBlank(getFilterCommentText())) {
            // The text is wrapped in % wildcards for a contains match. For example, "refund"
            // becomes "%refund%".
            filter.setLikeCommentText("%" + getFilterCommentText() + "%");
        }

        if (StringUtils.isNotBlank(getFilterReceiptNumber())) {
            filter.setReceiptNumber(getFilterReceiptNumber());
        }

        if (getFilterAssociatedAccountType() != null) {
            filter.setAssociatedAccountType(getFilterAssociatedAccountType());
        }

        if (getFilterWebCashierOrderType() != null) {
            filter.setOrderType(getFilterWebCashierOrderType());
        }
        if (StringUtils.isNotBlank(getFilterItemName())) {
            filter.setItemName(getFilterItemName());
        }
        if (StringUtils.isNotBlank(getFilterPaymentMethod())) {
            filter.setPaymentType(getFilterPaymentMethod());
        }
        
        return filter;
    }

    public Boolean isCommentEmpty(String comment) {
        return StringUtils.isBlank(comment);
    }

    public  IPropertySelectionModel getAssociatedAccountTypeModel() {
        return new LocalizedEnumPropertySelectionModel(PersonalOrSharedEnum.getEnumList(),this.getLocale(), true);
    }

    public  IPropertySelectionModel getWebCashierOrderTypeModel() {
        return new LocalizedEnumPropertySelectionModel(WebCashierOrderType.getEnumList(),this.getLocale(), true);
    }

    /**
     * This is an inner (non-static) class, so every call reads the page's current filter
     * properties through getWebCashierFilter.
     */
    class WebCashierTransactionsTable implements IBasicTableModel {
        /**
         * -1 means the count has not been fetched yet.
         */
        private int _orderCount = -1;

        @Override
        public int getRowCount() {
            // The count is queried at most once between page fetches. It is reused until
            // getCurrentPageRows resets it.
            if (_orderCount < 0) {
                _orderCount = getWebCashierManager().countOrders(getWebCashierFilter());
            }
            return _orderCount;
        }

		public Iterator<WebCashierOrder> getCurrentPageRows(
                int nFirst,
                int nPageSize,
                ITableColumn objSortColumn, boolean bSortOrder) {
            // When no sort column is chosen, null is passed as the column name.
            String sortColumn = (objSortColumn == null
                    ? null : objSortColumn.getColumnName());
            // The cached count is cleared on each page fetch, so the next getRowCount queries
            // again with the filter as it is then.
            _orderCount = -1;
            return getWebCashierManager().getWebCashierOrders(getWebCashierFilter(), sortColumn, bSortOrder, nFirst, nPageSize).iterator();
        }

    }
}
