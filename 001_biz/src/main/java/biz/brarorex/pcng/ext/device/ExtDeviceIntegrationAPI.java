package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.SystemStateSerializable;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.DeviceUserInfo;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * This adds to the base API so that external devices can do more advanced things if they want
 *
 */
public interface ExtDeviceIntegrationAPI extends ExtDeviceAPI, SystemStateSerializable {
    /**
     * @return the default number of mins to hold jobs on client before rolling back...
     */
    long getEscrowTimeoutMins();

    /** The status from an attempt to add credit to a user */
    final class AddCreditToUserDetails {
        private final String _statusCode;
        private final String _statusMessage;
        private final double _userBalance;

        /**
         * The constructor is package-private, so only this package creates these results.
         */
        AddCreditToUserDetails(final String statusCode, final String statusMessage, final double userBalance) {
            _statusCode = statusCode;
            _statusMessage = statusMessage;
            _userBalance = userBalance;
        }

        /**
         * Succeeds only on an exact, case-sensitive "SUCCESS". A null status code gives false.
         */
        public boolean isSuccess() {
            return "SUCCESS".equals(_statusCode);
        }

        public String getStatusCode() {
            return _statusCode;
        }

        public String getStatusMessage() {
            return _statusMessage;
        }

        public double getUserBalance() {
            return _userBalance;
        }
    }

    /** Beings to add credit to a user account: validates the details and returns status information */
    AddCreditToUserDetails beginAddCreditToUser(long deviceId, String userName);

    /**
     * Adds credit to a user's account
     * @param deviceId the id of the device that is recording the transaction (device is the printer device, card reader
     *                 device or web-print device that the event came through)
     * @param userName the name of the user to apply the credit to
     * @param amount the amount to add
     * @param comment the comment to use on the transaction
     * @return whether the credit was successfully added
     */
    boolean addCreditToUser(long deviceId, String userName, double amount, String comment);

    /**
     * Adds credit to a user's account, recording actual value and count of items (bills, coins)
     *
     * @param deviceId the id of the device that is recording the transaction (device is the printer device, card reader
     *                 device or web-print device that the event came through)
     * @param userName the name of the user to apply the credit to
     * @param denominations the denominations the credit is made up of
     * @param date the date for the transaction
     * @return whether the credit was successfully added
     */
    boolean addCreditToUser(long deviceId, String userName, List<DenominationDetails> denominations, @Nullable String date);

    /**
     * Adjusts a user's account
     * @param deviceId the id of the device that is recording the transaction (device is the printer device, card reader
     *                 device or web-print device that the event came through)
     * @param userName the name of the user to apply the credit to
     * @param amount the amount to add
     * @param comment the comment to use on the transaction
     * @return the status of the adjustment
     */
    GeneralResponse adjustUserCredit(long deviceId, String userName, double amount, String comment);

    /**
     * @param deviceName the name of the device
     * @param serverName the name of the server to add
     * @param deviceType the type of device to add
     * @param ipAddress the ip address of the device to add
     * @param functions the capabilities of the new device
     * @return the new device created (if exists or not)
     */
    Printer createDeviceFromWebInterface(String deviceName, String serverName, String deviceType, String ipAddress, Set<ExtDeviceFunction> functions);

    /**
     * @param deviceName the name of the device
     * @param serverName the name of the server to add
     * @param deviceType the type of device to add
     * @param ipAddress the ip address of the device to add
     * @param functions the capabilities of the new device
     * @return the new staged printer (if exists or not)
     */
    Printer createStagedDevice(String deviceName, String serverName, String deviceType, String ipAddress, Set<ExtDeviceFunction> functions);

    /**
     * Retrieves the physical identifier for a given device
     * @param deviceId the device to pull
     * @return the physical identifier
     */
    String getPhysicalIdentifier(long deviceId);

    /** Optionally notifies integration device API of the existence of an integration external to it */
    void vendorIntegrationAvailable(String vendorName);

    /** Instigates the registration of a vendor device with the server */
    RegisterDeviceResponse registerDevice(String deviceXmlProps, String physicalxIdent, Set<ExtDeviceFunction> deviceFunctions);

