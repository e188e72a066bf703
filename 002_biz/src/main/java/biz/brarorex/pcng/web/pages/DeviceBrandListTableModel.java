/*
 * Builds a table of device brands for licence reporting, pairing each brand's licensed count from
 * the licence with its usage count from EntitlementUsageService. Keys are classed as MFD or SFP by
 * the DeviceEntitlementRegistry groups, and keys in neither group are dropped. Loading merges both
 * sources into BrandInfo entries, works out how many SFP entitlements remain, and turns the
 * entries into Row objects sorted by display name. The rows are cached in _deviceTypes and loaded
 * lazily by the queries that need them; getCurrentPageRows hands the cached set out and clears it,
 * so the following call loads fresh data.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.subscriptions.DeviceEntitlementRegistry;
import biz.brarorex.pcng.service.subscriptions.EntitlementUsageService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;
import biz.brarorex.pcng.util.Formatter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

class DeviceBrandListTableModel implements IBasicTableModel {

    private final EntitlementUsageService entitlementUsageService;
    private final SubscriptionsConfig subscriptionsConfig;
    private final LicenseManager.License license;
    private final Locale locale;

    /**
     * Null means not yet loaded, or already handed out by getCurrentPageRows.
     */
    private @Nullable Set<Row> _deviceTypes;


    public enum DeviceFunction {
        MFD,
        SFP,
        OTHER
    }

    DeviceBrandListTableModel(final EntitlementUsageService entitlementUsageService, final SubscriptionsConfig subscriptionsConfig,
                              final LicenseManager.License license, final Locale locale) {

        this.entitlementUsageService = entitlementUsageService;
        this.subscriptionsConfig = subscriptionsConfig;
        this.license = license;
        this.locale = locale;
    }

    @Override
    public int getRowCount() {

        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        return _deviceTypes.size();
    }

    /**
     * Returns every row in name order whatever nFirst, nPageSize and the sort column ask for, and
     * clears the cache so the next render reloads it.
     */
    @Override
    public Iterator getCurrentPageRows(final int nFirst, final int nPageSize, final ITableColumn objSortColumn,
                                       final boolean bSortOrder) {

        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        final Set<Row> deviceTypes = this._deviceTypes;
        this._deviceTypes = null;

        return deviceTypes.iterator();
    }

    /**
     * A key in both registry groups is classed MFD because the full embedded group is tested
     * first.
     */
    private DeviceFunction getDeviceFunction(final String licenseExtraKey) {

        DeviceFunction result;

        if (DeviceEntitlementRegistry.getFullEmbeddedAppGroup().contains(licenseExtraKey)) {
            result = DeviceFunction.MFD;
        } else if (DeviceEntitlementRegistry.getLiteReleaseAppGroup().contains(licenseExtraKey)) {
            result = DeviceFunction.SFP;
        } else {
            result = DeviceFunction.OTHER;
        }

        return result;
    }

    /**
     * An existing entry sums both counts, so a key seen in usage and again in the licence ends up
     * with both numbers. A new key classed OTHER is not stored, so later map lookups for it return
     * null.
     */
    private void addToBrandInfoMap(final Map<String, BrandInfo> brandInfoMap,
                                   final String licenseExtraKey, final Integer licensedCount, final Integer usageCount) {

        BrandInfo brandInfo = brandInfoMap.get(licenseExtraKey);
        if (brandInfo != null) {
            brandInfo.licenseCount = brandInfo.licenseCount + licensedCount;
            brandInfo.usageCount = brandInfo.usageCount + usageCount;
        } else {
            brandInfo = new BrandInfo(licenseExtraKey, licensedCount, usageCount);
            // exclude unknown brands
            if (brandInfo.deviceFunctionType != DeviceFunction.OTHER) {
                brandInfoMap.put(licenseExtraKey, brandInfo);
            }
        }
    }

    /**
     * Unused MFD entitlements can also be spent on SFP devices, while an MFD overrun does not
     * reduce SFP entitlements. Example: 10 MFD entitlements with 12 MFD devices in use gives -2,
     * clamped to 0, so 5 SFP entitlements leave 5 available; with 4 MFD devices in use it is 6 + 5
     * = 11.
     */
    private void loadDeviceBrands() {

        final Map<String, BrandInfo> brandInfoMap = new HashMap<>();

        final MutableInt mfdUsageCounter = new MutableInt();
        populateDeviceUsageInfo(brandInfoMap, mfdUsageCounter);

        final MutableInt mfdEntitlementCounter = new MutableInt();
        final MutableInt sfpEntitlementCounter = new MutableInt();
        populateDeviceEntitlementInfo(brandInfoMap, sfpEntitlementCounter, mfdEntitlementCounter);

        /*
             Available SFP entitlements = accessible MFD entitlement + available SFP entitlements
        */
        final int availableMfdEntitlements = mfdEntitlementCounter.intValue() - mfdUsageCounter.intValue();
        final int availableSfpEntitlements = Math.max(availableMfdEntitlements, 0) + sfpEntitlementCounter.intValue();

        populateTableRows(brandInfoMap, availableSfpEntitlements);
    }

    /**
     * Each usage count is added with a licensed count of 0; the null check skips keys dropped as
     * OTHER, and only MFD usage goes into mfdUsageCounter.
     */
    private void populateDeviceUsageInfo(final Map<String, BrandInfo> brandInfoMap, final MutableInt mfdUsageCounter) {

        final Map<String, Integer> requiredLicenceExternalDeviceCounts =
                this.entitlementUsageService.countAllRequiredLicenceExternalDevices();

        for (final Map.Entry<String, Integer> entry : requiredLicenceExternalDeviceCounts.entrySet()) {
            addToBrandInfoMap(brandInfoMap, entry.getKey(), 0, entry.getValue());

            final BrandInfo brandInfo = brandInfoMap.get(entry.getKey());

            if (brandInfo != null && brandInfo.isMfd()) {
                mfdUsageCounter.add(entry.getValue());
            }
        }

    }

    /**
     * A licence without device brand extras adds no entitlements, leaving both counters at 0.
     */
    private void populateDeviceEntitlementInfo(final Map<String, BrandInfo> brandInfoMap,
                                               final MutableInt sfpEntitlementCounter, final MutableInt mfdEntitlementCounter) {

        if (this.license.getDeviceBrandExtras() != null) {
            for (final Map.Entry<String, Integer> deviceBrandInfo : this.license.getDeviceBrandExtras().entrySet()) {
                addToBrandInfoMap(brandInfoMap, deviceBrandInfo.getKey(), deviceBrandInfo.getValue(), 0);

                if (brandInfoMap.get(deviceBrandInfo.getKey()).isSfp()) {
                    sfpEntitlementCounter.add(deviceBrandInfo.getValue());
                }

                if (brandInfoMap.get(deviceBrandInfo.getKey()).isMfd()) {
                    mfdEntitlementCounter.add(deviceBrandInfo.getValue());
                }
            }
        }
    }

    private void populateTableRows(final Map<String, BrandInfo> brandInfoMap, final int availableSfpEntitlements) {

        // The comparator looks only at the display name, so two keys with the same display name
        // count as one row; add returns false for the later one and it is left out.
        this._deviceTypes = new TreeSet<>(Comparator.comparing(o -> ((Row) o).deviceDisplayName));

        int totalSfpUsage = 0;
        Row row;
        for (Map.Entry<String, BrandInfo> brandInfoEntry : brandInfoMap.entrySet()) {
            row = new Row(license, brandInfoEntry.getKey(), brandInfoEntry.getValue(), locale);

            if (this._deviceTypes.add(row)) {
                // SFP rows are marked exceeded once the running SFP usage passes the available entitlements
                if (isSfpEntitlementConsumptionApplicable(row)) {
                    // Example: with 11 available and SFP rows using 6 and then 7, the totals are 6
                    // and 13, so only the second row is marked; which row crosses the limit
                    // follows the map's iteration order.
                    totalSfpUsage += row.usageCount;
                    row.showAsUsageExceeded = totalSfpUsage > availableSfpEntitlements;
                } else {
                    // Other rows are marked from their own usage against their own licensed count.
                    row.showAsUsageExceeded = row.hasBrandUsageExceeded();
                }
            }
        }
    }

    /**
     * SFP rows share the pooled entitlement only when the subscriptions config enables SFP
     * consumption.
     */
    private boolean isSfpEntitlementConsumptionApplicable(final Row row) {
        return this.subscriptionsConfig.isSfpEntitlementConsumptionEnabled() && row.isSfp();
    }

    public boolean isEmpty() {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }
        return _deviceTypes.isEmpty();
    }

    /**
     * A row counts only when it both exceeds its own licence and is flagged for display, so an SFP
     * row still within the pooled limit does not count even if it exceeds its own count.
     */
    public boolean hasAnyBrandUsageExceeded() {

        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        if (license.getDeviceBrandExtras() == null) {
            return false;
        }

        for (final Row row : _deviceTypes) {
            if (row.hasBrandUsageExceeded() && row.showAsUsageExceeded) {
                return true;
            }
        }

        return false;
    }

    /**
     * The licensed column is shown only for a licence with device brand extras.
     */
    public boolean isDisplayLicenseColumn() {
        return license.getDeviceBrandExtras() != null;
    }

    /**
     * Totals cover only the rows in the table, so keys classed OTHER or collapsed by display name
     * add nothing.
     */
    public int getNumberOfUsedDevices() {

        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        int number = 0;
        for (final Row row : _deviceTypes) {
            number += row.usageCount;
        }

        return number;
    }

    public int getNumberOfLicensedDevices() {

        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        int number = 0;
        for (final Row row : _deviceTypes) {
            number += row.licensedCount;
        }

        return number;
    }

    /**
     * Mutable accumulator for one licence extra key while both sources are merged.
     */
    public static class BrandInfo {

        DeviceFunction deviceFunctionType;
        Integer licenseCount;
        Integer usageCount;

        public BrandInfo(final String licenseExtraKey, final Integer licenseCount, final Integer usageCount) {

            // The class is fixed at creation from the key; later merges change only the counts.
            this.deviceFunctionType = getDeviceFunction(licenseExtraKey);
            this.licenseCount = licenseCount;
            this.usageCount = usageCount;
        }

        private DeviceFunction getDeviceFunction(final String licenseExtraKey) {

            DeviceFunction result;

            if (DeviceEntitlementRegistry.getFullEmbeddedAppGroup().contains(licenseExtraKey)) {
                result = DeviceFunction.MFD;
            } else if (DeviceEntitlementRegistry.getLiteReleaseAppGroup().contains(licenseExtraKey)) {
                result = DeviceFunction.SFP;
            } else {
                result = DeviceFunction.OTHER;
            }

            return result;
        }

        private boolean isMfd() {
            return DeviceFunction.MFD == this.deviceFunctionType;
        }

        private boolean isSfp() {
            return DeviceFunction.SFP == this.deviceFunctionType;
        }

    }

    /**
     * Snapshot of one brand for display; only the exceeded flag set by populateTableRows changes
     * after construction.
     */
    public static class Row {

        private final LicenseManager.License license;
        private final String deviceDisplayName;
        private final DeviceFunction deviceFunctionType;
        private final int licensedCount;
        private final int usageCount;
        private final Locale locale;

        private boolean showAsUsageExceeded;

        public Row(final LicenseManager.License license, final String licenseKey, final BrandInfo brandInfo, final Locale locale) {

            this.license = license;
            // Rows show the licence's display name for the key, which is also the sort and
            // duplicate key.
            this.deviceDisplayName = license.getExtraLicenseDisplayName(licenseKey);
            this.deviceFunctionType = brandInfo.deviceFunctionType;
            this.licensedCount = brandInfo.licenseCount;
            this.usageCount = brandInfo.usageCount;
            this.locale = locale;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public String getDeviceFunctionType() {

            String message;

            switch (deviceFunctionType) {
                case MFD:
                    message = "MFD"; // Multi-Function-Device
                    break;

                case SFP:
                    message = "SFP"; // Simple-Function-Printer
                    break;

                default:
                    message = "OTHER";
            }

            return message;
        }

        /**
         * Counts are formatted for the table's locale.
         */
        public String getLicensedCount() {
            return Formatter.formatInteger(licensedCount, locale);
        }

        public String getUsageCount() {
            return Formatter.formatInteger(usageCount, locale);
        }

        public boolean hasBrandUsageExceeded() {
            // Example: 3 devices in use against 2 licensed is exceeded; with no device brand
            // extras nothing is ever exceeded.
            return license.getDeviceBrandExtras() != null && usageCount > licensedCount;
        }

        public boolean showAsUsageExceeded() {
            return showAsUsageExceeded;
        }

        private boolean isSfp() {
            return this.deviceFunctionType == DeviceFunction.SFP;
        }

        /**
         * Equality covers name, class and both counts, whereas the sorted set in populateTableRows
         * compares names only.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Row)) {
                return false;
            }
            final Row row = (Row) o;
            return this.usageCount == row.usageCount &&
                    this.licensedCount == row.licensedCount &&
                    Objects.equals(this.deviceFunctionType, row.deviceFunctionType) &&
                    Objects.equals(this.deviceDisplayName, row.deviceDisplayName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.deviceDisplayName, this.deviceFunctionType, this.licensedCount, this.usageCount);
        }

        @Override
        public String toString() {
            return "Row{" +
                    "deviceLicenseExtraKey='" + this.deviceDisplayName + '\'' +
                    ", deviceFunctionType='" + deviceFunctionType + '\'' +
                    ", licensedCount='" + licensedCount + '\'' +
                    ", usedCount=" + usageCount +
                    ", showAsUsageExceeded=" + showAsUsageExceeded +
                    '}';
        }

    }

}
