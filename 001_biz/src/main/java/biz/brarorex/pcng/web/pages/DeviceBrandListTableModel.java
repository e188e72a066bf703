/*
 * Builds the device-brand table for a license page: it merges per-brand usage counts from external
 * devices with per-brand entitlements from the license's device-brand extras, then turns them into
 * display rows. Each brand key is classed as MFD, SFP or OTHER, and OTHER brands are dropped
 * before any counting. MFD entitlements left over after MFD usage are added to the SFP entitlement
 * pool, and SFP rows can be flagged against that pool with a running total. Rows are built lazily
 * on first access and kept in `_deviceTypes` until `getCurrentPageRows` hands them out and clears
 * the cache.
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

public class DeviceBrandListTableModel implements IBasicTableModel {

    private final EntitlementUsageService entitlementUsageService;
    private final SubscriptionsConfig subscriptionsConfig;
    private final LicenseManager.License license;
    private final Locale locale;

    @Nullable
    private Set<Row> _deviceTypes;

    /**
     * A brand key in the full embedded app group is MFD, one in the lite release group is SFP, and
     * anything else is OTHER.
     */
    public enum DeviceFunction {
        MFD,
        SFP,
        OTHER
    }

    DeviceBrandListTableModel(
            EntitlementUsageService entitlementUsageService,
            SubscriptionsConfig subscriptionsConfig,
            LicenseManager.License license,
            Locale locale
    ) {
        this.entitlementUsageService = entitlementUsageService;
        this.subscriptionsConfig = subscriptionsConfig;
        this.license = license;
        this.locale = locale;
    }

    /**
     * Like the other getters, this loads the rows on first use. It reads the same cached set that
     * a later `getCurrentPageRows` call returns.
     */
    public int getRowCount() {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        return _deviceTypes.size();
    }

    /**
     * Returns every loaded row in display-name order, which comes from the `TreeSet` comparator.
     * The cache is then cleared, so any later getter, including `getRowCount`, runs
     * `loadDeviceBrands` again against current data.
     */
    public Iterator getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        Set<Row> deviceTypes = _deviceTypes;
        _deviceTypes = null; // set null after retrieving, so as to load fresh data if this method is called again
        return deviceTypes.iterator();
    }

    private DeviceFunction getDeviceFunction(String licenseExtraKey) {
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
     * Merges one key's counts into the map. A key seen a second time has both counts summed into
     * its entry. A new key that classifies as OTHER is never stored, so callers that look the key
     * up afterwards get null and must check for it.
     */
    private void addToBrandInfoMap(Map<String, BrandInfo> brandInfoMap, String licenseExtraKey, Integer licensedCount, Integer usageCount) {
        BrandInfo brandInfo = brandInfoMap.get(licenseExtraKey);
        if (brandInfo != null) { // update existing entry
            brandInfo.licenseCount += licensedCount;
            brandInfo.usageCount += usageCount;
        } else { // create a new entry in the map
            brandInfo = new BrandInfo(licenseExtraKey, licensedCount, usageCount);

            if (brandInfo.deviceFunctionType != DeviceFunction.OTHER) {
                // no need to store the others as they're not displayed anyway
                brandInfoMap.put(licenseExtraKey, brandInfo);
            }
        }
    }

    /**
     * The order matters because the SFP limit depends on both counters. Example: 10 MFD
     * entitlements with 7 MFD in use leaves 3 spare, and with 5 SFP entitlements the SFP limit is
     * 3 + 5 = 8. With 12 MFD in use the spare is -2, which is clamped to 0, so the limit is just
     * 5.
     */
    private void loadDeviceBrands() {
        final Map<String, BrandInfo> brandInfoMap = new HashMap<>();

        // counts usage from external devices
        final MutableInt mfdUsageCounter = new MutableInt();
        populateDeviceUsageInfo(brandInfoMap, mfdUsageCounter);

        // count entitlements from license extras
        final MutableInt mfdEntitlementCounter = new MutableInt();
        final MutableInt sfpEntitlementCounter = new MutableInt();
        populateDeviceEntitlementInfo(brandInfoMap, sfpEntitlementCounter, mfdEntitlementCounter);

        // calculate extra entitlement overflow
        int availableMfdEntitlements = mfdEntitlementCounter.intValue() - mfdUsageCounter.intValue();

        // calculate total sfp entitlement limit
        int availableSfpEntitlements = Math.max(availableMfdEntitlements, 0) + sfpEntitlementCounter.intValue();

        populateTableRows(brandInfoMap, availableSfpEntitlements);
    }

    /**
     * Adds each brand's device usage with a licensed count of 0. Usage is counted toward the MFD
     * total only for keys that were stored and classed as MFD.
     */
    private void populateDeviceUsageInfo(Map<String, BrandInfo> brandInfoMap, MutableInt mfdUsageCounter) {
        for (Map.Entry<String, Integer> entry : entitlementUsageService.countAllRequiredLicenceExternalDevices().entrySet()) {
            addToBrandInfoMap(brandInfoMap, entry.getKey(), 0, entry.getValue());
            final BrandInfo brandInfo = brandInfoMap.get(entry.getKey());
            if (brandInfo != null && brandInfo.isMfd()) {
                mfdUsageCounter.add(entry.getValue());
            }
        }
    }

    /**
     * A license without device-brand extras adds nothing, so both counters stay at 0. Each key's
     * entitlement is added to the SFP or MFD counter according to its class. OTHER keys are
     * skipped because they are missing from the map.
     */
    private void populateDeviceEntitlementInfo(Map<String, BrandInfo> brandInfoMap, MutableInt sfpEntitlementCounter, MutableInt mfdEntitlementCounter) {
        if (license.getDeviceBrandExtras() != null) {
            for (Map.Entry<String, Integer> deviceBrandInfo : license.getDeviceBrandExtras().entrySet()) {
                addToBrandInfoMap(brandInfoMap, deviceBrandInfo.getKey(), deviceBrandInfo.getValue(), 0);

                // we collect this data on the fly, otherwise
                // we'd have to iterate the map twice
                final BrandInfo brandInfo = brandInfoMap.get(deviceBrandInfo.getKey());
                if (brandInfo != null) {
                    if (brandInfo.isSfp()) {
                        sfpEntitlementCounter.add(deviceBrandInfo.getValue());
                    }
                    if (brandInfo.isMfd()) {
                        mfdEntitlementCounter.add(deviceBrandInfo.getValue());
                    }
                }
            }
        }
    }

    /**
     * The set compares rows by display name only, so a row whose name matches one already added is
     * rejected and gets no exceeded flag. `equals` and `hashCode` play no part here.
     */
    private void populateTableRows(Map<String, BrandInfo> brandInfoMap, int availableSfpEntitlements) {
        // sort the rows by device display name, which is displayed in the first column
        _deviceTypes = new TreeSet<>(Comparator.comparing(o -> o.deviceDisplayName));

        int totalSfpUsage = 0; // manually track sfp totals as they're used to determine entitlement overflow
        for (Map.Entry<String, BrandInfo> brandInfoEntry : brandInfoMap.entrySet()) {
            final Row row = new Row(license, brandInfoEntry.getKey(), brandInfoEntry.getValue(), locale);
            if (_deviceTypes.add(row)) {
                // With SFP consumption enabled, SFP rows are checked against a running total in
                // map iteration order. Example: with a limit of 8, SFP usages of 5 then 4 give
                // totals of 5 (not flagged) and 9 (flagged). Every other row is flagged only when
                // its own usage exceeds its own licensed count.
                if (isSfpEntitlementConsumptionApplicable(row)) {
                    totalSfpUsage += row.usageCount;
                    row.showAsUsageExceeded = totalSfpUsage > availableSfpEntitlements;
                } else {
                    row.showAsUsageExceeded = row.hasBrandUsageExceeded();
                }
            }
        }
    }

    private boolean isSfpEntitlementConsumptionApplicable(Row row) {
        return subscriptionsConfig.isSfpEntitlementConsumptionEnabled() && row.isSfp();
    }

    public boolean isEmpty() {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }
        return _deviceTypes.isEmpty();
    }

    /**
     * A row counts only when both flags are set: its usage exceeds its own licensed count and it
     * is shown as exceeded. For SFP rows under consumption, the shown flag can differ from the
     * per-brand check.
     */
    public boolean hasAnyBrandUsageExceeded() {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }
        if (license.getDeviceBrandExtras() == null) {
            return false;
        }
        for (Row row : _deviceTypes) {
            if (row.hasBrandUsageExceeded() && row.showAsUsageExceeded) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs no loaded rows, because it only asks whether the license has device-brand extras.
     */
    public boolean isDisplayLicenseColumn() {
        return license.getDeviceBrandExtras() != null;
    }


    /**
     * Sums only the kept rows, so OTHER brands and rows dropped for a repeated display name are
     * not counted.
     */
    public int getNumberOfUsedDevices() {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        int number = 0;
        for (Row row : _deviceTypes) {
            number += row.usageCount;
        }

        return number;
    }

    public int getNumberOfLicensedDevices() {
        if (_deviceTypes == null) {
            loadDeviceBrands();
        }

        int number = 0;
        for (Row row : _deviceTypes) {
            number += row.licensedCount;
        }

        return number;
    }

    /**
     * Mutable per-brand counts that are accumulated while the map is being merged. The class is
     * decided once, from the key, when the entry is created.
     */
    public static class BrandInfo {
        DeviceFunction deviceFunctionType;
        Integer licenseCount;
        Integer usageCount;

        public BrandInfo(String licenseExtraKey, Integer licenseCount, Integer usageCount) {
            this.deviceFunctionType = getDeviceFunction(licenseExtraKey);
            this.licenseCount = licenseCount;
            this.usageCount = usageCount;
        }

        private DeviceFunction getDeviceFunction(String licenseExtraKey) {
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
            return DeviceFunction.MFD.equals(this.deviceFunctionType);
        }

        private boolean isSfp() {
            return DeviceFunction.SFP.equals(this.deviceFunctionType);
        }
    }

    /**
     * A fixed snapshot of one brand for display. `showAsUsageExceeded` is the only field set after
     * construction, by `populateTableRows`.
     */
    public static class Row {

        private final LicenseManager.License license;
        private final String deviceDisplayName;
        private final DeviceFunction deviceFunctionType;
        private final int licensedCount;
        private final int usageCount;
        private final Locale locale;
        private boolean showAsUsageExceeded;

        /**
         * The display name comes from the license for this key. The boxed counts are unboxed into
         * the `int` fields here.
         */
        public Row(LicenseManager.License license, String licenseKey, BrandInfo brandInfo, Locale locale) {
            this.license = license;
            this.deviceDisplayName = license.getExtraLicenseDisplayName(licenseKey);
            this.deviceFunctionType = brandInfo.deviceFunctionType;
            this.licensedCount = brandInfo.licenseCount;
            this.usageCount = brandInfo.usageCount;
            this.locale = locale;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        /**
         * Returns the enum constant's name as the table's text.
         */
        public String getDeviceFunctionType() {
            String s;

            switch (deviceFunctionType) {
                case MFD:
                    s = "MFD";
                    break;
                case SFP:
                    s = "SFP";
                    break;
                case OTHER:
                default:
                    s = "OTHER";
                    break;
            }

            return s;
        }

        /**
         * Formats the count for the table's locale, as `getUsageCount` does.
         */
        public String getLicensedCount() {
            return Formatter.formatInteger(licensedCount, locale);
        }


        public String getUsageCount() {
            return Formatter.formatInteger(usageCount, locale);
        }

        /**
         * Always false when the license has no device-brand extras, even if usage is above 0.
         */
        public boolean hasBrandUsageExceeded() {
            return license.getDeviceBrandExtras() != null && usageCount > licensedCount;
        }

        public boolean showAsUsageExceeded() {
            return showAsUsageExceeded;
        }

        private boolean isSfp() {
            return this.deviceFunctionType == DeviceFunction.SFP;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof Row) {
                Row row = (Row) o;
                // note: we ignore showAsUsageExceeded on equals
                return usageCount == row.usageCount &&
                        licensedCount == row.licensedCount &&
                        Objects.equals(deviceFunctionType, row.deviceFunctionType) &&
                        Objects.equals(deviceDisplayName, row.deviceDisplayName);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceDisplayName, deviceFunctionType, licensedCount, usageCount);
        }

        @Override
        public String toString() {
            return "Row{" +
                    "deviceLicenseExtraKey='" + deviceDisplayName + '\'' +
                    ", deviceFunctionType='" + deviceFunctionType + '\'' +
                    ", licensedCount='" + licensedCount + '\'' +
                    ", usedCount=" + usageCount +
                    ", showAsUsageExceeded=" + showAsUsageExceeded +
                    '}';
        }
    }

}
