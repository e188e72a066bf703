/*
 * Validates and creates one device from its name, host, type, credentials, site server and queue
 * lists, then saves and initialises it. create checks for a duplicate name and host, a usable site
 * server and compatible find-me queues. It then works out the device functions and license state,
 * builds the device through the integration API, and fills in attributes, groups and queue links
 * before saving. Validation failures throw IllegalArgumentException or NullPointerException with a
 * message in the user's locale, and they happen before the device is built. The collaborators come
 * through autowired setters and must be in place before create runs. printerManager is protected
 * so a subclass can look up and delete the device.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.util.ExtDeviceReleaseTo;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.UserLocaleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeviceCreationFromPaperCutTask extends AbstractSingleDeviceCreationTask {
    private static final Logger logger = LoggerFactory.getLogger(DeviceCreationFromPaperCutTask.class);

    /**
     * Queues the device prints to. Their ids become associated ids, and a non-empty list allows
     * the RELEASE function.
     */
    private final List<PrintQueue> printQueues;
    /**
     * Find-me source queues. They are linked and validated only when findMeTargetQueues is also
     * non-empty, but a non-empty list on its own still allows RELEASE.
     */
    private final List<PrintQueue> findMeSourceQueues;
    /**
     * Queues that find-me jobs are released to. Their count picks single or multiple queue release
     * mode.
     */
    private final List<PrintQueue> findMeTargetQueues;
    private final List<String> groupNames;

    private final String location;

    private ExtDeviceIntegrationAPI extDeviceIntegrationAPI;
    private ExtDeviceManager extDeviceManager;
    protected PrinterManager printerManager;
    private ServerManager serverManager;
    private UserLocaleManager userLocaleManager;
    private LicenseManager licenseManager;

    public DeviceCreationFromPaperCutTask(
            final ExtDeviceType deviceType,
            final String deviceName,
            final String deviceIp,
            final String deviceAdminUser,
            final String deviceAdminPass,
            final String siteServerUuid,
            final List<PrintQueue> printQueues,
            final List<PrintQueue> findMeSourceQueues,
            final List<PrintQueue> findMeTargetQueues,
            final boolean isDeviceStaged,
            final List<String> groupNames,
            final String location) {
        super(deviceType, deviceName, deviceIp, deviceAdminUser, deviceAdminPass, siteServerUuid, isDeviceStaged);
        this.printQueues = printQueues;
        this.findMeSourceQueues = findMeSourceQueues;
        this.findMeTargetQueues = findMeTargetQueues;
        this.groupNames = groupNames;

        this.location = location;
    }

    @Override
    protected void create() {
        // Guava's checkArgument throws IllegalArgumentException with the localized message when a
        // device with this name already exists.
        Preconditions.checkArgument(printerManager.findDevice(getDeviceName()) == null,
                getMessage("duplicate-device-name", getDeviceName()));

        // The config flag turns this host check off. When the check fails and NetworkUtils returns
        // a non-null alternate host for the given one, the message names both.
        if (!configManager.getBoolean("fleet-deploy.security.skip-duplicate-host-check") && !printerManager.isHostnameAvailable(getDeviceHostnameOrIp(), isDeviceStaged())) {
            final String altHostname = NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(getDeviceHostnameOrIp());
            final String errMsg;
            if (altHostname != null) {
                errMsg = getMessage("duplicate-hostname-plus-ip", getDeviceHostnameOrIp(), altHostname);
            } else {
                errMsg = getMessage("duplicate-hostname", getDeviceHostnameOrIp());
            }
            throw new IllegalArgumentException(errMsg);
        }

        boolean usingSiteServer = false;
        // A site server is used only when a UUID is given and the server manager reports site
        // servers in use; otherwise the UUID is ignored. The server must exist, be online and be
        // enabled, checked in that order.
        if (!Strings.isNullOrEmpty(getSiteServerUuid()) && serverManager.isSiteServers()) {
            final Server siteServer = serverManager.getServerByUuid(getSiteServerUuid());
            Preconditions.checkNotNull(siteServer, getMessage("cannot-find-site-server"));
            Preconditions.checkArgument(siteServer.getServerState().isSiteOnline(),
                    getMessage("site-server-offline", siteServer.getDisplayName()));
            Preconditions.checkArgument(serverManager.isServerEnabled(getSiteServerUuid()),
                    getMessage("site-server-disabled", siteServer.getDisplayName()));

            usingSiteServer = true;
        }

        // Keeps only the supported functions that are copier, scanner or fax, plus release when
        // there are print or find-me source queues. Example: a type supporting COPIER, SCANNER and
        // RELEASE with no such queues gets {COPIER, SCANNER}.
        final Set<ExtDeviceFunction> deviceFunctions = new HashSet<>(getDeviceType().getSupportedFunctions());
        deviceFunctions.retainAll(printQueues.isEmpty() && findMeSourceQueues.isEmpty()
                ? Arrays.asList(ExtDeviceFunction.COPIER, ExtDeviceFunction.SCANNER, ExtDeviceFunction.FAX)
                : Arrays.asList(ExtDeviceFunction.COPIER, ExtDeviceFunction.SCANNER, ExtDeviceFunction.FAX, ExtDeviceFunction.RELEASE));

        if (!findMeSourceQueues.isEmpty() && !findMeTargetQueues.isEmpty()) {
            validateFindMeQueues(findMeTargetQueues, findMeSourceQueues);
        }

        // Computed before the device is built. For a staged device it is always true and unused;
        // for a normal device it sets whether site-offline start is allowed.
        final boolean licensed = validateLicense(getDeviceType());
        final Printer p;
        if (isDeviceStaged()) {
            p = extDeviceIntegrationAPI.createStagedDevice(getDeviceName(), getDeviceHostnameOrIp(), location, getDeviceType().getType(), deviceFunctions);
        } else {
            p = extDeviceIntegrationAPI.createDeviceFromWebInterface(getDeviceName(), getDeviceHostnameOrIp(), location, getDeviceType().getType(), deviceFunctions);
            p.getAttributes().setBoolean("site-offline-start-allowed", licensed);
        }

        logger.debug("Created device via bulk deployment: {}", p);

        // Credentials are stored only for types that support admin login.
        if (getDeviceType().isSupportsAdminLogin()) {
            logger.debug("Setting admin details for printer: {}", p);
            p.getAttributes().setString("ext-device.admin.username", getDeviceAdminUser());
            p.getAttributes().setString("ext-device.admin.password", getDeviceAdminPass());
        }

        if (usingSiteServer) {
            logger.debug("Setting site server [{}] for printer: {}", getSiteServerUuid(), p);
            extDeviceManager.setDeviceServer(p, getSiteServerUuid());
        }

        if (!groupNames.isEmpty()) {
            printerManager.addGroupsToPrinter(p.getId(), groupNames);
        }

        // Uses a set so a queue in both the print and the find-me source lists is stored once. For
        // example, print [1,2] plus source [2,3] gives {1,2,3}, in no fixed order.
        final Set<Long> mergedQueueIds = new HashSet<>();
        if (!printQueues.isEmpty()) {
            final List<Long> printQueueIds = printQueues.stream()
                    .map(PrintQueue::getId)
                    .toList();
            mergedQueueIds.addAll(printQueueIds);
        }

        if (!findMeSourceQueues.isEmpty() && !findMeTargetQueues.isEmpty()) {
            final List<Long> findMeSourceQueueIds = findMeSourceQueues.stream()
                    .map(PrintQueue::getId)
                    .toList();
            final List<Long> findMeTargetQueueIds = findMeTargetQueues.stream()
                    .map(PrintQueue::getId)
                    .toList();

            // One target queue gives single-queue release mode; two or more give multiple-queue
            // mode.
            p.getAttributes().setString("ext-device.find-me-release-mode", findMeTargetQueues.size() == 1
                    ? ExtDeviceReleaseTo.SINGLE_QUEUE.getName() : ExtDeviceReleaseTo.MULTIPLE_QUEUES.getName());
            mergedQueueIds.addAll(findMeSourceQueueIds);
            p.setExtDeviceReleasesOnIds(findMeTargetQueueIds);
        }

        // Associated ids are left as they are when there are no queues.
        if (!mergedQueueIds.isEmpty()) {
            p.setExtDeviceAssociatedPrinterIds(List.copyOf(mergedQueueIds));
        }

        if (isDeviceStaged()) {
            p.getAttributes().setBoolean("ext-device.staged-device.staged", true);
        }

        // All attributes, groups and queue links are set before this single save, and the device
        // is initialised only after it.
        printerManager.savePrinter(p);

        extDeviceManager.initialiseDevice(p);
    }

    /**
     * Records each source/target pair where the target is not among the source printer's
     * compatible redirect queue ids, then throws if any pair was recorded. A source queue with no
     * matching printer is skipped. Example: source S allowing targets {5}, with targets [5,6],
     * records (S,6).
     */
    private void validateFindMeQueues(
            final List<PrintQueue> targetQueues,
            final List<PrintQueue> sourceQueues) {
        final Multimap<PrintQueue, PrintQueue> invalidFindMeQueues = ArrayListMultimap.create();

        for (PrintQueue inputSrcQueue : sourceQueues) {
            final Printer inputSrcPrinter = printerManager.getPrinterById(inputSrcQueue.getId());
            if (inputSrcPrinter != null) {
                final List<Long> existingDestQueueIds = inputSrcPrinter.getCompatibleRedirectQueueIds();

                for (PrintQueue inputDestQueue : targetQueues) {
                    if (!existingDestQueueIds.contains(inputDestQueue.getId())) {
                        invalidFindMeQueues.put(inputSrcQueue, inputDestQueue);
                    }
                }
            }
        }

        if (!invalidFindMeQueues.isEmpty()) {
            constructFindMeQueuesErrorMessage(invalidFindMeQueues);
        }
    }

    /**
     * Returns false only when the type is at its license limit and the grace-period devices have
     * expired; otherwise the device counts as licensed.
     */
    private boolean validateLicense(final ExtDeviceType deviceType) {
        if (isDeviceStaged()) {
            // No license validation for staged devices
            logger.debug("Device {} will be created staged, not validating license. Allow creation.", getDeviceName());
            return true;
        }

        final LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        if (extDeviceManager.isAtLicenseLimitForDeviceType(deviceType) && license.hasGracePeriodDevicesExpired()) {
            logger.debug("License or entitlement limit for {} reached, creating unlicensed device.", deviceType);
            return false;
        }

        return true;
    }

    /**
     * Each source queue appears once in the message, however many of its targets failed. Names are
     * joined with commas and no spaces, and the count picks the singular or plural message key.
     */
    private void constructFindMeQueuesErrorMessage(final Multimap<PrintQueue, PrintQueue> invalidMap) {
        final List<String> invalidFindMeSourceQueueNames = new ArrayList<>();

        invalidMap.asMap().forEach((findMeSourceQueue, findMeTargetQueues) -> {
            invalidFindMeSourceQueueNames.add(findMeSourceQueue.getDisplayName());
        });

        if(!invalidFindMeSourceQueueNames.isEmpty()) {
            throw new IllegalArgumentException(getMessage(invalidFindMeSourceQueueNames.size() == 1
                            ? "one-find-me-queue-not-configured" : "multiple-find-me-queues-not-configured",
                    String.join(",", invalidFindMeSourceQueueNames)));
        }
    }

    @Autowired
    public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
        this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }

    @Autowired
    public void setExtDeviceManager(ExtDeviceManager extDeviceManager) {
        this.extDeviceManager = extDeviceManager;
    }

    @Autowired
    public void setPrinterManager(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setServerManager(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    @Autowired
    public void setUserLocaleManager(final UserLocaleManager localeManager) {
        this.userLocaleManager = localeManager;
    }

    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setLicenseManager(final LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Looks up the key in this class's messages for the current user's locale and fills in args.
     */
    private String getMessage(final String key, final String... args) {
        return Messages.getString(DeviceCreationFromPaperCutTask.class, userLocaleManager.getUserLocale(), key, args);
    }

}
