/*
 * Lists a subscription's device-type entitlements as a table of labelled counts. load() keeps only
 * entitlements whose id is in a fixed list of device-type entitlements and labels each one through
 * a message key. It collects them into rows sorted by label. Every public entry point loads on
 * demand while rows is null. getCurrentPageRows hands out the loaded rows and clears them, so the
 * next call reloads. hasDeviceLicense and getLicenseCount summarise the same rows.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementView;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.util.Formatter;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tapestry.IMessages;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

class SubscriptionDeviceTypeTableModel implements IBasicTableModel {

    private static final String PREFIX_ENTITLEMENT_ID = "entitlementId_";

    private final Subscription subscription;
    private final IMessages messages;
    /**
     * Null means not loaded yet; it is also reset to null after each page of rows is handed out.
     */
    private @Nullable Set<Row> rows;
    private final Locale locale;
    private final String unlimitedLabel;
    /**
     * Set with |= in load and never cleared, so once any loaded entitlement is unlimited it stays
     * true across later reloads.
     */
    private boolean isUnlimited;

    SubscriptionDeviceTypeTableModel(final Subscription subscription, final IMessages messages, final Locale locale,
            final String unlimitedLabel) {
        this.subscription = subscription;
        this.messages = messages;
        this.locale = locale;
        this.unlimitedLabel = unlimitedLabel;
    }

    @Override
    public int getRowCount() {
        if (this.rows == null) {
            load();
        }
        return this.rows.size();
    }

    @Override
    public Iterator<Row> getCurrentPageRows(final int first, final int pageSize, final ITableColumn sortColumn,
            final boolean sortOrder) {
        if (this.rows == null) {
            load();
        }
        final var iterator = this.rows.iterator();
        // The returned iterator still walks the old set; clearing the field only makes the next
        // call build a fresh one. Paging and sort arguments are ignored, so every row comes back
        // in label order.
        this.rows = null;
        return iterator;
    }

    private void load() {
        final var deviceTypes = List.of(Entitlement.FULL_EMBEDDED_APP, Entitlement.LITE_RELEASE_APP,
                Entitlement.EXT_DEVICES_CARTADIS_CPAD, Entitlement.EXT_DEVICES_COPICODE_IP,
                Entitlement.EXT_DEVICES_JAMEX_NETPAD, Entitlement.EXT_DEVICES_PRINT_RELEASE_CARD,
                Entitlement.EXT_DEVICES_SELECTEC, Entitlement.EXT_DEVICES_VCC, Entitlement.EXT_DEVICES_BIOSTORE,
                Entitlement.EXT_DEVICES_ITC_COPIER_TERM);

        // The set is ordered and deduplicated by label alone, so two entitlements that resolve to
        // the same label give a single row: the first one added.
        this.rows = new TreeSet<>(Comparator.comparing((Row o) -> o.deviceType));

        // Keeps the subscription's order of entitlements, restricted to ids in the device-type
        // list.
        final var entitlements = this.subscription.getEntitlements().stream()
                .filter(e -> deviceTypes.contains(e.getId()))
                .collect(Collectors.toList());

        for (final var entitlement : entitlements) {
            this.isUnlimited |= entitlement.isUnlimited();
            // The label's message key is the prefix followed by the entitlement key, so key K is
            // looked up as "entitlementId_K".
            this.rows.add(new Row(this.messages.getMessage(PREFIX_ENTITLEMENT_ID + entitlement.getKey()), entitlement,
                    this.unlimitedLabel, this.locale));
        }
    }

    public boolean hasDeviceLicense() {
        if (this.rows == null) {
            load();
        }
        // True when an unlimited entitlement was seen by any load, or when the counts sum to more
        // than zero.
        return this.isUnlimited || getTotalLicenseCount() > 0;
    }

    private int getTotalLicenseCount() {
        if (this.rows == null) {
            load();
        }
        var count = 0;
        for (final var row : this.rows) {
            // Unlimited rows still add their parsed value to the sum.
            count += row.licensedCount;
        }
        return count;
    }

    public String getLicenseCount() {
        if (this.rows == null) {
            load();
        }
        // Unlike hasDeviceLicense, this recomputes the unlimited flag from the rows now loaded.
        // Example: rows with counts 3 and 5, neither unlimited, give 8 formatted for the locale;
        // if any row is unlimited, the unlimited label is returned instead.
        var isUnlimited = false;
        for (final var row : this.rows) {
            isUnlimited |= row.isUnlimited;
        }
        final var count = getTotalLicenseCount();
        return !isUnlimited ? Formatter.formatInteger(count, this.locale) : this.unlimitedLabel;
    }

    /**
     * One table row: the translated label, the count parsed from the entitlement value, and the
     * unlimited flag that decides how getLicensedCount renders.
     */
    public static class Row {
        private final String deviceType;
        private final int licensedCount;
        private final boolean isUnlimited;
        private final String unlimitedLabel;
        private final Locale locale;

        public Row(final String deviceType, final EntitlementView entitlement, final String unlimitedLabel,
                final Locale locale) {
            this.deviceType = deviceType;
            // The value must parse as an int even for unlimited entitlements; otherwise
            // NumberFormatException escapes the constructor and aborts load.
            this.licensedCount = Integer.parseInt(entitlement.getValue());
            this.isUnlimited = entitlement.isUnlimited();
            this.unlimitedLabel = unlimitedLabel;
            this.locale = locale;
        }

        public String getDeviceType() {
            return this.deviceType;
        }

        public String getLicensedCount() {
            return !this.isUnlimited ? Formatter.formatInteger(this.licensedCount, this.locale) : this.unlimitedLabel;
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
            return Objects.equals(this.deviceType, row.deviceType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.deviceType, this.licensedCount);
        }

        @Override
        public String toString() {
            return "Row{" + "deviceType='" + this.deviceType + '\'' + ", licensedCount=" + this.licensedCount + '}';
        }
    }
}
