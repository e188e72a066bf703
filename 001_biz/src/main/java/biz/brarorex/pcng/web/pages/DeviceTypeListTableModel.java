/*
 * Builds the rows of a device licence table, one row per device entitlement that is licensed, in
 * use or has a non-zero available count, with licensed, used and available counts formatted for a
 * locale. Rows are computed lazily into a cached set sorted by display name, and every accessor
 * loads that set when it is null. getCurrentPageRows hands out the cached set and then drops it,
 * so the next table render reloads fresh counts, while the total methods sum over whichever set is
 * cached at the time. Each Row works out its own available count from the licence, the in-use
 * count and the subscription state.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.subscriptions.DeviceEntitlementRegistry;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.Formatter;

import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public class DeviceTypeListTableModel implements IBasicTableModel {

    private final SubscriptionsStateManager subscriptionsStateManager;
    private final ExtDeviceManager extDeviceManager;
    private final LicenseManager.License license;
    private final Locale locale;
    private final String unlimitedLabel;
    /**
     * Cached rows, null until an accessor runs loadDeviceTypes, and null again once
     * getCurrentPageRows has handed them out.
     */
    @Nullable
    private Set<Row> _deviceTypes;

    DeviceTypeListTableModel(SubscriptionsStateManager subscriptionsStateManager,
                             ExtDeviceManager extDeviceManager,
                             LicenseManager.License license,
                             Locale locale,
                             String unlimitedLabel) {
        this.subscriptionsStateManager = subscriptionsStateManager;
        this.extDeviceManager = extDeviceManager;
        this.license = license;
        this.locale = locale;
        this.unlimitedLabel = unlimitedLabel;
    }

    /**
     * @see IBasicTableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }
        return _deviceTypes.size();
    }

    /**
     * @see IBasicTableModel#getCurrentPageRows(int, int, org.apache.tapestry.contrib.table.model.ITableColumn, boolean)
     */
    public Iterator getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }

        // Keeps a local reference because the field is cleared before the iterator is returned.
        Set<Row> deviceTypes = _deviceTypes;

        // clear for next load
        _deviceTypes = null;

        // paging is not implemented - all rows are returned
        return deviceTypes.iterator();
    }

    /**
     * Fills the cache by resolving each device type's licence key to an entitlement id, reading
     * its licensed, available and in-use counts, and adding a Row unless all three show nothing.
     */
    private void loadDeviceTypes() {
        // Collecting into a set means device types that share a licence key produce one lookup
        // rather than one per type.
        Set<String> licenseKeys = ExtDeviceTypes.getTypes().stream()
                .map(ExtDeviceType::getLicenseExtraKey)
                .collect(Collectors.toSet());

        // The comparator looks only at display names, so a row whose name matches an existing one
        // is not added; keys that resolve to the same entitlement therefore yield a single row.
        _deviceTypes = new TreeSet<Row>(Comparator.comparing(o -> o.deviceType));

        // Fetched once and passed to every in-use count, so all keys are counted against the same
        // device list.
        List<Printer> devices = extDeviceManager.getAllDevices();

        // The count needs to show how many devices are licensed.
        for (String licenseKey : licenseKeys) {
            String resolvedLicenseKey = resolveLicenseKey(licenseKey);
            int licenseCount = license.getExtraValue(resolvedLicenseKey, 0);
            int inUseCount = extDeviceManager.getDeviceLicenseInUse(resolvedLicenseKey, devices);
            int availableLicenseCount = license.getAvailableExtraValue(resolvedLicenseKey, 0);
            // Negative licensed or in-use counts are treated like zero, but any non-zero available
            // count keeps the row, even a negative one; for example 0 licensed, 0 in use and -2
            // available still adds a row.
            if (licenseCount <= 0 && inUseCount <= 0 && availableLicenseCount == 0) {
                // Does not have devices licensed or in use
                continue;
            }

            // While in-use counts are still being worked out, the sentinel replaces the count so
            // that Row.isUsageCountInitialising can report it; the skip check above has already
            // used the real count.
            if (extDeviceManager.isDeviceLicenseUseCountInitialising()) {
                inUseCount = Row.isInitialisingValue;
            }

            _deviceTypes.add(new Row(
                    license,
                    Entitlement.fromId(resolvedLicenseKey),
                    licenseCount,
                    availableLicenseCount,
                    inUseCount,
                    locale,
                    unlimitedLabel,
                    subscriptionsStateManager.getState()));
        }
    }

    public boolean isEmpty() {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }
        return _deviceTypes.isEmpty();
    }

    /**
     * Maps a device type's licence key to the id of its registered entitlement, which is the key
     * used to query the licence and the device manager.
     */
    private String resolveLicenseKey(String key) {
        return DeviceEntitlementRegistry.getEntitlement(key).id();
    }

    /**
     * Totals read the cache, so if they are called after getCurrentPageRows they reload it and may
     * reflect newer counts than the rows already shown.
     */
    public int getNumberOfLicensedDevices() {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }
        int number = 0;
        for (Row row : _deviceTypes) {
            number += row.licensedCount;
        }

        return number;
    }

    public int getNumberOfUsedDevices() {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }
        int number = 0;
        for (Row row : _deviceTypes) {
            number += row.usageCount;
        }

        return number;
    }

    public int getCalculatedAvailableNumberOfLicensedDevices() {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }
        int number = 0;
        for (Row row : _deviceTypes) {
            number += row.calculatedAvailableLicenseCount;
        }

        return number;
    }

    /**
     * True as soon as any single row is unlimited, whatever the other rows hold.
     */
    public boolean isUnlimited() {
        if (_deviceTypes == null) {
            loadDeviceTypes();
        }
        for (Row row : _deviceTypes) {
            if (row.isUnlimited) {
                return true;
            }
        }

        return false;
    }

    /**
     * A row of the device type list: licensed, used and available counts for one device type.
     */
    public static class Row {

        /**
         * Display name taken from the licence; it is also the sort and de-duplication key of the
         * enclosing set.
         */
        private final String deviceType;
        private final int licensedCount;
        private final int availableLicenseCount;
        /**
         * The available count the table shows: availableLicenseCount minus usageCount, unless the
         * entitlement has a usage restriction, in which case
         * calculateRestrictedAvailableLicenseCount decides it.
         */
        private final int calculatedAvailableLicenseCount;
        private final int usageCount;
        private final Locale locale;
        private final String unlimitedLabel;
        private final boolean isUnlimited;

        // This is used to signal if the ExtDeviceManager is initialising
        static final int isInitialisingValue = -1;

        public Row(LicenseManager.License license,
                   Entitlement entitlement,
                   int licensedCount,
                   int availableLicenseCount,
                   int usageCount,
                   Locale locale,
                   String unlimitedLabel,
                   EntitlementsSummary entitlementsSummary) {
            this.deviceType = license.getExtraLicenseDisplayName(entitlement.id());
            this.licensedCount = licensedCount;
            this.availableLicenseCount = availableLicenseCount;
            this.usageCount = usageCount;
            this.locale = locale;
            this.unlimitedLabel = unlimitedLabel;
            this.isUnlimited = license.isUnlimited(entitlement);

            // For example, 10 available and 3 in use give 7; with a usage restriction and a
            // summary usage of 5, the restricted value is 5 - 3 = 2, and the smaller value, 2, is
            // kept.
            int calculatedValue = availableLicenseCount - usageCount;
            this.calculatedAvailableLicenseCount = license.hasUsageRestriction(entitlement.id())
                    ? calculateRestrictedAvailableLicenseCount(calculatedValue, entitlementsSummary.calculateDeviceEntitlementUsage(entitlement), license)
                    : calculatedValue;
        }

        /**
         * Calculates the available license count for an entitlement with a usage restriction: the smaller of
         * the pre-calculated value and the restricted usage less the usage count. The result is not allowed to
         * go below zero once the device grace period has expired or the license is in subscription mode.
         *
         * @param preCalculatedValue            - the pre-calculated value from outside this method
         * @param entitlementUsage              - the restricted usage of the entitlement
         * @param license                       - instance of the license
         * @return calculated
         */
        private int calculateRestrictedAvailableLicenseCount(int preCalculatedValue,
                                                             int entitlementUsage,
                                                             LicenseManager.License license) {
            int availableWithRestriction = entitlementUsage - usageCount;
            int calculatedEntitlementValue = Math.min(preCalculatedValue, availableWithRestriction);
            // Example: an entitlement usage of 5 with 8 in use gives -3, and the minimum with a
            // pre-calculated 2 stays -3; it is returned as -3 during the device grace period
            // outside subscription mode, and clamped to 0 otherwise.
            if (!license.hasGracePeriodDevicesExpired() && !license.isSubscriptionMode()) {
                return calculatedEntitlementValue;
            }
            return Math.max(0, calculatedEntitlementValue);
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getLicensedCount() {
            // Unlimited rows show the supplied label instead of a number, and getAvailableCount
            // does the same.
            return !isUnlimited ? Formatter.formatInteger(licensedCount, locale) : unlimitedLabel;
        }

        public String getUsageCount() {
            return Formatter.formatInteger(usageCount, locale);
        }

        public boolean isUsageCountInitialising() {
            // Matches the sentinel that loadDeviceTypes stores while the device manager is still
            // initialising.
            return usageCount == isInitialisingValue;
        }

        public String getAvailableCount() {
            return !isUnlimited
                    ? Formatter.formatInteger(calculatedAvailableLicenseCount, locale) : unlimitedLabel;
        }

        public boolean hasUsageExceeded() {
            // Either condition flags the row, for example 4 in use against 3 available, or a
            // restricted available count below zero even when usage is within the available count;
            // once clamped to 0, only the first condition can trigger.
            return usageCount > availableLicenseCount || calculatedAvailableLicenseCount < 0;
        }

        @Override
        public boolean equals(Object o) {
            // Compares the name and the three raw counts only; calculatedAvailableLicenseCount,
            // isUnlimited, locale and label are ignored, and the enclosing sorted set uses its own
            // comparator, not this method.
            if (this == o) return true;
            if (o instanceof Row row) {
                return licensedCount == row.licensedCount &&
                        usageCount == row.usageCount &&
                        availableLicenseCount == row.availableLicenseCount &&
                        Objects.equals(deviceType, row.deviceType);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, which keeps the two methods
            // consistent.
            return Objects.hash(deviceType, licensedCount, usageCount, availableLicenseCount);
        }

        @Override
        public String toString() {
            return "Row{" +
                    "deviceType='" + deviceType + '\'' +
                    ", licensedCount=" + licensedCount +
                    ", usedCount=" + usageCount +
                    ", availableLicenseCount=" + availableLicenseCount + '}';
        }
    }
}
