package biz.brarorex.pcng.ext.device;

import biz.brarorex.encrypt.ExtDeviceEncryptionV1;
import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.ext.device.copicode.CopiCodeUtils;
import biz.brarorex.pcng.plugin.ExtDevicePlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.status.ConnectionPoolHealthChecker;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.ThreadDetails;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.device.session.EmbeddedSessionService;
import com.papercut.server.lang.device.session.VendorCredentials;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.CurrencySettings;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserDetails;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.ext.device.release.PrintReleaseStatusDataCreator;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.ext.device.release.SharedAccountInfo;
import com.papercut.server.lang.scan.BasicScanAction;
import com.papercut.server.lang.scan.CompleteReason;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.IntegratedScanResponse;
import com.papercut.server.lang.scan.JobCompleteRequest;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.ScanJobFieldFactory;
import com.papercut.server.lang.scan.ScanJobSettings;
import com.papercut.server.lang.scan.fax.FaxContact;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.service.CreateInternalUserResponse;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.snmp.SNMP4JConnection;
import com.papercut.server.snmp.SNMP4JException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.Variable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import snmp.SNMPNull;

@Service("extDeviceApiRPCHandler")
@Transactional
public class ExtDeviceIntegrationXMLRPCAPIImpl implements ExtDeviceIntegrationXMLRPCAPI, ScanningXMLRPCAPI {

