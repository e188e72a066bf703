package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection;
import biz.brarorex.pcng.ext.device.xerox.eip2.scan.FeedOrientation;

import com.papercut.device.web.scan.PaperDimension;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Device-facing operations for conventional authentication, mostly keyed by device id. The static
 * helpers below encode and decode one "accountId key" string. The two parsers must stay in step
 * with accountIdKeyToMFPSessionString, so any change to the separator or field order has to be
 * made in all three.
 */
public interface XeroxConvAuthManager {

    /**
     * Called when a device initiated session is received.
     */
    void deviceInitiatedSession(long deviceId, String sessionKey, List<String> authDetailXml);

    /**
     * Returns the user session.
     * @param sessionKey The device session id
     * @throws ConvAuthInvalidUserException if sessionKey doesn't exist and it is associated with a clear user session
     * @throws SessionNotFoundException if sessionKey doesn't exist and isn't associated with a clear user session
     */
    ConvAuthSession getSession(@Nullable String sessionKey, String sessionType);

    /**
     * Return the ConvAuthSession associated with the given device id, or null if there isn't one.
     */
    @Nullable ConvAuthSession getSession(long deviceId);

    /**
     * Closes the current user session. If the session does not exist, sessions
     * are not configured or the session user is external, calling this is a NOP.
     *
     * @throws ConvAuthInvalidUserException if sessionKey doesn't exist and it is associated with a clear user session
     * @throws SessionNotFoundException     if sessionKey doesn't exist and isn't associated with a clear user session
     * @see #getSession(String, String)
     */
    void closeSession(String sessionKey, String sessionType);

    /** Sets whether the device supports Xerox the UI register. */
    void registerUIRegisterSupport(long deviceId, boolean supportsUIRegister);

    /** Set whether the device supports Xerox the Job Limits api. */
    void registerJobLimitsSupport(long deviceId, boolean supportsJobLimits);

    /** Called to set the latest browser supported by the device. */
    void registerLatestSupportedBrowser(long deviceId, EIPBrowser latestSupportedBrowser);

    /** Sets the maximum media sizes supported by the scanner. */
    @SuppressWarnings("ucd") // Xerox service
    void registerScannerMediaSize(long deviceId, Map<FeedOrientation, PaperDimension> scannerMaxMediaSize);

    /**
     * Sets the capabilities (keyed by the capability name) supported by a device.
     * @param deviceCapability the enum values representing available values.
     *                         e.g.
     *                         CentroWare Web - "CentroWareWeb": [CWW_UNSUPPORTED]
     *                         LED - "Led": [CONSTANT_LED, BLINKING_LED, OFF]
     *
     */
    void registerDeviceCapabilities(long deviceId, Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapability);

    /**
     * Leaky abstraction method to set the native keyboard supported flag.
     */
    void registerNativeKeyboardSupport(long deviceId, boolean nativeKeyboardSupported);

    /**
     * Is set to true only if the currently associated Xerox device supports the
     * Xerox UI register and has successfully registered the SSV UI extension.
     */
    boolean isSupportsUIRegister(long deviceId);

    /** Checks for extra configurations. */
    boolean isSupportsAccountSelectionByApp(long deviceId);

    /** Whether the device supports the Xerox Job Limits API. */
    boolean isSupportsJobLimits(long deviceId);

    /** Returns the latest supported browser, if any. */
    Optional<EIPBrowser> getLatestSupportedBrowser(long deviceId);

    /** Returns the maximum media sizes supported by the scanner. */
    @SuppressWarnings("ucd") // Xerox service
    Map<FeedOrientation, PaperDimension> getScannerMaxMediaSize(long deviceId);

    /** Query the cached keyboard support. */
    boolean isNativeKeyboardSupported(long deviceId);

    /** Returns true if the "enhanced" public interface access approach is enabled. */
    Optional<Boolean> isEnhancedClickHandlingEnabled(long deviceId);

    /**
     * Register the logged-in user with the association server. Must be called prior to
     * checking balance or submitting print jobs.
     *
     * @param deviceId          the device id
     * @param userId            the user id
     * @param clientSessionId   the session id
     */
    void registerLogin(long deviceId, String userId, String clientSessionId);