    /**
     * Returns list of all device names that are of the provided device type that have registered with the server
     */
    List<String> getRegisteredDevicesOfType(String serverName, boolean returnToString);

    /**
     * Returns the configuration for the specified device as a map
     * @param deviceId the device to retrieve the configuration for
     * @return map containing the configuration for the specified device
     */
    Map<String,String> getAllDeviceConfig(long deviceId);

    /**
     * Returns when the device configuration was last updated
     * @param deviceId the device to retrieve the configuration for
     * @return when the configuration was last updated for this device (or null if never, or don't know)
     */
    String getDeviceConfigLastUpdated(long deviceId);

    /**
     * Returns the list of values for a list config
     * @param deviceId the device to retrieve the configuration for
     * @param configParamName the list config to read
     * @return the values the list config has for the specified device
     */
    List<String> getDeviceConfigStringList(long deviceId, String configParamName);

    /**
     * Informs the integration layer that the device has caused a message to be logged/shown
     */
    void setDeviceMessage(long deviceId, String rawMessage, String rawDescription);

    /** @return true if the config name key names a config value that can be set for the specified device type */
    boolean checkIsSettableDeviceConfig(@Nullable ExtDeviceType deviceType, String configName, boolean forDeviceType);

    /** Checks the config name key against the device config enumeration for the specified device type */
    boolean checkDeviceConfigEnumeration(ExtDeviceType deviceType, String configName, boolean forDeviceType);

    /**
     * Gets a logged in user's name
     * @param deviceId the id of the device that is recording the transaction (device is the printer device, card reader
     *                 device or web-print device that the event came through)
     * @return the user name, or null if not logged in
     */
    @Nullable
    String getLoggedInUsername(long deviceId);

    /**
     * Gets a logged in user's name if set and then clears the information from the device handler (so only do work based on result if non-null!)
     * @param deviceId the id of the device that is recording the transaction (device is the printer device, card reader
     *                 device or web-print device that the event came through)
     * @return the user name, or null if not logged in
     */
    @Nullable
    String getLoggedInUsernameAndClear(long deviceId);

    /**
     * Gets a logged in user's data if available
     * @param deviceId the id of the device that is recording the transaction (device is the printer device, card reader
     *                 device or web-print device that the event came through)
     * @return the user info, or null if not logged in
     */
    @Nullable DeviceUserInfo getLoggedInUser(long deviceId);

    /**
     * Determine if an account is invoiced or not for a given device
     * @param shouldInvoice if caller has already determined whether or not this account should be invoiced, null
     *                           otherwise
     * @param account the account to test for invoicing
     * @return true if account is invoiced or should be invoiced for given device
     */
    boolean isAccountInvoiced(@Nullable Boolean shouldInvoice, Account account);

    /**
     * Caches credentials for printer use (Optional)
     */
    boolean cacheUserCredentials(long deviceId, String token, String encryptedCredentials);

    /**
     * Retrieves cached credentials for the given user
     */
    @Nullable
    String[] getCachedUserCredentials(long deviceId, String userName);

    /**
     * Globally holding jobs and releasing with payment (Optional)
     */
    boolean releaseHeldPrintEventWithPayment(long deviceId, String user, String releaseToken, double totalPrice, List<DenominationDetails> denominationDetails, List<String> connectionDataJobs, String releaseReason);


    /**
     * Globally cancel a list of held jobs
     */
    @Deprecated
    void cancelHeldPrintEvents(List<String> heldEventIds);

    /**
     * Represents a single denomination that makes up the amount of credit being applied to a user
     */
    final class DenominationDetails implements Comparable<DenominationDetails> {
        /**
         * The constant names drive sorting. DEFAULT_COMPARATOR orders types by name in reverse, so
         * Note sorts before Coin.
         */
        public enum DenominationType {
            Note,
            Coin
        }

        /**
         * This may be null at construction, but DEFAULT_COMPARATOR and compareTo call name() on
         * it. Instances that get compared or sorted must have a type.
         */
        @Nullable
        private final DenominationType _denominationType;
        private final double _denominationValue;
        private final int _count;

