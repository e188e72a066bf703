/*
 * Supplies subscription rows to a Tapestry table, with one model instance per
 * SubscriptionFilterType. load reads the state manager's lists for the chosen filter, applies that
 * filter's pseudo, promotion and expiry tests, and wraps each remaining Subscription in a Row
 * snapshot, sorted with the newest createdAt first. Rows load lazily whenever the set is null, and
 * getCurrentPageRows drops the set after handing it out, so each table pass rereads the state. The
 * next-expiry helpers and getRowsAsList scan the loaded set without dropping it.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.subscriptions.Property;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public class SubscriptionsTableModel implements IBasicTableModel {
    // Calculated days based on a 6 month cut off.
    private final int DAYS_CUT_OFF = 182;

    private final SubscriptionsStateManager subscriptionsStateManager;
    /**
     * Fixed at construction, so each filter needs its own model instance.
     */
    private final SubscriptionFilterType subscriptionFilterType;

    /**
     * Rows are transient. Null at first.
     */
    @Nullable
    private Set<Row> rows;

    enum SubscriptionFilterType {

        /**
         * Retrieves all active and pre-activated subscriptions while ignoring promotions.
         */
        ACTIVE,

        /**
         * Retrieves all expired subscriptions within the {@link SubscriptionsTableModel#DAYS_CUT_OFF} date range,
         * excluding promotions.
         */

        EXPIRED,

        /**
         * Retrieves all subscriptions associated with promotions.
         */
        PROMOTION
    }

    SubscriptionsTableModel(final SubscriptionsStateManager subscriptionsStateManager,
            final SubscriptionFilterType subscriptionFilterType) {
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.subscriptionFilterType = subscriptionFilterType;
    }

    @Override
    public int getRowCount() {
        if (rows == null) {
            load();
        }

        return rows.size();
    }

    @Override
    public Iterator<Row> getCurrentPageRows(final int first, final int pageSize, final ITableColumn sortColumn, final boolean sortOrder) {
        if (rows == null) {
            load();
        }

        // The whole sorted set is returned as one page, because the paging and sort arguments are
        // ignored.
        final Set<Row> pageRows = rows;

        // Reset to null to ensure that next call to getCurrentPageRows will fetch a new set of rows.
        rows = null;

        return pageRows.iterator();
    }

    private void load() {
        // Order active/current rows by createdAt date desc (no date last), then by order id.
        rows = new TreeSet<>(Comparator.comparing((Row row) -> row.createdAt,
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed()
                .thenComparing(row -> row.orderId, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        // The TreeSet treats two rows as the same only when both createdAt and order id compare
        // equal, and it keeps the row added first.
        if (subscriptionFilterType == SubscriptionFilterType.ACTIVE) {
            // Pre-activated subscriptions are added before current ones, so when an order is in
            // both lists with the same createdAt the pre-activated row wins.
            for (final Subscription subscription : subscriptionsStateManager.getState()
                    .getPreActivatedSubscriptionsList()) {
                if (!subscription.isPseudoSubscription() && !subscription.isPromotion()) {
                    rows.add(new Row(subscription));
                }
            }
            for (final Subscription subscription : subscriptionsStateManager.getState()
                    .getCurrentSubscriptionsList()) {
                if (!subscription.isPseudoSubscription() && !subscription.isPromotion()) {
                    rows.add(new Row(subscription));
                }
            }

        } else if (subscriptionFilterType == SubscriptionFilterType.EXPIRED) {
            // Expired rows also exclude pseudo subscriptions and promotions, and they must pass
            // the cut-off check.
            for (final Subscription subscription : subscriptionsStateManager.getState()
                    .getExpiredSubscriptionsList()) {
                if (!subscription.isPseudoSubscription() && !subscription.isPromotion()
                        && isExpiryInRange(subscription.getExpiryDate())) {
                    rows.add(new Row(subscription));
                }
            }

        } else if (subscriptionFilterType == SubscriptionFilterType.PROMOTION) {
            // Promotions come only from the current list, and unlike the other filters this one
            // does not exclude pseudo subscriptions.
            for (final Subscription subscription : subscriptionsStateManager.getState()
                    .getCurrentSubscriptionsList()) {
                if (!subscription.isPromotion()) {
                    continue;
                }
                rows.add(new Row(subscription));
            }
        }
    }

    private boolean isExpiryInRange(Date expiryDate) {
        // Without an expiry date an expired subscription cannot be placed in the window, so it is
        // left out.
        if (expiryDate == null) {
            return false;
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime(expiryDate);
        // For example, an expiry 100 days ago plus 182 days lands 82 days ahead and is kept, while
        // an expiry 200 days ago lands 18 days in the past and is dropped.
        cal.add(Calendar.DAY_OF_MONTH, DAYS_CUT_OFF);
        return cal.getTime()
                .after(new Date(System.currentTimeMillis()));
    }

    @Nullable
    public Date getNextExpiryDate() {
        if (rows == null) {
            load();
        }

        Date date = null;
        // Keeps the earliest expiry seen, walking rows in set order; among equal dates the first
        // row wins.
        for (final Row row : rows) {
            if (date == null || date.after(row.getExpiryDate())) {
                date = row.getExpiryDate();
            }
        }

        return date;
    }

    @Nullable
    public String getNextExpiryOrder() {
        if (rows == null) {
            load();
        }

        Date date = null;
        String orderId = null;
        for (final Row row : rows) {
            // Same scan as getNextExpiryDate, but it returns the order id of the row holding the
            // earliest expiry.
            if (date == null || date.after(row.getExpiryDate())) {
                date = row.getExpiryDate();
                orderId = row.getOrderId();
            }
        }

        return orderId;
    }

    public List<Row> getRowsAsList() {
        if (rows == null) {
            load();
        }
        // Returns the rows in sorted order without clearing the set, so a later getCurrentPageRows
        // reuses it instead of reloading.
        return rows.stream().toList();
    }

    public static class Row {
        private final String orderId;
        private final Date expiryDate;
        private final Date createdAt;
        private final SubscriptionStatusEnum status;
        private final String partnerName;
        private final String promotionName;

        public Row(final Subscription subscription) {
            // The promotion name becomes an empty string when the property is missing, so
            // templates never see null for it.
            Property promotionName = subscription.getProperty("promotion-name");
            this.orderId = subscription.getOrderId();
            this.expiryDate = subscription.getExpiryDate();
            this.createdAt = subscription.getCreatedAt();
            this.status = subscription.getStatus();
            this.partnerName = subscription.getPartnerName();
            this.promotionName = promotionName != null ? promotionName.getValue() : "";
        }

        public String getOrderId() {
            return orderId;
        }

        /**
         * @return null if it has no expiry date
         */

        public Date getExpiryDate() {
            return expiryDate;
        }

        public SubscriptionStatusEnum getStatus() {
            return status;
        }

        public String getPartnerName() {
            return partnerName;
        }

        public String getPromotionName() {
            return promotionName;
        }

        /**
         * Membership in the TreeSet built by load is decided by its createdAt and order id
         * comparator, not by this method.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !(o instanceof Row)) {
                return false;
            }

            final Row row = (Row) o;
            return Objects.equals(orderId, row.orderId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(orderId);
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }
}
