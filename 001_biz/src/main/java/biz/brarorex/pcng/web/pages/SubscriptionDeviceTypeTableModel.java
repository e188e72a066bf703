/*
 * Builds the device-type rows for one subscription's table and totals their licence counts. load
 * keeps only those entitlements of the subscription that appear in a fixed list of device
 * entitlements. It turns each one into a Row labelled by a localized message and stores the rows
 * sorted by that label. Each public accessor calls load when rows is null. getCurrentPageRows
 * hands out the loaded rows and then drops them, so the next table pass reloads from the
 * subscription, while hasDeviceLicense and getLicenseCount reuse whatever set is currently loaded.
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

import javax.annotation.Nullable;

import org.apache.tapestry.IMessages;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

/**
 * Returns data to the table via {@link org.apache.tapestry.contrib.table.components.Table} component. It displays all the
 * device types covered by a subscription. Paging is not applied; all rows are returned at once.
 */
public class SubscriptionDeviceTypeTableModel implements IBasicTableModel {
    /**
     * An entitlement whose key is K is labelled by the message "entitlementId_" followed by K.
     */
    private static final String PREFIX_ENTITLEMENT_ID = "entitlementId_";
    private final Subscription subscription;
    private final IMessages messages;

    /**
     * Rows are transient. Null at first.
     */
    @Nullable
    private Set<Row> rows;
    private final Locale locale;
    private final String unlimitedLabel;
    /**
     * Set to true by load when any loaded device entitlement is unlimited, and read by
     * hasDeviceLicense.
     */
    private boolean isUnlimited;

    SubscriptionDeviceTypeTableModel(final Subscription subscription, final IMessages messages, final Locale locale, final String unlimitedLabel) {
        this.subscription = subscription;
        this.messages = messages;
        this.locale = locale;
        this.unlimitedLabel = unlimitedLabel;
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

        // The iterator is taken before rows is cleared, so the caller still walks the full set.
        // The paging and sort arguments are ignored.
        final Iterator<Row> iterator = rows.iterator();
        // Reset to null to ensure that next call to getCurrentPageRows will fetch a new set of rows.
        rows = null;
        return iterator;
    }

    private void load() {
        // Entitlements whose id is not in this list never become rows, whatever their value.
        final List<Entitlement> deviceTypes = List.of(
                Entitlement.FULL_EMBEDDED_APP,
                Entitlement.LITE_RELEASE_APP,
                Entitlement.EXT_DEVICES_CARTADIS_CPAD,
                Entitlement.EXT_DEVICES_COPICODE_IP,
                Entitlement.EXT_DEVICES_JAMEX_NETPAD,
                Entitlement.EXT_DEVICES_PRINT_RELEASE_CARD,
                Entitlement.EXT_DEVICES_SELECTEC,
                Entitlement.EXT_DEVICES_VCC,
                Entitlement.EXT_DEVICES_BIOSTORE,
                Entitlement.EXT_DEVICES_ITC_COPIER_TERM);

        // Rows are ordered by label in natural String order, and because the TreeSet compares only
        // labels, a second entitlement with the same label is dropped.
        rows = new TreeSet<>(Comparator.comparing((Row o) -> o.deviceType));

        final List<EntitlementView> entitlements = subscription.getEntitlements()
                .stream()
                .filter(e -> deviceTypes.contains(e.getId()))
                .toList();

        for (final EntitlementView entitlement : entitlements) {
            // OR-ing means a single unlimited entitlement marks the whole model unlimited.
            isUnlimited |= entitlement.isUnlimited();
            rows.add(new Row(messages.getMessage(PREFIX_ENTITLEMENT_ID + entitlement.getKey()), entitlement, unlimitedLabel, locale));
        }
    }

    public boolean hasDeviceLicense() {
        if (rows == null) {
            load();
        }

        // True when anything is unlimited or the counts sum above zero; for example, rows of 0 and
        // 0 with none unlimited give false.
        return isUnlimited || getTotalLicenseCount() > 0;
    }

    private int getTotalLicenseCount() {
        if (rows == null) {
            load();
        }

        int count = 0;
        // Sums the raw counts of every row, including rows flagged unlimited.
        for (final Row row : rows) {
            count += row.licensedCount;
        }

        return count;
    }

    public String getLicenseCount() {
        if (rows == null) {
            load();
        }

        // Recomputed from the current rows rather than taken from the isUnlimited field.
        boolean isUnlimited = false;
        for (final Row row : rows) {
            isUnlimited |= row.isUnlimited;
        }

        final int count = getTotalLicenseCount();
        // Any unlimited row shows the unlimited label; otherwise the total is formatted for the
        // locale, for example rows of 3 and 5 give the formatted value 8.
        return !isUnlimited ? Formatter.formatInteger(count, locale) : unlimitedLabel;
    }

    public static class Row {
        private final String deviceType;
        private final int licensedCount;
        private final boolean isUnlimited;
        private final String unlimitedLabel;
        private final Locale locale;

        public Row(final String deviceType, final EntitlementView entitlement, final String unlimitedLabel, final Locale locale) {
            this.deviceType = deviceType;
            // The entitlement value must be an integer string; any other text makes
            // Integer.parseInt throw NumberFormatException while load runs.
            this.licensedCount = Integer.parseInt(entitlement.getValue());
            this.isUnlimited = entitlement.isUnlimited();
            this.unlimitedLabel = unlimitedLabel;
            this.locale = locale;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getLicensedCount() {
            // Unlimited rows show the supplied label instead of their stored count.
            return !isUnlimited ? Formatter.formatInteger(licensedCount, locale) : unlimitedLabel;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !(o instanceof Row)) {
                return false;
            }

            final Row row = (Row) o;
            // Equality looks only at the device label, matching the TreeSet comparator in load.
            return Objects.equals(deviceType, row.deviceType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceType, licensedCount);
        }

        @Override
        public String toString() {
            return "Row{" + "deviceType='" + deviceType + '\'' + ", licensedCount=" + licensedCount + '}';
        }
    }
}
