/*
 * Defines the contract that Toshiba device threads and login handling use to reach a shared device
 * manager. It covers device registration by id, lookups between serial numbers, IP addresses and
 * ids, login and logout events, access to the SOAP outbound client, credit checks and workflow
 * caching. It also holds relative config keys and defaults, plus the per-user login session class,
 * which is the only code shown. ToshibaExtDevice is one caller: it registers its device every pass
 * of its loop and unregisters it on stop. It reads and writes the relative keys after adding
 * CONF_TOSHIBA_PREFIX.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaSoapOutbound;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaV2ExtDevice;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.Set;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public interface ToshibaDeviceManager
{
    /**
     * Login name that marks a session used for associating an unknown card;
     * isSpecialUserForCardAssociation matches it ignoring case.
     */
    public static final String UNKNOWN_CARD_USERNAME     = "unknown_card";
    public static final String UNKNOWN_CARD_PIN          = "0";

    /**
     * Added in front of the relative keys below by ToshibaExtDevice, so for example "welcome-text"
     * is stored as "ext-device.toshiba.welcome-text".
     */
    public static final String CONF_TOSHIBA_PREFIX       = "ext-device.toshiba.";
    public static final String CONF_OKI_PREFIX           = "ext-device.oki.";

    /**
     * ToshibaExtDevice fills this with "A4" or "Letter" when blank, and fills the duplex key with
     * "N"; the three "v2." quota keys are not given defaults there.
     */
    public static final String CONF_LIMIT_REFERENCE_PAPER_SIZE      = "limit-reference.paper-size";
    public static final String CONF_LIMIT_REFERENCE_DUPLEX          = "limit-reference.duplex";
    public static final String CONF_LIMIT_REFERENCE_QUOTA_DUPLEX    = "v2.limit-reference.quota.duplex";
    public static final String CONF_LIMIT_REFERENCE_QUOTA_LARGE_PAPER_SIZE    = "v2.limit-reference.quota.large-paper-size";
    public static final String CONF_LIMIT_REFERENCE_QUOTA_SMALL_PAPER_SIZE    = "v2.limit-reference.quota.small-paper-size";

    /**
     * These four keys and the two header colour keys are set to "DEFAULT" by ToshibaExtDevice
     * whenever their stored value is blank.
     */
    public static final String CONF_RELEASE_COLUMNS      = "release-columns";
    public static final String CONF_WELCOME_TEXT         = "welcome-text";
    public static final String CONF_LOCALE_OVERRIDE      = "locale-override";
    public static final String CONF_HEADER_FONT_COLOR    = "header-font-color";
    public static final String CONF_HEADER_BACKGROUND_COLOR = "header-background-color";
    /** highest log id last read **/
    public static final String CONF_JOBLOG_HIGHEST_ID    = "v2.log-highest-id";
    public static final String CONF_DEVICE_PORT          = "v2.port-num";
    public static final String CONF_SERIAL_NUMBER        = "v2.serial-number";
    
    public static final String CONF_ZERO_QUOTA_LOGOUT = "v2.zero-quota-logout";

    public static final int DEFAULT_LDAPS_PORT           = 10636;


    /**
     * ToshibaExtDevice always registers with ORIGINAL_VERSION; getDeviceVersion returns this enum
     * per device id.
     */
    public enum ToshibaDeviceVersion
    {
        ORIGINAL_VERSION, V2
    };

    /**
     * Registers a device with its name, version, serial number and functions
     * so that a device session with this info is available.
     *
     * @param type
     * @param deviceId
     * @param deviceName
     * @param version
     * @param serialNumber
     * @param functions
     */
    public void registerDevice(
            ExtDeviceType type,
            long deviceId,
            String deviceName,
            ToshibaDeviceVersion version,
            String serialNumber,
            Set<ExtDeviceFunction> functions);

    /**
     * Called from ToshibaExtDevice.requestStop with the same id used for registration.
     */
    public void unregisterDevice(long deviceId);

    /**
     * ToshibaExtDevice passes the "system.hostname" config value here, so the argument may be a
     * host name rather than a numeric address.
     */
    public String getDeviceSerialNumber(String deviceAddress);

    /**
     * Looks up the device id for a serial number.
     */
    public long getDeviceIdFromSerialNumber(String serialNumber);

    public void processLogInOutEvent(
            long deviceId,
            String cardNumber,
            String userId,
            boolean isCardPinPending);

    /**
     * The create flag and the checked EBridgeServiceException are part of the contract, so callers
     * must handle the exception even when not creating.
     */
    public ToshibaSoapOutbound getSoapOutbound(
            long deviceId,
            boolean create) throws EBridgeServiceException;

    public String getTimeIntervalSinceLogin(long deviceId);

    public ToshibaLoginSession getToshibaLoginSession(String cardNumber);

    public ToshibaLoginSession getToshibaLoginSessionForUser(
            long deviceId,
            String user);

    public String getLastSNMPLoginForDevice(String deviceAddress);

    /**
     * Binds the IP address with the serial number
     * for future retrievals of the serial number from IP address
     *
     * @param ipAddress
     * @param serialNumber
     *
     */
    public void registerDeviceIPSerialNo(String ipAddress, String serialNumber);

    /**
     * Login session of a user at a Toshiba device.
     */
    public static class ToshibaLoginSession
    {
        /**
         * Id, user name and card number are final and fixed at construction; the other fields
         * change during the session.
         */
        private final long   _deviceId;
        private final String _userName;
        /**
         * Null until setSoapUserId is called; toString omits it while blank.
         */
        private String       _soapUserId = null;
        private final String _cardNumber;
        private String       _selectedSharedAccountName;
        private Long         _selectedSharedAccountId;
        private boolean      _cardAssociationCompleted;
        private boolean      _isCardPINPending;
        private long         _loggedInTime;
        private long         _loggedOutTime; // zero for 'not logged out'

        /**
         * Login time starts as the construction time; logout time stays 0, shared account fields
         * stay null and card association stays false until set.
         */
        public ToshibaLoginSession(
                long deviceId,
                String userName,
                String cardNumber,
                boolean isPINPending)
        {
            _deviceId = deviceId;
            _userName = userName;
            _cardNumber = cardNumber;
            _loggedInTime = System.currentTimeMillis();
            _isCardPINPending = isPINPending;
        }

        /**
         * The PIN-pending flag and SOAP user id accessors are not synchronized, unlike the time
         * and shared-account accessors below.
         */
        public boolean isCardPINPending()
        {
            return _isCardPINPending;
        }

        public void setCardPINPending(boolean isCardPINPending)
        {
            _isCardPINPending = isCardPINPending;
        }

        public long getDeviceId()
        {
            return _deviceId;
        }

        public String getUserName()
        {
            return _userName;
        }

        public String getSoapUserId()
        {
            return _soapUserId;
        }

        public void setSoapUserId(String soapUserId)
        {
            _soapUserId = soapUserId;
        }

        /**
         * equalsIgnoreCase is null-safe, so a null user name simply gives false.
         */
        public boolean isSpecialUserForCardAssociation()
        {
            return StringUtils.equalsIgnoreCase(_userName, UNKNOWN_CARD_USERNAME); // special user name for card association
        }

        public String getCardNumber()
        {
            return _cardNumber;
        }

        /**
         * Synchronized like the other time accessors, so getLoggedInTimeSecs sees login and logout
         * times from the same lock.
         */
        public synchronized long getLoggedInTime()
        {
            return _loggedInTime;
        }

        public synchronized void setLoggedInTime(long newLoginTime)
        {
            _loggedInTime = newLoginTime;
        }

        public synchronized String getSelectedSharedAccountName()
        {
            return _selectedSharedAccountName;
        }

        public synchronized void setSelectedSharedAccountName(String selectedSharedAccountName)
        {
            _selectedSharedAccountName = selectedSharedAccountName;
        }

        public synchronized Long getSelectedSharedAccountId()
        {
            return _selectedSharedAccountId;
        }

        public synchronized void setSelectedSharedAccountId(Long selectedSharedAccountId)
        {
            _selectedSharedAccountId = selectedSharedAccountId;
        }

        public synchronized long getLoggedOutTime()
        {
            return _loggedOutTime;
        }

        public synchronized void setLoggedOutTime(long loggedOutTime)
        {
            _loggedOutTime = loggedOutTime;
        }

        /**
         * Session length in whole seconds, truncated by integer division. Example: login at 10,000
         * ms, logout 0, now 25,500 ms gives 15. A logout that is not later than the login, such as
         * 0 or a login reset by setLoggedInTime after logging out, counts up to the current time.
         */
        public synchronized long getLoggedInTimeSecs()
        {
            long logoutTime = (_loggedOutTime > _loggedInTime) ? _loggedOutTime : System.currentTimeMillis();
            return (logoutTime - _loggedInTime) / 1000;
        }

        public synchronized boolean isCardAssociationCompleted()
        {
            return _cardAssociationCompleted;
        }

        public synchronized void setCardAssociationCompleted(boolean cardAssociationCompleted)
        {
            _cardAssociationCompleted = cardAssociationCompleted;
        }

        /**
         * Optional parts appear only when set: card, SOAP id and shared account name when not
         * blank, association only when true, and account id when not null. The login time is
         * always shown, and the logout time only when above zero.
         */
        public synchronized String toString()
        {
            ToStringBuilder sb = ObjectUtils.createToStringBuilder(this).//
                    append("devId", _deviceId).append("user", _userName);

            if (StringUtils.isNotBlank(_cardNumber))
            {
                sb.append("card", _cardNumber);
            }

            if (StringUtils.isNotBlank(_soapUserId))
            {
                sb.append("soapUserId", _soapUserId);
            }

            if (_cardAssociationCompleted)
            {
                sb.append("card-association-complete", _cardAssociationCompleted);
            }

            if (_selectedSharedAccountId != null)
            {
                sb.append("sharedAcctId", _selectedSharedAccountId);
            }

            if (StringUtils.isNotBlank(_selectedSharedAccountName))
            {
                sb.append("sharedAcctName", _selectedSharedAccountName);
            }

            sb.append("loginTime", new Date(_loggedInTime));

            if (_loggedOutTime > 0)
            {
                sb.append("logoutTime", new Date(_loggedOutTime));
            }

            return sb.toString();
        }
    } // class ToshibaLoginSession

    public String getDeviceConfig(
            long deviceId,
            String configKey);

    public boolean getZeroLogoutQuotaConf(
            long deviceId);

    public void sleepForLogDownload(
            ToshibaV2ExtDevice tdev,
            long logId);

    public void initiateLogDownload(long deviceId);

    public boolean checkIfUserHasCreditToCopy(
            long deviceId,
            String userId,
            boolean duplexNeeded);

    public void cacheWorkflow(
            long deviceId,
            String workflowId);

    /**
     * The return type is the implementation's nested Workflow class, so this interface depends on
     * ToshibaDeviceManagerImpl.
     */
    public ToshibaDeviceManagerImpl.Workflow getWorkflow(
            long deviceId,
            String workflowId);

    public ToshibaDeviceVersion getDeviceVersion(long deviceId);

    public PrintEventManager getPrintEventManager();

    public PrinterManager getPrinterManager();
    
    public UserManager getUserManager();
}