    private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationXMLRPCAPIImpl.class);

    /**
     * Parsed form of the API version, used to check client requirements in beginSession.
     * getVersion returns the same text from a separate literal, so the two must change together.
     */
    private static final Version CURRENT_VERSION_OBJECT = Version.valueOf("1.5.0");
    
    /**
     * Last successfully authenticated user name per device id, kept so that strict release checks
     * can confirm who is at the device. Each read or write restarts the 20-minute expiry window,
     * so a device idle for longer loses its remembered user, and strict release calls for it are
     * refused until the next login.
     */
    private static final long CACHE_LAST_LOGIN_MINS = 20;
    private final Cache<Long, String> lastLoginUserNameByDeviceId = CacheBuilder.newBuilder()
            .expireAfterAccess(CACHE_LAST_LOGIN_MINS, TimeUnit.MINUTES)
            .build();

    /**
     * Collaborators injected through the constructor. The integration service does most of the
     * work, the state manager holds device status and capabilities, the session service issues and
     * checks session ids, the release service handles held print jobs, and the printer manager
     * backs the rename calls.
     */
    private final ExtDeviceIntegrationAPI extDeviceIntegrationAPI;
    private final ConfigManager configManager;
    private final ExtDeviceStateManager extDeviceStateManager;
    private final EmbeddedSessionService embeddedSessionService;
    private final ExtDeviceReleaseAPI extDeviceReleaseAPI;
    private final PrinterManager printerManager;
    /**
     * Shared empty result returned when a shared account or fax contact is not found; every such
     * caller receives this same instance.
     */
    private static final Vector<Object> EMPTY = new Vector<>(0);

    /**
     * Written to the debug log in place of card numbers, PINs, identity numbers, user names and
     * passwords when these arrive as credentials.
     */
    private static final String MASKED_ARG = "***";
    /**
     * Keys read from the status map of the newer updateDeviceStatus. A missing flag counts as
     * false, and a missing description is passed on as null.
     */
    private static final String DEVICE_STATUS_DESCRIPTION = "status-description";
    private static final String DEVICE_STATUS_IN_USE = "in-use";
    private static final String DEVICE_STATUS_IN_ERROR = "in-error";
    private static final String DEVICE_STATUS_REMOTE_LOGGING = "remote-logging";

    /**
     * Key of the scan settings map, used both in the parameters a device sends and in the scan
     * action details returned to it.
     */
    private static final String SETTINGS = "settings";

    /**
     * Response key telling the device whether the scan action supports a phonebook.
     */
    private static final String PHONEBOOK_SUPPORTED = "phonebookSupported";

    /**
     * Set through the autowired setter rather than the constructor. Of the code here, only
     * beginSession consults it, and only when load throttling is enabled.
     */
    private ConnectionPoolHealthChecker connectionPoolHealthChecker;

    /**
     * Prefix of device configuration keys that are stripped or refused when the boot configuration
     * disallows remote configuration of device scripting. The prefix is compared against the
     * lowercased key, so 'Script.Timeout' also matches.
     */
    private static final String DEVICE_SCRIPTING_KEY_PREFIX = "script.";

    @Autowired
    public void setConnectionPoolHealthChecker(ConnectionPoolHealthChecker connectionPoolHealthChecker) {
        this.connectionPoolHealthChecker = connectionPoolHealthChecker;
    }

    @Autowired
    public ExtDeviceIntegrationXMLRPCAPIImpl(ExtDeviceIntegrationAPI extDeviceIntegrationAPI,
            ConfigManager configManager, ExtDeviceStateManager extDeviceStateManager,
                                             EmbeddedSessionService embeddedSessionService, ExtDeviceReleaseAPI extDeviceReleaseAPI, PrinterManager printerManager) {
        this.extDeviceIntegrationAPI = extDeviceIntegrationAPI;
        this.configManager = configManager;
        this.extDeviceStateManager = extDeviceStateManager;
        this.embeddedSessionService = embeddedSessionService;
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
        this.printerManager = printerManager;
    }

    /**
     * Returns the version literal directly; it is not derived from CURRENT_VERSION_OBJECT.
     */
    @Override
    public String getVersion() {
        return "1.5.0";
    }

    /**
     * Creates a session for a vendor after checking that this server's API version satisfies the
     * client's requirement expression. With requiredApiVersion '1.x' the check passes for 1.5.0.
     * With '2.x', or with null, it fails, and the ApplicationException names both versions. When
     * throttling is enabled, which is the default, a server reported as under high load refuses
     * the request before any credentials are built.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public String beginSession(String vendorId, String authDetails, String requiredApiVersion) {
        logAPIUse("beginSession", vendorId, MASKED_ARG);
        if (null != requiredApiVersion && CURRENT_VERSION_OBJECT.satisfies(requiredApiVersion)) {
            if (configManager.getBooleanWithDefault("ext-device.rpc.throttle-begin-session-under-load", true)) {
                boolean serverUnderHighLoad = connectionPoolHealthChecker.isServerUnderHighLoad();
                if (serverUnderHighLoad) {
                    throw new ApplicationException("Server is not accepting any new session requests as it is experiencing very high load ");
                }
            }

            // The vendor key is taken straight from authDetails. The session service decides
            // whether the vendor id and key pair is accepted and returns the new session id.
            VendorCredentials credentials = new VendorCredentials();
            credentials.setVendorId(vendorId);
            credentials.setVendorKey(authDetails);
            return embeddedSessionService.createSession(credentials);
        }
        throw new ApplicationException(
                "Unsatisfied API version. Client needs " + requiredApiVersion + " but server is "
                        + CURRENT_VERSION_OBJECT);
    }

    /**
     * Older clients send a bare protocol number, which is turned into a range. Protocol 1 becomes
     * '1.x', which 1.5.0 satisfies; protocol 2 becomes '2.x' and is rejected.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public String beginSession(String vendorId, String authDetails, int protocolVersion) {
        return beginSession(vendorId, authDetails, toSemanticVersionRange(protocolVersion));
    }

    private static String toSemanticVersionRange(final int protocolVersion) {
        return protocolVersion + ".x";
    }

    /**
     * Registers a device with the given default functions and, on success, stores an empty
     * capability map for it. A failed registration returns the error map untouched.
     */
    @Override
    public Hashtable<String, Object> registerDevice(String sessionId, String uniqueName, String deviceTypeIn,
                                                    String defaultFunctions) {
        logAPIUse("registerDevice", sessionId, uniqueName, deviceTypeIn, defaultFunctions);
        Hashtable<String, Object> registerDeviceResponse = registerDeviceInternal(sessionId, uniqueName, deviceTypeIn,
                defaultFunctions);
        // A blank deviceId in the response marks a failed registration, in which case no
        // capabilities are written.
        String deviceIdString = (String) registerDeviceResponse.get("deviceId");
        if (StringUtils.isNotBlank(deviceIdString)) {
            long deviceId = Long.parseLong(deviceIdString);
            extDeviceIntegrationAPI.setDeviceCapabilities(deviceId, Collections.emptyMap());
        }
        return registerDeviceResponse;
    }

    /**
     * Registers a device without default functions, then records the capabilities it reports. Each
     * capability type's strings are converted to enum values, and a type whose list converts to
     * nothing is left out of the stored map. A null list reaches the converter as an empty
     * Optional rather than failing here.
     */
    @Override
    public Hashtable<String, Object> registerDeviceWithCapabilities(String sessionId, String uniqueName,
                                                                    String deviceType,
                                                                    Hashtable<String, List<String>> capabilities) {
        logAPIUse("registerDeviceWithCapabilities", sessionId, uniqueName, deviceType, capabilities);
        Hashtable<String, Object> registerDeviceResponse = registerDeviceInternal(sessionId, uniqueName, deviceType,
                null);

        String deviceIdString = (String) registerDeviceResponse.get("deviceId");
        if (StringUtils.isNotBlank(deviceIdString)) {
            long deviceId = Long.parseLong((String) registerDeviceResponse.get("deviceId"));
            Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities = Maps.newHashMap();
            for (Map.Entry<String, List<String>> e : capabilities.entrySet()) {
                String typeKey = e.getKey();
                List<String> typeCapabilities = e.getValue();
                List<? extends org.apache.commons.lang.enums.Enum> capabilitiesEnum = DeviceCapabilities.toEnumList(typeKey, Optional.ofNullable(typeCapabilities));
                if (!capabilitiesEnum.isEmpty()) {
                    deviceCapabilities.put(typeKey, capabilitiesEnum);
                }
            }
            extDeviceIntegrationAPI.setDeviceCapabilities(deviceId, deviceCapabilities);
        }
        return registerDeviceResponse;
    }

    /**
     * Shared registration path that returns a map with deviceId, errorCode and errorMessage;
     * failures are reported in the map rather than thrown. A session of the 'beta' vendor may only
     * register GENERIC or GENERIC_USER_ADD devices, compared ignoring case. A successful
     * registration binds the device id to the session, which later lets account calls that omit
     * the device id find it.
     */
    private Hashtable<String, Object> registerDeviceInternal(String sessionId, String uniqueName, String deviceTypeIn,
                                                             @Nullable String defaultFunctions) {
        if ("beta".equals(embeddedSessionService.getVendorId(sessionId))
                && !deviceTypeIn.equalsIgnoreCase("GENERIC")
                && !deviceTypeIn.equalsIgnoreCase("GENERIC_USER_ADD")) {
            Hashtable<String, Object> r = new Hashtable<>();
            r.put("deviceId", "");
            r.put("errorCode", "INVALID_TYPE");
            r.put("errorMessage", "The beta/development vendor id is only able to create a GENERIC device");
            return r;
        }
        // Without a unique name, one is built from the device type and the caller's remote
        // address, lowercased, with underscores turned into hyphens. For example, type
        // GENERIC_USER_ADD yields 'generic-user-add-' followed by the address.
        if (StringUtils.isBlank(uniqueName)) {
            uniqueName = (deviceTypeIn + "-" + ThreadDetails.getValue("RPC_REMOTE_ADDRESS"))
                    .toLowerCase().replace('_', '-');
        }
        // A null defaultFunctions string, as passed by registerDeviceWithCapabilities, is handed
        // to the function parser unchanged.
        ExtDeviceAPI.RegisterDeviceResponse response = extDeviceIntegrationAPI.registerDevice(uniqueName, deviceTypeIn,
                ExtDeviceFunction.getDeviceFunctions(defaultFunctions));

        Hashtable<String, Object> r = new Hashtable<>();
        if (response.isSuccess()) {
            r.put("deviceId", String.valueOf(response.getDeviceId()));
            r.put("errorCode", "");
            r.put("errorMessage", "");
            embeddedSessionService.addDeviceToSession(response.getDeviceId(), sessionId);
        } else {
            r.put("deviceId", "");
            r.put("errorCode", response.getErrorCode());
            r.put("errorMessage", response.getErrorMessage());
        }
        return r;
    }

    /**
     * Device types are stored with an EXT_ prefix, so a request for GENERIC looks up EXT_GENERIC.
     * This variant passes false as the flag; getRegisteredDevicesOfType passes true.
     */
    @Override
    public Vector<String> getLocalRegisteredDevicesOfType(String sessionId, String deviceType) {
        logAPIUse("getLocalRegisteredDevicesOfType", sessionId, deviceType);
        verifySession(sessionId);

        List<String> devices = extDeviceIntegrationAPI.getRegisteredDevicesOfType("EXT_" + deviceType, false);
        return new Vector<>(devices);
    }

    /**
     * Same lookup as the local variant, but with the flag set to true.
     */
    @Override
    public Vector<String> getRegisteredDevicesOfType(String sessionId, String deviceType) {
        logAPIUse("getRegisteredDevicesOfType", sessionId, deviceType);
        verifySession(sessionId);

        List<String> devices = extDeviceIntegrationAPI.getRegisteredDevicesOfType("EXT_" + deviceType, true);
        return new Vector<>(devices);
    }

    /**
     * Returns the public type name of a registered device, or an empty string instead of null when
     * no device has that name.
     */
    @Override
    public String getRegisteredDeviceType(String sessionId, String uniqueName) {
        logAPIUse("getRegisteredDeviceType", sessionId, uniqueName);
        verifySession(sessionId);

        ExtDeviceType dt = extDeviceIntegrationAPI.getRegisteredDeviceType(uniqueName);
        if (dt == null) {
            return "";
        } else {
            return getPublicDeviceTypeName(dt);
        }
    }

    /**
     * Strips the internal EXT_ prefix, so EXT_GENERIC is reported as GENERIC; a type without the
     * prefix is returned as is.
     */
    private String getPublicDeviceTypeName(ExtDeviceType dt) {
        String type = dt.getType();
        if (type.startsWith("EXT_")) {
            type = type.substring("EXT_".length());
        }
        return type;
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so the identity number and
     * PIN are taken as plain text.
     */
    @Override
    @Deprecated
    public Hashtable<String, Object> authenticateUserWithIDNo(String sessionId, String deviceIdIn,
                                                              String identityNo, String pinNo) {
        return authenticateUserWithIDNo(sessionId, deviceIdIn, identityNo, pinNo, 0);
    }

    /**
     * Authenticates by identity number and PIN. Both values are decrypted according to
     * encryptionMode before the device id is parsed, so an unsupported mode fails with
     * IllegalArgumentException ahead of any device id error. A not-licensed result is turned into
     * ACCESS_DENIED, and the outcome updates the per-device login cache used by strict release
     * checks.
     */
    @Override
    public Hashtable<String, Object> authenticateUserWithIDNo(String sessionId, String deviceIdIn,
                                                              String identityNo, String pinNo, int encryptionMode) {
        logAPIUse("authenticateUserWithIDNo", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, encryptionMode);
        verifySession(sessionId);
        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceIdIn, encryptionMode);
        identityNo = authDecryptHelper.decrypt(identityNo);
        pinNo = authDecryptHelper.decrypt(pinNo);
        long deviceId = parseDeviceId(deviceIdIn);

        CardIDAuthResponse r = adjustAuthResponse(
                extDeviceIntegrationAPI.authenticateUserWithID(deviceId, identityNo, pinNo));

        Hashtable<String, Object> result = toResponseMap(r);

        // store login information
        recordLoginResult(r.getStatus() == GeneralAuthStatus.SUCCESS, deviceId, r.getUserName());
        return result;
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so the card number and PIN
     * are taken as plain text.
     */
    @Override
    @Deprecated
    public Hashtable<String, Object> authenticateUserWithCardNo(String sessionId, String deviceIdIn, String cardNo,
                                                                String pinNo) {
        return authenticateUserWithCardNo(sessionId, deviceIdIn, cardNo, pinNo, 0);
    }

    /**
     * Same flow as the identity-number login, but the decrypted value is sent as a card number. A
     * success remembers the returned user name for this device; any other status removes the one
     * remembered before.
     */
    @Override
    public Hashtable<String, Object> authenticateUserWithCardNo(String sessionId, String deviceIdIn, String cardNo,
                                                                String pinNo, int encryptionMode) {
        logAPIUse("authenticateUserWithCardNo", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, encryptionMode);
        verifySession(sessionId);
        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceIdIn, encryptionMode);
        cardNo = authDecryptHelper.decrypt(cardNo);
        pinNo = authDecryptHelper.decrypt(pinNo);
        long deviceId = parseDeviceId(deviceIdIn);

        CardIDAuthResponse r = adjustAuthResponse(
                extDeviceIntegrationAPI.authenticateUserWithCard(deviceId, cardNo, pinNo));

        Hashtable<String, Object> result = toResponseMap(r);

        // store login information
        recordLoginResult(r.getStatus() == GeneralAuthStatus.SUCCESS, deviceId, r.getUserName());
        return result;
    }

    /**
     * Builds the card or identity login result. The status is the enum name and statusMessage its
     * description, and the user name and auto-released job count are copied whatever the status.
     */
    private Hashtable<String, Object> toResponseMap(final CardIDAuthResponse r) {
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("status", r.getStatus().name());
        result.put("statusMessage", r.getStatus().getDescription());
        result.put("userName", r.getUserName());
        result.put("autoReleasedJobs", r.getAutoReleasedJobs());
        return result;
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so the user name and
     * password are taken as plain text.
     */
    @Override
    @Deprecated
    public Hashtable<String, Object> authenticateUserWithPassword(String sessionId, String deviceIdIn, String userName,
                                                                  String password) {
        return authenticateUserWithPassword(sessionId, deviceIdIn, userName, password, 0);
    }

    /**
     * Password login. The user name is decrypted as well as the password, since both may be sent
     * encrypted. The mapped result differs from card logins: on failure the user name is blanked,
     * the server's error text becomes the message, and autoReleasedJobs is -1.
     */
    @Override
    public Hashtable<String, Object> authenticateUserWithPassword(String sessionId, String deviceIdIn, String userName,
                                                                  String password, int encryptionMode) {
        logAPIUse("authenticateUserWithPassword", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, encryptionMode);
        verifySession(sessionId);
        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceIdIn, encryptionMode);
        userName = authDecryptHelper.decrypt(userName);
        password = authDecryptHelper.decrypt(password);
        long deviceId = parseDeviceId(deviceIdIn);

        UserPasswordAuthResponse r = adjustAuthResponse(
                extDeviceIntegrationAPI.authenticateUserWithPassword(deviceId, userName, password));

        Hashtable<String, Object> result = toResponseMap(r);

        // store login information
        recordLoginResult(r.getStatus() == GeneralAuthStatus.SUCCESS, deviceId, r.getUserName());
        return result;
    }

    /**
     * Logs in the device's configured auto-login user without any credentials. The same
     * not-licensed adjustment and login caching apply as for the other login methods.
     */
    @Override
    public Hashtable<String, Object> authenticateAsAutoLogin(String sessionId, String deviceIdIn) {
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        UserPasswordAuthResponse r = adjustAuthResponse(
                extDeviceIntegrationAPI.authenticateAsAutoLogin(deviceId));

        Hashtable<String, Object> result = toResponseMap(r);

        // store login information
        recordLoginResult(r.getStatus() == GeneralAuthStatus.SUCCESS, deviceId, r.getUserName());
        return result;
    }

    /**
     * Clears the logged-in user held by the integration service for this device and returns that
     * name, or an empty string when nobody was logged in.
     */
    @Override
    public String logoutUser(String sessionId, String deviceIdIn) {
        logAPIUse("logoutUser", sessionId, deviceIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        String currentUser = extDeviceIntegrationAPI.getLoggedInUsernameAndClear(deviceId);
        return currentUser != null ? currentUser : "";
    }

    /**
     * Password-style result map. On SUCCESS it carries the user name and auto-released job count
     * with an empty message. Otherwise the user name is emptied, the error text fills
     * statusMessage, and autoReleasedJobs is set to -1.
     */
    private Hashtable<String, Object> toResponseMap(final UserPasswordAuthResponse r) {
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("status", r.getStatus().toString());
        if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
            result.put("userName", r.getUserName());
            result.put("statusMessage", "");
            result.put("autoReleasedJobs", r.getAutoReleasedJobs());
        } else {
            result.put("userName", "");
            result.put("statusMessage", r.getError());
            result.put("autoReleasedJobs", -1);
        }
        return result;
    }

    /**
     * Converts NOT_LICENSED into ACCESS_DENIED, so the device receives a plain denial; every other
     * status passes through untouched.
     */
    private UserPasswordAuthResponse adjustAuthResponse(UserPasswordAuthResponse r) {
        if (r.getStatus() == GeneralAuthStatus.NOT_LICENSED) {
            logger.debug("Device not licensed, deny access to device.");
            // drop the generic not-licensed description, but keep any more specific error from the server
            String err = r.getStatus().getDescription().equals(r.getError()) ? "" : r.getError();
            return new UserPasswordAuthResponse(GeneralAuthStatus.ACCESS_DENIED, err, r.getUserName(),
                    r.getAutoReleasedJobs());
        } else {
            return r;
        }
    }

    /**
     * Card and identity counterpart of the licensing adjustment. NOT_LICENSED becomes
     * ACCESS_DENIED, while the user name, auto-released count and obtain-credentials flag are
     * carried over; this response type has no error text to keep.
     */
    private CardIDAuthResponse adjustAuthResponse(CardIDAuthResponse r) {
        if (r.getStatus() == GeneralAuthStatus.NOT_LICENSED) {
            logger.debug("Device not licensed, deny access to device.");
            return new CardIDAuthResponse(GeneralAuthStatus.ACCESS_DENIED, r.getUserName(), r.getAutoReleasedJobs(),
                    r.isObtainCredentials());
        } else {
            return r;
        }
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so all three credential
     * values are taken as plain text.
     */
    @Override
    @Deprecated
    public String associateCardNoWithUserWithPassword(String sessionId, String deviceIdIn, String userName,
                                                      String password, String cardNo) {
        return associateCardNoWithUserWithPassword(sessionId, deviceIdIn, userName, password, cardNo, 0);
    }

    /**
     * Links a card number to the user whose name and password are given and returns only the
     * status name. Decryption and login caching happen in associateCardNoWithUser.
     */
    @Override
    public String associateCardNoWithUserWithPassword(String sessionId, String deviceIdIn, String userName,
                                                      String password, String cardNo, int encryptionMode) {
        logAPIUse("associateCardNoWithUserWithPassword", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, MASKED_ARG, encryptionMode);
        AuthResponse result = associateCardNoWithUser(sessionId, deviceIdIn, userName, password, cardNo, encryptionMode);
        return result.getStatus().toString();
    }

    /**
     * Map-returning variant. It adds an errmsg entry only when the response is a password response
     * whose status is FAILED, so other failure statuses return the status alone.
     */
    @Override
    public Hashtable<String, Object> associateCardNoWithUserWithPasswordMFA(String sessionId, String deviceIdIn, String userName,
                                                                            String password, String cardNo, int encryptionMode) {
        logAPIUse("associateCardNoWithUserWithPasswordMFA", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, MASKED_ARG, encryptionMode);
        AuthResponse response = associateCardNoWithUser(sessionId, deviceIdIn, userName, password, cardNo, encryptionMode);
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("status", response.getStatus().toString());
        if (response instanceof UserPasswordAuthResponse && response.getStatus().equals(GeneralAuthStatus.FAILED)) {
            result.put("errmsg", ((UserPasswordAuthResponse) response).getError());
        }
        return result;
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so the card number and PIN
     * are taken as plain text.
     */
    @Override
    @Deprecated
    public Hashtable<String, Object> registerInternalUserWithCardNo(String sessionId, String deviceIdIn, String cardNo,
                                                                    String pin) {
        return registerInternalUserWithCardNo(sessionId, deviceIdIn, cardNo, pin, 0);
    }

    /**
     * Self-registers a new internal user from a card number. The checks run in a fixed order, and
     * the first failure returns early. The card must be allowed for self-registration, and a
     * non-blank PIN must pass the PIN validity rule. A blank PIN is refused with PIN_REQUIRED when
     * the device config 'ext-device.self-registration-request-pin' is exactly Y.
     */
    @Override
    public Hashtable<String, Object> registerInternalUserWithCardNo(String sessionId, String deviceIdIn, String cardNo,
                                                                    String pin, int encryptionMode) {
        logAPIUse("registerInternalUserWithCardNo", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, encryptionMode);
        verifySession(sessionId);
        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceIdIn, encryptionMode);
        cardNo = authDecryptHelper.decrypt(cardNo);
        pin = authDecryptHelper.decrypt(pin);
        long deviceId = parseDeviceId(deviceIdIn);
        Hashtable<String, Object> result = new Hashtable<>();

        if (!extDeviceIntegrationAPI.isCardNumberAllowedForSelfRegistration(deviceId, cardNo)) {
            result.put("status", "INVALID_CARD_TYPE");
            result.put("userName", "");
            result.put("statusMessage", "This card type is not allowed.");
            return result;
        }

        // Trimming first means that a null PIN or a PIN of only spaces counts as no PIN, and such
        // a PIN then falls to the PIN_REQUIRED check.
        pin = StringUtils.trimToEmpty(pin);
        if (!pin.isEmpty()) {
            CardPinValidity v = ExtDeviceUtils.checkPinValidity(pin);
            if (!v.isValid()) {
                result.put("status", "INVALID_PIN");
                result.put("userName", "");
                result.put("statusMessage", "Invalid PIN. Must be at least 4 digits.");
                return result;
            }
        }

        if (pin.isEmpty() && "Y".equals(extDeviceIntegrationAPI.getDeviceConfig(deviceId,
                "ext-device.self-registration-request-pin"))) {
            result.put("status", "PIN_REQUIRED");
            result.put("userName", "");
            result.put("statusMessage", "A PIN is required.");
            return result;
        }

        // Empty strings fill the remaining fields, and the PIN is passed in two positions. The
        // status name is always copied through; the user name is included only on SUCCESS, and
        // otherwise the status description becomes the message.
        CreateInternalUserResponse r = extDeviceIntegrationAPI.registerInternalUser(deviceId, "", pin, "", "", cardNo,
                pin);
        if (r.getStatus() == CreateInternalUserResponse.CreateStatus.SUCCESS) {
            result.put("status", r.getStatus().name());
            result.put("userName", r.getUsername());
            result.put("statusMessage", "");
        } else {
            result.put("status", r.getStatus().name());
            result.put("userName", "");
            result.put("statusMessage", r.getStatus().getDescription());
        }

        return result;
    }

    /**
     * Starts an escrow transaction for copying. The response carries the id under
     * copierTransactionId, whereas beginDeviceTransaction uses transactionId for the same value.
     */
    @Override
    public Hashtable<String, Object> beginCopierTransaction(String sessionId, String deviceIdIn, String userName,
                                                            String sharedAccountIdIn) {
        logAPIUse("beginCopierTransaction", sessionId, deviceIdIn, userName, sharedAccountIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);
        return beginTransaction(userName, deviceId, sharedAccountId, "copierTransactionId");
    }

    /**
     * General form of the escrow start, used for transactions that may mix copy, scan and fax
     * work.
     */
    @Override
    public Hashtable<String, Object> beginDeviceTransaction(String sessionId, String deviceIdIn, String userName,
                                                            String sharedAccountIdIn) {
        logAPIUse("beginDeviceTransaction", sessionId, deviceIdIn, userName, sharedAccountIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);
        return beginTransaction(userName, deviceId, sharedAccountId, "transactionId");
    }

    /**
     * Begins an escrow transaction charged to the user, or to the shared account when one is
     * given. It returns the transaction id, the balance, and the escrowed amount as
     * availableCredit. The status is always SUCCESS here, because this method has no failure
     * branch of its own.
     */
    private Hashtable<String, Object> beginTransaction(final String userName, final long deviceId,
                                                       @Nullable final Long sharedAccountId, final String transactionIdAttribute) {
        EscrowTransactionDetails txn = extDeviceIntegrationAPI.beginEscrowTransaction(deviceId,
                userName, sharedAccountId);
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("status", "SUCCESS");
        result.put("statusMessage", "");
        result.put(transactionIdAttribute, txn.getEscrowTransactionId());
        result.put("balance", txn.getBalance());
        result.put("availableCredit", txn.getEscrowAmount());
        return result;
    }

    /**
     * Completes a copier escrow transaction from per-price-line page counts, which are copied into
     * an int array in order; a null element fails on unboxing. The device id is only logged, and
     * the method returns true whenever the integration call does not throw.
     */
    @Override
    public boolean completeCopierTransaction(String sessionId, String deviceId, String copierTransactionId,
                                             double cost, Vector<Integer> priceLinePageCounts, String comment,
                                             String invoiced) {
        logAPIUse("completeCopierTransaction", sessionId, deviceId, copierTransactionId, cost, priceLinePageCounts,
                comment, invoiced);
        verifySession(sessionId);
        int[] pageCounts = new int[priceLinePageCounts.size()];
        for (int i = 0; i < pageCounts.length; i++) {
            pageCounts[i] = priceLinePageCounts.get(i);
        }
        this.extDeviceIntegrationAPI.completeCopierEscrowTransaction(copierTransactionId, cost, comment,
                parseInvoicedArg(invoiced), pageCounts);
        return true;
    }

    /**
     * Completes a copy-only escrow transaction from detailed copy rows, each parsed by
     * convertXMLRPCCopyDetails. costOverride and the parsed invoiced flag are passed through as
     * given.
     */
    @Override
    public boolean completeCopierTransactionWithCopyDetails(String sessionId, String deviceId,
                                                            String copierTransactionId, double costOverride, Vector<Vector<Object>> copyDetailsIn, String comment,
                                                            String invoiced) {
        logAPIUse("completeCopierTransaction", sessionId, deviceId, copierTransactionId, costOverride, copyDetailsIn,
                comment, invoiced);
        verifySession(sessionId);

        List<JobDetails> copyDetails = convertXMLRPCCopyDetails(copyDetailsIn);

        extDeviceIntegrationAPI.completeEscrowTransaction(copierTransactionId, costOverride, comment,
                parseInvoicedArg(invoiced), copyDetails);
        return true;
    }

    /**
     * Completes an escrow transaction whose rows may mix copy, scan and fax work, parsed by
     * convertXMLRPCJobDetails.
     */
    @Override
    public boolean completeDeviceTransaction(String sessionId, String deviceId,
                                             String transactionId, double costOverride, Vector<Vector<Object>> jobDetailsIn,
                                             String comment, String invoiced) {
        logAPIUse("completeDeviceTransaction", sessionId, deviceId, transactionId, costOverride, jobDetailsIn,
                comment, invoiced);
        verifySession(sessionId);

        List<JobDetails> copyDetails = convertXMLRPCJobDetails(jobDetailsIn);

        extDeviceIntegrationAPI.completeEscrowTransaction(transactionId, costOverride, comment,
                parseInvoicedArg(invoiced), copyDetails);
        return true;
    }

    /**
     * Parses copy rows of the form [paperSize, duplex, grayScale, pages]. Rows shorter than four
     * elements and negative page counts are rejected with IllegalArgumentException, and a value of
     * the wrong XML-RPC type fails with ClassCastException. The constructor takes grayScale before
     * duplex, the reverse of the row order, so ['A4', true, false, 10] becomes a duplex,
     * non-grayscale job of 10 pages.
     */
    private List<JobDetails> convertXMLRPCCopyDetails(Vector<Vector<Object>> copyDetailsIn) {
        List<JobDetails> copyDetails = new ArrayList<>(copyDetailsIn.size());
        for (Vector<Object> detail : copyDetailsIn) {
            if (detail.size() < 4) {
                throw new IllegalArgumentException("Invalid copy details information: " + detail);
            }
            String paperSize = (String) detail.get(0);
            boolean duplex = (Boolean) detail.get(1);
            boolean grayScale = (Boolean) detail.get(2);
            int pages = (Integer) detail.get(3);
            if (pages < 0) {
                throw new IllegalArgumentException("Page counts cannot be negative.");
            }

            copyDetails.add(new CopyJobDetails(paperSize, grayScale, duplex, pages));
        }
        return copyDetails;
    }

    /**
     * Parses rows whose first element names the job type. COPY rows move the copy layout one place
     * to the right and need five elements, while SCAN and FAX rows are [type, destination, pages].
     * Rows of any other type are skipped without error, and an empty row is rejected.
     */
    private List<JobDetails> convertXMLRPCJobDetails(Vector<Vector<Object>> jobDetailsIn) {
        List<JobDetails> jobDetails = new ArrayList<>(jobDetailsIn.size());
        for (Vector<Object> detail : jobDetailsIn) {
            if (detail.isEmpty()) {
                throw new IllegalArgumentException("Invalid job details information: " + detail);
            }
            String jobType = (String) detail.get(0);

            if ("COPY".equals(jobType)) {
                if (detail.size() < 5) {
                    throw new IllegalArgumentException("Invalid job details information: " + detail);
                }
                String paperSize = (String) detail.get(1);
                boolean duplex = (Boolean) detail.get(2);
                boolean grayScale = (Boolean) detail.get(3);
                int pages = (Integer) detail.get(4);
                if (pages < 0) {
                    throw new IllegalArgumentException("Page counts cannot be negative.");
                }
                jobDetails.add(new CopyJobDetails(paperSize, grayScale, duplex, pages));
            } else if ("SCAN".equals(jobType)) {
                // parseDestination runs first because it checks that the row has at least three
                // elements, which parsePageCount relies on when it reads index 2.
                String destination = parseDestination(detail);
                int pages = parsePageCount(detail);
                jobDetails.add(new ScanJobDetails(destination, pages));
            } else if ("FAX".equals(jobType)) {
                String destination = parseDestination(detail);
                int pages = parsePageCount(detail);
                jobDetails.add(new FaxJobDetails(destination, pages));
            }
        }
        return jobDetails;
    }

    /**
     * Reads the page count at index 2 of a scan or fax row; a negative value is rejected.
     */
    private int parsePageCount(final Vector<Object> detail) {
        int pages = (Integer) detail.get(2);
        if (pages < 0) {
            throw new IllegalArgumentException("Page counts cannot be negative.");
        }
        return pages;
    }

    /**
     * Checks that the row is long enough for both the destination and the page count, then returns
     * the destination at index 1.
     */
    private String parseDestination(final Vector<Object> detail) {
        if (detail.size() < 3) {
            throw new IllegalArgumentException("Invalid job details information: " + detail);
        }
        return (String) detail.get(1);
    }

    /**
     * Records a transaction that already took place on the device at the given date, identifying
     * the user by card number. The card number is always decrypted with the V1 key built from the
     * session id and the raw device id text, since this call has no encryption mode argument. The
     * job rows use the same mixed format as completeDeviceTransaction.
     */
    @Override
    public boolean logDeviceTransaction(String sessionId, String deviceIdIn, Date date,
                                        String cardNoIn, String pinIn, double costOverride,
                                        Vector<Vector<Object>> jobDetailsIn, String comment, String invoiced) {
        logAPIUse("logDeviceTransaction", sessionId, deviceIdIn, date, MASKED_ARG, MASKED_ARG, costOverride, jobDetailsIn,
                comment, invoiced);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        byte[] key = ExtDeviceEncryptionV1.generateKey(sessionId, deviceIdIn);
        String cardNo = ExtDeviceEncryptionV1.decrypt(key, cardNoIn);
        List<JobDetails> jobDetails = convertXMLRPCJobDetails(jobDetailsIn);
        Boolean isInvoiced = parseInvoicedArg(invoiced);
        extDeviceIntegrationAPI.logDeviceTransaction(deviceId, date, cardNo, jobDetails, costOverride, comment,
                isInvoiced);
        return true;
    }

    /**
     * Delegates with a null shared account id.
     */
    @Override
    @Deprecated
    public double calculateCopierPageCost(String sessionId, String deviceIdIn, String userName, String paperSizeIn,
                                          boolean grayScale, boolean duplex) {
        return calculateCopierPageCost(sessionId, deviceIdIn, userName, null, paperSizeIn,
                grayScale, duplex);
    }

    /**
     * Prices one page for the given paper size, grayscale and duplex settings. The paper size text
     * is matched to a known size, and a blank shared account id means no account is passed to the
     * pricing call.
     */
    @Override
    public double calculateCopierPageCost(String sessionId, String deviceIdIn, String userName,
                                          @Nullable String sharedAccountIdIn, String paperSizeIn, boolean grayScale,
                                          boolean duplex) {
        logAPIUse("calculateCopierPageCost", sessionId, deviceIdIn, userName, sharedAccountIdIn, paperSizeIn,
                grayScale, duplex);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        PaperSizeEnum paperSize = PaperSizeEnum.findMatchingSize(paperSizeIn);
        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);
        return extDeviceIntegrationAPI.calculatePageCost(deviceId, userName, sharedAccountId, paperSize, grayScale,
                duplex);
    }

    /**
     * Delegates with a null shared account id.
     */
    @Override
    @Deprecated
    public Vector<Object> calculateCopierPageCosts(String sessionId, String deviceIdIn,
                                                   String userName, Vector<Vector<Object>> copyConfigs) {
        return calculateCopierPageCosts(sessionId, deviceIdIn, userName, null, copyConfigs);
    }

    /**
     * Prices several copy configurations in one call. Each input row is [paperSize, duplex,
     * grayScale], and the matching output row is a copy of that row with the per-page cost
     * appended, so ['A4', false, true] becomes ['A4', false, true, cost].
     */
    @Override
    public Vector<Object> calculateCopierPageCosts(String sessionId, String deviceIdIn, String userName,
                                                   @Nullable String sharedAccountIdIn, Vector<Vector<Object>> copyConfigs) {
        logAPIUse("calculateCopierPageCosts", sessionId, deviceIdIn, userName, sharedAccountIdIn, copyConfigs);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        Vector<Object> r = new Vector<>(copyConfigs.size());
        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);
        // Without an explicit shared account, the account of the device's incomplete copier
        // transaction is used when one exists; otherwise the id stays null.
        if (sharedAccountId == null) {
            // use active shared account
            EscrowTransactionDetails txnDetails = extDeviceIntegrationAPI.getIncompleteCopierTransaction(deviceId);
            if (txnDetails != null) {
                sharedAccountId = txnDetails.getSharedAccountId();
            }
        }

        for (Vector<Object> confV : copyConfigs) {
            Vector<Object> costV = new Vector<>(4);
            PaperSizeEnum paperSize = PaperSizeEnum.findMatchingSize((String) confV.get(0));
            costV.addAll(confV);

            // Index 2 is passed as grayScale and index 1 as duplex, matching the calculatePageCost
            // parameter order used in calculateCopierPageCost.
            costV.add(extDeviceIntegrationAPI.calculatePageCost(deviceId, userName, sharedAccountId, paperSize,
                    (Boolean) confV.get(2), (Boolean) confV.get(1)));
            r.add(costV);
        }

        return r;
    }

    /**
     * Delegates with a null shared account id.
     */
    @Override
    @Deprecated
    public Hashtable<String, Object> getScanCostModel(String sessionId, String deviceIdIn, String userName) {
        return getScanCostModel(sessionId, deviceIdIn, userName, null);
    }

    /**
     * Returns the per-page scan cost model for the user and optional shared account. A null model
     * means scan tracking is off and is reported as an ApplicationException rather than as an
     * empty map.
     */
    @Override
    public Hashtable<String, Object> getScanCostModel(String sessionId, String deviceIdIn, String userName,
                                                      @Nullable String sharedAccountIdIn) {
        logAPIUse("getScanCostModel", sessionId, deviceIdIn, userName, sharedAccountIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);
        PerPageCostModel pageCostModel = extDeviceIntegrationAPI.getJobCostModel(deviceId, userName,
                sharedAccountId, JobType.SCAN);
        if (pageCostModel == null) {
            throw new ApplicationException("Scan tracking has been disabled.");
        }
        return convertCostModel(pageCostModel);
    }

    /**
     * Copies the three pricing values into a Hashtable. Map.of throws NullPointerException if any
     * of the values is null.
     */
    private Hashtable<String, Object> convertCostModel(final PerPageCostModel pageCostModel) {
        return new Hashtable<>(Map.of(
                "costPerPage", pageCostModel.getCostPerPage(),
                "volumePageLimit", pageCostModel.getVolumePageLimit(),
                "volumeCostPerPage", pageCostModel.getVolumeCostPerPage()
        ));
    }

    /**
     * Delegates with a null shared account id.
     */
    @Override
    @Deprecated
    public Hashtable<String, Object> getFaxCostModel(String sessionId, String deviceIdIn, String userName) {
        return getFaxCostModel(sessionId, deviceIdIn, userName, null);
    }

    /**
     * Fax counterpart of getScanCostModel, with the same null-model rule.
     */
    @Override
    public Hashtable<String, Object> getFaxCostModel(String sessionId, String deviceIdIn, String userName,
                                                     @Nullable String sharedAccountIdIn) {
        logAPIUse("getFaxCostModel", sessionId, deviceIdIn, userName, sharedAccountIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);

        PerPageCostModel pageCostModel = extDeviceIntegrationAPI.getJobCostModel(deviceId, userName,
                sharedAccountId, JobType.FAX);

        if (pageCostModel == null) {
            throw new ApplicationException("Fax tracking has been disabled.");
        }
        return convertCostModel(pageCostModel);
    }

    /**
     * Delegates with a null shared account id.
     */
    @Override
    @Deprecated
    public double calculateCopierJobCost(String sessionId, String deviceIdIn, String userName,
                                         Vector<Vector<Object>> copyDetailsIn) {
        return calculateCopierJobCost(sessionId, deviceIdIn, userName, null, copyDetailsIn);
    }

    /**
     * Prices a whole copy job from rows in the [paperSize, duplex, grayScale, pages] layout, with
     * the same row checks that apply when a copier transaction is completed.
     */
    @Override
    public double calculateCopierJobCost(String sessionId, String deviceIdIn, String userName,
                                         @Nullable String sharedAccountIdIn, Vector<Vector<Object>> copyDetailsIn) {
        logAPIUse("calculateCopierJobCost", sessionId, deviceIdIn, userName, sharedAccountIdIn, copyDetailsIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        Long sharedAccountId = parseSharedAccountId(sharedAccountIdIn);

        List<JobDetails> copyDetails = convertXMLRPCCopyDetails(copyDetailsIn);
        return extDeviceIntegrationAPI.calculateJobCost(deviceId, userName, sharedAccountId, copyDetails);
    }

    /**
     * Null or blank text means no shared account and yields null. Any other text must be a decimal
     * long; otherwise NumberFormatException propagates unchanged.
     */
    @Nullable
    private Long parseSharedAccountId(@Nullable final String sharedAccountIdIn) {
        Long sharedAccountId = null;
        if (StringUtils.isNotBlank(sharedAccountIdIn)) {
            sharedAccountId = Long.parseLong(sharedAccountIdIn);
        }
        return sharedAccountId;
    }

    /**
     * For example, ' yes ' trims and uppercases to 'YES' and gives true, 'no' gives false, and
     * null or spaces give null.
     */
    @Nullable
    private Boolean parseInvoicedArg(@Nullable String arg) {
        // blank is unspecified; a leading 1 or Y means invoiced, anything else means not invoiced
        arg = StringUtils.trimToEmpty(arg);
        if (arg.isEmpty()) {
            return null;
        }

        arg = arg.toUpperCase();
        char ch = arg.charAt(0);
        return ch == '1' || ch == 'Y';
    }

    /**
     * Delegates with a null language code.
     */
    @Override
    public Vector<Vector<String>> getAllDeviceMessages(String sessionId, String deviceId) {
        return getAllDeviceMessages(sessionId, deviceId, null);
    }

    /**
     * Returns message key and value pairs as two-element vectors sorted by key, so the order does
     * not depend on the map the integration service returns. The language code may be null.
     */
    @Override
    public Vector<Vector<String>> getAllDeviceMessages(String sessionId, String deviceIdIn,
                                                       @Nullable String languageCode) {
        logAPIUse("getAllDeviceMessages", sessionId, deviceIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        Vector<Vector<String>> r = new Vector<>();
        Map<String, String> msgs = extDeviceIntegrationAPI.getAllDeviceMessages(deviceId, languageCode);
        for (Map.Entry<String, String> entry : msgs.entrySet()) {
            Vector<String> val = new Vector<>(2);
            val.add(entry.getKey());
            val.add(entry.getValue());
            r.add(val);
        }
        r.sort(Comparator.comparing(List::getFirst));
        return r;
    }

    /**
     * Stores each [key, value] pair in order; an element with fewer than two entries fails with an
     * index exception.
     */
    @Override
    public boolean setDeviceMessages(String sessionId, String deviceIdIn, Vector<Vector<String>> values) {
        logAPIUse("setDeviceMessages", sessionId, deviceIdIn, values);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        for (Vector<String> e : values) {
            String key = e.get(0);
            String value = e.get(1);
            extDeviceIntegrationAPI.setDeviceMessage(deviceId, key, value);
        }
        return true;
    }

    /**
     * Builds name and value pairs that describe currency formatting, the application server and
     * the server clock. Each value passes through addConfig, so a null from any source aborts the
     * whole call.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public Vector<Vector<Object>> getAllGlobalConfig(String sessionId) {
        logAPIUse("getAllGlobalConfig", sessionId);
        verifySession(sessionId);

        Vector<Vector<Object>> values = new Vector<>();

        // extract system currency settings
        CurrencySettings curr = extDeviceIntegrationAPI.getCurrencySettings();
        ServerConfig serverConfig = ServerConfig.getInstance();

        addConfig(values, "currency-symbol", curr.getCurrencySymbol());
        addConfig(values, "currency-symbol-position-start", curr.isCurrencySymbolAtStart());
        addConfig(values, "decimal-symbol", curr.getDecimalSymbol());
        addConfig(values, "balance-decimals", curr.getBalanceDecimals());
        addConfig(values, "cost-decimals", curr.getCostSettingDecimals());

        ApplicationInfo info = ApplicationInfo.getInstance();
        addConfig(values, "app-server-name", StringUtils.trimToEmpty(info.getApplicationName()));
        addConfig(values, "app-server-version", StringUtils.trimToEmpty(info.getVersion()));
        addConfig(values, "app-server-http-port", serverConfig.getServerPort());

        addConfig(values, "server-locale", Locale.getDefault().toString());
        // The flag is inverted: the server setting allows selecting an account from a list, while
        // the device receives whether that selection is disabled.
        addConfig(values, "disable-select-account-from-list", !configManager.getBoolean("ext-device.allow-select-account-from-list"));

        Date now = new Date();
        // Offset from UTC in milliseconds at the current instant, including daylight saving; a
        // server at UTC+10 reports 36000000.
        addConfig(values, "server-timezone-offset", TimeZone.getDefault().getOffset(now.getTime()));
        // Local time without a zone, formatted with the US locale so that digits do not vary with
        // the server's default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        addConfig(values, "server-local-time", df.format(now));

        return values;
    }

    /**
     * Appends a [name, value] pair. A null value is refused with a NullPointerException that names
     * the key, so no null reaches the XML-RPC list.
     */
    private void addConfig(Vector<Vector<Object>> v, String name, Object value) {
        Preconditions.checkNotNull(value, "Cannot add null config value. Name: %s", name);
        Vector<Object> item = new Vector<>(2);
        item.add(name);
        item.add(value);
        v.add(item);
    }

    /**
     * Returns one device config value exactly as the integration service reports it.
     */
    @Override
    public String getDeviceConfig(String sessionId, String deviceIdIn, String configName) {
        logAPIUse("getDeviceConfig", sessionId, deviceIdIn, configName);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        return extDeviceIntegrationAPI.getDeviceConfig(deviceId, configName);
    }

    /**
     * Returns all device config entries as [name, value] pairs sorted by name. Entries with a null
     * value are logged and left out, so the list can be shorter than the map.
     */
    @Override
    public Vector<Vector<String>> getAllDeviceConfig(String sessionId, String deviceIdIn) {
        logAPIUse("getAllDeviceConfig", sessionId, deviceIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        Map<String, String> conf = extDeviceIntegrationAPI.getAllDeviceConfig(deviceId);
        Vector<Vector<String>> values = new Vector<>(conf.size());

        for (Map.Entry<String, String> entry : conf.entrySet()) {
            String confName = entry.getKey();

            if (entry.getValue() == null) {
                logger.error("Skipping attribute unserializable via XMLRPC: {}", confName);
                continue;
            }

            Vector<String> item = new Vector<>(2);
            item.add(confName);
            item.add(entry.getValue());
            values.add(item);
        }
        values.sort(Comparator.comparing(List::getFirst));
        return values;
    }

    /**
     * Stores several device config values, lowercasing each name. When remote configuration of
     * device scripting is disallowed, entries whose name starts with 'script.' in any case are
     * first removed from the caller's own vector and counted in a warning. For example, with three
     * entries of which one is 'Script.Timeout', two are stored and the warning reports 1. The
     * method returns true even when entries were dropped.
     */
    @Override
    public boolean setDeviceConfigs(String sessionId, String deviceIdIn, Vector<Vector<String>> values) {
        logAPIUse("setDeviceConfigs", sessionId, deviceIdIn, values);
        verifySession(sessionId);

        long deviceId = parseDeviceId(deviceIdIn);

        if (!BootConfig.getInstance().getAllowDeviceScriptingRemoteConfiguration()) {
            int count = values.size();
            values.removeIf(o -> o.getFirst().toLowerCase().startsWith(DEVICE_SCRIPTING_KEY_PREFIX));
            if (values.size() != count) {
                logger.warn("Removed {} device script attributes", count - values.size());
            }
        }

        for (Vector<String> item : values) {
            extDeviceIntegrationAPI.setDeviceConfig(deviceId, item.get(0).toLowerCase(), item.get(1));
        }

        return true;
    }

    /**
     * Reads a server config value, with an empty string as the default.
     */
    @Override
    public String getServerConfig(String sessionId, String configName) {
        logAPIUse("getServerConfig", sessionId, configName);
        verifySession(sessionId);
        return extDeviceIntegrationAPI.getServerConfig(configName, "");
    }

    /**
     * Looks up a shared account by its full code for the user. A blank device id falls back to the
     * single device bound to the session, and it becomes null when the session has no device or
     * several. An unknown account returns the shared empty vector, and the info level must be 1 or
     * 2.
     */
    @Override
    public Vector<Object> getSharedAccountByFullCode(String sessionId, @Nullable String deviceIdIn,
                                                     String userName, String code, int infoLevel) {
        logAPIUse("getSharedAccountByFullCode", sessionId, deviceIdIn, userName, code, infoLevel);
        verifySession(sessionId);
        verifySharedAccountInfoLevel(infoLevel);
        Long deviceId = findOrParseDeviceId(sessionId, deviceIdIn);
        SharedAccount acct = extDeviceIntegrationAPI.getSharedAccountByFullCode(deviceId, userName,
                code);
        return convertToVector(acct, infoLevel);
    }

    /**
     * Session-only variant; the device is taken from the session.
     */
    @Override
    public Vector<Object> getSharedAccountByFullCode(String sessionId, String userName,
                                                     String code, int infoLevel) {
        return getSharedAccountByFullCode(sessionId, null, userName, code, infoLevel);
    }

    /**
     * Same lookup as the full-code variant, but with the parent code and sub code given
     * separately.
     */
    @Override
    public Vector<Object> getSharedAccountByCode(String sessionId, @Nullable String deviceIdIn, String userName,
                                                 String parentCode, String subCode, int infoLevel) {
        logAPIUse("getSharedAccountByCode", sessionId, deviceIdIn, userName, parentCode, subCode,
                infoLevel);
        verifySession(sessionId);
        verifySharedAccountInfoLevel(infoLevel);
        Long deviceId = findOrParseDeviceId(sessionId, deviceIdIn);
        SharedAccount acct = extDeviceIntegrationAPI.getSharedAccountByCode(deviceId, userName,
                parentCode, subCode);
        return convertToVector(acct, infoLevel);
    }

    /**
     * Session-only variant; the device is taken from the session.
     */
    @Override
    public Vector<Object> getSharedAccountByCode(String sessionId, String userName,
                                                 String parentCode, String subCode, int infoLevel) {
        return getSharedAccountByCode(sessionId, null, userName, parentCode, subCode, infoLevel);
    }

    /**
     * Looks up a shared account by its numeric id; the user name is only written to the log. A
     * non-numeric id becomes IllegalArgumentException.
     */
    @Override
    public Vector<Object> getSharedAccountById(String sessionId, String userName, String sharedAccountId,
                                               int infoLevel) {
        logAPIUse("getSharedAccountById", sessionId, userName, sharedAccountId, infoLevel);
        verifySession(sessionId);
        verifySharedAccountInfoLevel(infoLevel);
        long acctId;
        try {
            acctId = Long.parseLong(sharedAccountId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid sharedAccountId " + sharedAccountId);
        }
        SharedAccount acct = extDeviceIntegrationAPI.getSharedAccountById(acctId);
        return convertToVector(acct, infoLevel);
    }

    /**
     * Shared account results support only info levels 1 and 2; the check runs before any lookup,
     * so a bad level fails without touching data.
     */
    private void verifySharedAccountInfoLevel(int infoLevel) {
        if (infoLevel < 1 || infoLevel > 2) {
            throw new IllegalArgumentException("Invalid shared account info level: " + infoLevel);
        }
    }

    /**
     * Flattens an account into the positional XML-RPC layout. Level 1 gives nine values: the id as
     * text, parent name, sub name, enabled flag, parent code, sub code, sub-account count, invoice
     * option code and comment option code. Level 2 gives the first four plus the sub-account
     * count. A null account returns the shared empty vector.
     */
    private Vector<Object> convertToVector(@Nullable SharedAccount acct, int infoLevel) {
        if (acct == null) {
            return EMPTY;
        }
        Vector<Object> r = new Vector<>();
        if (infoLevel == 1) {
            convertToVectorBasic(acct, r);

            r.add(acct.getParentCode());
            r.add(acct.getSubCode());
            r.add(acct.getSubAccountCount());
            r.add(invoiceOptionToString(acct.getInvoiceOption()));
            r.add(commentOptionToString(acct.getCommentOption()));

        } else if (infoLevel == 2) {
            convertToVectorBasic(acct, r);

            r.add(acct.getSubAccountCount());

        } else {
            throw new IllegalArgumentException("Invalid shared account info level: " + infoLevel);
        }
        return r;
    }

    /**
     * Common first four values of both levels; the id is sent as a string.
     */
    private void convertToVectorBasic(final SharedAccount acct, final Vector<Object> r) {
        r.add(String.valueOf(acct.getAccountId()));
        r.add(acct.getParentAccountName());
        r.add(acct.getSubAccountName());
        r.add(Boolean.valueOf(acct.isEnabled()));
    }

    /**
     * Maps the invoice option to its short code: AI for always, NI for never, and UCNI and UCI for
     * user choice off and on. Null or any other option falls back to AI.
     */
    private String invoiceOptionToString(AccountInvoiceOption invoiceOption) {
        if (invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE) {
            return "AI";
        } else if (invoiceOption == AccountInvoiceOption.NEVER_INVOICE) {
            return "NI";
        } else if (invoiceOption == AccountInvoiceOption.USER_CHOICE_OFF) {
            return "UCNI";
        } else if (invoiceOption == AccountInvoiceOption.USER_CHOICE_ON) {
            return "UCI";
        }

        return "AI";
    }

    /**
     * Comment option codes are CO for optional, CR for required and NC for none; null or any other
     * option falls back to CO.
     */
    private String commentOptionToString(AccountCommentOption commentOption) {
        if (commentOption == AccountCommentOption.COMMENT_OPTIONAL) {
            return "CO";
        } else if (commentOption == AccountCommentOption.COMMENT_REQUIRED) {
            return "CR";
        } else if (commentOption == AccountCommentOption.NO_COMMENT) {
            return "NC";
        }

        return "CO";
    }

    /**
     * Returns the user's account selection options, balances, permissions, profile fields, held
     * job count and default locale for this device. The info level must be 1 or 2 and is checked
     * after the device id is parsed. An unknown user raises ApplicationException rather than
     * returning an empty map.
     */
    @Override
    public Hashtable<String, Object> getUserDetails(String sessionId, String deviceIdIn, String userName,
                                                    int infoLevel) {
        logAPIUse("getUserDetails", sessionId, deviceIdIn, userName, infoLevel);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        if (infoLevel < 1 || infoLevel > 2) {
            throw new ApplicationException("Unexpected info-level.");
        }

        UserDetails userDetails = extDeviceIntegrationAPI.getUserDetails(deviceId, userName);
        if (userDetails == null) {
            throw new ApplicationException("Unknown user: " + userName);
        }
        boolean canCopy = extDeviceIntegrationAPI.allowCopying(deviceId, userName);
        boolean canColorCopy = extDeviceIntegrationAPI.allowColorCopying(deviceId, userName);
        AccountSelectionOptions accSelOpts = userDetails.getAccountSelectionOptions();

        Hashtable<String, Object> r = new Hashtable<>();
        r.put("canChargePersonal", accSelOpts.isPersonalAccountAllowed());
        r.put("canChargeSharedWithCode", accSelOpts.isSharedAccountWithCodeAllowed());
        r.put("canChargeSharedFromList", accSelOpts.isSharedAccountFromListAllowed());
        r.put("hasAdvancedAccountOptions", accSelOpts.hasAdvancedAccountOptions());
        // An empty string means there is no auto-charged shared account; otherwise the value is
        // that account's id as text.
        r.put("autoChargeToSharedWithId",
                accSelOpts.getAutoChargedSharedAccount() == null
                        ? ""
                        : String.valueOf(accSelOpts.getAutoChargedSharedAccount().getAccountId()));
        // Empty vector when there is no default shared account; otherwise [id, parent name, sub
        // name].
        Vector<String> defaultAcct = new Vector<>();
        if (accSelOpts.getDefaultSharedAccount() != null) {
            SharedAccount acct = accSelOpts.getDefaultSharedAccount();
            defaultAcct.add(String.valueOf(acct.getAccountId()));
            defaultAcct.add(acct.getParentAccountName());
            defaultAcct.add(acct.getSubAccountName());
        }
        r.put("defaultSharedAccount", defaultAcct);
        r.put("balance", userDetails.getBalance());
        r.put("externalBalance", userDetails.getExternalBalance());
        r.put("restricted", userDetails.isRestricted());
        // Both keys carry the same multiplier.
        r.put("copyCostMultiplier", userDetails.getCostMultiplier());
        r.put("costMultiplier", userDetails.getCostMultiplier());
        r.put("fullName", userDetails.getFullName());
        r.put("emailAddress", userDetails.getEmailAddress());
        // homeDirectory is left out entirely when it is null, since a Hashtable cannot hold null
        // values.
        if (userDetails.getHomeDirectory() != null) {
            r.put("homeDirectory", userDetails.getHomeDirectory());
        }
        boolean hasScanActions = userDetails.hasScanActions();
        r.put("hasScanActions", hasScanActions);
        r.put("canCopy", canCopy);
        r.put("canColorCopy", canColorCopy);
        // The held job count comes from the release service's summary for this device and user.
        r.put("heldPrintJobCount",
                extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, userName).getJobCount());

        // Level 2 adds the cached credentials, each encrypted with the V1 key built from the
        // session id and the parsed device id in decimal form. Nothing is added when the user has
        // no cached credentials.
        if (infoLevel == 2) {
            // cached credentials encryption
            String[] credentials = extDeviceIntegrationAPI.getCachedUserCredentials(deviceId, userName);
            if (credentials != null) {
                byte[] key = ExtDeviceEncryptionV1.generateKey(sessionId, String.valueOf(deviceId));
                r.put("cachedUsername",
                        ExtDeviceEncryptionV1.encrypt(key, credentials[0]));
                r.put("cachedPassword",
                        ExtDeviceEncryptionV1.encrypt(key, credentials[1]));
            }
        }

        // An empty string is sent when the user has no default locale.
        Locale defaultLocale = extDeviceIntegrationAPI.getUserDefaultLocale(userName);
        r.put("defaultLocale", defaultLocale != null ? defaultLocale.toString() : "");
        return r;
    }

    /**
     * Generic factory that lets the scan helpers infer the key and value types.
     */
    private static <K, V> Hashtable<K, V> newHashTable() {
        return new Hashtable<>();
    }

    /**
     * Pages through the shared accounts the user may charge, optionally parent accounts only,
     * passing offset and limit through as given. Rows use the info-level layout of
     * convertToVector, and a blank device id falls back to the session's device.
     */
    @Override
    public Vector<Vector<Object>> getUserSharedAccounts(String sessionId, @Nullable String deviceIdIn, String userName,
                                                        boolean returnParentsOnly, int infoLevel, int offset, int limit) {
        logAPIUse("getUserSharedAccounts", sessionId, deviceIdIn, userName, returnParentsOnly,
                infoLevel, offset, limit);
        verifySession(sessionId);
        verifySharedAccountInfoLevel(infoLevel);
        Long deviceId = findOrParseDeviceId(sessionId, deviceIdIn);
        List<SharedAccount> accts = extDeviceIntegrationAPI.getUserSharedAccounts(deviceId,
                userName, returnParentsOnly, offset, limit);
        return convertToAccountListVector(accts, infoLevel);
    }

    /**
     * Session-only variant; the device is taken from the session.
     */
    @Override
    public Vector<Vector<Object>> getUserSharedAccounts(String sessionId, String userName,
                                                        boolean returnParentsOnly, int infoLevel, int offset, int limit) {
        return getUserSharedAccounts(sessionId, null, userName, returnParentsOnly, infoLevel, offset, limit);
    }

    /**
     * Same paging for the sub-accounts of one parent account, whose id is passed through as text.
     */
    @Override
    public Vector<Vector<Object>> getUserSharedAccountsForParent(String sessionId, @Nullable String deviceIdIn,
                                                                 String userName, String parentAccountId, int infoLevel, int offset, int limit) {
        logAPIUse("getUserSharedAccountsForParent", sessionId, deviceIdIn, userName, parentAccountId,
                infoLevel, offset, limit);
        verifySession(sessionId);
        verifySharedAccountInfoLevel(infoLevel);
        Long deviceId = findOrParseDeviceId(sessionId, deviceIdIn);
        List<SharedAccount> accts = extDeviceIntegrationAPI.getUserSharedAccountsForParent(deviceId,
                userName, parentAccountId, offset, limit);
        return convertToAccountListVector(accts, infoLevel);
    }

    /**
     * Session-only variant; the device is taken from the session.
     */
    @Override
    public Vector<Vector<Object>> getUserSharedAccountsForParent(String sessionId, String userName,
                                                                 String parentAccountId, int infoLevel, int offset, int limit) {
        return getUserSharedAccountsForParent(sessionId, null, userName, parentAccountId, infoLevel, offset, limit);
    }

    /**
     * Searches the user's shared accounts by name, with startsWith and the parents-only flag
     * passed to the search, and uses the same paging and row layout.
     */
    @Override
    public Vector<Vector<Object>> searchUserSharedAccountsByName(String sessionId, @Nullable String deviceIdIn,
                                                                 String userName, boolean searchAndReturnParentsOnly, String searchText, boolean startsWith,
                                                                 int infoLevel, int offset, int limit) {
        logAPIUse("searchUserSharedAccountsByName", sessionId, deviceIdIn, userName, searchAndReturnParentsOnly,
                searchText, startsWith, infoLevel, offset, limit);
        verifySession(sessionId);
        verifySharedAccountInfoLevel(infoLevel);
        Long deviceId = findOrParseDeviceId(sessionId, deviceIdIn);
        List<SharedAccount> accts = extDeviceIntegrationAPI.searchUserSharedAccountsByName(deviceId,
                userName, searchAndReturnParentsOnly, searchText, startsWith, offset, limit);
        return convertToAccountListVector(accts, infoLevel);
    }

    /**
     * Session-only variant; the device is taken from the session.
     */
    @Override
    public Vector<Vector<Object>> searchUserSharedAccountsByName(String sessionId, String userName,
                                                                 boolean searchAndReturnParentsOnly, String searchText, boolean startsWith,
                                                                 int infoLevel, int offset, int limit) {
        return searchUserSharedAccountsByName(sessionId, null, userName, searchAndReturnParentsOnly, searchText,
                startsWith, infoLevel, offset, limit);
    }

    /**
     * Converts each account in order with the requested info level.
     */
    private Vector<Vector<Object>> convertToAccountListVector(List<SharedAccount> accounts, int infoLevel) {
        return accounts.stream()
                .map((SharedAccount acct) -> convertToVector(acct, infoLevel))
                .collect(Collectors.toCollection(Vector::new));
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so the identity number and
     * new PIN are taken as plain text.
     */
    @Override
    @Deprecated
    public Hashtable<String, String> resetUserIDPin(String sessionId, String deviceId, String idNumber, String newPin) {
        return this.resetUserIDPin(sessionId, deviceId, idNumber, newPin, 0);
    }

    /**
     * Sets a new PIN for the user with the given identity number. Both values are decrypted first.
     * Here the device id text only builds the decryption key and is never parsed.
     */
    @Override
    public Hashtable<String, String> resetUserIDPin(String sessionId, String deviceId, String idNumber, String newPin,
                                                    int encryptionMode) {
        logAPIUse("resetUserIDPin", sessionId, deviceId, MASKED_ARG, MASKED_ARG, encryptionMode);
        verifySession(sessionId);
        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceId, encryptionMode);
        idNumber = authDecryptHelper.decrypt(idNumber);
        newPin = authDecryptHelper.decrypt(newPin);

        SetPINResponse pinResp = extDeviceIntegrationAPI.resetUserIDPin(idNumber, newPin);
        return toResultMap(pinResp);
    }

    /**
     * Converts a PIN reset result into status and statusMessage strings: SUCCESS with an empty
     * message, or the service's error code and message.
     */
    private static Hashtable<String, String> toResultMap(final SetPINResponse pinResp) {
        Hashtable<String, String> result = new Hashtable<>();
        if (pinResp.isSuccess()) {
            result.put("status", "SUCCESS");
            result.put("statusMessage", "");
        } else {
            result.put("status", pinResp.getErrorCode());
            result.put("statusMessage", pinResp.getErrorMessage());
        }
        return result;
    }

    /**
     * Form without a device id. '-1' is supplied only for key generation, and in mode 0 the key is
     * not applied.
     */
    @Override
    @Deprecated
    public Hashtable<String, String> resetUserIDPin(String sessionId, String idNumber, String newPin) {
        return this.resetUserIDPin(sessionId, "-1", idNumber, newPin, 0);
    }

    /**
     * Signature without an encryption mode; it delegates with mode 0, so the card number and new
     * PIN are taken as plain text.
     */
    @Override
    @Deprecated
    public Hashtable<String, String> resetUserCardPin(String sessionId, String deviceIdIn, String cardNo, String newPin) {
        return resetUserCardPin(sessionId, deviceIdIn, cardNo, newPin, 0);
    }

    /**
     * Card counterpart of the PIN reset. Unlike the identity-number reset, the device id is parsed
     * and passed to the service, so it must be numeric.
     */
    @Override
    public Hashtable<String, String> resetUserCardPin(String sessionId, String deviceIdIn, String cardNo,
                                                      String newPin, int encryptionMode) {
        logAPIUse("resetUserCardPin", sessionId, deviceIdIn, MASKED_ARG, MASKED_ARG, encryptionMode);
        verifySession(sessionId);

        long deviceId = parseDeviceId(deviceIdIn);

        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceIdIn, encryptionMode);
        cardNo = authDecryptHelper.decrypt(cardNo);
        newPin = authDecryptHelper.decrypt(newPin);

        SetPINResponse pinResp = extDeviceIntegrationAPI.resetUserCardPin(deviceId, cardNo, newPin);
        return toResultMap(pinResp);
    }

    /**
     * Form without a device id: '-1' parses to device id -1, and mode 0 keeps the values in plain
     * text.
     */
    @Override
    public Hashtable<String, String> resetUserCardPin(String sessionId, String cardNo, String newPin) {
        return resetUserCardPin(sessionId, "-1", cardNo, newPin, 0);
    }

    /**
     * Stores one device config value under the lowercased name. When remote configuration of
     * device scripting is disallowed, a name starting with 'script.' is refused with a warning and
     * a false result instead of an exception. The name is lowercased before this check, so the
     * prefix matches in any case.
     */
    @Override
    public boolean setDeviceConfig(String sessionId, String deviceIdIn, String configName, String value) {
        logAPIUse("setDeviceConfig", sessionId, deviceIdIn, configName, value);
        configName = configName.toLowerCase();
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        if (BootConfig.getInstance().getAllowDeviceScriptingRemoteConfiguration() == false
                && configName.startsWith(DEVICE_SCRIPTING_KEY_PREFIX)) {
            logger.warn("Device script attributes '{}' attempted to be set.  Config not set.", configName);
            return false;
        }
        extDeviceIntegrationAPI.setDeviceConfig(deviceId, configName, value);
        return true;
    }

    /**
     * Older status update. Remote logging is always reported as off, and the return value is the
     * device's 'system.config-last-updated' config value.
     */
    @Override
    @Deprecated
    @Transactional(propagation = Propagation.SUPPORTS)
    public String updateDeviceStatus(String sessionId, String deviceIdIn, boolean inUse, boolean inError,
                                     String statusDescription) {
        logAPIUse("updateDeviceStatus", sessionId, deviceIdIn, inUse, inError, statusDescription);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        extDeviceStateManager.updateDeviceStatus(deviceId, inUse, inError, false, statusDescription);
        return extDeviceIntegrationAPI.getDeviceConfig(deviceId, "system.config-last-updated");
    }

    /**
     * Updates the device status from a map using the in-use, in-error and remote-logging keys,
     * each false when absent; a present value that is not a Boolean fails with ClassCastException.
     * The description is passed as null when it is missing. The return value is the device's
     * config last-updated value, obtained from a dedicated service call.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public String updateDeviceStatus(String sessionId, String deviceIdIn,
                                     Hashtable<String, Object> status) {
        logAPIUse("updateDeviceStatus", sessionId, deviceIdIn, status);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        boolean inUse = status.containsKey(DEVICE_STATUS_IN_USE) ? (boolean) status.get(DEVICE_STATUS_IN_USE) : false;
        boolean inError = status.containsKey(DEVICE_STATUS_IN_ERROR) ? (boolean) status.get(DEVICE_STATUS_IN_ERROR)
                : false;
        boolean isRemoteLogging = status.containsKey(DEVICE_STATUS_REMOTE_LOGGING)
                ? (boolean) status.get(DEVICE_STATUS_REMOTE_LOGGING)
                : false;
        extDeviceStateManager.updateDeviceStatus(deviceId, inUse, inError, isRemoteLogging,
                (String) status.get(DEVICE_STATUS_DESCRIPTION));
        return extDeviceIntegrationAPI.getDeviceConfigLastUpdated(deviceId);
    }

    /**
     * Positional form of the held-job listing. The user name is replaced by the validated one,
     * which under strict checks must be the user last authenticated at this device, and the rows
     * use the layouts of convertRSJobsToVector.
     */
    @Override
    @Deprecated
    public Vector<Vector<Object>> getUserReleaseStationJobs(String sessionId, String deviceIdIn,
                                                            String userName, int infoLevel, int offset, int limit) {
        logAPIUse("getUserReleaseStationJobs", sessionId, deviceIdIn, userName, infoLevel, offset, limit);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        userName = getValidatedReleaseUser(deviceId, userName);

        List<HeldPrintJob> jobs = extDeviceIntegrationAPI.getHeldPrintJobs(deviceId, userName, offset, limit);
        return convertRSJobsToVector(jobs, infoLevel);
    }

    /**
     * Keeps the login cache in step with each authentication. A success stores the returned user
     * name for the device, and any other outcome removes the entry, so a failed attempt leaves no
     * earlier user's name in place.
     */
    private void recordLoginResult(boolean success, long deviceId, String loggedInUsername) {
        if (success) {
            lastLoginUserNameByDeviceId.put(deviceId, loggedInUsername);
        } else {
            lastLoginUserNameByDeviceId.invalidate(deviceId);
        }
    }

    /**
     * Validates and returns {@code username}.
     * @param requestedUsername alleged username
     * @return {@code username} if it valid. If {@code ext-device.rpc.strict-user-checks} is enabled,
     * then the username must match the logged in username.
     */
    private String getValidatedReleaseUser(long deviceId, String requestedUsername) {
        // A null user name is refused before any other check.
        Preconditions.checkNotNull(requestedUsername);

        // With strict checks off, any requested name is accepted unchanged.
        if (!configManager.getBoolean("ext-device.rpc.strict-user-checks")) {
            return requestedUsername;
        }

        String lastLoggedInUsername;
        // First, check the device authentication options only if auto-login / allow auto-auto login are enabled
        AuthenticationOptions authOptions = extDeviceIntegrationAPI.getAuthenticationOptions(deviceId);
        if ((authOptions.isEnableAutoLogin() || authOptions.isAllowAutoLogin())
                && requestedUsername.equals(authOptions.getAutoLoginUserName()))
        {
            // auto-login applies, so check against the auto-login username
            logger.debug("validateReleaseUser: no previous login. Checking against auto-login username: {}",
                    authOptions.getAutoLoginUserName());
            lastLoggedInUsername = authOptions.getAutoLoginUserName();
        } else {
            // check the cached / previous login
            lastLoggedInUsername = lastLoginUserNameByDeviceId.getIfPresent(deviceId);
        }
        // A missing cache entry gives null, which never equals the requested name, so an expired
        // or absent login is refused.
        if (requestedUsername.equals(lastLoggedInUsername)) {
            return requestedUsername;
        }
        logger.warn("validateReleaseUser: Device {} requested release action for user '{}' which differed from "
                + "the lasted logged in user '{}'. Job release action denied. IP: {}",
                deviceId, requestedUsername, lastLoggedInUsername, ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));

        throw new ApplicationException("Request denied. Attempted to perform release action for a user ("
                + requestedUsername + ") not authenticated at this device.");
    }

    /**
     * Level 1 gives nine values per job: event id, document name, total pages, formatted cost,
     * client machine, printing user, printer name, raw cost and time. Level 3 appends a tenth
     * value that says whether the job has account information, and level 2 gives only the id and
     * name. Any other level fails with ApplicationException once a job is processed, so an empty
     * job list returns an empty result for any level.
     */
    private Vector<Vector<Object>> convertRSJobsToVector(List<HeldPrintJob> jobs, int infoLevel) {
        Vector<Vector<Object>> r = new Vector<>(jobs.size());
        for (HeldPrintJob job : jobs) {
            Vector<Object> j;
            if (infoLevel == 1 || infoLevel == 3) {
                j = new Vector<>(9);
                j.add(job.getJobEventId());
                j.add(job.getDocumentName());
                j.add(job.getTotalPages());
                j.add(job.getFormattedJobCost());
                j.add(job.getClientMachine());
                j.add(job.getPrintedByUser());
                j.add(job.getPrinterName());
                j.add(job.getJobCost());
                j.add(job.getTime());
                if (infoLevel == 3) {
                    j.add(Boolean.valueOf(job.getAccountInfo().isPresent()));
                }
            } else if (infoLevel == 2) {
                j = new Vector<>(2);
                j.add(job.getJobEventId());
                j.add(job.getDocumentName());
            } else {
                throw new ApplicationException("Unsupported release station job info level: " + infoLevel);
            }
            r.add(j);
        }
        return r;
    }

    /**
     * Builds named-field job maps. For level 1 it first collects the distinct shared account ids
     * of the jobs, where null marks jobs without a shared account, then fetches each account and
     * its credit and balance once rather than once per job. The personal balance is fetched only
     * when at least one job has no shared account. Accounts that the lookup cannot find are
     * dropped from the map and later reported as Unknown.
     */
    private Vector<Map<String, Object>> convertRSJobsToVectorOfMaps(long deviceId, String username, int infoLevel, List<HeldPrintJob> jobs) {
        Map<Long, SharedAccount> accountsById;
        Map<Long, AvailableCreditAndBalance> balancesById;
        AvailableCreditAndBalance personalAccountBalance;
        if (infoLevel == 1) {
            Set<Long> accountIds = jobs.stream().map(heldPrintJob ->
                    heldPrintJob.getSharedAccountInfo().map(SharedAccountInfo::getAccountId).orElse(null))
                    .collect(Collectors.toSet());
            accountsById = accountIds.stream()
                    .filter(Objects::nonNull)
                    .map(extDeviceIntegrationAPI::getSharedAccountById)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(SharedAccount::getAccountId, (account) -> account));
            // Balances are fetched only for accounts that were found, keyed by account id.
            balancesById = accountsById.keySet().stream()
                    .collect(Collectors.toMap(id -> id, id -> extDeviceIntegrationAPI.getAvailableCreditAndBalance(deviceId, username, id)));
            if (accountIds.contains(null)) {
                personalAccountBalance = extDeviceIntegrationAPI.getAvailableCreditAndBalance(deviceId, username, null);
            } else {
                personalAccountBalance = null;
            }
        } else {
            accountsById = null;
            balancesById = null;
            personalAccountBalance = null;
        }

        Vector<Map<String, Object>> result = new Vector<>(jobs.size());
        // The level is checked per job, so an unsupported level on an empty list returns an empty
        // result without error.
        for (HeldPrintJob job : jobs) {
            Map<String, Object> map;
            if (infoLevel == 1) {
                map = new Hashtable<>(10);
                map.put("printJobId", job.getJobEventId());
                map.put("documentName", job.getDocumentName());
                map.put("numPages", job.getTotalPages());
                map.put("formattedCost", job.getFormattedJobCost());
                map.put("clientMachine", job.getClientMachine());
                map.put("printedByUser", job.getPrintedByUser());
                map.put("printerName", job.getPrinterName());
                map.put("cost", job.getJobCost());
                map.put("time", job.getTime());
                map.put("accountDetails",
                        getRSJobAccountDetails(
                                job.getSharedAccountInfo().map(SharedAccountInfo::getAccountId).orElse(null),
                                accountsById,
                                balancesById,
                                personalAccountBalance
                        ));
            } else if (infoLevel == 2) {
                map = new Hashtable<>(2);
                map.put("printJobId", job.getJobEventId());
                map.put("documentName", job.getDocumentName());
            } else {
                throw new ApplicationException("Unsupported release station job info level: " + infoLevel);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Describes the account a job will be charged to. A job without a shared account gets an empty
     * id and names together with the personal balance. A shared account missing from the lookup
     * map is named Unknown, with an empty sub name. availableCredit and balance are added only
     * when a balance is known, because a Hashtable cannot hold a null value.
     */
    private static Hashtable<String, Object> getRSJobAccountDetails(
            @Nullable Long sharedAccountId,
            Map<Long, SharedAccount> accountsById,
            Map<Long, AvailableCreditAndBalance> balancesById,
            @Nullable AvailableCreditAndBalance personalAccountBalance) {
        String id;
        String parentName;
        String subName;
        AvailableCreditAndBalance balance;
        if (sharedAccountId == null) {
            id = "";
            parentName = "";
            subName = "";
            balance = personalAccountBalance;
        } else {
            id = String.valueOf(sharedAccountId);
            SharedAccount account = accountsById.get(sharedAccountId);
            parentName = account == null ? "Unknown" : account.getParentAccountName();
            subName = account == null ? "" : account.getSubAccountName();
            balance = balancesById.get(sharedAccountId);
        }
        Hashtable<String, Object> details = new Hashtable<>();
        details.put("id", id);
        details.put("parentName", parentName);
        details.put("subName", subName);
        if (balance != null) {
            details.put("availableCredit", balance.getAvailableCredit());
            details.put("balance", balance.getBalance());
        }
        return details;
    }

    /**
     * Releases one held job for the validated user and returns the status data built from the
     * release response.
     */
    @Override
    public Hashtable<String, Object> releaseReleaseStationJob(String sessionId, String deviceIdIn, String userName,
                                                              String printJobId) {
        logAPIUse("releaseReleaseStationJob", sessionId, deviceIdIn, userName, printJobId);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        userName = getValidatedReleaseUser(deviceId, userName);

        final JobReleaseResponse response = extDeviceReleaseAPI.releaseHeldPrintJob(deviceId, userName, printJobId);

        return createReleaseStatusData(response);
    }

    /**
     * Same as the single release, for a list of job ids.
     */
    @Override
    public Hashtable<String, Object> releaseReleaseStationJobs(String sessionId, String deviceIdIn, String userName,
                                                               Vector<String> printJobIds) {
        logAPIUse("releaseReleaseStationJobs", sessionId, deviceIdIn, userName, printJobIds);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        userName = getValidatedReleaseUser(deviceId, userName);

        final JobReleaseResponse response = extDeviceReleaseAPI.releaseHeldPrintJobs(deviceId, userName, printJobIds);

        return createReleaseStatusData(response);
    }

    /**
     * Creates an XML-RPC response data for release jobs XML-RPC API
     */
    private static Hashtable<String, Object> createReleaseStatusData(final JobReleaseResponse response) {
        return new Hashtable<>(PrintReleaseStatusDataCreator.create(response));
    }

    /**
     * Releases every held job of the validated user at this device.
     */
    @Override
    public Hashtable<String, Object> releaseAllReleaseStationJobs(String sessionId, String deviceIdIn,
                                                                  String userName) {
        logAPIUse("releaseAllReleaseStationJobs", sessionId, deviceIdIn, userName);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        userName = getValidatedReleaseUser(deviceId, userName);

        final JobReleaseResponse response = extDeviceReleaseAPI.releaseAllHeldPrintJobs(deviceId, userName);

        return createReleaseStatusData(response);
    }

    /**
     * Map-based held job listing. The validation result is discarded: the call serves only to
     * throw when strict checks reject the user, and the requested name is then used as given.
     */
    @Override
    public Vector<Map<String, Object>> getReleaseStationJobs(String sessionId, String deviceIdIn,
                                                             String username, int infoLevel, int offset, int limit) {
        logAPIUse("getReleaseStationJobs", sessionId, deviceIdIn, username, infoLevel, offset, limit);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        getValidatedReleaseUser(deviceId, username);

        List<HeldPrintJob> jobs = extDeviceReleaseAPI.getHeldPrintJobs(deviceId, username, offset, limit);
        return convertRSJobsToVectorOfMaps(deviceId, username, infoLevel, jobs);
    }

    /**
     * Changes the charge account, comment and invoiced flag of the given held jobs, using the
     * attribute keys shared-account-id, comment and invoiced. A blank account id leaves the id
     * null, and a non-numeric one is refused with IllegalArgumentException. The invoiced text
     * follows parseInvoicedArg, so a missing key gives null.
     */
    @Override
    public boolean updateReleaseStationJobs(final String sessionId, final String deviceIdIn, final String username,
                                            final Vector<String> printJobIds, final Hashtable<String, String> attributes) {
        logAPIUse("updateReleaseStationJobs", sessionId, deviceIdIn, username, printJobIds, attributes);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        getValidatedReleaseUser(deviceId, username);
        Long sharedAccountId = null;
        String sharedAccountIdIn = attributes.get("shared-account-id");
        if (StringUtils.isNotBlank(sharedAccountIdIn)) {
            try {
                sharedAccountId = Long.parseLong(sharedAccountIdIn);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid shared-account-id " + sharedAccountIdIn);
            }
        }

        String comment = attributes.get("comment");
        Boolean invoiced = parseInvoicedArg(attributes.get("invoiced"));

        PrintSettingUpdates settings = PrintSettingUpdates.builder()
                .chargeAccount(sharedAccountId, comment, invoiced)
                .build();

        extDeviceReleaseAPI.updateHeldPrintJobs(deviceId, username, printJobIds, settings);
        return true;
    }

    /**
     * Pay-and-release. It converts the inserted denominations, then asks the integration service
     * to release the event for the user at the given cost, to the requested target queues and with
     * the comment. The service's boolean result is returned directly.
     */
    @Override
    public boolean releaseReleaseStationJobWithPayment(String sessionId, String deviceIdIn, String userName,
                                                       String eventId, double jobCost, Vector<Vector<Object>> denominationsIn,
                                                       Vector<String> requestedTargetQueues, String comment) {
        logAPIUse("releaseReleaseStationJobWithPayment", sessionId, deviceIdIn, userName, eventId,
                jobCost, denominationsIn, requestedTargetQueues, comment);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        List<ExtDeviceIntegrationAPI.DenominationDetails> denominations = convertXMLRPCDenominationDetails(denominationsIn);
        logger.debug("(pay & release) asked to release job '{}' of cost {} with payment of {}, charging to {}",
                eventId, jobCost, denominations, userName);

        return extDeviceIntegrationAPI.releaseHeldPrintEventWithPayment(deviceId, userName, eventId, jobCost,
                denominations, requestedTargetQueues, comment);
    }

    /**
     * Cancels a held job after user validation; the cancel call itself takes only the job id.
     */
    @Override
    public boolean cancelReleaseStationJob(String sessionId, String deviceIdIn, String userName,
                                           String printJobId) {
        logAPIUse("cancelReleaseStationJob", sessionId, deviceIdIn, userName, printJobId);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        getValidatedReleaseUser(deviceId, userName);

        extDeviceReleaseAPI.cancelHeldPrintJob(printJobId);
        return true;
    }

    /**
     * List form of the cancel, with the same validation before it.
     */
    @Override
    public boolean cancelReleaseStationJobs(String sessionId, String deviceIdIn, String userName,
                                            Vector<String> printJobIds) {
        logAPIUse("cancelReleaseStationJobs", sessionId, deviceIdIn, userName, printJobIds);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        getValidatedReleaseUser(deviceId, userName);

        extDeviceReleaseAPI.cancelHeldPrintJobs(printJobIds);
        return true;
    }

    /**
     * Starts a credit top-up for the user and returns the service's status code, message and the
     * user's balance.
     */
    @Override
    public Hashtable<String, Object> beginAddCreditToUser(String sessionId, String deviceIdIn,
                                                          String userName) {
        logAPIUse("beginAddCreditToUser", sessionId, deviceIdIn, userName);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        ExtDeviceIntegrationAPI.AddCreditToUserDetails d = extDeviceIntegrationAPI.beginAddCreditToUser(deviceId, userName);
        Hashtable<String, Object> r = new Hashtable<>();
        r.put("status", d.getStatusCode());
        r.put("statusMessage", d.getStatusMessage());
        r.put("balance", d.getUserBalance());
        return r;
    }

    /**
     * Adds a plain amount of credit with a comment and returns the service's result.
     */
    @Override
    public boolean addCreditToUser(String sessionId, String deviceIdIn, String userName,
                                   double valueAdded, String comment) {
        logAPIUse("addCreditToUser", sessionId, deviceIdIn, userName, valueAdded, comment);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        return extDeviceIntegrationAPI.addCreditToUser(deviceId, userName, valueAdded, comment);
    }

    /**
     * Adds credit described by inserted notes and coins instead of a single amount; malformed rows
     * are handled as described for convertXMLRPCDenominationDetails.
     */
    @Override
    public boolean addCreditToUserWithDenominations(String sessionId, String deviceIdIn,
                                                    String userName, Vector<Vector<Object>> denominationsIn, String comment) {
        logAPIUse("addCreditToUserWithDenominations", sessionId, deviceIdIn, userName, denominationsIn, comment);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        List<ExtDeviceIntegrationAPI.DenominationDetails> denominations = convertXMLRPCDenominationDetails(denominationsIn);

        return extDeviceIntegrationAPI.addCreditToUser(deviceId, userName, denominations, comment);
    }

    /**
     * Applies a credit adjustment with a comment and returns the status code and message from the
     * service.
     */
    @Override
    public Hashtable<String, Object> adjustUserCredit(String sessionId, String deviceIdIn,
                                                      String userName, double adjustment, String comment) {
        logAPIUse("adjustUserCredit", sessionId, deviceIdIn, userName, adjustment, comment);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        ExtDeviceIntegrationAPI.GeneralResponse dr = extDeviceIntegrationAPI.adjustUserCredit(deviceId, userName,
                adjustment, comment);
        Hashtable<String, Object> r = new Hashtable<>();
        r.put("status", dr.getStatusCode());
        r.put("statusMessage", dr.getStatusMessage());
        return r;
    }

    /**
     * Queries a host over SNMP for each OID in order and returns one string per OID at the same
     * index. A value that cannot be fetched, is null or is an SNMP null becomes an empty string,
     * so one bad OID does not fail the rest. Errors opening or closing the connection, and any
     * other exception, are wrapped in ApplicationException.
     */
    @Override
    public Vector<String> querySNMPValues(String sessionId, String hostName, Vector<String> oids) {
        logAPIUse("querySNMPValues", sessionId, hostName, oids);
        verifySession(sessionId);
        try (SNMP4JConnection conn = new SNMP4JConnection(hostName, new SNMPConfiguration(4, 5000L, 0, "public"))) {
            Vector<String> r = new Vector<>(oids.size());
            for (String oid : oids) {
                Variable v = null;
                try {
                    v = conn.fetchSNMPValue(oid);
                } catch (SNMP4JException e) {
                    // ignore
                }
                // missing or SNMPNull values are returned as empty strings
                if (v == null || v instanceof SNMPNull) {
                    r.add("");
                } else {
                    r.add(v.toString());
                }
            }
            return r;
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    /**
     * Dispatches vendor-specific helpers by name, and only one name is recognised. That method
     * expects exactly two arguments, a host address string and a vector of integer codes, and
     * returns the page counts extracted from that host. Any other name raises
     * IllegalArgumentException.
     */
    @Override
    public Vector<Integer> vendorMethod(String sessionId, String deviceId, String methodName, Vector<Object> args) {
        logAPIUse("vendorMethod", sessionId, methodName, args);
        verifySession(sessionId);
        if ("copicode.extractCanonPageCounts".equals(methodName)) {
            if (args.size() != 2) {
                throw new IllegalArgumentException("Expecting 2 arguments");
            }
            String ip = (String) args.get(0);
            @SuppressWarnings("unchecked")
            Vector<Integer> codes = (Vector<Integer>) args.get(1);
            return CopiCodeUtils.extractCanonPageCounts(ip, codes);
        }
        throw new IllegalArgumentException("Invalid method name");
    }

    /**
     * Writes a device message to the application log at a level chosen by the first letter of
     * infoLevel after uppercasing: E for error, W for warning, and anything else for info. So
     * 'warning' logs a warning and 'debug' logs info. A blank level writes nothing but still
     * returns true, and a blank or non-numeric device id is logged as -1.
     */
    @Override
    public boolean writeApplicationLog(String sessionId, String deviceIdStr, String infoLevel, String message) {
        logAPIUse("writeApplicationLog", sessionId, deviceIdStr, infoLevel, message);
        verifySession(sessionId);

        long deviceId = -1;
        if (StringUtils.isNotBlank(deviceIdStr)) {
            try {
                deviceId = Long.parseLong(deviceIdStr);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        infoLevel = LocaleUtils.upperCaseUSLocale(StringUtils.trimToEmpty(infoLevel));
        if (!infoLevel.isEmpty()) {
            char ch = infoLevel.charAt(0);
            if (ch == 'E') {
                extDeviceIntegrationAPI.appLogError(deviceId, message);
            } else if (ch == 'W') {
                extDeviceIntegrationAPI.appLogWarn(deviceId, message);
            } else {
                extDeviceIntegrationAPI.appLogInfo(deviceId, message);
            }
        }
        return true;
    }

    /**
     * Forwards the argument map to the external device plugin with the given id and returns its
     * reply unchanged. A missing or disabled plugin is logged as an error and raised as
     * ApplicationException, so plugin.call is reached only for enabled plugins.
     */
    @Override
    public Hashtable<String, Object> callPlugin(String sessionId, String deviceId, String extDevicePluginId,
                                                Hashtable<String, Object> args) {
        logAPIUse("callPlugin", sessionId, deviceId, extDevicePluginId, args);
        verifySession(sessionId);
        ExtDevicePlugin plugin = getExtDevicePlugin(extDevicePluginId);
        if (plugin == null) {
            String errorMsg = "External device plugin '" + extDevicePluginId + "' not found.";
            logger.error(errorMsg);
            throw new ApplicationException(errorMsg);
        }
        if (!plugin.isPluginEnabled()) {
            String errorMsg = "External device plugin '" + extDevicePluginId + "' not enabled.";
            logger.error(errorMsg);
            throw new ApplicationException(errorMsg);
        }

        logger.debug("Calling external device plugin '{}'...", extDevicePluginId);
        Hashtable<String, Object> result = plugin.call(args);
        logger.debug("Returned from external device plugin '{}': {}", extDevicePluginId, result);
        return result;
    }

    /**
     * Lists the scan actions available to the user at the device. Devices that cannot load icons
     * from URLs receive older action types: cloud and bin actions are reported as folder actions,
     * and fax actions as email actions. Devices that can load them receive the types unchanged,
     * plus an iconURL for each action.
     */
    @Override
    public Hashtable<String, Object> getIntegratedScanActions(String sessionId, String deviceIdIn,
                                                              String userName,
                                                              String sharedAccountIdIn) {
        logAPIUse("getIntegratedScanActions", sessionId, deviceIdIn, userName, sharedAccountIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);

        // Blank text gives null; non-numeric text throws NumberFormatException without wrapping.
        Long sharedAccountId = toLongSharedAccountId(sharedAccountIdIn);

        boolean supportsIconUrls = extDeviceStateManager.isSupportsScanActionIconsFromUrl(deviceId);
        List<BasicScanAction> scanActions = extDeviceIntegrationAPI.getIntegratedScanActions(deviceId, userName,
                sharedAccountId);
        Hashtable<String, Object> result = newHashTable();
        result.put("userId", userName);
        result.put("deviceId", deviceIdIn);
        Vector<Hashtable<String, Object>> actions =
                scanActions.stream()
                        .map((BasicScanAction action) -> supportsIconUrls ? action : mapBasicNewActionTypeToOldType(action))
                        .filter(Objects::nonNull)
                        .map((BasicScanAction action) -> scanActionToHashtable(action, supportsIconUrls))
                        .collect(Collectors.toCollection(Vector::new));
        result.put("scanActions", actions);

        logger.debug("Integrated scan actions: {}, support icon urls: {}", actions, supportsIconUrls);
        return result;
    }

    /**
     * Rewrites only the type, keeping the id, enabled flag and label. It returns null for null
     * input, so the stream filter can drop it.
     */
    @Nullable
    private BasicScanAction mapBasicNewActionTypeToOldType(@Nullable BasicScanAction input) {
        if (Objects.isNull(input)) {
            return null;
        }
        if (ScanActionTypeEnum.isCloudAction(ScanActionTypeEnum.getEnum(input.getType()))
                || ScanActionTypeEnum.isBinAction(ScanActionTypeEnum.getEnum(input.getType()))) {
            logger.debug("Map cloud or bin action to folder action");
            return new BasicScanAction(input.getId(), input.isEnabled(), input.getLabel(),
                    ScanActionTypeEnum.FOLDER.getName());
        } else if (ScanActionTypeEnum.isFaxAction(ScanActionTypeEnum.getEnum(input.getType()))) {
            logger.debug("Map fax action to email action");
            return new BasicScanAction(input.getId(), input.isEnabled(), input.getLabel(),
                    ScanActionTypeEnum.EMAIL_TO.getName());
        }
        return input;
    }

    /**
     * Detailed counterpart of the type mapping, which also carries over the fields, settings,
     * setting options and setting labels.
     */
    @Nullable
    private DetailedScanAction mapDetailedNewActionTypeToOldType(@Nullable DetailedScanAction input) {
        if (Objects.isNull(input)) {
            return null;
        }
        if (ScanActionTypeEnum.isCloudAction(ScanActionTypeEnum.getEnum(input.getType()))
                || ScanActionTypeEnum.isBinAction(ScanActionTypeEnum.getEnum(input.getType()))) {
            return new DetailedScanAction(input.getId(), input.isEnabled(), input.getLabel(),
                    ScanActionTypeEnum.FOLDER.getName(), input.getFields(), input.getSettings(),
                    input.getSettingsOptions(), input.getSettingsLabels());
        } else if (ScanActionTypeEnum.isFaxAction(ScanActionTypeEnum.getEnum(input.getType()))) {
            return new DetailedScanAction(input.getId(), input.isEnabled(), input.getLabel(),
                    ScanActionTypeEnum.EMAIL_TO.getName(), input.getFields(), input.getSettings(),
                    input.getSettingsOptions(), input.getSettingsLabels());
        }
        return input;
    }

    /**
     * Appends the type name to the fixed icon path as is, without encoding.
     */
    private String getScanActionURLFromType(String scanType) {
        return "/rpc/api/rest/device/scan-file/icon/" + scanType;
    }

    /**
     * Converts the common scan action fields, sending the numeric id as text; iconURL is added
     * only when the flag is true.
     */
    private Hashtable<String, Object> scanActionToHashtable(BasicScanAction scanAction, boolean supportsIconUrls) {
        Hashtable<String, Object> result = newHashTable();
        result.put("id", Long.toString(scanAction.getId()));
        result.put("isEnabled", scanAction.isEnabled());
        result.put("label", scanAction.getLabel());
        result.put("type", scanAction.getType());
        if (supportsIconUrls) {
            result.put("iconURL",
                    getScanActionURLFromType(scanAction.getType()));
        }
        logger.debug("Scan action hash table: {}", result);
        return result;
    }

    /**
     * Returns the full details of one scan action, applying the same old-type mapping as the
     * action list for devices without icon URL support. The scanAction entry is omitted when the
     * service finds no action. The details never include an iconURL, because the detailed
     * converter passes false.
     */
    @Override
    public Hashtable<String, Object> getIntegratedScanActionDetails(String sessionId,
                                                                    String deviceIdIn, String userName,
                                                                    String sharedAccountIdIn,
                                                                    String scanActionIdIn) {
        logAPIUse("getIntegratedScanActionDetails", sessionId, deviceIdIn, userName, sharedAccountIdIn,
                scanActionIdIn);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        long scanActionId = parseScanActionId(scanActionIdIn);
        Long sharedAccountId = toLongSharedAccountId(sharedAccountIdIn);

        DetailedScanAction scanAction = extDeviceIntegrationAPI.getIntegratedScanAction(deviceId,
                userName, scanActionId, sharedAccountId);
        boolean supportsIconUrls = extDeviceStateManager.isSupportsScanActionIconsFromUrl(deviceId);
        DetailedScanAction convertedAction = supportsIconUrls ? scanAction : mapDetailedNewActionTypeToOldType(scanAction);

        Hashtable<String, Object> result = newHashTable();
        result.put("userId", userName);
        result.put("deviceId", deviceIdIn);
        result.put("scanActionId", scanActionIdIn);
        if (Objects.nonNull(convertedAction)) {
            result.put("scanAction", scanActionToHashtable(convertedAction));
        }

        return result;
    }

    /**
     * Extends the basic fields with the editable field list, the default scan settings and the
     * phonebook flag. Table option fields also send their column titles, widths and display value,
     * plus a fixed row limit of 50.
     */
    private Hashtable<String, Object> scanActionToHashtable(DetailedScanAction scanAction) {
        Hashtable<String, Object> result = scanActionToHashtable(scanAction, false);

        Vector<Hashtable<String, Object>> fields = new Vector<>();
        for (Field field : scanAction.getAllFields()) {
            Hashtable<String, Object> fieldTable = newHashTable();
            fieldTable.put("id", field.getId());
            fieldTable.put("canEdit", field.isUserEditable());
            fieldTable.put("label", field.getLabel());
            fieldTable.put("value", field.getValue());
            fieldTable.put("required", field.isRequired());
            fieldTable.put("placeholder", field.getPlaceholder());
            fieldTable.put("type", field.getTemplateName());

            if (field instanceof TableOptionField) {
                TableOptionField tableOptionField = (TableOptionField) field;
                fieldTable.put("titles", new Vector<>(tableOptionField.getTitles()));
                fieldTable.put("widths", new Vector<>(tableOptionField.getWidths()));
                fieldTable.put("displayValue", tableOptionField.getDisplayValue());
                fieldTable.put("maxRows", 50);
            }

            fields.add(fieldTable);
        }
        result.put("fields", fields);

        // The settings factory merges the settings, their allowed options and their labels into a
        // single map, which is then copied into a Hashtable.
        Map<String, Object> defaultSettings = ScanSettingsFactory.asMap(scanAction.getSettings(),
                scanAction.getSettingsOptions(), scanAction.getSettingsLabels());
        result.put(SETTINGS,
                new Hashtable<>(defaultSettings)
        );

        result.put(PHONEBOOK_SUPPORTED, scanAction.isPhonebookSupported());

        return result;
    }

    /**
     * Starts a scan job from the user's field values and chosen settings. Field values come from
     * the fields list, and the settings are read against the capabilities recorded when the device
     * registered. The service response is reduced to a status, an optional message and an optional
     * job id.
     */
    @Override
    public Hashtable<String, String> integratedScanJobStarted(String sessionId, String deviceIdIn,
                                                              String userName,
                                                              String sharedAccountIdIn,
                                                              String scanActionIdIn,
                                                              Hashtable<String, Object> userParams) {
        logAPIUse("integratedScanJobStarted", sessionId, deviceIdIn, userName, sharedAccountIdIn, scanActionIdIn,
                userParams);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        long scanActionId = parseScanActionId(scanActionIdIn);

        // Checked first, so a missing settings map fails with a clear message before any field
        // parsing.
        if (Objects.isNull(userParams.get(SETTINGS))) {
            throw new IllegalArgumentException("settings argument must exist");
        }
        Long sharedAccountId = toLongSharedAccountId(sharedAccountIdIn);

        Map<String, String> jobFieldsMap = actionToJobFieldMap(userParams);

        Set<ScanJobField> fields = ScanJobFieldFactory.getFromMap(jobFieldsMap);
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities =
                extDeviceStateManager.getDeviceCapabilities(deviceId);
        @SuppressWarnings("unchecked")
        ScanJobSettings<String> settings =
                ScanSettingsFactory.fromMap((Map<String, Object>) userParams.get(SETTINGS), deviceCapabilities);

        IntegratedScanResponse response = extDeviceIntegrationAPI.integratedScanJobStarted(deviceId,
                userName, scanActionId, fields, settings, sharedAccountId);
        return integratedScanResponseToHashtable(response);
    }

    /**
     * Same rule as parseSharedAccountId: blank text gives null, and anything else must parse as a
     * long.
     */
    @Nullable
    private Long toLongSharedAccountId(@Nullable String sharedAccountIdIn) {
        return StringUtils.isNotBlank(sharedAccountIdIn) ? Long.parseLong(sharedAccountIdIn) : null;
    }

    /**
     * Turns the fields list of maps with id and value into a map from id to text. String values
     * are kept as they are. List values such as table rows are serialised to JSON with Gson, so
     * [['a','b']] becomes [["a","b"]]. Any other or missing value becomes an empty string. A
     * missing fields list fails with NullPointerException, and a repeated id keeps its last value.
     */
    private Map<String, String> actionToJobFieldMap(Map<String, Object> map) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>) map.get("fields");
        Map<String, String> jobFields = Maps.newHashMap();
        Gson gson = new Gson();
        for (Map<String, Object> field : fields) {
            String id = (String) field.get("id");
            Object valueObject = field.get("value");
            String value;
            if (valueObject instanceof String) {
                value = (String) valueObject;
            } else if (valueObject instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Vector<String>> valueVector = (List<Vector<String>>) valueObject;
                value = gson.toJson(valueVector);
            } else {
                value = "";
            }
            jobFields.put(id, value);
        }
        return jobFields;
    }

    /**
     * Replaces the settings of a running scan job. The device id is parsed only to fetch the
     * device's capabilities for reading the settings, and the settings map must be present.
     */
    @Override
    public boolean integratedScanJobUpdated(String sessionId, String deviceId, String scanJobId,
                                            Hashtable<String, Object> params) {
        logAPIUse("integratedScanJobUpdated", sessionId, deviceId, scanJobId, params);
        verifySession(sessionId);
        @SuppressWarnings("unchecked")
        Map<String, Object> settingsMap = (Map<String, Object>) params.get(SETTINGS);
        if (Objects.isNull(settingsMap)) {
            throw new IllegalArgumentException("settings argument must exist");
        }
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities = extDeviceStateManager
            .getDeviceCapabilities(parseDeviceId(deviceId)
        );

        ScanJobSettings<String> jobSettings = ScanSettingsFactory.fromMap(settingsMap, deviceCapabilities);
        extDeviceIntegrationAPI.integratedScanJobUpdated(scanJobId, jobSettings);
        return true;
    }

    /**
     * Reports the end of a scan job. An unrecognised reason is recorded as ERROR with the original
     * text appended, so reason FOO with message 'jam' gives 'jam ( reason unknown: FOO)'.
     */
    @Override
    public boolean integratedScanJobCompleted(String sessionId, String deviceIdIn, String scanJobId,
                                              String reason, String reasonMessage) {
        logAPIUse("integratedScanJobCompleted", sessionId, scanJobId, reason, reasonMessage);
        verifySession(sessionId);
        parseDeviceId(deviceIdIn); // device id is only validated, not used
        CompleteReason completeReason = CompleteReason.getEnum(reason);

        if (completeReason == null) {
            completeReason = CompleteReason.ERROR;
            reasonMessage = reasonMessage + " ( reason unknown: " + reason + ")";
        }

        JobCompleteRequest request = new JobCompleteRequest(completeReason, reasonMessage);

        extDeviceIntegrationAPI.integratedScanJobCompleted(scanJobId, request);
        return true;
    }

    /**
     * Returns the job status text from the service; the device id is only logged.
     */
    @Override
    public String getIntegratedScanJobStatus(String sessionId, String deviceIdIn, String scanJobId) {
        logAPIUse("integratedScanStatus", sessionId, deviceIdIn, scanJobId);
        verifySession(sessionId);
        return extDeviceIntegrationAPI.getIntegratedScanJobStatus(scanJobId);
    }

    /**
     * Passes the parsed locale to the service for this device; text that does not parse to a
     * locale raises ServiceException.
     */
    @Override
    public boolean setUserLocale(String sessionId, String deviceIdIn, String locale) {
        logAPIUse("setUserLocale", sessionId, deviceIdIn, locale);
        verifySession(sessionId);
        long deviceId = parseDeviceId(deviceIdIn);
        Locale translatedLocale = LocaleUtils.getLocaleFromString(locale);
        if (translatedLocale == null) {
            throw new ServiceException("Unknown locale input: " + locale);
        }
        extDeviceIntegrationAPI.setUserLocale(deviceId, translatedLocale);
        return true;
    }

    /**
     * A null contact returns the shared empty vector. Otherwise the contact gives five values:
     * name, company, fax number, group flag and shared flag.
     */
    private Vector<Object> convertToFaxContactVector(@Nullable FaxContact contact) {
        if (contact == null) {
            return EMPTY;
        }
        // the order of values is part of the RPC response format
        Vector<Object> r = new Vector<>();
        r.add(contact.getName());
        r.add(contact.getCompany());
        r.add(contact.getFaxNumber());
        r.add(Boolean.valueOf(contact.isGroup()));
        r.add(Boolean.valueOf(contact.isShared()));
        return r;
    }

    /**
     * Converts each contact in order, keeping the paging already applied.
     */
    private Vector<Vector<Object>> convertToFaxContactListVector(List<FaxContact> contacts) {
        return contacts.stream()
                .map(this::convertToFaxContactVector)
                .collect(Collectors.toCollection(Vector::new));
    }

    /**
     * Session-free form that requires the legacy API configuration flag in place of a session
     * check, then shares the lookup with the session form.
     */
    @Override
    public Vector<Vector<Object>> getFaxPhonebook(String userName,
                                                  String scanActionIdIn, String searchFilter, int offset, int limit) {
        logAPIUse("getFaxPhonebook", userName, scanActionIdIn, searchFilter, offset, limit);
        verifyLegacyApiStatus();
        return getFaxPhonebookInternal(userName, scanActionIdIn, searchFilter, offset, limit);
    }

    /**
     * Session form of the phonebook lookup; the device id is only logged.
     */
    @Override
    public Vector<Vector<Object>> getFaxPhonebook(String sessionId, String deviceIdIn,
                                                  String userName, String scanActionIdIn, String searchFilter,
                                                  int offset, int limit) {
        logAPIUse("getFaxPhonebook", sessionId, deviceIdIn, userName, scanActionIdIn, searchFilter, offset, limit);
        verifySession(sessionId);
        return getFaxPhonebookInternal(userName, scanActionIdIn, searchFilter, offset, limit);
    }

    /**
     * Fetches every matching contact for the user and scan action, then applies the offset and
     * limit in memory before conversion.
     */
    private Vector<Vector<Object>> getFaxPhonebookInternal(String userName,
                                                           String scanActionIdIn,
                                                           String searchFilter, int offset, int limit) {
        long scanActionId = parseScanActionId(scanActionIdIn);

        List<FaxContact> contacts = extDeviceIntegrationAPI.getFaxPhonebook(userName,
                scanActionId, searchFilter);
        return convertToFaxContactListVector(ListUtils.applyOffsetAndLimit(contacts, offset, limit));
    }

    /**
     * Returns rows of a table option field of a scan action, filtered by the search text. Each row
     * carries its display value and its column values as a vector, and the device id is only
     * logged.
     */
    @Override
    public Vector<Hashtable<String, Object>> getScanActionTableOptionRows(String sessionId,
                                                                          String deviceIdIn,
                                                                          String scanActionIdIn,
                                                                          String fieldId, String searchFilter) {
        logAPIUse("getScanActionTableOptionRows", sessionId, deviceIdIn, scanActionIdIn, fieldId, searchFilter);
        verifySession(sessionId);
        long scanActionId = parseScanActionId(scanActionIdIn);

        List<TableOptionRow> rows = extDeviceIntegrationAPI.getScanActionTableOptionRows(
                scanActionId, fieldId, searchFilter);
        return convertToTableOptionRowListVector(rows);
    }

    private Vector<Hashtable<String, Object>> convertToTableOptionRowListVector(List<TableOptionRow> rows) {
        return rows.stream().map(tableOptionRow -> {
            Hashtable<String, Object> row = new Hashtable<>();
            row.put("displayValue", tableOptionRow.getDisplayValue());
            row.put("columns", new Vector<>(tableOptionRow.getColumns()));
            return row;
        }).collect(Collectors.toCollection(Vector::new));
    }

    /**
     * Rename entry point gated by the legacy API flag rather than by a session.
     */
    @Override
    @Deprecated
    public boolean renamePrinter(String deviceIdIn, String serverName, String printerName,
                                 boolean overwriteExisting) {
        logAPIUse("renamePrinter", deviceIdIn, serverName, printerName, overwriteExisting);
        verifyLegacyApiStatus();
        return renamePrinterInternal(deviceIdIn, serverName, printerName, overwriteExisting);
    }

    /**
     * Renames a device by passing the literal server name 'device', which renamePrinterInternal
     * treats as a device lookup.
     */
    @Override
    @Deprecated
    public boolean renameDevice(String deviceIdIn, String deviceName, boolean overwriteExisting) {
        logAPIUse("renameDevice", deviceIdIn, deviceName, overwriteExisting);
        verifyLegacyApiStatus();
        return renamePrinterInternal(deviceIdIn, "device", deviceName, overwriteExisting);
    }

    /**
     * Renames the printer with the given id and resolves a clash with another printer of the same
     * name. The new name is trimmed. A clashing printer with direct print queues is never
     * replaced; otherwise it is deleted only when overwriteExisting is true. A match on the
     * printer's own id is not a clash.
     */
    private boolean renamePrinterInternal(String deviceIdIn, String serverName, String printerName,
                                          boolean overwriteExisting) {
        long deviceId = parseDeviceId(deviceIdIn);
        Printer printer = printerManager.getPrinterById(deviceId);
        if (printer == null) {
            throw new ServiceException("Unknown device Id: " + deviceId);
        }
        printerName = StringUtils.trimToEmpty(printerName);
        Printer existingPrinter;
        // The 'device' check uses the untrimmed server name, while any other server name is
        // trimmed before the lookup.
        if (serverName.equals("device")) {
            existingPrinter = printerManager.findDevice(printerName);
        } else {
            serverName = StringUtils.trimToEmpty(serverName);
            existingPrinter = printerManager.findPrinter(serverName, printerName);
        }

        if (existingPrinter != null && existingPrinter.getId() != printer.getId()) {
            if (existingPrinter.hasDirectPrintQueues()) {
                throw new ServiceException(
                        String.format("A printer already exists with the name '%s\\\\%s'. "
                                + "You may either delete that printer or choose another name.",
                                serverName, printerName));
            } else if (!overwriteExisting) {
                throw new ServiceException("A printer with the selected name already exists: " + printerName);
            } else {
                printerManager.deletePrinter(existingPrinter);
            }
        }

        String oldDisplayName = printer.getDisplayName();
        printerManager.renamePrinter(printer, serverName, printerName);
        logger.debug("The printer '{}' was successfully renamed to '{}'", oldDisplayName, printer.getDisplayName());
        return true;
    }

    /**
     * The status is always sent. The message is left out when it is null or empty, and the job id
     * when it is null, since a Hashtable cannot hold null values.
     */
    private Hashtable<String, String> integratedScanResponseToHashtable(IntegratedScanResponse response) {
        Hashtable<String, String> r = new Hashtable<>();
        r.put("status", response.getStatus().name());
        if (!StringUtils.isEmpty(response.getStatusMessage())) {
            r.put("statusMessage", response.getStatusMessage());
        }
        if (response.getScanJobId() != null) {
            r.put("scanJobId", response.getScanJobId());
        }
        return r;
    }

    /**
     * Finds the first registered plugin whose id equals the trimmed request and returns null when
     * none matches; a null id is trimmed to empty.
     */
    @Nullable
    private ExtDevicePlugin getExtDevicePlugin(String extDevicePluginId) {
        extDevicePluginId = StringUtils.trimToEmpty(extDevicePluginId);
        ExtDevicePlugin plugin = null;
        List<ExtDevicePlugin> plugins = PluginManager.getInstance().getPlugins(ExtDevicePlugin.class);
        for (ExtDevicePlugin p : plugins) {
            if (extDevicePluginId.equals(p.getId())) {
                plugin = p;
                break;
            }
        }
        return plugin;
    }

    /**
     * Null, blank, non-numeric or out-of-range text raises NumberFormatException inside, which is
     * reported as a ServiceException naming the input.
     */
    private long parseDeviceId(String deviceIdIn) {
        try {
            return Long.parseLong(deviceIdIn);
        } catch (NumberFormatException nfe) {
            throw new ServiceException("Invalid device id: " + deviceIdIn);
        }
    }

    /**
     * Resolves the device id for account lookups. Null, empty or whitespace-only text uses the
     * session's device; otherwise the text must parse. The result is null when the session is
     * bound to no device or to several.
     */
    private Long findOrParseDeviceId(String sessionId, String deviceIdIn) {
        Long deviceId;
        if (StringUtils.trimToNull(deviceIdIn) == null) {
            // device id not supplied - use the one bound to the session
            deviceId = getDeviceIdFromSession(sessionId);
        } else {
            deviceId = parseDeviceId(deviceIdIn);
        }
        return deviceId;
    }

    /**
     * Same parsing rule as parseDeviceId, applied to scan action ids.
     */
    private long parseScanActionId(String scanActionIdIn) {
        try {
            return Long.parseLong(scanActionIdIn);
        } catch (NumberFormatException nfe) {
            throw new ServiceException("Invalid scan action id: " + scanActionIdIn);
        }
    }

    /**
     * Hands the session id to the session service for validation, then logs the caller's remote
     * address.
     */
    private void verifySession(String sessionId) {
        embeddedSessionService.validate(sessionId);
        logger.debug("Validated device session from: {}", ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
    }

    /**
     * Parses rows of [type, value, count], where type is 'note' or 'coin' in any case and with
     * surrounding spaces allowed. Rows with fewer than three elements are skipped silently, and
     * any other type text leaves the type null. A value that is not a Double, or a count that is
     * not an Integer, fails with ClassCastException. For example, ['Coin', 0.5, 3] becomes a coin
     * of 0.5 counted three times.
     */
    private List<ExtDeviceIntegrationAPI.DenominationDetails> convertXMLRPCDenominationDetails(Vector<Vector<Object>> denominations) {
        List<ExtDeviceIntegrationAPI.DenominationDetails> d = new ArrayList<>(denominations.size());
        for (Vector<Object> v : denominations) {
            if (v.size() < 3) {
                continue;
            }

            String typeStr = StringUtils.trimToEmpty((String) v.getFirst()).toLowerCase();
            ExtDeviceIntegrationAPI.DenominationDetails.DenominationType type = null;

            if (typeStr.equals("note")) {
                type = ExtDeviceIntegrationAPI.DenominationDetails.DenominationType.Note;
            } else if (typeStr.equals("coin")) {
                type = ExtDeviceIntegrationAPI.DenominationDetails.DenominationType.Coin;
            }

            double value = (Double) v.get(1);
            int count = (Integer) v.get(2);
            d.add(new ExtDeviceIntegrationAPI.DenominationDetails(type, value, count));
        }
        return d;
    }

    /**
     * Logs an RPC call with its arguments. Callers pass {@code MASKED_ARG} in place of PINs, card numbers
     * and other credentials.
     */
    private void logAPIUse(String method, Object... args) {
        // Arguments are joined with a comma and a space, null arguments appear as empty text, and
        // the remote address comes from the thread-bound request details.
        logger.debug("Device RPC: {}({}) - IP: {}", method, StringUtils.join(args, ", "),
                ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
    }

    /**
     * Returns the session's device id only when exactly one device is bound; no device or several
     * devices give null after a debug message.
     */
    @Nullable
    private Long getDeviceIdFromSession(String sessionId) {
        Set<Long> deviceIds = embeddedSessionService.getDeviceIds(sessionId);
        if (deviceIds.size() == 1) {
            return deviceIds.iterator().next();
        }
        logger.debug("Unable to find a unique deviceId. Found: {} - IP: {}", deviceIds.size(),
                ThreadDetails.getValue("RPC_REMOTE_ADDRESS"));
        return null;
    }

    /**
     * Guards the session-free methods: when the flag is off, it logs an error and raises
     * ServiceException before any argument is parsed.
     */
    private void verifyLegacyApiStatus() {
        if (!legacyApiEnabled()) {
            logger.error("Legacy API methods are disabled. Contact Northwind Support and quote error CDSS-3325");
            throw new ServiceException("For admins: contact Northwind Support for assistance and quote CDSS-3325.");
        }
    }

    /**
     * Reads the legacy API flag, which is off unless it is configured.
     */
    private boolean legacyApiEnabled() {
        return configManager.getBoolean("ext-device.allow-legacy-api-calls", false);
    }

    /**
     * Decrypts values according to the encryption mode: 0 returns values unchanged, 1 decrypts them with
     * {@link ExtDeviceEncryptionV1}.
     */
    private static class AuthDecryptHelper {
        /**
         * Key derived from the session id and from the device id text exactly as the caller sent
         * it, so the device must use the same text when encrypting.
         */
        private final byte[] key;
        private final int encryptionMode;

        /**
         * Creates an instance.
         *
         * @param sessionId used to generate key for decryption.
         * @param deviceId used to generate key for decryption.
         * @param encryptionMode either 0 (none) or 1 (V1).
         */
        AuthDecryptHelper(final String sessionId, final String deviceId, final int encryptionMode) {
            this.key = ExtDeviceEncryptionV1.generateKey(sessionId, deviceId);
            this.encryptionMode = encryptionMode;
        }

        /**
         * An unsupported mode is detected only here, on the first decrypt call, not when the
         * helper is created.
         */
        String decrypt(final String encrypted) {
            switch (encryptionMode) {
                case 0:
                    return encrypted;
                case 1:
                    return ExtDeviceEncryptionV1.decrypt(key, encrypted);
                default:
                    throw new IllegalArgumentException("Invalid encryption mode: " + encryptionMode);
            }
        }
    }

    /**
     * Shared path for both card-association entry points. It decrypts the user name, password and
     * card number, then asks the service to check the password and link the card. The outcome is
     * recorded in the login cache as a login would be, so a successful association counts as the
     * user being at the device.
     */
    private AuthResponse associateCardNoWithUser(String sessionId, String deviceIdIn, String userName,
                                                 String password, String cardNo, int encryptionMode) {
        verifySession(sessionId);
        AuthDecryptHelper authDecryptHelper = new AuthDecryptHelper(sessionId, deviceIdIn, encryptionMode);
        userName = authDecryptHelper.decrypt(userName);
        password = authDecryptHelper.decrypt(password);
        cardNo = authDecryptHelper.decrypt(cardNo);
        long deviceId = parseDeviceId(deviceIdIn);

        AuthResponse response = extDeviceIntegrationAPI.associateCardNoWithUserWithUsernamePassword(deviceId, userName,
                password, cardNo);

        // store login information
        recordLoginResult(response.getStatus() == GeneralAuthStatus.SUCCESS, deviceId, response.getUserName());
        return response;
    }
}