    /**
     * Checks whether the session user has enough balance to print a single duplex page on the
     * selected account.
     */
    boolean hasSufficientBalanceToLogin(long deviceId, String accountName, Long accountId);

    /**
     * Callback for when card has been read. This will find all open sessions and if the overall deviceId
     * is the same then it fires the card read there.
     *
     * This method is only needed for the following use-case:
     *
     * In a cluster environment the client site might have two (or more) server nodes behind a
     * load-balancer. Normally the user will always be 'stuck' to one node because the access URL is embedded
     * in the job..
     *
     * However, in some "unlock" and "scan to me" use cases the login must occur at a shared address (but still
     * direct to the node - not via a load-balancer) i.e. http://[node to use]:9191/[suffix]
     *
     * When login occurs like this the log-in might be directed towards the _wrong_ node - i.e. not
     * one that has the active session or is not the one in charge of replaying the original job.
     *
     * In order to solve this problem, we "buddy" our two nodes to each other so that communication can
     * occur securely between them. The log-in from "/[suffix]" might occur at the wrong node so this
     * handles that.
     */
    void receivedCardRead(long deviceId, String cardNumber, String authCookie);

    /**
     * Logout the user from the current session.
     *
     * @param sessionKey the active session id
     * @param trigger the trigger that caused the logout
     * @param detail details for debugging / logging
     */
    void forceLogout(String sessionKey, String trigger, String detail, String sessionType);

    /**
     * Logout the user from the device.
     *
     * @param deviceId   the device id
     * @param authCookie the auth cookie
     */
    void forceLogoutNoSession(long deviceId, String authCookie);


    /**
     * Gets the current account associated with the session
     *
     * @param deviceId   the device id
     * @return current accountId, or empty for none (which may happen during cluster transitions)
     */
    Optional<Long> getCurrentAccountId(long deviceId);


    /**
     * Records account info in the print job log for the given user/job.
     *
     * Must be called while {@link ConvAuthSession} is still in scope.
     * Typically called by {@link ConvAuthJobNotificationHandler#addNewPrintJob(String, String, double)}.
     */
    void setJobAccountInfoFromCurrentSession(final long deviceId, final String jobId, final double cost);

    /**
     * Records account info in the print job log for the given uer/job.
     *
     * Typically called after hold releases by a method in the job log manager.
     */
    void setJobAccountInfoFromPayload(final long deviceId, final String jobId, final double cost, final String accountVisibleName,
                                      @Nullable final Long activeAccountId, @Nullable final Long realAccountId);


    /**
     * Updates the print job log for the user and their currently active account.
     */
    void setJobAccountInfoForUserFromCurrentSession(final long deviceId);

    /**
     * Gets the total cost for all current active log for the given user/account.
     */
    double getCostForAllCurrentJobs(long deviceId, String userId, Long accountId);

    /**
     * Adds any account cache for the given device.
     */
    void addAccountCacheForDevice(long deviceId);

    /**
     * Removes any account cache for the given device.
     */
    void removeAccountCacheForDevice(long deviceId);

    /**
     * Update the Xerox job log with the account info associated with that job.
     *
     * @param deviceId the device id
     * @param xeroxJobs a list of XeroxJobs that exist on the device
     */
    void updateXeroxJobLogWithAccountInfo(long deviceId, List<XeroxDeviceConnection.XeroxJob> xeroxJobs);

    /** Gets the Xerox locale override. */
    Locale getLocaleOverride(long deviceId);

    /**
     * Gets the device config value as a boolean - defaulting to false.
     *
     * @param deviceId the device id
     * @param key      device config key (without any prefix)
     * @return Boolean.parseBoolean(value), or false
     */
    boolean getDeviceConfigBoolean(long deviceId, String key);

    /**
     * Gets the device config value as a boolean.
     *
     * @param deviceId    the device id
     * @param key         device config key (without any prefix)
     * @param valueDfault value to default to if not set
     * @return Boolean.parseBoolean(value), or the default value
     */
    boolean getDeviceConfigBooleanDefault(final long deviceId, final String key, boolean valueDfault);

