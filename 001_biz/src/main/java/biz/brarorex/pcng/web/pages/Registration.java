/*
 * Renders the licensing and subscription page and handles its form and link actions: uploading a
 * license file, submitting an activation code, refreshing entitlements, deactivating servers and
 * exporting the subscription list as CSV. The framework supplies the services and page properties
 * through the abstract accessors. The license is held in a page property that getCachedLicense
 * fills on demand and forceLicenseReload clears, so the next read loads it again. pageBeginRender
 * rebuilds the table models on every render and fills messages and the activated servers list only
 * when no form is being rewound. Activation paths activate with the gateway first, then sync
 * entitlements and refresh the license, and only then post their confirmation message.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.MessageResourceBundleResolver;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.subscriptions.ActivatedServer;
import biz.brarorex.pcng.domain.subscriptions.ActivationFailureException;
import biz.brarorex.pcng.domain.subscriptions.ActivationResponse;
import biz.brarorex.pcng.domain.subscriptions.DeactivatedInstallationException;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementSyncException;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.domain.subscriptions.GatewayServiceException;
import biz.brarorex.pcng.domain.subscriptions.GatewayUnreachableException;
import biz.brarorex.pcng.domain.subscriptions.Property;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionByActivationCodeResponse;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.domain.util.SubscriptionUtils;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseDataLoader;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.impl.LicenseFileUtils;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivationResult;
import biz.brarorex.pcng.service.subscriptions.EntitlementUsageService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsAliasManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsGatewayConnectivityMonitor;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.components.FooterInfo;
import biz.brarorex.pcng.web.util.SimpleCsvExporter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.IUploadFile;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Registration extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(Registration.class);

    public static final String PAGE_NAME = "Registration";
    /**
     * Session keys that submitActivationKey sets before it hands an inactive subscription to the
     * SubscriptionActivation page.
     */
    protected static final String SESSION_NAME_ACTIVATION_CODE = "activation-code";
    protected static final String SESSION_NAME_IS_SUBSCRIPTION_MODE = "is-subscription";
    protected static final String MODULE_ENTITLEMENT_TYPE = "ModuleEntitlement";
    /**
     * Window in days before expiry in which isSubscriptionExpiringSoon reports a subscription as
     * expiring soon.
     */
    private static final int DAYS_EXPIRING_SOON = 40;

    /**
     * The framework implements these abstract accessors, so services and page properties reach the
     * page without being constructed here.
     */
    public abstract LicenseManager getLicenseManager();

    public abstract UserManager getUserManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract ReleaseStationManager getReleaseStationManager();

    public abstract ServerManager getServerManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract ScanCloudService getScanCloudService();

    public abstract CloudServicesActivation getCloudServicesActivation();

    public abstract SubscriptionsService getSubscriptionsService();

    public abstract EntitlementUsageService getEntitlementUsageService();

    @Override
    public abstract SubscriptionsStateManager getSubscriptionsStateManager();

    public abstract GrowsManager getGrowsManager();

    public abstract SubscriptionsGatewayConnectivityMonitor getSubscriptionsGatewayConnectivityMonitor();

    public abstract SubscriptionsConfig getSubscriptionsConfig();

    public abstract SubscriptionsAliasManager getSubscriptionsAliasManager();

    /**
     * May be null until pageBeginRender or getCachedLicense loads it. Getters that read it
     * directly rely on the render having set it first.
     */
    @Nullable
    public abstract LicenseManager.License getLicense();

    /**
     * Set by syncSubscriptions when a sync fails and by activateSubscriptions when a sync fails
     * after activation. initialiseErrorMessages shows it as an error, and pageBeginRender clears
     * it unless the refresh flag is set.
     */
    public abstract String getSyncErrorMessage();

    /**
     * Set by refreshSubscriptions before it redirects. pageBeginRender reads it to keep the sync
     * error message for that render, then resets it to false.
     */
    public abstract boolean getIsRefreshed();

    /**
     * Filled by initialiseActivatedServersTable when showActivatedServers allows it.
     * findSelectedServer searches it when a deactivate link is used.
     */
    public abstract List<ActivatedServer> getActivatedServersList();

    public abstract void setActivatedServersList(List<ActivatedServer> activatedServersList);

    /**
     * Set on each non-rewinding render from the active subscriptions table model. exportAsCsv
     * writes out this stored list rather than querying again.
     */
    public abstract void setSubscriptionsList(List<SubscriptionsTableModel.Row> subscriptionsList);

    public abstract List<SubscriptionsTableModel.Row> getSubscriptionsList();

    @Nullable
    public String getCustomerReferenceNo() {
        // Leading and trailing whitespace is trimmed, and a blank or missing reference becomes
        // null.
        return StringUtils.trimToNull(getCachedLicense().getCustomerReferenceNo());
    }

    public abstract ExternalUrlManager getExternalUrlManager();

    public abstract void setLicense(LicenseManager.License license);

    /**
     * Bound to the activation code field. Every activation outcome (success, cancel, failure)
     * resets it to null, so the field comes back empty.
     */
    @Nullable
    public abstract String getActivationCode();

    public abstract void setActivationCode(@Nullable String activationCode);

    public abstract void setSyncErrorMessage(@Nullable String syncErrorMessage);

    public abstract void setIsRefreshed(boolean isRefreshed);

    /**
     * Redirect target used by reloadPage to load the page again from scratch.
     */
    public static final String Path = "/app?service=page/Registration";

    public String getSupportUntilText() {
        // Returns an empty string when the license has no support expiry. Otherwise it shows the
        // formatted date followed by either the expired label or a days-remaining count in
        // parentheses.
        Date supportExpDate = getLicense().getSupportExpiryDate();
        if (supportExpDate == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(formatDate(supportExpDate));
        if (getLicense().hasSupportExpired()) {
            sb.append(" (").append(getMessages().getMessage("support-expired")).append(")");
        } else {
            sb.append(" (").append(
                    getMessages().format("days-remaining", DateTimeUtils.daysBetween(supportExpDate, new Date()))).append(
                    ")");
        }
        return sb.toString();
    }

    public String getIssuedBy() {
        String issuedBy = StringUtils.trimToEmpty(getLicense().getIssuedBy());
        // The lazy first group splits at the first '@' and keeps everything after it, so
        // "team@host" gives "host" and "a@b@c" gives "b@c". A value with no '@' is kept trimmed,
        // and null becomes "".
        Matcher matcher = Pattern.compile("^(.*?)@(.*)$").matcher(issuedBy);
        if (matcher.matches()) {
            issuedBy = matcher.group(2);
        }
        return issuedBy;
    }

    public String getUpdatesUntilText() {
        // Same layout as getSupportUntilText, built from the updates expiry date and the
        // updates-expired flag.
        Date expDate = getLicense().getUpdatesExpiryDate();
        if (expDate == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(formatDate(expDate));
        if (getLicense().haveUpdatesExpired()) {
            sb.append(" (").append(getMessages().getMessage("updates-expired")).append(")");
        } else {
            sb.append(" (").append(
                    getMessages().format("days-remaining", DateTimeUtils.daysBetween(expDate, new Date()))).append(
                    ")");
        }
        return sb.toString();
    }

    public String getCurrentUsersMessage() {
        return getMessages().format("currently-using",
                formatInteger(LicenseUtils.getNumberOfUsers(getCachedLicense())));
    }

    public String getCurrentDevicesMessage() {
        // The cast relies on pageBeginRender having built a DeviceTypeListTableModel for this
        // render.
        DeviceTypeListTableModel tableModel = (DeviceTypeListTableModel) getTableModelDevices();
        return getMessages().format("currently-using", formatInteger(tableModel.getNumberOfUsedDevices()));
    }

    public boolean hasCurrentExtraMessage(String key) {
        // Only the fax connector and cloud document processing extras have a usage line. Every
        // other key returns false.
        return List.of(Entitlement.EXTRA_FAX_CONNECTOR, Entitlement.EXTRA_CLOUD_DOC_PROC)
                .contains(Entitlement.fromId(key));
    }

    public String getCurrentExtraMessage(String key) {
        String message = "";
        int currentUsage = 0;
        // Remaining capacity below is available minus current usage; for example, 10 available
        // with 3 in use shows 3 used and 7 remaining. If usage exceeds availability, the remaining
        // figure is negative.
        int available = getCachedLicense().getAvailableExtraValue(key, 0);
        // Free inclusions are the sum, over current subscriptions, of the property named
        // "included-" plus the key.
        int freeInclusions = getTotalSubscriptionPropertyCount("included-" + key);
        boolean isUnlimited = getCachedLicense().isUnlimited(Entitlement.fromId(key));

        if (Entitlement.EXTRA_FAX_CONNECTOR == Entitlement.fromId(key)) {
            currentUsage = getExtDeviceManager().findNumberOfAdvancedFaxDevices();
        }

        // Document processing devices count only when the configured processing mode is CLOUD; any
        // other mode reports zero usage.
        if (Entitlement.EXTRA_CLOUD_DOC_PROC == Entitlement.fromId(key)) {
            currentUsage = DocProcServerMode.readFromConfig(getConfigManager()) == DocProcServerMode.CLOUD ?
                    getExtDeviceManager().findNumberOfDocProcDevices() : 0;
        }

        // Unlimited extras show usage only. Otherwise the message adds the remaining count, plus
        // the inclusion count when it is positive.
        if (isUnlimited) {
            message = getMessages().format("currently-using", formatInteger(currentUsage));
        } else if (freeInclusions > 0) {
            message = getMessages().format("usage-summary-with-inclusions",
                    formatInteger(currentUsage),
                    formatInteger(available - currentUsage),
                    formatInteger(freeInclusions));
        } else {
            message = getMessages().format("usage-summary",
                    formatInteger(currentUsage),
                    formatInteger(available - currentUsage)
            );
        }

        return message;
    }

    /**
     * Number of site servers counted at the last pageBeginRender. It is read by the site server
     * usage messages.
     */
    private int siteServerUsage;

    public String getCurrentlyUsedSiteServersMessage() {
        return getMessages().format("currently-using", formatInteger(siteServerUsage));
    }

    public String getDaysRemainingMessage() {
        // An indefinite license shows nothing, an expired one shows the expired text, and any
        // other license shows its remaining day count.
        LicenseManager.License license = getCachedLicense();

        if (license.isIndefinite()) {
            return "";
        }

        if (license.isExpired()) {
            return getMessages().getMessage("days-remaining-expired");
        }

        return getMessages().format("days-remaining", formatInteger(license.getDaysRemaining()));
    }

    public void showRegistrationPage() {
        getRequestCycle().activate(this);
    }

    @Nullable
    public IUploadFile getFile() {
        return file;
    }

    public void setFile(IUploadFile file) {
        this.file = file;
    }

    /**
     * The uploaded license file bound to the form; it is null when no upload was made.
     */
    @Nullable
    private IUploadFile file;

    public void licenseEntryFormSubmit(IRequestCycle cycle) {
        // Demo mode blocks any license change before the upload is read.
        if (isDemoMode()) {
            addWarningMessage("The license cannot be updated in demo mode.");
            return;
        }

        // Without a selected file that has a non-blank name, the submit does nothing and adds no
        // message.
        if (!hasFileSelected()) return;

        File licenseFile = null;
        try (InputStream in = getFile().getStream()) {
            // The upload is written to a file on disk so the license manager can validate and
            // activate it. The finally block deletes that file on every path, including early
            // returns and exceptions.
            licenseFile = prepareLicenseFileToInstall(in, getFile().getFileName());
            Pair<LicenseManager.LicenseStatusEnum, String> status = getLicenseManager().validateLicense(licenseFile);
            // When validation reports an unlicensed status, its accompanying text is shown and
            // activation stops.
            if (!status.get0().isLicensed()) {
                addErrorMessage(status.get1());
                return;
            }

            // Offline-activated installations are handled before the reachability check, so they
            // never need the gateway.
            if (isOfflineActivated()) {
                activateByOfflineDataPacket();
                return;
            }

            if (!isGatewayReachable()) {
                addErrorMessage(getMessage("license-activation-connectivity-failure"));
                return;
            }

            activateByLicenseFile(licenseFile);

        } catch (ActivationFailureException exception) {
            // When the gateway returned service errors, the resolved messages are shown and logged
            // under a key chosen by whether the gateway reported an internal system error. Other
            // activation failures fall back to the generic handler.
            if (exception.hasServiceException()) {
                logger.error("Activation failure reason: {}", exception.getErrorResponseBody());
                String errorMessage = extractSingleErrorMessage(exception.getServiceException());
                addErrorMessage(errorMessage);
                getApplicationLogManager().logWarn(Registration.class,
                        exception.getServiceException().isCausedByInternalSystemError() ? "Registration.upload-failed-internal-system-error" : "Registration.invalid-license-attempt",
                        getPaperCutVisit().getUserName(),
                        errorMessage);
            } else {
                handleGenericLicenseFileUploadError(exception);
            }
        } catch (Exception exception) {
            handleGenericLicenseFileUploadError(exception);
        } finally {
            FileUtils.deleteQuietly(licenseFile);
        }
    }

    @VisibleForTesting
    File prepareLicenseFileToInstall(final InputStream in, final String fileName) throws IOException {
        return LicenseFileUtils.prepareLicenseFileToInstall(in, fileName);
    }

    /**
     * Resolves the error messages of the exception, skipping data keys. Falls back to the default service error
     * message when none remain.
     *
     * @param exception GatewayServiceException
     * @return one or more messages delimited with spaces
     */
    private String extractSingleErrorMessage(GatewayServiceException exception) {
        // Keys containing "data-" in any letter case are dropped. For example, keys
        // [mf-license-file-invalid, data-x, key-a] become [mf-license-file-invalid, key-a] here,
        // and then [key-a] after the generic key is removed.
        List<String> includedMessageKeys = exception.getMessageKeys()
                .stream()
                .filter(messageKey -> !StringUtils.containsIgnoreCase(messageKey, "data-"))
                .collect(Collectors.toList());

        // This runs after filtering, so dropped data keys do not count toward the more-than-one
        // test that removes the generic key.
        removeAnyRedundantGenericMessageKeys(includedMessageKeys);

        // Each key is resolved against the page messages, with the exception's message for that
        // key passed as the default.
        List<String> messages = includedMessageKeys.stream()
                .map(messageKey -> new MessageResourceBundleResolver(messageKey, exception.getMessage(messageKey)))
                .map(messageResolver -> messageResolver.resolvePageMessage(getMessages()))
                .collect(Collectors.toList());

        // If filtering left no keys, the first error key of the exception and its overall message
        // are used instead.
        return !messages.isEmpty()
                ? String.join(" ", messages)
                : resolveDefaultServiceErrorMessage(exception);
    }

    private String resolveDefaultServiceErrorMessage(GatewayServiceException exception) {
        return new MessageResourceBundleResolver(exception.getFirstErrorMessageKey(), exception.getMessage())
                .resolvePageMessage(getMessages());
    }

    /**
     * Removes the generic invalid license file message key when more specific keys are present.
     *
     * @param messageKeys the message keys to filter
     */
    private void removeAnyRedundantGenericMessageKeys(List<String> messageKeys) {
        String genericMessageKey = "mf-license-file-invalid";
        // A lone generic key is kept, so the user still sees some message. List.remove removes
        // only the first occurrence.
        if (messageKeys.size() > 1) messageKeys.remove(genericMessageKey);
    }

    private void handleGenericLicenseFileUploadError(Exception exception) {
        logger.error("Failed to upload license file", exception);

        // The cause's message is preferred over the wrapper's. errorMessage is assigned in both
        // branches below.
        String errorMessage, exceptionMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
        // A blank detail message falls back to the generic invalid-license text and logs without
        // detail.
        if (StringUtils.isNotBlank(exceptionMessage)) {
            errorMessage = format("upload-failed", exceptionMessage);
            getApplicationLogManager().logError(getClass(), "Registration.upload-failed", errorMessage);
        } else {
            errorMessage = getMessage("invalid-license");
            getApplicationLogManager().logError(getClass(), "Registration.invalid-license");
        }

        addErrorMessage(errorMessage);
    }

    /**
     * Applies the uploaded data without any gateway activation call. Unlike activateByLicenseFile,
     * it does not reactivate cloud services.
     */
    private void activateByOfflineDataPacket() {
        syncSubscriptions();
        enforceAdvancedClientLimits();
        addStatusMessage(getMessage("offline-data-file-install-success"));
        getApplicationLogManager().logInfo(getClass(), "Registration.offline-data-file-install-success");
    }

    private void activateByLicenseFile(File licenseFile) {
        // Activation must come first so the sync that follows fetches the new entitlements.
        // Advanced-client limits are then enforced against the refreshed license.
        // syncSubscriptions records failures instead of throwing, so the confirmation still
        // appears after a failed sync.
        ActivationResponse response = getSubscriptionsService().activate(getPaperCutVisit().getUserName(), licenseFile);
        syncSubscriptions();
        enforceAdvancedClientLimits();
        reactivateCloudServices();
        handleActivationConfirmationResponse(response, getMessage("license-installed"));
        getApplicationLogManager().logInfo(getClass(), "Registration.license-updated");
    }

    private void enforceAdvancedClientLimits() {
        // The returned count is how many users the license manager changed to fit the
        // advanced-client limit. A warning appears only when it is positive.
        int changed = this.getLicenseManager().enforceAdvancedClientLicenseLimit();
        if (changed > 0) {
            addWarningMessage(
                    getMessages().format("license-exceeded-advanced-client-users", Integer.toString(changed)));
        }
    }

    private void reactivateCloudServices() {
        // Only an existing cloud services activation is renewed. If renewal fails, the failure is
        // logged and the activation is disabled.
        if (getCloudServicesActivation().isActivated()) {
            logger.info("Reactivating for Scan to Cloud Storage");
            CloudServicesActivationResult cloudServicesActivationResult = getCloudServicesActivation().activate();
            if (cloudServicesActivationResult.isSuccess()) {
                logger.info("Successfully reactivated Scan to Cloud Storage");
            } else {
                getApplicationLogManager().logError(getClass(), "CloudServicesActivation.activation-failed");
                getCloudServicesActivation().disable();
            }
        }
    }

    /**
     * @return the number of advanced clients, or -1 if unlimited
     */
    public int getLicensedAdvancedClients() {
        // ChargeBack edition and Professional organisation licenses return the -1 sentinel, which
        // getAdvancedClientsSummary shows as unlimited.
        if (getLicense().getEdition() == ApplicationEdition.ChargeBack
                || getLicense().getOrganizationType() == LicenseManager.License.OrganizationType.Professional) {
            // ChargeBack and Professional licenses have unlimited advanced clients
            return -1;
        }
        return getLicense().getLicensedAdvancedClients();
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessRegistrationPage);
    }

    public void pageBeginRender(final PageEvent event) {
        // The license must be loaded before the table models are built, because each model
        // receives the cached license.
        if (getLicense() == null) {
            setLicense(getLicenseManager().getLicence());
        }

        //prime the table model and populate the table model with device info
        tableModelDevices = new DeviceTypeListTableModel(getSubscriptionsStateManager(), getExtDeviceManager(),
                getCachedLicense(), getLocale(), getMessage("unlimited"));

        //prime the table model and populate the table model with brand info
        tableModelBrands = new DeviceBrandListTableModel(getEntitlementUsageService(), getSubscriptionsConfig(),
                getCachedLicense(), getLocale());

        //prime the table model and populate the table model with subscriptions info
        tableModelSubscriptions = new SubscriptionsTableModel(getSubscriptionsStateManager(),
                SubscriptionsTableModel.SubscriptionFilterType.ACTIVE);

        // prime the table model and populate the table model with expired subscriptions info
        tableModelExpiredSubscriptions =
                new SubscriptionsTableModel(getSubscriptionsStateManager(),
                        SubscriptionsTableModel.SubscriptionFilterType.EXPIRED);

        //prime the table model and populate the table model with promotion info
        tableModelPromotions = new SubscriptionsTableModel(getSubscriptionsStateManager(),
                SubscriptionsTableModel.SubscriptionFilterType.PROMOTION);

        //count the site servers in use
        siteServerUsage = getServerManager().listServers(ServerTypeEnum.SITE, true, false).size();

        // Messages, the activated servers lookup and the subscriptions list are filled only when
        // rendering output, not while a submitted form is being rewound.
        if (!event.getRequestCycle().isRewinding()) {
            initialiseWarningMessages();
            initialiseErrorMessages();
            initialiseActivatedServersTable();
            setSubscriptionsList(((SubscriptionsTableModel) tableModelSubscriptions).getRowsAsList());
        }

        // A sync error survives only the render that follows refreshSubscriptions. Every other
        // render clears it, and the flag is then reset.
        if (!getIsRefreshed()) {
            setSyncErrorMessage(null);
        }

        setIsRefreshed(false);
    }

    private void initialiseWarningMessages() {
        List<String> messageList = getWarningMessages();
        String message = getMessage("last-entitlement-sync-failure");
        // The warning is added when the last sync failed and it is not already listed. In every
        // other case it is removed from the list.
        if (getSubscriptionsService().hasFailedLastSync() && !messageList.contains(message)) {
            addWarningMessage(message);
        } else {
            messageList.remove(message);
        }
    }

    private void initialiseErrorMessages() {
        List<String> messageList = getErrorMessages();
        String message = getMessage("automatic-upload-failed");
        getCachedLicense();
        LicenseManager.LicenseStatusEnum licenseDataLoadStatus = getSubscriptionsService().getLicenseDataLoadStatus();
        // The automatic-upload error appears only when the load status is neither licensed nor
        // expired, so an expired license does not raise it.
        boolean requiresErrorMessage = !licenseDataLoadStatus.isLicensed() && !licenseDataLoadStatus.isExpired();
        if (requiresErrorMessage && !messageList.contains(message)) {
            addErrorMessage(message);
        } else {
            messageList.remove(message);
        }

        // A non-blank sync error from syncSubscriptions or activateSubscriptions is added as a
        // page error on each render that keeps it.
        if (StringUtils.isNotBlank(getSyncErrorMessage())) {
            addErrorMessage(getSyncErrorMessage());
        }
    }

    private void initialiseActivatedServersTable() {
        // When the list is not fetched, the list property already held is passed to the table
        // model unchanged.
        if (showActivatedServers()) {
            setActivatedServersList(retrieveActivatedServersList());
        }

        // The install id lets the table model label this installation's own row with the
        // this-server name.
        tableModelActivatedServers = new ActivatedServersTableModel(getLocale(), getActivatedServersList(),
                getSubscriptionsConfig().getInstallId(), getMessage("this-server-name-label"));
    }

    /**
     * Lazily loads the license into the page property. forceLicenseReload sets that property to
     * null, so the next call here reads a fresh license.
     */
    private LicenseManager.License getCachedLicense() {
        //noinspection ConstantConditions
        LicenseManager.License license = getLicense();
        if (license == null) {
            license = getLicenseManager().getLicence();
            setLicense(license);
        }
        return license;
    }

    public String getSupportID() {
        // The support id is derived by the license from the configured install date.
        return getCachedLicense().getSupportId(getConfigManager().getInstallDate());
    }

    public boolean hasLicensingURLs() {
        // Licensing links need a configured add-users URL and a non-trial license.
        return getExternalUrlManager().hasUrl(ExternalUrlManager.URLType.AddMoreUsers)
                && !getCachedLicense().isTrialLicense();
    }

    public String getBuyAdditionalUsersURL() {
        return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.AddMoreUsers);
    }

    public boolean isDisplayBuyPremSupportURL() {
        if (!hasLicensingURLs()) {
            return false;
        }
        // With no support expiry the link always shows. Otherwise it shows from 30 days before
        // expiry onward; for an expiry on day D, it appears from day D-30 and stays after expiry.
        Date supportExpDate = getCachedLicense().getSupportExpiryDate();
        if (supportExpDate == null) {
            return true;
        }
        final Date startDisplaying = DateTimeUtils.addDays(supportExpDate, -30);
        return new Date().after(startDisplaying);
    }

    public String getBuyPremiumSupportURL() {
        return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.ObtainPremiumSupport);
    }

    public String getDevicesExceededURL() {
        return ExternalLicenseURL.getURL(ExternalUrlManager.URLType.DevicesExceeded);
    }

    public boolean isDisplayPackLicenses() {
        // Pack licenses are listed only for non-trial licenses without unrestricted extras that
        // have at least one licensed pack key.
        return !getCachedLicense().isTrialLicense()
                && !getCachedLicense().hasUnrestrictedExtras()
                && !getLicensedPackKeys().isEmpty();
    }

    public List<String> getPaymentGateways() {
        return SubscriptionUtils.getPaymentGatewayKeys(getCachedLicense());
    }

    public Set<String> getLicensedPackKeys() {
        LicenseManager.License lic = getCachedLicense();
        return lic.getLicensedPackKeys();
    }

    public boolean isDisplayExtrasLicenses() {
        return SubscriptionUtils.isDisplayExtrasLicenses(getCachedLicense());
    }

    public List<String> getExtraLicenseKeys() {
        return SubscriptionUtils.getExtraLicenseKeys(getCachedLicense());
    }

    public String getExtraLicenseCount(String extraKey) {
        // Negative counts are clamped to zero, so a stored -1 displays as "0". Unlimited extras
        // show the unlimited label instead.
        return getCachedLicense().isUnlimited(Entitlement.fromId(extraKey)) ? getMessage("unlimited") :
                formatInteger(Math.max(getExtraLicenseCountInt(extraKey), 0));
    }

    public String getPackLicenseValue(String packName) {
        // Only the print enablement pack, matched case-insensitively, gets a zones label, which
        // shows unlimited or its count. Any other pack name returns "".
        if (Entitlement.PRINT_ENABLEMENT_PACK.id().equalsIgnoreCase(packName)) {
            Serializable displayValue = getCachedLicense().isUnlimited(Entitlement.PRINT_ENABLEMENT_PACK) ? getMessage("unlimited") : getExtraLicenseCountInt(packName);
            return getMessages().format("zones-label", displayValue);
        }
        return "";
    }

    public int getExtraLicenseCountInt(final String extraKey) {
        // A missing extra reads as 0.
        return getCachedLicense().getExtraValue(extraKey, 0);
    }

    public String getUpdatedURL(@Nullable String anchor) {
        // The current millisecond time makes each generated URL distinct. For example, anchor
        // "subs" gives "Registration&<millis>#subs", and a null anchor adds no fragment.
        return "Registration&" + System.currentTimeMillis() + (anchor != null ? "#" + anchor : "");
    }

    public String isLicenseInvalidMessage() {
        // Maps each status to its message. VALID gives "", and a status not listed here returns a
        // fixed English text.
        final LicenseManager.LicenseStatusEnum status = getCachedLicense().getStatus();
        if (status == LicenseManager.LicenseStatusEnum.VALID) {
            return "";
        } else if (status == LicenseManager.LicenseStatusEnum.INVALID) {
            return getMessages().getMessage("license-invalid");
        } else if (status == LicenseManager.LicenseStatusEnum.EXPIRED) {
            return getMessages().getMessage("license-expired");
        } else if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD) {
            return getMessages()
                    .format("license-devices-exceeded-grace-period", getCachedLicense().getGracePeriodDevicesDaysRemaining());
        } else if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED) {
            // In subscription mode the exceeded-devices text refers to entitled devices rather
            // than licensed ones.
            String messageKey = getCachedLicense().isSubscriptionMode() ? "entitled-devices-exceeded" : "license-devices-exceeded1";
            return getMessages().getMessage(messageKey);
        } else if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD) {
            return getMessages()
                    .format("license-users-exceeded-grace-period", getCachedLicense().getGracePeriodDaysRemaining());
        } else if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {
            return getMessages().getMessage("license-users-exceeded");
        } else if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION) {
            return getMessages().getMessage("license-wrong-version");
        } else if (status == LicenseManager.LicenseStatusEnum.WRONG_EDITION) {
            return getMessages().format("license-wrong-edition", getApplicationInfo().getApplicationName());
        } else if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD) {
            return getMessages()
                    .format("license-wrong-version-grace-period", getCachedLicense().getGracePeriodDaysRemaining());
        } else {
            return "Unknown license status";
        }
    }

    private String appendParam(final String url, String name, String rawValue) {
        // Picks '&' when the URL already has a query and '?' otherwise. For example, ("x?a=1",
        // "b", "c d") gives "x?a=1&b=c%20d".
        if (url.contains("?")) {
            return url + "&" + name + "=" + encode(rawValue);
        }
        return url + "?" + name + "=" + encode(rawValue);
    }

    private String encode(@Nullable String s) {
        if (s == null) {
            return "";
        }
        // URLEncoder encodes spaces as '+' and a literal plus as "%2B", so this replace only turns
        // encoded spaces into "%20". A null value encodes to "".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public boolean showServerLicenseDetails() {
        return false;
    }

    public boolean showLicensedDevices() {
        // Hidden when the device table is empty, and also for trial licenses or licenses with
        // unrestricted extras.
        if (tableModelDevices.getRowCount() == 0) {
            return false;
        }

        //noinspection ConstantConditions
        LicenseManager.License license = getCachedLicense();
        return !license.isTrialLicense() && !license.hasUnrestrictedExtras();
    }

    public boolean isLicenseExceedingDevices() {
        final LicenseManager.LicenseStatusEnum status = getCachedLicense().getStatus();
        return status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD
                || status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED;
    }

    public String getAllowedServerHosts() {
        // An empty allowed-host list means no restriction and shows "Any". Otherwise hosts are
        // joined with ", ".
        if (getCachedLicense().getAllowedServerHosts().isEmpty()) {
            return "Any";
        } else {
            return Joiner.on(", ").join(getCachedLicense().getAllowedServerHosts());
        }
    }

    public boolean isInitializingDevices() {
        return getExtDeviceManager().isDeviceLicenseUseCountInitialising();
    }

    public IBasicTableModel getTableModelDevices() {
        return tableModelDevices;
    }

    /**
     * This and the other table model fields are replaced on every pageBeginRender, so their
     * getters return the models built for the current render.
     */
    private IBasicTableModel tableModelDevices;

    public IBasicTableModel getTableModelBrands() {
        return tableModelBrands;
    }

    private IBasicTableModel tableModelBrands;

    public IBasicTableModel getTableModelSubscriptions() {
        return tableModelSubscriptions;
    }

    private IBasicTableModel tableModelSubscriptions;

    public IBasicTableModel getTableModelExpiredSubscriptions() {
        return tableModelExpiredSubscriptions;
    }

    private IBasicTableModel tableModelExpiredSubscriptions;

    public IBasicTableModel getTableModelPromotions() {
        return tableModelPromotions;
    }

    private IBasicTableModel tableModelPromotions;

    public IBasicTableModel getTableModelActivatedServers() {
        return tableModelActivatedServers;
    }

    private IBasicTableModel tableModelActivatedServers;

    public boolean isShowUpdateCheck() {
        return !isDemoMode();
    }

    public boolean isSubscriptionsMode() {
        return getLicense().isSubscriptionMode();
    }

    public boolean isTrialLicense() {
        return getLicense().isTrialLicense();
    }

    private boolean hasErrors() {
        return !getErrorMessages().isEmpty();
    }

    public void onSuccessfulSubscriptionActivation(IRequestCycle cycle, ActivationResponse activationResponse) {
        // The license and entitlements are refreshed first so that the latest activated
        // subscription read next reflects this activation. A subscription that has not started
        // names its start date in the message.
        refreshLicenseAndEntitlements();
        setActivationCode(null);
        Subscription latestSubscription = getSubscriptionsState().getLatestActivatedSubscription();
        String message = latestSubscription.hasStarted()
                ? getMessage("activation-success")
                : format("activation-success-not-started", formatDate(latestSubscription.getStartDate()));
        handleActivationConfirmationResponse(activationResponse, message);
        cycle.activate(this);
    }

    public void cancelActivation(IRequestCycle cycle) {
        setActivationCode(null);
        addStatusMessage(getMessage("activation-cancelled"));
        cycle.activate(this);
    }

    public void failActivation(IRequestCycle cycle, String errorMsg) {
        setActivationCode(null);
        // Every ".." in the error becomes ".". For example, "Failed.." gives "Failed." and "..."
        // gives "..".
        addErrorMessage(StringUtils.replace(errorMsg, "..", "."));
        cycle.activate(this);
    }

    private void activateSubscriptions(IRequestCycle cycle) {
        if (isDemoMode()) {
            addWarningMessage("Subscriptions cannot be activated in demo mode.");
            return;
        }

        final String activationCode = getActivationCode();
        // A blank code does nothing and shows no message. The code is trimmed before it is sent.
        if (StringUtils.isNotBlank(activationCode)) {
            try {
                ActivationResponse response = getSubscriptionsService().activate(getPaperCutVisit().getUserName(),
                        activationCode.trim());

                // After activation, a failed sync replaces the confirmation with a sync error that
                // is prefixed for the after-activation case. In either case the license property
                // is reloaded at the end.
                syncSubscriptions();
                setActivationCode(null);
                if (StringUtils.isBlank(getSyncErrorMessage())) {
                    handleActivationConfirmationResponse(response, getMessage("installation-registered"));
                } else {
                    setSyncErrorMessage(formatJSSafe("sync-failure-after-activation", getSyncErrorMessage()));
                }
                setLicense(getLicenseManager().getLicence());
            } catch (ActivationFailureException e) {
                // Gateway service failures show the filtered, resolved gateway messages. Any other
                // exception shows its cause's message, or its own when there is no cause.
                final String errorMessage = extractSingleErrorMessage(e.getServiceException());
                addErrorMessage(format("activation-failure", errorMessage));
                getApplicationLogManager().logWarn(
                        getClass(),
                        "Registration.activation-failure-attempt",
                        getPaperCutVisit().getUserName(),
                        errorMessage);
            } catch (Exception e) {
                String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                addErrorMessage(format("generic-activation-failure", errorMessage));
                getApplicationLogManager().logWarn(
                        getClass(),
                        "Registration.activation-failure-attempt",
                        getPaperCutVisit().getUserName(),
                        errorMessage);
            }
        }
    }

    /**
     * Handle confirmation after activation. Shows the first message of the response as a warning, or the default
     * message if the response has none.
     *
     * @param activationResponse activation result
     * @param defaultMessage     default success message
     */
    private void handleActivationConfirmationResponse(final ActivationResponse activationResponse, final String defaultMessage) {
        // Only the first response message is shown, as a warning. It is also logged, resolved
        // against LicenseDataLoader's messages. A response without messages shows the given
        // default as a status.
        if (activationResponse.hasMessages()) {
            MessageResourceBundleResolver messageResolver = new MessageResourceBundleResolver(activationResponse.getFirstMessageKey(), activationResponse.getFirstDefaultMessage());
            addWarningMessage(messageResolver.resolvePageMessage(getMessages()));
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, messageResolver.resolveClassMessage(LicenseDataLoader.class));
        } else {
            addStatusMessage(defaultMessage);
        }
    }

    /**
     * Respond to form submission to find subscription and display it.
     *
     * @param cycle page cycle
     */
    public void submitActivationKey(IRequestCycle cycle) {
        // Reachability is checked first. When it fails, isGatewayReachable may already have added
        // an SSL message, which then appears alongside the connectivity error.
        if (!isGatewayReachable()) {
            addErrorMessage(getMessage("subscription-activation-connectivity-failure"));
            return;
        }

        String activationKey = getActivationCode();
        if (StringUtils.isNotBlank(activationKey)) {
            logger.debug("activation key submitted");

            activationKey = activationKey.trim();

            SubscriptionByActivationCodeResponse resp;
            try {
                // Looks up the subscription behind the code before anything is activated.
                resp = getSubscriptionByActivationCode(activationKey);
            } catch (GatewayServiceException e) {
                logger.error("Failed to activate subscriptions. {}", e.getErrorResponseBody(), e);
                // Bad requests show the resolved gateway messages and log any known
                // activation-code error keys. Other failures show the message, and the cause's
                // message on a new line when there is one; for example "A" with cause "B" gives
                // "A\nB".
                if (e.isBadRequest()) {
                    handleBadRequestOnSubscriptionActivation(e, activationKey);
                } else {
                    String reason = e.getCause() != null ? e.getMessage() + "\n" + e.getCause().getMessage() : e.getMessage();
                    addErrorMessage(format("generic-get-subscription-by-activation-code-failure", reason));
                }
                return;
            }

            // A null subscription, or one already Active, is activated directly on this page
            // instead of going through the activation page.
            if (resp.getSubscription() == null) {
                // response with empty subscription response, CRN related activation code detected
                logger.debug("OK response with empty subscription response, CRN related activation code detected.");
                activateSubscriptions(cycle);
                return;
            }

            Subscription sub = SubscriptionUtils.toSubscriptionView(resp.getSubscription());

            //if subscription is already active, only need to register the site to portal
            if (sub.getStatus().equals(SubscriptionStatusEnum.Active)) {
                logger.debug("OK response with subscription already active, registering this site only.");
                activateSubscriptions(cycle);
                return;
            }

            //set data to session for subscription activation page
            cycle.getRequestContext().getSession().setAttribute(SESSION_NAME_IS_SUBSCRIPTION_MODE,
                    isSubscriptionsMode());
            cycle.getRequestContext().getSession().setAttribute(SESSION_NAME_ACTIVATION_CODE, activationKey);

            //redirect to subscription activation page
            ((SubscriptionActivation) cycle.getPage("SubscriptionActivation"))
                    .displayEntitlementsForActivation(sub);
        } else {
            addErrorMessage(getMessage("activation-code-cannot-be-blank"));
        }
    }

    private void handleBadRequestOnSubscriptionActivation(final GatewayServiceException gatewayServiceException, String activationCode) {
        addErrorMessage(extractSingleErrorMessage(gatewayServiceException));
        logActivationCodeErrors(gatewayServiceException, activationCode);
    }

    private void logActivationCodeErrors(final GatewayServiceException gatewayServiceException, String activationKey) {
        // Checks the keys activation-code-claims-exceeds, activation-code-expires and
        // activation-code-invalid in turn. Each key present writes its own error log entry with
        // the code, so one failure can log up to three entries.
        Stream.of("claims-exceeds", "expires", "invalid")
                .map(errorType -> "activation-code-" + errorType)
                .forEach(errorKey -> {
                    if (gatewayServiceException.errorKeysContain(errorKey)) {
                        getApplicationLogManager().logError(Registration.class, "Registration." + errorKey, activationKey);
                    }
                });
    }

    private boolean isGatewayReachable() {
        try {
            // Any exception counts as unreachable. Only a failure whose direct cause is an SSL
            // handshake exception adds a message here; every other failure is only logged.
            return getSubscriptionsGatewayConnectivityMonitor().isGatewayReachableWithException();
        } catch (Exception e) {
            logger.error("Checking global entitlement gateway connection failed with exception", e);
            Throwable cause = e.getCause();
            if (cause instanceof SSLHandshakeException) {
                addErrorMessage(getMessage("ssl-hand-shake-failed"));
            }
            return false;
        }
    }

    /**
     * get subscriptions for the provided activation code.
     *
     * @param activationKey activation key provided by user
     */
    public synchronized SubscriptionByActivationCodeResponse getSubscriptionByActivationCode(String activationKey) {
        return getSubscriptionsService().getSubscriptionForActivationCode(activationKey);
    }

    public void refreshSubscriptions(IRequestCycle cycle) {
        // Skips the sync while device license counts are still initialising. The redirect still
        // happens, with the refresh flag set so the next render keeps any sync error.
        if (!isInitializingDevices()) {
            syncSubscriptions();
        }
        setIsRefreshed(true);
        reloadPage(cycle);
    }

    /**
     * Reloads the page to reinit all the state for the page
     */
    public void reloadPage(IRequestCycle cycle) {
        try {
            // An IOException from the redirect is only logged; no message reaches the user.
            cycle.getRequestContext().redirect(Path);
        } catch (IOException e) {
            logger.error("Could not redirect the user back to the registration page after refreshing subscriptions");
        }
    }

    /**
     * Attempt to sync entitlements with the portal. If the sync fails, this may set an error message that can be
     * displayed on the UI by calling the getSyncErrorMessage() method.
     */
    private void syncSubscriptions() {
        try {
            // Entitlements are synced before the license is refreshed, so the reloaded license
            // reflects them. A successful sync clears any stored sync error.
            getSubscriptionsService().syncEntitlements();
            refreshLicenseAndEntitlements();
            setSyncErrorMessage(null);
        } catch (DeactivatedInstallationException e) {
            logger.error("entitlements sync failed because installation has been deactivated", e);
            handleDeactivatedInstallation();
        } catch (GatewayServiceException | GatewayUnreachableException e) {
            logger.warn("entitlements sync failed because there is a gateway error", e);
        } catch (EntitlementSyncException e) {
            logger.error("entitlements sync failed", e);
            setSyncErrorMessage(getMessage("generic-entitlements-sync-failure"));
        } catch (Exception e) {
            logger.error("entitlements sync failed with exception", e);
            // Keeps the text after the first colon of the root cause message. For example,
            // "IllegalStateException: bad state" gives "bad state", and a message with no colon
            // gives "".
            String message = StringUtils.substringAfter(ExceptionUtils.getRootCauseMessage(e), ":").trim();
            setSyncErrorMessage(format("entitlements-sync-failure", message));
        }
    }

    private void handleDeactivatedInstallation() {
        // Entitlements are cleared before licensing is reinitialised, so the refresh that follows
        // rebuilds the license without them. The user is then told the installation was
        // deactivated.
        getSubscriptionsService().clearEntitlements();
        getLicenseManager().initialiseLicensing();
        refreshLicenseAndEntitlements();
        getApplicationLogManager()
                .logWarn(getClass(), "Registration.deactivated-server-sync-failure", ApplicationInfo.getInstance().getApplicationName());
        setSyncErrorMessage(
                format("deactivated-server-sync-failure", ApplicationInfo.getInstance().getApplicationName()));
    }

    private void refreshLicenseAndEntitlements() {
        // The license is dropped and reloaded here, and the steps below all use that fresh copy.
        forceLicenseReload();
        LicenseManager.License cachedLicense = getCachedLicense();
        // The application is marked unlicensed only when the license is expired and the user count
        // is over the free limit. An expired license within the free limit stays licensed.
        boolean isExpired = cachedLicense.isExpired() && LicenseUtils.isOverFreeUserLimit(cachedLicense);
        ((Global) getGlobal()).setLicensed(!isExpired);

        //restart devices so they pick up the new license
        reinitialiseDevices();

        //update the current user count on the license
        LicenseUtils.setCurrentNumberOfUsers(cachedLicense, getLicenseManager().getCurrentUserCount());

        //reset the cached license state shown in the footer
        FooterInfo.clearLicenseCache();

        //re-initialise the Grows connection
        getGrowsManager().initGrowsConnection();
    }

    private void reinitialiseDevices() {
        // Devices are restarted only when the ext-device.integration-enabled setting is true.
        if (getConfigManager().getBoolean("ext-device.integration-enabled")) {
            logger.debug("New license installed. Restart devices so they pickup new license.");
            getExtDeviceManager().reinitialiseAll(true);
        }
    }

    private int getDeviceEntitlementUsage() {
        return getSubscriptionsState().calculateTotalDeviceEntitlementUsage();
    }

    private void forceLicenseReload() {
        setLicense(null);
    }

    @SuppressWarnings({"ConstantConditions"})
    public String getDeviceUsage() {
        return formatInteger(((DeviceTypeListTableModel) getTableModelDevices()).getNumberOfUsedDevices());
    }

    @SuppressWarnings({"ConstantConditions"})
    public String getDeviceUsageSummary() {
        DeviceTypeListTableModel tableModel = (DeviceTypeListTableModel) getTableModelDevices();
        // An unlimited device license shows no summary at all.
        int available = tableModel.getCalculatedAvailableNumberOfLicensedDevices();
        return !tableModel.isUnlimited() ? getMessages().format("device-usage-summary",
                formatInteger(available)) : "";
    }

    @SuppressWarnings({"ConstantConditions"})
    public String getLicensedDevices() {
        DeviceTypeListTableModel tableModel = (DeviceTypeListTableModel) getTableModelDevices();
        return tableModel.isUnlimited() ? getMessage("unlimited")
                : formatInteger(tableModel.getNumberOfLicensedDevices());
    }

    /**
     * Synchronized on the page instance.
     */
    public synchronized int getCurrentlyUsedReleaseStations() {
        return getReleaseStationManager().getRunningReleaseStationCountThatRequireLicenses();
    }

    public String getCurrentlyUsedReleaseStationsMessage() {
        return getMessages().format("currently-using", formatInteger(getCurrentlyUsedReleaseStations()));
    }

    public String getLicensedReleaseStations() {
        return getCachedLicense().isUnlimited(Entitlement.RELEASE_STATIONS_LICENSED) ? getMessage("unlimited") :
                formatInteger(getCachedLicense().getLicensedReleaseStations());
    }

    public String getReleaseStationsUsageSummary() {
        // Unlimited release stations show no summary. Otherwise remaining is available minus
        // running stations that need licenses; for example, 5 available with 2 running shows 3.
        if (getCachedLicense().isUnlimited(Entitlement.RELEASE_STATIONS_LICENSED)) return "";

        int currentUsage = getReleaseStationManager().getRunningReleaseStationCountThatRequireLicenses();
        return getMessages().format("usage-summary",
                formatInteger(currentUsage),
                formatInteger(getCachedLicense().getAvailableReleaseStations() - currentUsage));
    }

    public String getAdvancedClientsSummary() {
        int clients = getLicensedAdvancedClients();
        return clients < 0 ? getMessage("unlimited") : formatInteger(clients);
    }

    public String getLicensedSiteServers() {
        return getCachedLicense().isUnlimited(Entitlement.SITE_SERVERS_LICENSED) ? getMessage("unlimited") :
                formatInteger(getCachedLicense().getLicensedSiteServers());
    }

    public String getSiteServersUsageSummary() {
        // Uses the site server count taken at render, so remaining is available minus that count.
        if (getCachedLicense().isUnlimited(Entitlement.SITE_SERVERS_LICENSED)) return "";

        return getMessages().format("usage-summary",
                formatInteger(siteServerUsage),
                formatInteger(getCachedLicense().getAvailableSiteServers() - siteServerUsage)
        );
    }

    public String getNextSubscriptionExpiryDate() {
        return formatDate(((SubscriptionsTableModel) tableModelSubscriptions).getNextExpiryDate());
    }

    public String getNextSubscriptionExpiryOrder() {
        String expiryOrder = ((SubscriptionsTableModel) tableModelSubscriptions).getNextExpiryOrder();
        // With no next expiring order the text is empty. Otherwise the order's alias, or its id
        // when there is no alias, appears in parentheses.
        return expiryOrder != null ? "(" + getMessages().format(
                "display-name",
                getSubscriptionDisplayName(expiryOrder)) + ")" : "";
    }

    /**
     * {@return true if expiry date under 40 days from today}
     *
     * @param expiryDate subscription expiry date
     */
    public static boolean isSubscriptionExpiringSoon(Date expiryDate) {
        if (expiryDate == null) {
            return false;
        }
        // Moves the expiry back 40 days and tests whether that point has passed. For example, an
        // expiry 30 days ahead moves to 10 days ago and gives true, while 50 days ahead moves to
        // 10 days ahead and gives false. An expiry already past also gives true.
        Calendar cal = Calendar.getInstance();
        cal.setTime(expiryDate);
        cal.add(Calendar.DATE, -DAYS_EXPIRING_SOON);

        return cal.getTime().before(new Date(System.currentTimeMillis()));
    }

    /**
     * {@return subscription alias/name}
     *
     * @param orderId subscription ID
     */
    public String getSubscriptionDisplayName(String orderId) {
        String alias = getSubscriptionsAliasManager().getAlias(orderId);
        // A blank alias falls back to the order id.
        return StringUtils.isNotBlank(alias) ? alias : orderId;
    }

    public String getSubscriptionStatus(String status, Date expiryDate) {
        // The expiring-soon label overrides the stored status. Otherwise the key is "status-" plus
        // the lower-cased status, so "Active" gives "status-active".
        return isSubscriptionExpiringSoon(expiryDate) ? getMessages().getMessage("status-expiring-soon")
                : getMessages().getMessage("status-" + status.toLowerCase());
    }

    public String getSubscriptionTableExpiryDate(Date expiryDate) {
        // Perpetual expiry dates show the not-applicable text instead of a date.
        return LicenseUtils.isPerpetualExpiryDate(expiryDate) ? getMessage("not-applicable") : formatDate(expiryDate);
    }

    protected String getEncryptedCrn(String crnValue, byte[] iv) {
        return SubscriptionUtils.encryptCrn(crnValue, iv);
    }

    protected String decryptCrn(String encryptedCrn) throws Exception {
        return SubscriptionUtils.decryptCrn(encryptedCrn);
    }

    public void updateContacts(IRequestCycle cycle) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // The customer reference is read from the license, not from a submitted field. Each error
        // is attached to the "crn" field through the form's validation delegate.
        String crn = getCachedLicense().getCustomerReferenceNo();

        logger.debug("CRN value in the input field is: {}", crn);

        if (StringUtils.isBlank(crn)) {
            logger.error("No valid CRN detected from licence.");
            addError(getMessage("error-update-contact-no-crn"), delegate, "crn");
            return;
        }

        String updateContactsUrl = getContactUpdateUrl(crn);

        // A blank URL from SubscriptionUtils stops the redirect and shows the no-enc error.
        if (StringUtils.isBlank(updateContactsUrl)) {
            addError(getMessage("error-update-contact-no-enc"), delegate, "crn");
            return;
        }

        try {
            cycle.getRequestContext().redirect(updateContactsUrl);
        } catch (IOException e) {
            logger.error("redirection to update contact forms failed");
            addError(getMessage("error-update-contact-redirection-failed"), delegate, "crn");
        }
    }

    public String getContactUpdateUrl(String crn) {
        return SubscriptionUtils.getUpdateContactsUrlFromCrn(crn);
    }

    public String getLicenseIssueDate() {
        return formatDate(getCachedLicense().getIssuedDate());
    }

    public String getLicenseInfoSectionDescription() {
        return getMessages().format("license-info-section-desc",
                ApplicationInfo.getInstance().getApplicationName());
    }

    public String getSubscriptionsSectionDescription() {
        return getMessages().format("subscriptions-section-desc",
                ApplicationInfo.getInstance().getApplicationName());
    }

    public boolean showSubscriptionsUI() {
        return getCachedLicense().isSubscriptionMode();
    }

    public boolean showLicenceDetail() {
        // Pseudo-subscriptions show license details even when expired. Other licenses show them
        // only while not expired.
        return (getCachedLicense().isPseudoSubscription() || !getCachedLicense().isExpired());
    }

    public boolean displayNoActiveSubscriptionsBanner() {
        return isCurrentSubscriptionExpired();
    }

    public boolean isCurrentSubscriptionExpired() {
        return getCachedLicense().isSubscriptionMode() && getCachedLicense().isExpired();
    }

    public void selectOrder(IRequestCycle cycle) {
        // The first service parameter of the link carries the order id.
        String orderId = (String) cycle.getServiceParameters()[0];
        logger.debug("Selected order id: {}", orderId);
        ((SubscriptionDetails) cycle.getPage("SubscriptionDetails")).viewSubscription(orderId);
    }

    public boolean hasPartnerInfo() {
        // Partner details show only for pseudo-subscriptions that have a non-blank partner name.
        return getCachedLicense().isPseudoSubscription() && StringUtils.isNotBlank(getPartnerName());
    }

    public String getPartnerName() {
        return getSubscriptionsState().getPseudoSubscriptionPartnerName();
    }

    public String getPartnerEmail() {
        return getSubscriptionsState().getPseudoSubscriptionPartnerEmail();
    }

    public String getPartnerPhone() {
        return getSubscriptionsState().getPseudoSubscriptionPartnerPhone();
    }

    private EntitlementsSummary getSubscriptionsState() {
        return getSubscriptionsStateManager().getState();
    }

    public boolean isSubscriptionsActivated() {
        return getSubscriptionsService().isSubscriptionsActivated();
    }

    public boolean hasFileSelected() {
        return getFile() != null && StringUtils.isNotBlank(getFile().getFileName());
    }

    public String getNumberOfLicensedUsers() {
        LicenseManager.License license = getCachedLicense();
        return license.isUnlimited(Entitlement.USERS_LICENSED) ? getMessage("unlimited") :
                formatInteger(getCachedLicense().getNumberOfLicensedUsers());
    }

    public void installationDeactivated() {
        // Clears entitlements before the local steps. installationDeactivatedLocal skips that
        // clearing and only reinitialises licensing, refreshes, reports, and removes any pending
        // last-sync-failure warning.
        getSubscriptionsService().clearEntitlements();
        installationDeactivatedLocal();
    }

    public void installationDeactivatedLocal() {
        getLicenseManager().initialiseLicensing();
        refreshLicenseAndEntitlements();
        addStatusMessage(getMessage("installation-deactivated"));
        getApplicationLogManager().logInfo(Registration.class, "Registration.installation-deactivated");
        getWarningMessages().remove(getMessage("last-entitlement-sync-failure"));
    }

    public void remoteInstallationDeactivated(final String serverName, final String actorUserName) {
        // Syncs so the page reflects the other server's removal, then posts a status and logs who
        // did it.
        syncSubscriptions();
        addStatusMessage(format("remote-server-deactivated", serverName));
        getApplicationLogManager().logInfo(Registration.class, "Registration.remote-server-deactivated", actorUserName,
                serverName);
    }

    public void remoteDeactivationFailed(final String serverName, final String reason) {
        addErrorMessage(format("remote-server-deactivation-failed", serverName, reason));
        getApplicationLogManager()
                .logError(Registration.class, "Registration.remote-server-deactivation-failed", serverName, reason);
    }

    public void deactivationFailed(final String reason) {
        addErrorMessage(format("deactivation-failed", reason));
        getApplicationLogManager().logError(Registration.class, "Registration.deactivation-failed", reason);
    }

    public void displayDeactivatedInstallationWarningMessage() {
        addWarningMessage(format("deactivated-server", ApplicationInfo.getInstance().getApplicationName()));
    }

    /**
     * @return the time last entitlements were synced, or an empty string if never
     */
    public String getLastSync() {
        Date lastSynced = getSubscriptionsStateManager().getLastSyncedAt();
        // Never-synced installations show an empty string.
        return lastSynced == null ? "" : getMessages().format("last-sync", formatDateTime(lastSynced));
    }

    /**
     * @return true if there are subscriptions activated but not yet started
     */
    public boolean hasPreActiveSubscriptions() {
        return getSubscriptionsState().hasPreActivatedSubscriptions();
    }

    /**
     * @return true if there are promotions on the account
     */
    public boolean hasPromotions() {
        return getTableModelPromotions().getRowCount() > 0;
    }


    public boolean supportsSubscriptions() {
        // Only the MF edition supports subscriptions.
        return ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.MF;
    }

    public void deactivateServer(IRequestCycle requestCycle) {
        if (isDemoMode()) {
            addWarningMessage("The server cannot be deactivated in demo mode.");
        } else {
            // The first service parameter is the install id. An id not found in the activated
            // servers list from the render does nothing; demo mode only warns.
            ActivatedServer selectedServer = findSelectedServer((String) requestCycle.getServiceParameters()[0]);
            if (selectedServer != null) {
                final InstallationDeactivation page = (InstallationDeactivation) requestCycle
                        .getPage(InstallationDeactivation.class.getSimpleName());
                page.displayPage(selectedServer);
            }
        }
    }

    @Nullable
    private ActivatedServer findSelectedServer(final String installId) {
        // Install ids are matched case-insensitively, and the first match wins.
        return getActivatedServersList()
                .stream()
                .filter(serverInfo -> serverInfo.getInstallId().equalsIgnoreCase(installId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Determines whether the activated servers list should be displayed on the page: for non-trial licenses when the
     * subscription gateway is reachable, or when the installation is offline activated.
     *
     * @return a boolean value indicating whether the activated servers list can be obtained.
     */
    public boolean showActivatedServers() {
        // Reads as (non-trial and gateway reachable) or offline activated. A trial license skips
        // the reachability check, and offline activation alone is enough.
        return !getCachedLicense().isTrialLicense()
                && getSubscriptionsGatewayConnectivityMonitor().isGatewayReachable()
                || isOfflineActivated();
    }

    private List<ActivatedServer> retrieveActivatedServersList() {
        // Every failure returns an empty list. A deactivated installation also shows the
        // deactivation warning and resets licensing; other failures show and log the resolved or
        // cause message.
        try {
            return getSubscriptionsService().retrieveActivatedServersList();
        } catch (DeactivatedInstallationException e) {
            displayDeactivatedInstallationWarningMessage();
            handleDeactivatedInstallation();
        } catch (GatewayServiceException e) {
            final String message = extractSingleErrorMessage(e);
            addErrorMessage(format("retrieve-active-servers-list-failed", message));
            getApplicationLogManager()
                    .logError(Registration.class, "Registration.retrieve-active-servers-list-failed", message);
        } catch (Exception e) {
            final String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            addErrorMessage(format("retrieve-active-servers-list-failed", message));
            getApplicationLogManager()
                    .logError(Registration.class, "Registration.retrieve-active-servers-list-failed", message);
        }
        return Collections.emptyList();
    }

    public boolean isOfflineActivated() {
        return getSubscriptionsStateManager().isOperationModeOfflineActivated();
    }

    public String getOfflineActivationDateText() {
        // Without a stored activation date this returns "". Otherwise the date is converted and
        // shown with its time.
        return !getSubscriptionsConfig().hasActivationDate()
                ? ""
                : getMessages().format(
                "offline-activation-date",
                formatDateTime(DateTimeUtils.asDateTime(getSubscriptionsConfig().getSubscriptionsActivationDate())));
    }

    public int getTotalSubscriptionPropertyCount(String id) {
        int count = 0;
        // Sums, over current subscriptions, the first property with the given id, with 0 as the
        // fallback passed to getValueAsInt. For example, values 5 and 3 give 8, and subscriptions
        // without the property add nothing.
        List<Subscription> subscriptions = getSubscriptionsStateManager().getState().getCurrentSubscriptionsList();
        for (Subscription subscription : subscriptions) {
            Property prop = subscription.getProperties().stream().filter(item -> item.getId().equals(id)).findFirst().orElse(null);
            if (prop != null) {
                count += prop.getValueAsInt(0);
            }
        }
        return count;
    }

    public void exportAsCsv(IRequestCycle cycle) {
        // Writes the CSV straight to the HTTP response. Rows come from the subscriptions list
        // stored at the last render, and a write failure is shown as a page error.
        SimpleCsvExporter exporter = new SimpleCsvExporter(cycle.getRequestContext().getResponse(),
                "subscriptions-list")
                .withHeaderRow(buildSubscriptionsCsvHeader());
        populateSubscriptionsCsvRows(exporter);
        try {
            exporter.export();
        } catch (IOException e) {
            addErrorMessage(formatJSSafe("subscriptions-list-csv-export-failed", ExceptionUtils.getRootCauseMessage(e)));
        }
    }

    private void populateSubscriptionsCsvRows(SimpleCsvExporter exporter) {
        // Columns follow the header order: display name, end date, status and partner. Status uses
        // the same expiring-soon rule as the page table.
        getSubscriptionsList().forEach(row -> exporter.addRow(List.of(
                getSubscriptionDisplayName(row.getOrderId()),
                getSubscriptionTableExpiryDate(row.getExpiryDate()),
                getSubscriptionStatus(row.getStatus().name(), row.getExpiryDate()),
                row.getPartnerName())));
    }

    private List<String> buildSubscriptionsCsvHeader() {
        return List.of(getMessage("name"), getMessage("endDate"), getMessage("status"), getMessage("reseller"));
    }
}
