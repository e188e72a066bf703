/*
 * Declares the operations used by this package, almost all keyed by device id. They cover
 * starting, finding and closing sessions, registering and querying device capabilities, login and
 * balance checks, account records and costs for each job, and configuration lookups. The static
 * helpers pack an account id and a key into one space-separated string and read each part back.
 * Both parsers expect the layout that accountIdKeyToMFPSessionString writes.
 */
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

public interface XeroxConvAuthManager {

    void deviceInitiatedSession(long deviceId, final String sessionId, List<String> authDetailXml);

    ConvAuthSession getSession(@Nullable final String sessionId, String copierDeviceIpAddress);

    /**
     * Unlike the lookup by session id, this lookup by device id is marked as able to return null.
     */
    @Nullable
    ConvAuthSession getSession(long deviceId);

    void closeSession(String sessionId, String ipAddress);

    void registerUIRegisterSupport(long deviceId, boolean supported);

    void registerJobLimitsSupport(long deviceId, boolean supported);

    void registerLatestSupportedBrowser(long deviceId, EIPBrowser browser);

    void registerScannerMediaSize(long deviceId, Map<FeedOrientation, PaperDimension> scannerMaxMediaSize);

    void registerDeviceCapabilities(long deviceId,
            Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCaps);

    void registerNativeKeyboardSupport(long deviceId, boolean supported);

    boolean isSupportsUIRegister(long deviceId);

    boolean isSupportsAccountSelectionByApp(long deviceId);

    boolean isSupportsJobLimits(long deviceId);

    Optional<EIPBrowser> getLatestSupportedBrowser(long deviceId);

    Map<FeedOrientation, PaperDimension> getScannerMaxMediaSize(long deviceId);

    boolean isNativeKeyboardSupported(long deviceId);

    Optional<Boolean> isEnhancedClickHandlingEnabled(long deviceId);

    void registerLogin(long deviceId, String username, String accountKeyStrOverride);

    boolean hasSufficientBalanceToLogin(final long deviceId, final String username, Long accountId);

    void receivedCardRead(long deviceId, String authToken, String cardNumber);

    void forceLogout(String ipAddress, String reason, String username, String authToken);

    void forceLogoutNoSession(long deviceId, String reason);

    Optional<Long> getCurrentAccountId(long deviceId);

    void setJobAccountInfoFromCurrentSession(long deviceId, String jobId, double jobCost);

    /**
     * Both account ids may be null here.
     */
    void setJobAccountInfoFromPayload(long deviceId,
            String jobId,
            double jobCost,
            String username,
            @Nullable Long accountId,
            @Nullable Long sharedAccountId);

    void setJobAccountInfoForUserFromCurrentSession(long deviceId);

    double getCostForAllCurrentJobs(long deviceId, String username, Long accountId);

    void addAccountCacheForDevice(long deviceId);

    void removeAccountCacheForDevice(long deviceId);

    void updateXeroxJobLogWithAccountInfo(long deviceId, List<XeroxDeviceConnection.XeroxJob> jobLog);

    Locale getLocaleOverride(long deviceId);

    boolean getDeviceConfigBoolean(long deviceId, String configKey);

    boolean getDeviceConfigBooleanDefault(long deviceId, String configKey, boolean defaultValue);

    int getDeviceConfigInt(long deviceId, String configKey, int defaultValue);

    long getDeviceConfigLong(long deviceId, String configKey, long defaultValue);

    String getDeviceConfig(long deviceId, String configKey);

    boolean isSharedAccountIdSet(long deviceId);

    @Nullable
    String getWelcomeMessage(long deviceId);

    Optional<String> getHeaderBackgroundColorConfig(long deviceId);

    Optional<String> getHeaderTextColorConfig(long deviceId);

    Optional<String> getAccessDeviceButtonLabel(long deviceId);
    
    Optional<String> getIntegratedScanningButtonLabel(long deviceId);

    boolean skipPrintReleaseWhenNoPrintJobs(long deviceId);

    public boolean isDeviceUnlocked(long deviceId);

    public void setDeviceUnlocked(long deviceId, boolean unlocked);

    boolean isScannedPageCountSupported(long deviceId);

    boolean isUsbPrintEnabledOnDevice(long deviceId) throws Exception;

    /**
     * Writes the account id first and the key second, the reverse of the parameter order; for
     * example, key 7 and account id 42 give "42 7".
     */
    static String accountIdKeyToMFPSessionString(final long key, final long accountId) {
        return String.format("%d %d", accountId, key);
    }

    static Optional<Long> accountKeyStringToAccountKey(final String keyStr) {
        // Splits at the first space only, so the key is everything after it. "42 7" gives 7, while
        // "42", which has no space, and "42 7 9", whose second part is not a number, both give
        // empty.
        String[] words = keyStr.split(" ", 2);
        if (words.length < 2) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.valueOf(words[1]));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    static Optional<Long> accountKeyStringToAccountId(final String keyStr) {
        // Reads the first word, so "42 7" and "42" both give 42; an empty string or a non-numeric
        // first word gives empty.
        String[] words = keyStr.split(" ", 2);
        if (words.length < 1) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.valueOf(words[0]));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
