/*
 * Counts how much of each licensed feature the server currently uses and turns the counts into
 * UsageInfo records. getUsage runs a series of capture steps that each add Entitlement counts to
 * one EnumMap, drawing on the managers for users, site servers, release stations, advanced
 * clients, fax and document processing devices, plus external devices mapped through
 * DeviceEntitlementRegistry. The map goes to LicenseUtils keyed by entitlement id, and the result
 * is read back from LicenseUtils. External devices are first narrowed to those that are licensed
 * and need a license, checking each on its own virtual thread, at most 200 at once, within a
 * two-minute wait. A second path counts those devices by raw license extra key instead of by
 * entitlement.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.UsageInfo;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton with no mutable fields of its own; each call builds its own maps and executor.
 */
@Service
public class EntitlementUsageService {

    private static final Logger logger = LoggerFactory.getLogger(EntitlementUsageService.class);

    private final PrinterManager printerManager;
    private final UserManager userManager;
    private final ServerManager serverManager;
    private final ReleaseStationManager releaseStationManager;
    private final ExtDeviceManager extDeviceManager;
    private final ConfigManager configManager;

    @Autowired
    public EntitlementUsageService(PrinterManager printerManager, UserManager userManager, ServerManager serverManager, ReleaseStationManager releaseStationManager, ExtDeviceManager extDeviceManager, ConfigManager configManager) {
        this.printerManager = printerManager;
        this.userManager = userManager;
        this.serverManager = serverManager;
        this.releaseStationManager = releaseStationManager;
        this.extDeviceManager = extDeviceManager;
        this.configManager = configManager;
    }

