package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.MessageResourceBundleResolver;
import biz.brarorex.pcng.domain.subscriptions.ActivationFailureException;
import biz.brarorex.pcng.domain.subscriptions.ActivationResponse;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementView;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager.License;
import biz.brarorex.pcng.service.LicenseManager.LicenseStatusEnum;
import biz.brarorex.pcng.service.LicenseManager.SubscriptionLicense;
import biz.brarorex.pcng.service.impl.LicenseFileUtils;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsGatewayConnectivityMonitor;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for loading license data from file or restoring the last known state
 * of subscriptions.
 */
public class LicenseDataLoader {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public LicenseDataLoader() {
    }

    /**
     * Create the license to be used as the application license.
     */
    public License load() {
        logger.debug("Start loading license data");
        License license;

        SubscriptionsStateManager stateManager = getSubscriptionStateManager();

        // Make sure the stored subscriptions state is initialised
        if (!stateManager.hasInitialised()) {
            stateManager.initialise();
        }

        // Precedence is current subscriptions, then an offline activation packet, then the license
        // file in the config home, then the trial. A license file is ignored while any stored
        // subscriptions exist.
        if (stateManager.hasCurrentSubscriptions()) {
            // Restore license data
            license = loadLicenseFromSubscriptions(stateManager);
        } else if (stateManager.hasOfflineActivationData()) {
            logger.debug("Found offline activation data");

            // Restore license data from offline activation
            stateManager.setOfflineActivationDataAsState();

            license = loadLicenseFromSubscriptions(stateManager);

            // The packet has to be made the stored state before the license is built from it, and
            // the post-processing then adjusts that built license, so these three steps keep this
            // order.
            postProcessOfflineActivatedLicense(stateManager, license);
        } else if (licenseFileExists()) {
            license = loadLicenseFile(getDefaultLicenseFile());
        } else {
            license = loadTrialLicense();
        }

        logger.debug("Completed loading license data");

        return license;
    }

    /**
     * Additional processing for offline activation packets.
     *
     * @param stateManager
     * @param license
     */
    private void postProcessOfflineActivatedLicense(SubscriptionsStateManager stateManager, License license) {
        // Set the subscriptions activation status
        stateManager.setOperationModeOfflineActivated();

        List<Subscription> currentSubs = stateManager.getState().getCurrentSubscriptionsList();

        // Check the pre-activated offline sub expiry date
        if (stateManager.isOfflinePacketExpired()) {
            logger.info("Server is running as activated offline but has no current or pre-activated offline subscriptions");

            // Modules are left as built from state; only the status changes.
            license.setStatus(LicenseStatusEnum.EXPIRED);
            return;
        } else {
            // Only the presence of a print entitlement in any current subscription matters. When
            // found, the licensed modules are replaced by print alone. When absent, the modules
            // built from state are kept.
            Optional<EntitlementView> printEntitlement = currentSubs.stream()
                .flatMap(subscription -> subscription.getEntitlements().stream())
                .filter(entitlementView -> entitlementView.getId().equals(Entitlement.MODULE_PRINT))
                .findFirst();

            printEntitlement.ifPresent(entitlement -> {
                logger.debug("Found current entitlement for print module. Ensuring it is on for offline activation.");
                license.setLicensedModules(List.of(ApplicationModuleEnum.PRINT));
            });
        }
    }

    /**
     * Load the license object from the supplied license file.
     *
     * @return The license object or null if the file could not be read
     */
    public License loadLicenseFile(File licenseFile) {
        License license;

        logger.debug("Loading license file {}", licenseFile);

        // Local license file location
        if (isFoundOnServer(licenseFile)) {
            license = loadLicenseFromFileOnServer(licenseFile);
        } else {
            // User provided license file (from the admin application)
            license = loadLicenseFromFile(licenseFile);
        }
        return license;
    }

