/*
 * Lists subscription orders from the state manager as a table, either active or recently expired
 * orders, as chosen when the model is constructed. Rows are built lazily by load(), which skips
 * pseudo subscriptions and keeps expired orders only within a cut-off after their expiry.
 * getCurrentPageRows returns every row, ignoring paging and sort arguments, and clears the cache
 * so the next call reads the state manager again. getNextExpiryDate and getNextExpiryOrder scan
 * the same cached rows for the earliest expiry.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

class SubscriptionsTableModel implements IBasicTableModel {

    /**
     * Expired orders stay listed while their expiry date plus this many days is still in the
     * future. An order that expired 100 days ago is shown; one that expired 200 days ago is not.
     */
    private final int DAYS_CUT_OFF = 182;
    private final SubscriptionsStateManager subscriptionsStateManager;
    /**
     * True lists pre-activated and current orders; false lists expired orders.
     */
    private final boolean activeOrders;
    /**
     * Null means not loaded; every accessor calls load() first in that case.
     */
    private @Nullable Set<Row> rows;

    SubscriptionsTableModel(final SubscriptionsStateManager subscriptionsStateManager, final boolean activeOrders) {
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.activeOrders = activeOrders;
    }

    @Override
    public int getRowCount() {
        if (this.rows == null) {
            load();
        }
        return this.rows.size();
    }

    @Override
    @SuppressWarnings({ "rawtypes" })
    public Iterator getCurrentPageRows(final int nFirst, final int nPageSize, final ITableColumn objSortColumn,
            final boolean bSortOrder) {
        if (this.rows == null) {
            load();
        }
        // The loaded set is kept in a local before the field is cleared, so the iterator walks
        // these rows while the next call rebuilds them.
        final var pageRows = this.rows;
        this.rows = null;
        return pageRows.iterator();
    }

    private void load() {
        // Newest creation time first (no creation time last), then by order id; only rows of the
        // same order with equal creation times collapse to the one added first.
        this.rows = new TreeSet<>(Comparator.comparing((Row row) -> row.createdAt,
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed()
                .thenComparing(row -> row.orderId, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        // Pre-activated orders are added before current ones, so when an order is in both lists
        // with the same creation time the pre-activated row is kept.
        if (this.activeOrders) {
            for (final Subscription subscription : this.subscriptionsStateManager.getState()
                    .getPreActivatedSubscriptionsList()) {
                // Pseudo subscriptions are never listed, in either mode.
                if (subscription.isPseudoSubscription()) {
                    continue;
                }
                this.rows.add(new Row(subscription));
            }
            for (final Subscription subscription : this.subscriptionsStateManager.getState()
                    .getCurrentSubscriptionsList()) {
                if (subscription.isPseudoSubscription()) {
                    continue;
                }
                this.rows.add(new Row(subscription));
            }

        } else {
            for (final Subscription subscription : this.subscriptionsStateManager.getState()
                    .getExpiredSubscriptionsList()) {
                // A null expiry date fails the range check, so such expired orders are dropped.
                if (subscription.isPseudoSubscription() || !isExpiryInRange(subscription.getExpiryDate())) {
                    continue;
                }
                this.rows.add(new Row(subscription));
            }
        }
    }

    private boolean isExpiryInRange(final Date expiryDate) {
        if (expiryDate == null) {
            return false;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(expiryDate);
        // Adding days through Calendar rolls over months and years. Example: an expiry 181 days
        // ago plus 182 days lands tomorrow, so the order is in range.
        cal.add(Calendar.DAY_OF_MONTH, DAYS_CUT_OFF);
        return cal.getTime().after(new Date(System.currentTimeMillis()));
    }

    public @Nullable Date getNextExpiryDate() {
        if (this.rows == null) {
            load();
        }
        Date date = null;
        for (final var row : this.rows) {
            // The comparison is strict, so among rows with the same earliest expiry the first in
            // sort order, the newest created, is kept. With no rows the result is null.
            if (date == null || date.after(row.getExpiryDate())) {
                date = row.getExpiryDate();
            }
        }
        return date;
    }

    public @Nullable String getNextExpiryOrder() {
        if (this.rows == null) {
            load();
        }
        Date date = null;
        String orderId = null;
        for (final var row : this.rows) {
            // Same selection rule as getNextExpiryDate. Because neither method clears rows,
            // calling both in turn reads the same set and returns a matching date and order.
            if (date == null || date.after(row.getExpiryDate())) {
                date = row.getExpiryDate();
                orderId = row.getOrderId();
            }
        }
        return orderId;
    }


    /**
     * A snapshot of the subscription's fields taken at load time. equals and hashCode use only the
     * order id, while the table's set uses its own comparator.
     */
    public static class Row {
        private final String orderId;
        private final Date expiryDate;
        private final Date createdAt;
        private final SubscriptionStatusEnum status;
        private final String partnerName;

        public Row(final Subscription subscription) {
            super();
            this.orderId = subscription.getOrderId();
            this.expiryDate = subscription.getExpiryDate();
            this.createdAt = subscription.getCreatedAt();
            this.status = subscription.getStatus();
            this.partnerName = subscription.getPartnerName();
        }

        public String getOrderId() {
            return this.orderId;
        }

        public Date getExpiryDate() {
            return this.expiryDate;
        }

        public SubscriptionStatusEnum getStatus() {
            return this.status;
        }

        public String getPartnerName() {
            return this.partnerName;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Row)) {
                return false;
            }
            final Row row = (Row) o;
            return Objects.equals(this.orderId, row.orderId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.orderId);
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }
}