    /**
     * @return a usage information in the form of a list
     */
    List<UsageInfo> getUsage() {
        // The capture steps only add entries with a count above zero, so an unused entitlement is
        // absent rather than 0.
        Map<Entitlement, Integer> entitlementUsage = new EnumMap<>(Entitlement.class);

        // External devices are counted first by incrementing; the remaining steps set their keys
        // with put.
        captureExternalDeviceUsages(entitlementUsage);
        captureUserUsages(entitlementUsage);
        captureSiteServerUsages(entitlementUsage);
        captureReleaseStationUsages(entitlementUsage);
        captureAdvancedClientUsages(entitlementUsage);
        captureFaxConnectorUsage(entitlementUsage);
        captureCloudDocProcUsage(entitlementUsage);

        // Usage is passed to LicenseUtils keyed by entitlement id rather than by enum.
        LicenseUtils.initUsages(entitlementUsage.entrySet().stream()
                        .collect(Collectors.toMap(entry -> entry.getKey().id(), Map.Entry::getValue)));

        // The returned list is built from LicenseUtils' usage map, not from the local counts,
        // turning each id back into an Entitlement with fromId.
        return LicenseUtils.getUsageMap().entrySet().stream()
                .map(entry -> new UsageInfo(Entitlement.fromId(entry.getKey()), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Per-key counts of licensed external devices; a key that the UsageInfo constructor rejects
     * with IllegalArgumentException is logged and left out, so the list can be shorter than the
     * map.
     */
    List<UsageInfo> getBrandedExtDeviceUsage() {
        List<UsageInfo> usageInfo = new ArrayList<>();

        // Runs the full parallel license check again, separate from any getUsage call.
        Map<String, Integer> brandedExtDeviceUsage = countAllRequiredLicenceExternalDevices();

        brandedExtDeviceUsage.forEach((id, usage) -> {
            try {
                usageInfo.add(new UsageInfo(id, usage));
            } catch (IllegalArgumentException e) {
                logger.error("Passed in device usage ID {} is not a valid license key{}", id, e.getMessage(), e);
            }
        });

        return usageInfo;
    }

    private void captureUserUsages(Map<Entitlement, Integer> usageMap) {
        int totalUsers = userManager.getTotalUsers();
        if (totalUsers > 0) {
            usageMap.put(Entitlement.USERS_LICENSED, totalUsers);
        }
    }

    private void captureSiteServerUsages(Map<Entitlement, Integer> usageMap) {
        // Only the size of the listed site servers is used as the count.
        int siteServerUsage = serverManager.listServers(ServerTypeEnum.SITE, true, false).size();
        if (siteServerUsage > 0) {
            usageMap.put(Entitlement.SITE_SERVERS_LICENSED, siteServerUsage);
        }
    }

    /**
     * Tallies licensed external devices per entitlement through their license extra keys, so
     * several brands can share one count: two ext-devices-canon devices and one ext-devices-xerox
     * device give FULL_EMBEDDED_APP 3.
     */
    private void captureExternalDeviceUsages(Map<Entitlement, Integer> usageMap) {
        findAllRequiredLicenceExternalDevices().forEach(device -> {
            ExtDeviceType deviceType = ExtDeviceTypes.getType(device.getDeviceType().getName());
            // Devices whose type name ExtDeviceTypes does not know, and keys resolving to UNKNOWN,
            // are not counted.
            if (deviceType != null) {
                Entitlement entitlement = DeviceEntitlementRegistry.getEntitlement(deviceType.getLicenseExtraKey());

                if (entitlement != Entitlement.UNKNOWN) {
                    // Starts at 1 for the first device of an entitlement and adds one for each
                    // further device.
                    usageMap.compute(entitlement, (key, val) -> val != null ? val + 1: 1);
                }
            }
        });
    }

    private void captureReleaseStationUsages(Map<Entitlement, Integer> usageMap) {
        int releaseStationUsage = releaseStationManager.getRunningReleaseStationCountThatRequireLicenses();
        if (releaseStationUsage > 0) {
            usageMap.put(Entitlement.RELEASE_STATIONS_LICENSED, releaseStationUsage);
        }
    }

    private void captureAdvancedClientUsages(Map<Entitlement, Integer> usageMap) {
        // Advanced client usage is the number of users returned, one per user.
        int advancedClientUsage = userManager.getUsersWithAdvancedClientEnabled().size();
        if (advancedClientUsage > 0) {
            usageMap.put(Entitlement.ADVANCED_CLIENTS_LICENSED, advancedClientUsage);
        }
    }


    /**
     * Loads devices of any external device type, keeps the licensed ones that require a license,
     * and logs the elapsed time at debug level.
     */
    private List<Printer> findAllRequiredLicenceExternalDevices() {
        // The named locals label the positional findDevices arguments: no ordering column and -1
        // for both start index and result limit.
        String orderBy = null;
        boolean isOrderDescending = false;
        int noStartIndex = -1;
        int noMaxResultRestrictions = -1;

        PrinterFilter filter = PrinterFilter.withDeviceTypes(new PrinterFilter(),
                                                             DeviceType.anyExternalDevice());

        logger.debug("Starting parallel device license checks...");
        long start = System.currentTimeMillis();

        List<Printer> filteredLicensedDevices = filterLicensed(printerManager.findDevices(filter, orderBy, isOrderDescending, noStartIndex, noMaxResultRestrictions));

        logger.debug("Device count after filtering {}. Finished filtering in {} ms", filteredLicensedDevices.size(), System.currentTimeMillis() - start);

        return filteredLicensedDevices;
    }

    /**
     * Returns, in input order, the printers for which both license checks hold; printers whose
     * check is false, interrupted, failed or unfinished when the wait ends are dropped.
     */
    private List<Printer> filterLicensed(List<Printer> printers) {

        final int MAX_CONCURRENT = 200;
        // At most 200 tasks query extDeviceManager at once; the rest block in acquire.
        Semaphore semaphore = new Semaphore(MAX_CONCURRENT);

        // Virtual threads named printer-license-check-0, -1 and so on; the executor starts a new
        // thread for every task.
        ThreadFactory factory = Thread.ofVirtual().name("printer-license-check-", 0).factory();

        ExecutorService executor = Executors.newThreadPerTaskExecutor(factory);
        try {

            List<CompletableFuture<Printer>> futures = printers.stream()
                    .map(printer -> CompletableFuture.supplyAsync(() -> {
                        try {
                            // acquire sits outside the inner try so release runs only after a
                            // permit was actually taken.
                            semaphore.acquire();
                            try {
                                boolean isLicensed = extDeviceManager.isLicensedDevice(printer.getId());
                                boolean requiresLicense = extDeviceManager.isDeviceRequiresLicense(printer);
                                // null marks a rejected printer and is filtered out after the
                                // wait.
                                return (isLicensed && requiresLicense) ? printer : null;
                            } finally {
                                semaphore.release();
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and leaves the printer out of the count.
                            Thread.currentThread().interrupt();
                            return null;
                        }
                    }, executor))
                    .toList();

            try {
                // Waits at most two minutes for all checks together; allOf fails only after every
                // future has finished, so an ExecutionException means all are done and at least
                // one failed.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                        .get(2, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // After a timeout or interrupt this marks every unfinished future cancelled so the
                // joins below cannot block; finished futures keep their results. cancel(true) does
                // not stop a running supplier, so the executor is shut down below as well.
                futures.forEach(f -> f.cancel(true));
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
            }

            // Only normally completed futures reach join, so it returns at once; with 5 printers
            // where one timed out and two were unlicensed, 2 printers remain.
            return futures.stream()
                    .filter(f -> !f.isCompletedExceptionally() && !f.isCancelled())
                    .map(CompletableFuture::join)
                    .filter(Objects::nonNull)
                    .toList();
        } finally {
            // Interrupts checks still running and returns without waiting for them.
            executor.shutdownNow();
        }
    }

    /**
     * Counts licensed external devices per license extra key, for example three HP devices give
     * ext-devices-hp 3; types unknown to extDeviceManager are skipped, and keys are not grouped
     * into entitlements.
     */
    public Map<String, Integer> countAllRequiredLicenceExternalDevices() {
        HashMap<String, Integer> result = new HashMap<>();

        for (Printer printer : findAllRequiredLicenceExternalDevices()) {
            ExtDeviceType type = extDeviceManager.getDeviceType(printer.getDeviceType().getName());
            if (type != null)
                result.merge(type.getLicenseExtraKey(), 1, Integer::sum);
        }

        return result;
    }

    private void captureFaxConnectorUsage(Map<Entitlement, Integer> usageMap) {
        int usage = extDeviceManager.findNumberOfAdvancedFaxDevices();

        if (usage > 0) {
            usageMap.put(Entitlement.EXTRA_FAX_CONNECTOR, usage);
        }
    }

    private void captureCloudDocProcUsage(Map<Entitlement, Integer> usageMap) {
        // Document processing devices count only when the configured mode is CLOUD; the count is
        // fetched either way but otherwise discarded.
        boolean isCloud = DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.CLOUD;
        int usage = extDeviceManager.findNumberOfDocProcDevices();

        if (isCloud && usage > 0) {
            usageMap.put(Entitlement.EXTRA_CLOUD_DOC_PROC, usage);
        }
    }

}