    private License loadLicenseFromFileOnServer(File licenseFile) {
        License license;

        // Check the state of the pseudo subscription for the license file
        Pair<LicenseStatusEnum, String> status = validate(licenseFile);

        logger.debug("License file found on server with status {}", status.get0());

        // Check status of the pseudo subscription
        if (!status.get0().isLicensed()) {
            // Load the trial license data to put the server into unlicensed mode
            license = loadInvalidTrialLicense();
        } else {
            SubscriptionsGatewayConnectivityMonitor gatewayConnectivityMonitor = getSubscriptionsGatewayConnectivityMonitor();
            if (gatewayConnectivityMonitor.isGatewayReachable()) {
                // Attempt to activate from license file
                license = activateAndLoadLicenseFromPseudoSubscription(licenseFile);
            } else {
                // Reset the gateway connectivity grace period counter
                gatewayConnectivityMonitor.initialiseConnectivityGracePeriod();

                // Log some feedback that there is connectivity issue with the licensing gateway
                logUnreachableGateway();

                // Load trial mode as transitional approach
                license = loadTrialLicense();
            }
        }

        return license;
    }

    protected boolean isFoundOnServer(File licenseFile) {
        // File.equals compares pathnames, not canonical paths, so a relative or differently
        // spelled path to the same file is treated as user provided and skips activation.
        return getDefaultLicenseFile().equals(licenseFile);
    }

    protected boolean licenseFileExists() {
        return getDefaultLicenseFile().exists();
    }

    /**
     * Get and validate the local pseudo subscription license object.
     */
    protected Pair<LicenseStatusEnum, String> validate(File licenseFile) {
        License license = loadLicenseFromFile(licenseFile);

        // A file that cannot be loaded is reported as INVALID rather than as null, so callers can
        // always read get0().
        return license != null
                   ? LicenseUtils.validate(license, getApplicationLogManager(), getConfigManager(), getCurrentApplicationUser())
                   : Pair.from(LicenseStatusEnum.INVALID, "Unable to load license file");
    }

    protected File getDefaultLicenseFile() {
        // Resolved against the server config home on each call, so a change to that setting is
        // picked up by the next call.
        return new File(ServerConfig.getInstance().getServerConfigHome(), "application.license");
    }

    private String getCurrentApplicationUser() {
        String user = (String) ThreadDetails.getValue("USER");
        // Work done outside a user request is attributed to "[system]".
        return user == null ? "[system]" : user;
    }

    protected License loadLicenseFromFile(File licenseFile) {
        logger.debug("Loading license data from license file");

        return LicenseFileUtils.loadLicenseFromFile(licenseFile,
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCobEkviCWE3J2NFo5E2UQGlJCkUnoylStfmEitbXaMrpOhm0QRYlXMz42i0/WslnY6qV3rb4Q9sJP5Qxg49Zy4HGoFCv6UGnWJtt5k34hd10+jsbjCw3NEMnW/NCu2dAUNLTs9yh1WwXnU5551KgR9FQ9Gp3hZN/AF/9vYewmWoQIDAQAB");
    }

    /**
     * Activates the pseudo subscription license file and loads the valid
     * license data.
     */
    private License activateAndLoadLicenseFromPseudoSubscription(File licenseFile) {
        License license;

        // Only ActivationFailureException falls back to the invalid trial. Any other exception
        // from activation or sync propagates to the caller.
        try {
            // Try and activate the local subscription to load the pseudo subscription for this server
            activateSubscriptionsFromFile(licenseFile);

            // Restore normal license state from the newly created sub state
            license = loadLicenseFromSubscriptions(getSubscriptionStateManager());
        } catch (ActivationFailureException e) {
            logger.error("Failed to activate subscription from license file. {}", e.getErrorResponseBody());

            // Invalid license data load trial license
            license = loadInvalidTrialLicense();
        }
        return license;
    }

    /**
     * Restore existing subscription state.
     */
    private License loadLicenseFromSubscriptions(SubscriptionsStateManager stateManager) {
        // Loading in data from previously saved state
        logger.debug("Restoring license data from last stored state");

        // Force the offline policy for this server
        // Ensure the device counts cannot exceed the usage limits set for the user
        stateManager.applyOfflinePolicyToRestrictDeviceEntitlementUsage();

        // Force the offline policy for this server
        // Ensure all subs are changed from active to expired
        stateManager.applyOfflinePolicyToExpireAllActiveSubscriptions();

        // Apply the policy of restricting user usages to just their currently assigned usages
        stateManager.applyOfflinePolicyToSetUserEntitlementUsageAsRestricted();

        return new SubscriptionLicense(stateManager.getState());
    }

    /**
     * Load the pseudo multi-user subscription from an license file
     *
     * @param licenseFile The license file to read
     * @throws ActivationFailureException
     */
    private void activateSubscriptionsFromFile(File licenseFile) {
        logger.debug("Activating pseudo subscriptions from license file");

        ActivationResponse response = getSubscriptionService().activate(getCurrentApplicationUser(), licenseFile);

        // Force refresh of the subscription data so it is available on the
        // first request handled
        getSubscriptionService().syncEntitlements();

        // Only the first message is logged, as a warning. The valid-license entry is written only
        // when there are no messages.
        if (response.hasMessages()) {
            // Get the localised message and log it
            MessageResourceBundleResolver messageResolver = new MessageResourceBundleResolver(
                response.getFirstMessageKey(), response.getFirstDefaultMessage());

            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING,
                messageResolver.resolveClassMessage(LicenseDataLoader.class));
        } else {
            getApplicationLogManager().logInfo(LicenseDataLoader.class, "LicenseDataLoader.valid-license", new String[0]);
        }
    }

