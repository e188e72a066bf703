/*
 * Gathers the per-device records sent to the Find My MFD service. Tracked external devices are
 * loaded with their scanning and firmware attributes and become detailed models whose ids combine
 * the install id and the device id. Untracked physical printers that have a non-blank
 * toner.last-updated value are reduced to one model per chosen network address, with an id built
 * from the install id and a hash of that address. Every model carries the shared
 * CustomerInfoModel. getDevicesInfo runs both queries in one transaction and returns the tracked
 * records first, then the untracked ones.
 */
package biz.brarorex.pcng.service.findmymfd;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.findmymfd.DeviceInfoModel;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterNetworkAddressCache;
import biz.brarorex.pcng.util.StringDataUtils;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.scan.IntegratedScanSupportedEnum;

import java.net.InetAddress;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceInfoCollector {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInfoCollector.class);

    /**
     * The two firmware attribute names are read in order. The first one present wins and the v2
     * name is the fallback.
     */
    private static final String ATTRIB_TOSHIBA_FIRMWARE_VERSION = "ext-device.toshiba.firmware-number";
    private static final String ATTRIB_TOSHIBA_V2_FIRMWARE_VERSION = "ext-device.toshiba.v2.firmware-number";
    /**
     * Reported in place of the device's own type name when isCanonDeviceWeb matches.
     */
    private static final String CANON_MEAP_DEVICE_WEB = "EXT_CANON_DEVICE_WEB";

    private final PrinterManager printerManager;
    private final PrinterNetworkAddressCache printerNetworkAddressCache;
    private final CustomerInfo customerInfo;
    private final ConfigManager configManager;
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public DeviceInfoCollector(final PrinterManager printerManager,
                               final PrinterNetworkAddressCache printerNetworkAddressCache,
                               final CustomerInfo customerInfo,
                               final ConfigManager configManager,
                               final ExtDeviceAPI extDeviceAPI) {
        this.printerManager = printerManager;
        this.printerNetworkAddressCache = printerNetworkAddressCache;
        this.customerInfo = customerInfo;
        this.configManager = configManager;
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Untracked records are appended to the tracked list, so callers see every tracked device
     * before any untracked one. The transaction spans both printer queries and their attribute
     * loads.
     */
    @Transactional
    public List<DeviceInfoModel> getDevicesInfo() {
        final List<DeviceInfoModel> devicesInfo = getTrackedDevicesInfo();
        devicesInfo.addAll(getUntrackedDevicesInfo());
        return devicesInfo;
    }

    private List<DeviceInfoModel> getUntrackedDevicesInfo() {
        // Loads only toner.last-updated, the one attribute that tonerHasBeenUpdated reads.
        final List<BasicPrinterWithAttributes> untrackedDevicesWithAttributes =
                printerManager.findBasicDevicesOfTypeWithAttributes(
                        DeviceType.anyPhysicalPrinter(),
                        PrinterFilter.nonTemplatePrinters(),
                        null,
                        false,
                        0,
                        0,
                        "toner.last-updated");

        // Keyed by address, so printers that resolve to the same chosen address yield one record.
        // put overwrites, so the last such printer in stream order is the one kept.
        final Map<InetAddress, BasicPrinter> addressAndUntrackedDevicesMap = new HashMap<>();

        // Devices with no network address, or with a missing or blank toner timestamp, are dropped
        // before the address cache is queried.
        untrackedDevicesWithAttributes.stream()
                .filter(device -> device.getNetworkAddress().isPresent())
                .filter(this::tonerHasBeenUpdated)
                .forEach(device -> addFirstPrinterAddressToAddressMap(device, addressAndUntrackedDevicesMap));

        // Output order follows HashMap iteration, not the order the query returned.
        return addressAndUntrackedDevicesMap.entrySet().stream()
                .map(entry -> createUntrackedDeviceInfoModel(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * A missing attribute and a blank value both count as not updated, so "  " gives false.
     */
    private boolean tonerHasBeenUpdated(final BasicPrinterWithAttributes printer) {
        return printer.attributeValue("toner.last-updated")
                .map(StringUtils::isNotBlank)
                .orElse(false);
    }

    private void addFirstPrinterAddressToAddressMap(final BasicPrinter device,
                                                    final Map<InetAddress, BasicPrinter> addressAndUntrackedDevicesMap) {
        printerNetworkAddressCache.getPrinterAddresses(device).stream()
                .min(Comparator.comparing(InetAddress::getHostAddress))
                .ifPresent(address -> addressAndUntrackedDevicesMap.put(address, device));
    }

    private List<DeviceInfoModel> getTrackedDevicesInfo() {
        // Every attribute that createTrackedDeviceInfoModel reads must be listed here, since only
        // these are loaded with each device.
        final String[] attrNames = {
                "ext-device.integrated-scanning.enabled",
                ATTRIB_TOSHIBA_FIRMWARE_VERSION,
                ATTRIB_TOSHIBA_V2_FIRMWARE_VERSION};

        final List<BasicPrinterWithAttributes> trackedDeviceWithAttributes =
                printerManager.findBasicDevicesOfTypeWithAttributes(
                        DeviceType.anyExternalDevice(),
                        PrinterFilter.nonTemplatePrinters(),
                        null,
                        false,
                        0,
                        0,
                        attrNames);

        return trackedDeviceWithAttributes.stream()
                .map(this::createTrackedDeviceInfoModel)
                .collect(Collectors.toList());
    }

    private DeviceInfoModel createTrackedDeviceInfoModel(final BasicPrinterWithAttributes printerWithAttributes) {
        logger.debug("Getting device info from tracked device : {}", printerWithAttributes.getDisplayName());
        // An absent attribute counts as disabled.
        final boolean isIntegratedScanningEnabled = printerWithAttributes.attributeValue(
                                                            "ext-device.integrated-scanning.enabled")
                                                        .map(s -> StringDataUtils.stringToBoolean(s, false))
                                                        .orElse(false);
        // The three tracking flags come from the device's configured functions, not from
        // attributes.
        final boolean isScanTrackingEnabled = printerWithAttributes.getExtDeviceFunctions()
                                                .contains(ExtDeviceFunction.SCANNER);
        final boolean isCopyTrackingEnabled = printerWithAttributes.getExtDeviceFunctions()
                                                .contains(ExtDeviceFunction.COPIER);
        final boolean isFaxTrackingEnabled = printerWithAttributes.getExtDeviceFunctions()
                                                .contains(ExtDeviceFunction.FAX);
        // Both lookups run because orElse evaluates its argument eagerly. The result is null when
        // neither firmware attribute is set.
        final String firmwareVersion = printerWithAttributes
                                            .attributeValue(DeviceInfoCollector.ATTRIB_TOSHIBA_FIRMWARE_VERSION)
                                            .orElse(printerWithAttributes
                                                        .attributeValue(DeviceInfoCollector.ATTRIB_TOSHIBA_V2_FIRMWARE_VERSION)
                                                        .orElse(null));
        return new DeviceInfoModel.Builder().with(builder -> {
                // The id joins the install id and the device id with an underscore, so install id
                // X and device 42 give "X_42".
                builder.deviceId = generateTrackedDeviceId(printerWithAttributes.getId());
                builder.model = printerWithAttributes.getPrinterType();
                builder.extDeviceType = getDeviceType(printerWithAttributes);
                builder.copyTracking = isCopyTrackingEnabled;
                builder.scanTracking = isScanTrackingEnabled;
                builder.faxTracking = isFaxTrackingEnabled;
                builder.integratedScanning = isIntegratedScanningEnabled;
                builder.customerInfo = customerInfo.getCustomerInfoModel();
                builder.firmwareVersion = firmwareVersion;
        }).build();
    }

    /**
     * Returns the special constant for devices matched by isCanonDeviceWeb, and otherwise the
     * device type's own name.
     */
    private String getDeviceType(final BasicPrinterWithAttributes printerWithAttributes) {
        if (isCanonDeviceWeb(printerWithAttributes)) {
            return CANON_MEAP_DEVICE_WEB;
        }
        return printerWithAttributes.getDeviceType().getName();
    }

    /**
     * Both conditions must hold: the type name is EXT_CANON and the device's capabilities contain
     * the integrated-scan mapping key. The && short-circuits, so the capabilities call is made
     * only for devices of that type.
     */
    private boolean isCanonDeviceWeb(final BasicPrinterWithAttributes printerWithAttributes) {
        final String deviceType = printerWithAttributes.getDeviceType().getName();
        final long deviceId = printerWithAttributes.getId();
        return "EXT_CANON".equals(deviceType) &&
                extDeviceAPI.getDeviceCapabilities(deviceId).containsKey(IntegratedScanSupportedEnum.getMappingKey());
    }

    /**
     * Untracked records set only id, model and customer info. Tracking, scanning and firmware
     * fields keep the builder defaults.
     */
    private DeviceInfoModel createUntrackedDeviceInfoModel(final InetAddress inetAddress, final BasicPrinter printer) {
        logger.debug("Getting device info from untracked device : {}", printer.getDisplayName());
        return new DeviceInfoModel.Builder().with(builder -> {
            builder.deviceId = generateUntrackedDeviceId(inetAddress);
            builder.model = printer.getPrinterType();
            builder.customerInfo = customerInfo.getCustomerInfoModel();
        }).build();
    }

    private String generateTrackedDeviceId(final long deviceId) {
        return configManager.getString("system.install-id") + "_" + deviceId;
    }

    /**
     * For an IPv4 address, InetAddress.hashCode is its 32-bit value, so the id stays the same
     * while the address does and may be negative, such as "X_-1062731775".
     */
    private String generateUntrackedDeviceId(final InetAddress hostAddress) {
        return configManager.getString("system.install-id") + "_" + hostAddress.hashCode();
    }
}