        /**
         * The value and count are stored as given, with no range checks. Zero or negative values
         * are kept.
         */
        public DenominationDetails(final @Nullable DenominationType denominationType, final double denominationValue, int count) {
            _denominationType = denominationType;
            _denominationValue = denominationValue;
            _count = count;
        }

        @Nullable
        public DenominationType getDenominationType() {
            return _denominationType;
        }

        public double getDenominationValue() {
            return _denominationValue;
        }

        public int getCount() {
            return _count;
        }

        /**
         * This returns a new instance and never changes this one. A negative argument lowers the
         * count.
         */
        public DenominationDetails addCount(int count) {
            return new DenominationDetails(_denominationType, _denominationValue, _count + count);
        }

        /**
         * Example: 3 notes of 20.0 give 60.0. A zero or negative count or value gives 0 rather
         * than a negative total. Double arithmetic applies, so 3 × 0.1 gives 0.30000000000000004.
         */
        public double getTotalCost() {
            if (_count > 0 && _denominationValue > 0) {
                return _count * _denominationValue;
            }
            return 0;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("type", _denominationType)
                    .append("value", _denominationValue)
                    .append("count", _count)
                    .toString();
        }

        /**
         * Count is ignored. Two entries with the same type and value compare as 0 even when their
         * counts differ, so a sorted set keeps only one of them. equals is not overridden, so this
         * ordering does not match equals.
         */
        @Override
        public int compareTo(final DenominationDetails o) {
            return DEFAULT_COMPARATOR.compare(this, o);
        }

        /**
         * The order puts nulls last, then Note before Coin, then higher values first. Example:
         * Coin 0.5, Note 5, Coin 2, Note 20 sorts as Note 20, Note 5, Coin 2, Coin 0.5.
         */
        static final Comparator<DenominationDetails> DEFAULT_COMPARATOR = (o1, o2) -> {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }

            // "Note".compareTo("Coin") is positive, and negating it puts Note first.
            int cmp =  o1.getDenominationType().name().compareTo(o2.getDenominationType().name());
            if (cmp != 0) {
                return -cmp;
            }

            // The arguments are swapped to give a descending order. Double.compare also gives NaN
            // and -0.0 a fixed place, which a plain < check would not.
            return Double.compare(o2.getDenominationValue(), o1.getDenominationValue());
        };
    }

    /** Details about an external device */
    final class ExtDeviceDetails {
        /**
         * This is an immutable holder. toString reflects over all four fields.
         */
        private final long _deviceId;
        private final String _serverName;
        private final String _deviceName;
        private final String _deviceType;

        public ExtDeviceDetails(long deviceId, String serverName, String deviceName, String deviceType) {
            _deviceId = deviceId;
            _serverName = serverName;
            _deviceName = deviceName;
            _deviceType = deviceType;
        }

        public long getDeviceId() {
            return _deviceId;
        }

        public String getDeviceName() {
            return _deviceName;
        }

        public String getServerName() {
            return _serverName;
        }

        public String getDeviceType() {
            return _deviceType;
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
        }
    }

    /** The status from various operations */
    final class GeneralResponse {
        /**
         * This is matched exactly and case-sensitively by isSuccess.
         */
        public static final String SUCCESS = "SUCCESS";
        private final String _statusCode;
        private final String _statusMessage;

        GeneralResponse(final String statusCode, final String statusMessage) {
            _statusCode = statusCode;
            // A null message becomes "" and surrounding whitespace is removed, so getStatusMessage
            // never returns null. The status code is stored untrimmed.
            _statusMessage = StringUtils.trimToEmpty(statusMessage);
        }

        public boolean isSuccess() {
            return SUCCESS.equals(_statusCode);
        }

        public synchronized String getStatusCode() {
            return _statusCode;
        }

        public synchronized String getStatusMessage() {
            return _statusMessage;
        }
    }

    @Override
    SNMPConfiguration getSNMPConfiguration(final long deviceId);
}