    /**
     * Where a license file is bound to this server, but the license data cannot
     * be loaded or is invalid then we just fall back to the trial license.
     */
    private License loadInvalidTrialLicense() {
        logger.warn("Loading invalid trial license");

        getApplicationLogManager().logError(LicenseDataLoader.class, "LicenseDataLoader.invalid-license", new String[0]);

        License license = loadTrialLicense();

        // Mark the license as invalid to indicate something went wrong
        license.setStatus(LicenseStatusEnum.INVALID);

        return license;
    }

    /**
     * Restore the trial license
     */
    private License loadTrialLicense() {
        logger.debug("Loading trial license");
        License license = new License();
        license.setTrialLicense(true);

        return license;
    }

    private void logUnreachableGateway() {
        // The expiry is moved to the last second of its day, so an expiry at 09:00 today is
        // measured to 23:59:59 today and that day still counts.
        int gracePeriodDaysRemaining = DateTimeUtils.daysBetween(
            DateTimeUtils.getLastSecondOfDay(getGatewayConnectivityGracePeriodExpiryDate()), new Date());

        getApplicationLogManager().logError(SubscriptionsService.class,
            "SubscriptionsService.gatewayServiceConnectionRequired-noLinks",
            new String[] { String.valueOf(gracePeriodDaysRemaining) });
    }

    @Nullable
    Date getGatewayConnectivityGracePeriodExpiryDate() {
        return getSubscriptionsGatewayConnectivityMonitor().getGatewayConnectivityGracePeriodExpiryDate();
    }

    boolean hasGatewayConnectivityGracePeriod() {
        return getSubscriptionsGatewayConnectivityMonitor().hasGracePeriod();
    }

    void setLicenseDataLoadStatus(LicenseStatusEnum status) {
        getSubscriptionService().setLicenseDataLoadStatus(status);
    }

    /**
     * Beans are looked up on each call rather than held in fields. These are protected so a
     * subclass can supply its own.
     */
    protected SubscriptionsService getSubscriptionService() {
        return ApplicationContextBeanProvider.getBean(SubscriptionsService.class);
    }

    protected SubscriptionsStateManager getSubscriptionStateManager() {
        return ApplicationContextBeanProvider.getBean(SubscriptionsStateManager.class);
    }

    protected ApplicationLogManager getApplicationLogManager() {
        return ApplicationContextBeanProvider.getBean(ApplicationLogManager.class);
    }

    protected SubscriptionsGatewayConnectivityMonitor getSubscriptionsGatewayConnectivityMonitor() {
        return ApplicationContextBeanProvider.getBean(SubscriptionsGatewayConnectivityMonitor.class);
    }

    private ConfigManager getConfigManager() {
        return ApplicationContextBeanProvider.getBean(ConfigManager.class);
    }
}