    /**
     * Gets the device config value as an int
     *
     * @param deviceId     the device id
     * @param key          device config key (without any prefix)
     * @param defaultValue the default value
     *
     * @return Integer.parseInt(value), or returns default value.
     */
    int getDeviceConfigInt(long deviceId, String key, int defaultValue);


    /**
     * Gets the device config value as a long.
     *
     * @param deviceId     the device id
     * @param key          device config key (without any prefix)
     * @param defaultValue the default value
     * @return Long.parseLong(value), or returns default value
     */
    long getDeviceConfigLong(long deviceId, String key, long defaultValue);

    /**
     * Gets the device config value as a string.
     *
     * @param deviceId the device id
     * @param key      device config key (without any prefix)
     * @return the value
     */
    String getDeviceConfig(long deviceId, String key);

    /** Returns whether the "Shared Account ID" text-field is populated and visible. */
    boolean isSharedAccountIdSet(long deviceId);

    /**
     * Returns customized message to display on the startup page of English and Welcome pages.
     *
     * @param deviceId the physical device unique id
     * @return the "welcome" message to display, or null if absent
     */
    @Nullable String getWelcomeMessage(final long deviceId);

    /** Gets the color config for the top header background. */
    Optional<String> getHeaderBackgroundColorConfig(final long deviceId);

    /** Gets the color config for the top header text. */
    Optional<String> getHeaderTextColorConfig(final long deviceId);

    /** Gets the value for customizing the label of the "Access Device" button. */
    Optional<String> getAccessDeviceButtonLabel(final long deviceId);

    /** Gets the value for customizing the label of the integrated scanning button. */
    Optional<String> getIntegratedScanningButtonLabel(final long deviceId);

    /** Optimization to skip the Print Release if no print jobs are held. */
    boolean skipPrintReleaseWhenNoPrintJobs(final long deviceId);


    /** Is the device in an unlocked state? */
    boolean isDeviceUnlocked(long deviceId);

    /** Sets whether the device is in an unlocked state. */
    void setDeviceUnlocked(long deviceId, boolean unlocked);

    /**
     * Gets whether the supports raw page count for scanned jobs.
     * Note: if this function returns false then tracking will happen via scan complete page counts.
     */
    boolean isScannedPageCountSupported(final long deviceId);

    /**
     * Gets whether the device supports spooling to USB.
     */
    boolean isUsbPrintEnabledOnDevice(final long deviceId) throws Exception;

    /**
     * Puts the account id first and the key second, separated by one space. For key 7 and
     * accountId 42 the result is "42 7". The parameter order is the reverse of the output order.
     */
    static String accountIdKeyToMFPSessionString(long key, long accountId) {
            // %d writes negatives with a leading minus, so key -1 gives "42 -1", which
            // Long.valueOf parses back unchanged.
            return String.format("%d %d", accountId, key);

    }

    /**
     * Returns the second field (the key) of a string built by accountIdKeyToMFPSessionString. "42
     * 7" gives 7, and "42" with no space gives empty. keyStr must not be null.
     */
    static Optional<Long> accountKeyStringToAccountKey(String keyStr) {
        // Limit 2 keeps everything after the first space in words[1]. So "42 7 9" yields "7 9",
        // which fails to parse and gives empty rather than 7. A double space, as in "42  7",
        // leaves " 7" in words[1], which also gives empty.
        String[] words = keyStr.split(" ", 2);
        if (words.length < 2){
            return Optional.empty();
        }
        try {
            return Optional.of(Long.valueOf(words[1]));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns the first field (the account id). "42 7" gives 42, and a bare "42" also gives 42,
     * since the key is not required here. A leading space, as in " 42 7", makes words[0] empty, so
     * the result is empty.
     */
    static Optional<Long> accountKeyStringToAccountId(String keyStr) {
        // Only words[0] is read, so anything after the first space is ignored; "42 abc" still
        // gives 42.
        String[] words = keyStr.split(" ", 2);
        // split returns at least one element even for "", so words[0] always exists. An empty
        // keyStr gives [""], which Long.valueOf rejects, so the result is empty.
        if (words.length >= 1){
            try {
                return Optional.of(Long.valueOf(words[0]));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

}
