/*
 * Keeps an in-memory registry of multifunction devices, keyed by id, by serial number and by IP
 * address, and routes SNMP traps, LDAP requests, event-bus events and SOAP calls to the matching
 * per-device record. registerDevice and unregisterDevice add and remove devices. Incoming IP
 * addresses are resolved to devices through the IP map, then a ten-minute IP-to-serial cache, then
 * a live SNMP serial lookup. Each device's nested record holds its login state: LDAP
 * authentication, login traps and startDeviceSession open sessions, while logout traps, bus events
 * and MDS logout close them. Quota, account, screen-lock and MDS calls act on the current session
 * through admin or user SOAP clients built from per-device config, and copy, scan and fax traps
 * become past print events for charging.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaAdminClient;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaClientBase;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaOutputManagementClientBase;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaPastPrintEvent;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaUserClient;
import biz.brarorex.pcng.ext.device.toshiba.v3.CredentialUpdatedEvent;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaDeviceLocale;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaScreenConfig;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaV3ExtDevice;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaEventClient;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanClient;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJobRegistry;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.device.web.event.AccountSelectedEvent;
import com.papercut.device.web.event.LogoutCompletedEvent;
import com.papercut.device.web.session.UserLogoutEvent;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PastPrintEvent;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.PrinterInterface;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.User;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceCommon;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.service.ApplicationLog;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.PrintEventManager;
import com.papercut.server.lang.service.PrinterManager;
import com.papercut.server.lang.service.ServerConfig;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.lang.service.UserManager;
import com.papercut.server.snmp.SNMP4JConnection;
import com.papercut.server.snmp.SNMP4JException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.concurrent.GuardedBy;
import javax.xml.ws.soap.SOAPFaultException;

import jp.co.toshibatec.e_studio.common.exception.EBridgeServiceExceptionType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("toshibaDeviceManager")
public class ToshibaDeviceManagerImpl implements ToshibaDeviceManager {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaDeviceManagerImpl.class);

    /**
     * Default Toshiba ODCA port for ODCA to OMS (Output Manager Service)
     */
    private static final int DEFAULT_ODCA_PORT = 49629;
    /**
     * Default Toshiba ODCA secure port for ODCA to OMS (Output Manager Service)
     */
    private static final int DEFAULT_ODCA_SECURE_PORT = 49630;

    /**
     * Lowest version, as returned by extractEwbVersion, for which a "Y" SHOW_JOB_STATUS_BUTTON
     * setting shows the button; compared through ToshibaUtils.versionCompare in
     * showJobStatusButton.
     */
    private static final String MINIMUM_SUPPORTED_EWB_VERSION = "2.1.37";
    /**
     * Used with matches(), so it must fit the whole user-agent string: the token needs a space
     * before and after it and exactly three dot-separated numbers, which group 1 captures.
     * Example: "X/1 EWB/2.1.40 (Y)" yields "2.1.40", while a token at the very end of the string
     * has no trailing space and does not match.
     */
    private static final Pattern EWB_PATTERN = Pattern.compile(".* EWB/(\\d+\\.\\d+\\.\\d+) .*");

    /**
     * SHOW_JOB_STATUS_BUTTON value, compared case-insensitively, that shows the button whatever
     * the version.
     */
    private static final String ALWAYS_SHOW_JOB_STATUS_BUTTON = "ALWAYS";

    private final ConfigManager configManager;

    /**
     * Built in the constructor rather than injected; registerDevice adds the trap listener to it
     * once.
     */
    private final SNMPTrapManager snmpTrapManager;

    private final ExtDeviceAPI extDeviceAPI;

    private final UserManager userManager;

    private final PrinterManager<PrinterInterface> printerManager;

    private final PrintEventManager printEventManager;

    private final TransactionHelper transactionHelper;

    private final ApplicationLog appLog;

    private final ServerConfig serverConfig;

    private final EventBus eventBus;

    /**
     * Handed to each event client created by createEventClient.
     */
    private final ToshibaScanJobRegistry jobRegistry;

    /**
     * Reset to no locale on every logout so the next user starts from the device default.
     */
    private final ToshibaDeviceLocale deviceLocale;

    /**
     * Set if snmp trap listener is started.
     */
    private boolean snmpTrapListenerRegistered;

    /**
     * Set to avoid having multiple LDAP servers running if multiple devices registered
     */
    private boolean ldapServerStarted;

    /**
     * No need for CHM as only locked when registering devices
     */
    @GuardedBy("devicesById")
    private final Map<Long, ToshibaDevice> devicesById = new HashMap<>();

    /**
     * No need for CHM as only locked when registering devices
     */
    @GuardedBy("devicesById")
    private final Map<String, ToshibaDevice> devicesBySerial = new HashMap<>();

    /**
     * IP address to device, filled lazily by createIPToDeviceMapping; guarded by the devicesById
     * monitor like the other two maps, and each device has at most one IP key because a new IP
     * removes the old one.
     */
    @GuardedBy("devicesById")
    private final Map<String, ToshibaDevice> devicesByIP = new HashMap<>();

    /**
     * IP address to serial number; each entry expires 600000 ms (ten minutes) after it was
     * written, so a device that changes address is looked up again. Filled from trap serials and
     * from successful SNMP lookups in determineDeviceFromIP.
     */
    private final Cache<String, String> serialNoCache = CacheBuilder.newBuilder()
            .expireAfterWrite(600000, TimeUnit.MILLISECONDS).build();

    /**
     * One thread runs the fixed-rate printer error polls of all devices, so a slow SNMP poll on
     * one device delays the others; destroy shuts it down.
     */
    private final ScheduledExecutorService printerErrorService = Executors.newScheduledThreadPool(1,
            new ThreadFactoryBuilder().setNameFormat("printer-error-%d").build());

    @Autowired
    public ToshibaDeviceManagerImpl(ConfigManager configManager, ExtDeviceAPI extDeviceIntegrationAPI,
                                    UserManager userManager, PrinterManager<PrinterInterface> printerManager,
                                    PrintEventManager printEventManager, TransactionHelper transactionHelper,
                                    ApplicationLog appLog, ServerConfig serverConfig,
                                    EventBus eventBus, ToshibaScanJobRegistry jobRegistry, ToshibaDeviceLocale deviceLocale) {
        this.configManager = configManager;
        // The only collaborator built here instead of being injected.
        this.snmpTrapManager = new SNMPTrapManagerImpl(configManager, appLog);

        this.extDeviceAPI = extDeviceIntegrationAPI;
        this.userManager = userManager;
        this.printerManager = printerManager;
        this.printEventManager = printEventManager;
        this.transactionHelper = transactionHelper;
        this.appLog = appLog;
        this.serverConfig = serverConfig;
        this.eventBus = eventBus;
        this.jobRegistry = jobRegistry;
        this.deviceLocale = deviceLocale;
    }

    @PostConstruct
    void init() {
        // Registration is what delivers LogoutCompletedEvent, AccountSelectedEvent and
        // CredentialUpdatedEvent to the @Subscribe methods below.
        eventBus.register(this);
    }

    @PreDestroy
    void destroy() {
        eventBus.unregister(this);
        // shutdownNow interrupts a poll in progress and drops every pending run; the per-device
        // futures are not cancelled one by one.
        printerErrorService.shutdownNow();
    }

    @Override
    public String getDeviceSerialNumber(String hostName, long deviceId) {
        // Uses the device's own SNMP configuration; -1 keeps its configured timeout, because only
        // positive values override it.
        return getDeviceSerialNumber(deviceId, hostName, -1);
    }

    @Override
    public long getDeviceIdFromSerialNumber(String serialNumber) {
        // Read without the devicesById lock. The match is exact, so the serial must be given as
        // stored (SNMP lookups store it trimmed and upper-cased); -1 means no registered device
        // has it.
        ToshibaDevice device = devicesBySerial.get(serialNumber);
        if (device == null) {
            return -1;
        }
        return device.getDeviceId();
    }

    @Override
    public String getPrinterError(long deviceId, Locale locale) {
        // Status comes from the shared device API, not from the SNMP errors polled by
        // ToshibaDevice; OK gives an empty string and any other status its full localized message.
        JobReleasePrinterStatus status = extDeviceAPI.getPrinterStatus(deviceId);

        if (status == JobReleasePrinterStatus.OK) {
            return "";
        }

        String msg = status.getLocalizedMessage(locale);
        logger.debug("Full printer error = {}", msg);
        return msg;
    }

    @Override
    public String getPrinterErrorShort(long deviceId, Locale locale) {
        // Same as getPrinterError but with the status's short localized message.
        JobReleasePrinterStatus status = extDeviceAPI.getPrinterStatus(deviceId);

        if (status == JobReleasePrinterStatus.OK) {
            return "";
        }

        String msg = status.getLocalizedShortMessage(locale);
        logger.debug("Short printer error = {}", msg);
        return msg;
    }

    @Override
    public String getContinuousPrinterError(long deviceId, Locale locale) {
        // Find what's the printer error right now
        ToshibaDevice device = devicesById.get(deviceId);
        // These are the errors the background poll last stored, so they may be up to one poll
        // interval (two seconds) old, and they stay empty unless polling was started at
        // registration.
        List<PrinterErrorEnum> printerErrors = device.getPrinterErrors();
        logger.trace("Home printer errors: {}", printerErrors);

        if (printerErrors.isEmpty()) {
            return "";
        }

        // Only the first error of the list is reported.
        PrinterErrorEnum selectedError = printerErrors.get(0);
        return selectedError.getLocalizedMessage(locale);
    }

    @Override
    public ToshibaAdminClient createAdminClient(long deviceId, final boolean showTimeSinceLogin) throws ToshibaConnectException {
        // Admin credentials come from the device config; lock screen, quota, MDS and unlock calls
        // go through this client. showTimeSinceLogin only adds a debug line with the milliseconds
        // since the current session's login.
        return createOutputManagementClient(deviceId, true, (hostname, port, secure, oki, adminUser, adminPassword) -> {
            ToshibaAdminClient adminClient = new ToshibaAdminClient(hostname, port, secure, oki, adminUser, adminPassword);
            if (showTimeSinceLogin && logger.isDebugEnabled()) {
                logger.debug("Completed toshiba SOAP login - time since login: {}", getTimeIntervalSinceLogin(deviceId));
            }
            return adminClient;
        });
    }

    private ToshibaUserClient createUserClient(long deviceId) throws ToshibaConnectException {
        // User clients carry no credentials: needsAdminCredentials is false, so the factory
        // receives null admin user and password.
        return createOutputManagementClient(deviceId, false, (hostname, port, secure, oki, adminUser, adminPassword) ->
                new ToshibaUserClient(hostname, port, secure, oki));
    }

    private <T extends ToshibaOutputManagementClientBase> T createOutputManagementClient(long deviceId, boolean needsAdminCredentials,
                                                                                         OutputManagementClientFactory<T> factory) throws ToshibaConnectException {
        // All config is read inside one transaction and handed out through AtomicReferences,
        // because the lambda can only capture effectively final locals; the factory, which can
        // throw ToshibaConnectException, runs after the transaction has ended.
        final AtomicReference<ExtDeviceType> deviceType = new AtomicReference<>();
        final AtomicReference<String> hostname = new AtomicReference<>();
        final AtomicReference<Integer> port = new AtomicReference<>();
        final AtomicReference<Boolean> secure = new AtomicReference<>();
        final AtomicReference<String> adminUser = new AtomicReference<>();
        final AtomicReference<String> adminPassword = new AtomicReference<>();
        final AtomicReference<String> localBindAddress = new AtomicReference<>();
        transactionHelper.runInTransaction((Runnable) () -> {
            deviceType.set(extDeviceAPI.getRegisteredDeviceType(deviceId));
            // A blank hostname throws ServiceException out of the transaction, so no client is
            // built.
            hostname.set(getValidHostname(deviceId));
            if (needsAdminCredentials) {
                adminUser.set(extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.username"));
                adminPassword.set(extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.password"));
            }

            secure.set(getDeviceConfigBoolean(deviceId, ToshibaConfig.ODCA_SECURE));

            // Default port is 49630 when ODCA_SECURE is "Y" and 49629 otherwise. A DEVICE_PORT
            // value accepted by isNotBlankOrDefault replaces it if it parses, e.g. "8443" gives
            // 8443, while "abc" logs an error and keeps the default.
            port.set(secure.get() ? DEFAULT_ODCA_SECURE_PORT : DEFAULT_ODCA_PORT);
            String portConfig = getDeviceConfig(deviceId, ToshibaConfig.DEVICE_PORT);
            if (ExtDeviceCommon.isNotBlankOrDefault(portConfig)) {
                try {
                    port.set(Integer.parseInt(portConfig));
                } catch (NumberFormatException nfe) {
                    logger.error("Invalid port number ({}) for toshiba device, using default: {}",
                            portConfig, port.get());
                }
            }

            // Empty default means no local binding; a non-blank value is applied below only for
            // secure connections.
            localBindAddress.set(extDeviceAPI.getServerConfig("ext-device.soap.ssl.bind-network-address", ""));
        });

        // Only the registered type string "EXT_TOSHIBA_OKI" sets the client's oki flag.
        boolean applyOkiFilter = deviceType.get().getType().equals("EXT_TOSHIBA_OKI");
        boolean isSecure = secure.get();
        T client = factory.create(hostname.get(), port.get(), isSecure, applyOkiFilter, adminUser.get(), adminPassword.get());
        String address = localBindAddress.get();
        if (isSecure && StringUtils.isNotBlank(address)) {
            logger.debug("Binding SOAP client to local address {}", address);
            client.configureLocalAddressBinding(address);
        }
        return client;
    }

    @Override
    public ToshibaScanClient createScanClient(long deviceId) {
        return createScanClient(deviceId, (hostname, port, secure) -> new ToshibaScanClient(hostname, port, secure, eventBus));
    }

    @Override
    public ToshibaEventClient createEventClient(long deviceId) {
        return createScanClient(deviceId, (hostname, port, secure) -> new ToshibaEventClient(hostname, port, secure, jobRegistry));
    }

    private <T extends ToshibaClientBase> T createScanClient(long deviceId, ScanClientFactory<T> factory) {
        // Scan and event clients share the hostname, the port stored on the device record by
        // setScannerServicePort and the SECURE_SCANNING flag.
        String hostname = getValidHostname(deviceId);
        Integer scannerPort = getScannerServicePort(deviceId);
        // The port is null until set or when the device is not registered; this check fails then.
        Objects.requireNonNull(scannerPort, "Scanner port required");
        return factory.create(hostname, scannerPort, isConfigScannerSSLEnabled(deviceId));
    }

    private String getValidHostname(long deviceId) throws ServiceException {
        String hostname = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
        if (StringUtils.isBlank(hostname)) {
            throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
        }
        return hostname;
    }

    @Override
    public boolean isConfigScannerSSLEnabled(long deviceId) {
        // SECURE_SCANNING defaults to false when the value is exactly "DEFAULT" or cannot be read
        // as a boolean.
        return getDeviceConfigBooleanWithDefault(deviceId, ToshibaConfig.SECURE_SCANNING, false);
    }

    @Override
    public String getTimeIntervalSinceLogin(long deviceId) {
        // Only used to build log text; "unknown" covers an unregistered device or no current
        // session.
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            return "unknown";
        }
        ToshibaLoginSession currentSession = device.getCurrentLoginSession();
        if (currentSession == null) {
            return "unknown";
        }
        long timeEnd = System.currentTimeMillis();
        // loggedInTime is reset when the same user logs in again (see ToshibaDevice.login), so
        // this measures from the latest login, not the first.
        long timeSinceLogin = timeEnd - currentSession.getLoggedInTime();
        return timeSinceLogin + " milliseconds";
    }

    /**
     * Get the registered external device type for a device.
     */
    @Override
    public ExtDeviceType getDeviceType(long deviceId) {
        // The type stored at registration wins; the API is asked for devices not yet registered,
        // so config names can be built before registerDevice runs.
        return devicesById.get(deviceId) != null
                ? devicesById.get(deviceId).getDeviceType() : extDeviceAPI.getRegisteredDeviceType(deviceId);
    }

    /**
     * Gets the name of the device config. Takes in the {@code deviceId} so we can determine the
     * device type, with the param required based on the SDK version. See {@link ToshibaConfig}
     */
    String getDeviceConfigName(long deviceId, ToshibaConfig config) {
        final ExtDeviceType deviceType = getDeviceType(deviceId);
        // Example: type "EXT_TOSHIBA_OKI" gives prefix "ext-device.oki.", any other type
        // "ext-device.toshiba.".
        final String vendorPrefix = deviceType.getType().equals("EXT_TOSHIBA_OKI")
                ? "ext-device.oki."
                : "ext-device.toshiba.";
        // Only "EXT_TOSHIBA_V3" selects the V3 key; every other type, the OKI one included, uses
        // the V2 key of the same ToshibaConfig option.
        final ToshibaDeviceVersion version = deviceType.getType().equals("EXT_TOSHIBA_V3") ? ToshibaDeviceVersion.V3 : ToshibaDeviceVersion.V2;
        return vendorPrefix + config.option(version).getKey();
    }

    @Override
    public String getDeviceConfig(long deviceId, ToshibaConfig config) {
        return extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigName(deviceId, config));
    }

    @Override
    public boolean getDeviceConfigBoolean(long deviceId, ToshibaConfig config) {
        // Only "Y" in any case is true; null, "N", "DEFAULT" and anything else give false.
        return "Y".equalsIgnoreCase(getDeviceConfig(deviceId, config));
    }

    @Override
    public boolean getDeviceConfigBooleanWithDefault(final long deviceId, ToshibaConfig config, boolean defaultValue) {
        boolean retval = defaultValue;
        final String cfgAsString = getDeviceConfig(deviceId, config);
        // Exact, case-sensitive "DEFAULT" keeps defaultValue; any other value goes to
        // stringToBoolean with the same fallback.
        if (!"DEFAULT".equals(cfgAsString)) {
            retval = StringDataUtils.stringToBoolean(cfgAsString, defaultValue);
        }
        return retval;
    }

    @Override
    public void setDeviceConfig(long deviceId, ToshibaConfig config, String value) {
        extDeviceAPI.setDeviceConfig(deviceId, getDeviceConfigName(deviceId, config), value);
    }

    @Override
    public void setDeviceCapabilities(long deviceId, @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities) {
        extDeviceAPI.setDeviceCapabilities(deviceId, capabilities);
    }

    @Override
    public void removeDeviceConfig(long deviceId, ToshibaConfig config) {
        // Edits the printer's attributes and saves the printer directly rather than going through
        // the device API; IllegalStateException when no printer has this id.
        PrinterInterface printer = getExistingPrinter(deviceId);
        printer.getAttributes().remove(getDeviceConfigName(deviceId, config));
        printerManager.savePrinter(printer);
    }

    private PrinterInterface getExistingPrinter(long deviceId) {
        PrinterInterface printer = printerManager.getPrinterById(deviceId);
        Preconditions.checkState(printer != null, "Printer %s does not exist", deviceId);
        return printer;
    }

    @Override
    public void setDeviceConfigFullname(long deviceId, String name, String value) {
        PrinterInterface printer = getExistingPrinter(deviceId);
        // name is the full attribute key, used as given with no vendor prefix; 1000 is passed to
        // setLongString as a fixed argument.
        printer.getAttributes().setLongString(name, value, 1000);
        printerManager.savePrinter(printer);
    }

    @Override
    public boolean getZeroLogoutQuotaConf(long deviceId) {
        // Same "Y" test as getDeviceConfigBoolean.
        String conf = getDeviceConfig(deviceId, ToshibaConfig.ZERO_QUOTA_LOGOUT);
        return "Y".equalsIgnoreCase(conf);
    }

    /**
     * Looks up the device serial number via SNMP using the global SNMP settings.
     */
    private String getDeviceSerialNumber(String hostName, int timeoutMillis) {
        // Uses the global SNMP settings because the caller only has an IP address whose device is
        // not yet known.
        final int retries = configManager.getInteger("printer.snmp.retries");

        // Callers pass -1 for the configured global timeout and 2000 for quicker lookups; zero
        // also falls back to the configured value.
        if (timeoutMillis <= 0) {
            timeoutMillis = configManager.getInteger("printer.snmp.timeout-millis");
        }

        final boolean v3Enabled = configManager.getBoolean("ext-device.snmpv3.template.enable", false);
        // With the global SNMPv3 template enabled, v3 is tried first; any exception there is
        // logged and v1 with the global community is tried next, whose failure propagates as
        // ApplicationException.
        if (v3Enabled) {
            final String context = configManager.getString("ext-device.snmpv3.template.context");
            final String user = configManager.getString("ext-device.snmpv3.template.username");
            final String authPass = configManager.getString("ext-device.snmpv3.template.auth-password");
            final String authProto = configManager.getString("ext-device.snmpv3.template.auth-protocol");
            final String privPass = configManager.getString("ext-device.snmpv3.template.privacy-password");
            final String privProto = configManager.getString("ext-device.snmpv3.template.privacy-protocol");
            // Version 3 configuration with no community string; context, user and the auth and
            // privacy settings come from the template keys.
            SNMPConfiguration config = new SNMPConfiguration(retries, timeoutMillis, 3, null,
                    context, user, authPass, authProto, privPass, privProto);
            try {
                return getDeviceSerialNumber(config, hostName);
            } catch (Exception e) {
                logger.error("SNMPv3 using global template to determine serial number failed try v1: {}", e.getMessage());
                // fall through to try v1 with community
            }
        }

        // version 0 is SNMPv1
        final String community = configManager.getString("printer.snmp.community");
        final SNMPConfiguration config = new SNMPConfiguration(retries, timeoutMillis, 0, community);
        return getDeviceSerialNumber(config, hostName);
    }

    private String getDeviceSerialNumber(long deviceId, String hostName, int timeoutMillis) {
        final SNMPConfiguration config = extDeviceAPI.getSNMPConfiguration(deviceId);
        if (timeoutMillis > 0) {
            // Only positive timeouts override the one in the device's SNMP configuration.
            config.setTimeoutMillis(timeoutMillis);
        }
        return getDeviceSerialNumber(config, hostName);
    }

    private String getDeviceSerialNumber(SNMPConfiguration config, String hostName) {
        // One connection per lookup, closed by try-with-resources whatever the outcome.
        try (SNMP4JConnection conn = new SNMP4JConnection(hostName, config)) {
            final String serialOID = "1.3.6.1.2.1.43.5.1.1.17.1";
            Variable snmpValue = conn.fetchSNMPValue(serialOID);
            String serial;
            // The value must be an OctetString whose trimmed, US-locale upper-cased text is not
            // empty, e.g. " ab12 " becomes "AB12"; anything else throws.
            if (snmpValue instanceof OctetString
                    && !(serial = LocaleUtils.upperCaseUSLocale(StringUtils.trimToEmpty(snmpValue.toString()))).isEmpty()) {
                return serial;
            } else {
                throw new ApplicationException("Device did not return valid serial number at SNMP location: " + serialOID);
            }
        } catch (final SocketTimeoutException ste) {
            // Time-outs get a message with SNMP and network hints instead of the raw exception.
            throw new ApplicationException("Time-out occurred retrieving serial number from " +
                    "device: " + hostName + ". " +
                    "Check that SNMP is enabled and the SNMP settings are correct." +
                    " Also check that the network allows SNMP UDP connections.");
        } catch (IOException | SNMP4JException | ApplicationException e) {
            // Also catches the invalid-value ApplicationException thrown above, so that one
            // arrives wrapped in an "Unable to retrieve serial number" message.
            throw new ApplicationException("Unable to retrieve serial number from SNMP: " + e.getMessage(), e);
        }
    }

    @Override
    public void registerDevice(long deviceId, String deviceName, ToshibaDeviceVersion deviceVersion, String serialNumber, Set<ExtDeviceFunction> functions) {
        logger.debug("Register Toshiba device - id: {}, name: {}, serial: {}", deviceId, deviceName, serialNumber);

        // Every map change here runs under the devicesById monitor so the id, serial and IP maps
        // change together; the one-time trap and LDAP starts also use it to stay single.
        synchronized (devicesById) {
            ToshibaDevice device = devicesBySerial.get(serialNumber);
            // Same serial under the same id is a re-registration and passes; the same serial under
            // another id is rejected.
            if (device != null && device.getDeviceId() != deviceId) {
                throw new ApplicationException(
                        "Duplicate device detected (same serial number) when trying to register device, check configuration or remove one device. " +
                                "Device name: " + deviceName + ", Serial No: " + serialNumber +
                                ". Other device name: " + device.getName() + ", Serial No: " + device.getSerialNumber());
            }

            device = devicesById.get(deviceId);
            // A new id gets a fresh record and the "Awaiting user login." status; an existing id
            // keeps its record, so its login session, history and workflows survive
            // re-registration.
            if (device == null) {
                ExtDeviceType deviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
                device = new ToshibaDevice(deviceType, deviceVersion, deviceId, deviceName, serialNumber, functions);
                devicesById.put(deviceId, device);
                devicesBySerial.put(serialNumber, device);
                logger.debug("Registered new device: {}, serial: {}, functions: {}, id: {}. Registered count: {}",
                        deviceName, serialNumber, functions, deviceId, devicesById.size());
                // default state for device
                extDeviceAPI.updateDeviceStatus(deviceId, false, "Awaiting user login.");
            } else {
                final String oldSerial = device.getSerialNumber();
                // A changed serial re-keys devicesBySerial; IP map entries point at the record
                // itself and need no change.
                if (!StringUtils.equals(oldSerial, serialNumber)) {
                    logger.debug("Device changed serial numbers, from: {} to: {}", oldSerial, serialNumber);

                    devicesBySerial.remove(oldSerial);
                    devicesBySerial.put(serialNumber, device);
                    device.setSerialNumber(serialNumber);
                }

                final Set<ExtDeviceFunction> oldFuncs = device.getFunctions();
                // Function set is replaced whole when it differs, which changes which trap types
                // handleTrap charges.
                if (!oldFuncs.equals(functions)) {
                    logger.debug("Device functions changed from: {} to: {}", oldFuncs, functions);
                    device.setFunctions(functions);
                }
            }

            // Runs for new and existing devices alike; startPrinterErrorPolling ignores the call
            // while a poll is already scheduled.
            pollOnDeviceRegistration(deviceId);

            // The listener is added the first time a device whose version needs traps registers,
            // and its callback is handleTrap; the flag is never cleared, even when devices
            // unregister.
            if (!snmpTrapListenerRegistered && deviceVersion.isSnmpTrapNeeded()) {
                snmpTrapManager.registerListener(new ToshibaSNMPTrapListener(this::handleTrap));
                snmpTrapListenerRegistered = true;
            }

            if (!ldapServerStarted && deviceVersion.isLdapServerNeeded()) {
                // LDAPS port from ext-device.toshiba.ldaps-port, default 10636; the device type
                // passed is that of the first device needing LDAP and is only used in error
                // messages.
                int ldapsPort = configManager
                        .getIntegerWithDefault("ext-device.toshiba.ldaps-port", 10636);
                startupLdapServer(ldapsPort, device.getDeviceType());
                ldapServerStarted = true;
            }
        }
    }

    protected void pollOnDeviceRegistration(long deviceId) {
        // Polling is tied to the no-access-on-printer-errors setting through
        // isPollForErrorsAlways; unregisterDevice is what stops it.
        ToshibaDevice device = devicesById.get(deviceId);
        if (device.isPollForErrorsAlways()) {
            device.startPrinterErrorPolling(extDeviceAPI.getSNMPConfiguration(deviceId));
        }
    }

    @Override
    public void unregisterDevice(long deviceId) {
        logger.debug("Unregistering toshiba device: {}", deviceId);
        synchronized (devicesById) {
            // Unknown ids are logged and ignored, so unregistering twice is harmless.
            ToshibaDevice device = devicesById.get(deviceId);
            if (device == null) {
                logger.debug("Cannot find device to unregister.");
                return;
            }
            devicesById.remove(device.getDeviceId());
            devicesBySerial.remove(device.getSerialNumber());
            device.stopPrinterErrorPolling();
            // The IP-to-serial cache keeps its entry until it expires, but the serial no longer
            // maps to a device, so lookups from that IP find nothing.
            devicesByIP.remove(device.getIpAddress());
        }
    }

    private void handleTrap(ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // Filters in a fixed order: job type and sub-type, caching the trap's serial for its IP,
        // resolving the device by IP, checking the version still needs traps, checking the
        // matching tracked function and requiring a user name; only then does processTrap run.
        final ToshibaSNMPTrapListener.TrapJobType type = trap.getJobType();
        final ToshibaSNMPTrapListener.TrapJobSubType subType = trap.getJobSubType();

        boolean typeToProcess;
        switch (type) {
            case Copy:
            case Scan:
                typeToProcess = true;
                break;

            case FaxTX:
                // Only fax and internet-fax transmit sub-types are charged; other FaxTX traps are
                // ignored.
                typeToProcess = subType == ToshibaSNMPTrapListener.TrapJobSubType.FaxTX
                        || subType == ToshibaSNMPTrapListener.TrapJobSubType.IFaxTX;
                break;

            case Operation:
                // Login and logout operations count only when they come from the panel or an
                // unknown application; these drive session state rather than charging.
                typeToProcess = (subType == ToshibaSNMPTrapListener.TrapJobSubType.Logout
                        || subType == ToshibaSNMPTrapListener.TrapJobSubType.Login)
                        && (trap.getApplication() == ToshibaSNMPTrapListener.TrapApplication.Panel
                        || trap.getApplication() == ToshibaSNMPTrapListener.TrapApplication.Unknown);
                break;

            case Print:
                // Print traps with a source IP address are ignored; only those with a blank one
                // are charged.
                typeToProcess = StringUtils.isBlank(trap.getFromIPAddress());
                break;

            case Box:
                // Box traps count only for print and box-print sub-types.
                typeToProcess = subType == ToshibaSNMPTrapListener.TrapJobSubType.Print
                        || subType == ToshibaSNMPTrapListener.TrapJobSubType.BoxPrint;
                break;

            default:
                typeToProcess = false;
                break;
        }

        if (!typeToProcess) {
            logger.debug("Ignoring trap: {}/{}", type, subType);
            return;
        }

        if (StringUtils.isNotBlank(trap.getSerialNo())) {
            // cache the serial number for trap IP if we got one from the trap
            registerDeviceIPSerialNo(trap.getIpAddress(), trap.getSerialNo());
        }

        // -1 means an unmapped IP triggers an SNMP lookup with the global configured timeout.
        final ToshibaDevice dev = determineDeviceFromIP(trap.getIpAddress(), -1);
        if (dev == null) {
            logger.warn("Cannot find registered Toshiba device with IP: {}." +
                    " Please ensure all your Toshiba devices are configured with the system.", trap.getIpAddress());
            return;
        }

        // A trap from a device whose SDK version no longer needs traps is ignored with a warning.
        if (!dev.getVersion().isSnmpTrapNeeded()) {
            logger.warn("Detected SNMP trap event for Toshiba device with IP: {}." +
                    " Please turn off the SNMP trap logging for this device as it is no longer needed.", trap.getIpAddress());
            return;
        }

        // Print and box jobs are charged as copier usage, so they need the COPIER function like
        // copies do.
        if (type == ToshibaSNMPTrapListener.TrapJobType.Copy
                || type == ToshibaSNMPTrapListener.TrapJobType.Print
                || type == ToshibaSNMPTrapListener.TrapJobType.Box) {
            // device prints or copies
            if (!dev.getFunctions().contains(ExtDeviceFunction.COPIER)) {
                logger.debug("Ignore copy job - device not configured to track copies");
                return;
            }
        }

        if (type == ToshibaSNMPTrapListener.TrapJobType.FaxTX) {
            if (!dev.getFunctions().contains(ExtDeviceFunction.FAX)) {
                logger.debug("Ignore fax job - device not configured to track faxes");
                return;
            }
        }

        if (type == ToshibaSNMPTrapListener.TrapJobType.Scan) {
            if (!dev.getFunctions().contains(ExtDeviceFunction.SCANNER)) {
                logger.debug("Ignore scan job - device not configured to track scans");
                return;
            }
        }

        final String userName = StringUtils.trimToNull(trap.getUserName());
        // Traps without a user name cannot be charged or tied to a session, so they are dropped;
        // login and logout traps must pass this check too.
        if (userName == null) {
            logger.debug("Ignoring Toshiba realtime log data from '{}' because it contains no username." +
                    " Enable authentication on device. Log type: {}/{}", dev.getName(), type, subType);
            return;
        }

        processTrap(dev, trap);
    }

    /**
     * Process a toshiba SNMP trap user
     */
    private void processTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // Print and box traps go through the copy path, so they are recorded as COPY jobs.
        switch (trap.getJobType()) {
            case Copy:
            case Print:
            case Box:
                processCopyTrap(dev, trap);
                break;
            case Scan:
                processScanTrap(dev, trap);
                break;
            case FaxTX:
                processFaxTrap(dev, trap);
                break;
            case Operation:
                processOperationTrap(dev, trap);
                break;
            default:
                logger.debug("Unexpected trap: {}", trap);
        }
    }

    private void processOperationTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        if (null != trap.getJobSubType()) {
            switch (trap.getJobSubType()) {
                case Logout:
                    // Logout closes the current session as if the device's own logout event had
                    // arrived.
                    processLogoutEvent(dev.getDeviceId());
                    break;
                case Login:
                    // Login traps carry no SOAP user id, so null is passed through to
                    // processLoginEvent.
                    processLoginEvent(dev.getDeviceId(), null, trap.getUserName());
                    break;
                default:
                    logger.debug("Unexpected trap: {}", trap);
            }
        }
    }

    @Override
    public boolean showPrinterErrors(long deviceId) {
        return getDeviceConfigBoolean(deviceId, ToshibaConfig.SHOW_PRINTER_ERRORS);
    }

    @Override
    public boolean showJobStatusButton(long deviceId, String ewbVersion) {
        // "ALWAYS" shows the button for any version; "Y" shows it only when versionCompare finds
        // the version at least 2.1.37, since && binds tighter than ||; any other value hides it.
        try {
            final String showConfig = getDeviceConfig(deviceId, ToshibaConfig.SHOW_JOB_STATUS_BUTTON);
            return ALWAYS_SHOW_JOB_STATUS_BUTTON.equalsIgnoreCase(showConfig)
                    || "Y".equalsIgnoreCase(showConfig)
                    && ToshibaUtils.versionCompare(ewbVersion, MINIMUM_SUPPORTED_EWB_VERSION) >= 0;
        } catch (NumberFormatException e) {
            // A NumberFormatException from the version comparison hides the button instead of
            // failing the page.
            logger.debug("Don't show job status button as cannot determine EWB version: {}", ewbVersion);
            return false;
        }
    }

    @Override
    public boolean noAccessOnPrinterErrors(long deviceId) {
        return getDeviceConfigBoolean(deviceId, ToshibaConfig.NO_ACCESS_ON_PRINTER_ERRORS);
    }

    @Override
    public boolean isSpecialBypassUser(String userName) {
        // "Guest" and "Admin" in any case; processLoginEvent treats a device login under these
        // names as the device's own login without a server session.
        return StringUtils.equalsIgnoreCase("Guest", userName) ||
               StringUtils.equalsIgnoreCase("Admin", userName);
    }

    @Override
    public void processLoginEvent(long deviceId, String soapUserId, final String userName) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device != null) {
            // Locks the device record, the same monitor its synchronized login and logout use, so
            // the session cannot change part-way through.
            synchronized (device) {
                // Names are compared trimmed and lower-cased; a null name becomes an empty string.
                String eventUserName = StringUtils.trimToEmpty(userName).toLowerCase();
                ToshibaLoginSession currentSession = device.getCurrentLoginSession();

                // Without a session only a Guest or Admin login changes anything: the device is
                // reported in use with no session behind it.
                if (currentSession == null) {
                    logger.debug("Received login event, but no current login. User: {}", eventUserName);

                    // :HACK: Some Toshiba models need special handling for SDK events
                    if (isSpecialBypassUser(eventUserName)) {
                        extDeviceAPI.updateDeviceStatus(device.getDeviceId(), true, "User logged in as device " + eventUserName);
                    }
                } else {
                    // The SOAP user id from the login event is kept on the session;
                    // setQuotaBalance uses it outside MDS mode.
                    currentSession.setSoapUserId(soapUserId);
                    long timeSinceSessionLogin = System.currentTimeMillis() - currentSession.getLoggedInTime();
                    logger.debug("login event for user: {}. Time since login: {} ms",
                            eventUserName, timeSinceSessionLogin);

                    final String sessionUsername = StringUtils.trimToEmpty(currentSession.getUserName()).toLowerCase();
                    // Mismatched users replace the session only when the device logged in as Guest
                    // or Admin; any other mismatch is only logged.
                    if (!sessionUsername.equalsIgnoreCase(eventUserName)) {
                        logger.debug("Device username ({}) differs from logged in user ({}). Session: {}",
                                eventUserName, sessionUsername, currentSession);

                        // :HACK: Some Toshiba models need special handling for SDK events
                        if (isSpecialBypassUser(eventUserName)) {
                            logger.debug("Detected {} login, logout previous user: {}",
                                    eventUserName, sessionUsername);
                            device.logout();
                            extDeviceAPI.updateDeviceStatus(device.getDeviceId(), true, "User logged in as device " + eventUserName);
                        }
                    } else {
                        // Card+PIN flow: the session was opened from a card swipe with the PIN
                        // still pending, and this login event is the confirmation, so the flag is
                        // cleared before checking.
                        if (currentSession.isCardPinPending()) {
                            currentSession.setCardPinPending(false);
                            // For the unknown-card association session there is no user to verify,
                            // so the device is simply reported in use for association.
                            if ("unknown_card".equals(currentSession.getUserName())) {
                                logger.debug("Detected login event for card-association with card-pin");
                                extDeviceAPI.updateDeviceStatus(
                                        device.getDeviceId(),
                                        true,
                                        "User with unknown card: " + currentSession.getCardNumber()
                                                + " logged in for card association.");
                            } else {
                                logger.debug("Detected login event with card-pin pending confirmation");
                                // lookup user and check card pin
                                ToshibaLdapPartition.UserInfo user =
                                        createUserInfoFromUser(currentSession.getUserName(), device, false);
                                CardIDAuthResponse response = extDeviceAPI.authenticateUserWithCard(
                                        device.getDeviceId(), currentSession.getCardNumber(), user.getPIN());
                                if (response.getStatus() == GeneralAuthStatus.SUCCESS) {
                                    extDeviceAPI.updateDeviceStatus(
                                            device.getDeviceId(),
                                            true,
                                            "User logged in: " + currentSession.getUserName());
                                } else {
                                    logger.debug("authenticate with card failure when finally logged in for card+pin: {}",
                                            response.getStatus());
                                    device.logout();
                                }
                            }
                        }
                    }
                }

                // Kept for getLastSNMPLoginForDevice; an empty name does not overwrite the
                // previous one.
                if (eventUserName.length() > 0) {
                    device.setLastLoginTrapUsername(eventUserName);
                }
            }
        } else {
            logger.warn("Device {} not found, cannot process event for user {} ", deviceId, userName);
        }
    }

    @Subscribe
    public void processLogoutEvent(final LogoutCompletedEvent event) {
        long deviceId = event.getDeviceId();
        // Bus events for ids this manager does not hold are ignored silently, without the warning
        // the id-based method logs.
        ToshibaDevice device = devicesById.get(deviceId);
        if (device != null) {
            processLogoutEvent(deviceId);
        }
    }

    @Override
    public void processLogoutEvent(final long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device != null) {
            synchronized (device) {
                // restore to the default locale first
                deviceLocale.setDeviceLocale(deviceId, null);
                extDeviceAPI.setUserLocale(
                        deviceId, getLocaleOverride(deviceId) == null ? Locale.getDefault() : getLocaleOverride(deviceId));

                ToshibaLoginSession session = device.getCurrentLoginSession();
                if (session != null) {
                    // Posted before device.logout so subscribers still get the user name; status
                    // then returns to "Awaiting user login.".
                    eventBus.post(new UserLogoutEvent(deviceId, session.getUserName()));
                    device.logout();
                    extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, "Awaiting user login.");
                }
            }
        } else {
            logger.warn("Device {} not found, cannot process logout event", deviceId);
        }
    }

    /**
     * Receive a fax notification and process it.
     */
    private void processFaxTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        if (trap.getResultStatus() == 1) { // 1 = FAIL
            logger.debug("Ignoring failed fax send (global status): {}", trap);
            return;
        }

        if (trap.getFaxResultStatus() == 1) { // 1 = FAIL
            logger.debug("Ignoring failed fax send (fax status): {}", trap);
            return;
        }

        // Fax sends are charged as one grayscale simplex copy of the original page count with no
        // color pages.
        PastPrintEvent pe = createPastPrintEvent(dev, trap);
        pe.setJobType(PrintJobType.FAX);
        pe.setDuplex(false);
        pe.setGrayScale(true);
        pe.setTotalColorPages(0);
        pe.setCopies(1);
        pe.setTotalPages(trap.getOriginalPages());
        // Paper size is the trap enum's name upper-cased in the US locale, e.g. a constant A4
        // gives "A4".
        pe.setPaperSizeName(trap.getOriginalPaperSize().name().toUpperCase(Locale.US));

        // not available
        pe.setPaperHeightMM(0);
        pe.setPaperWidthMM(0);

        String faxDestination = trap.getFaxScanDestination();
        // Document name comes from the device API, built from the fax destination.
        pe.setDocumentName(extDeviceAPI.getFaxDocumentName(faxDestination));

        try {
            // Processing errors are logged rather than thrown, so one bad event does not break
            // trap handling.
            printEventManager.processPastPrintEvent(pe);
        } catch (Exception e) {
            logger.error("Error processing Toshiba event: {}. {}", pe, e.getMessage(), e);
        }
    }

    /**
     * Receive a scan notification and process it.
     */
    private void processScanTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        PastPrintEvent pe = createPastPrintEvent(dev, trap);
        pe.setJobType(PrintJobType.SCAN);
        pe.setDuplex(false);
        // Color comes from the original's color mode; grayscale scans charge no color pages.
        pe.setGrayScale(!trap.getOriginalColorMode().isColor());
        pe.setCopies(1);

        int pages = trap.getOriginalPages();
        // Blank-inclusive count is used only when the plain count is zero or less and the other is
        // positive, e.g. 0 and 3 gives 3, while 0 and 0 stays 0.
        if (pages <= 0) {
            if (trap.getOriginalPagesWithBlank() > 0) {
                pages = trap.getOriginalPagesWithBlank();
            }
        }
        pe.setTotalPages(pages);
        // A color scan counts every page as a color page.
        pe.setTotalColorPages(pe.isGrayScale() ? 0 : pages);
        pe.setPaperSizeName(trap.getOriginalPaperSize().name().toUpperCase(Locale.US));

        // not available
        pe.setPaperHeightMM(0);
        pe.setPaperWidthMM(0);

        String faxDestination = trap.getFaxScanDestination();
        // Scan document name comes from the device API using the same destination field as faxes.
        pe.setDocumentName(extDeviceAPI.getScanDocumentName(faxDestination));

        try {
            printEventManager.processPastPrintEvent(pe);
        } catch (Exception e) {
            logger.error("Error processing Toshiba event: {}. {}", pe, e.getMessage(), e);
        }
    }

    private void processCopyTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // No print infos means nothing to charge; null and empty are handled alike.
        final List<ToshibaSNMPTrapListener.TrapPrintInfo> printInfos = trap.getPrintInfos();
        if (printInfos == null || printInfos.isEmpty()) {
            logger.debug("Copy trap contains no print output: {}", trap);
            return;
        }

        // LinkedHashMap keeps the first-seen order of paper size and duplex groups, so events are
        // sent in trap order.
        Map<Pair<ToshibaSNMPTrapListener.TrapPaperSize, ToshibaSNMPTrapListener.TrapDuplexMode>, PastPrintEvent>
                combined = new LinkedHashMap<>(printInfos.size());

        // Multiple copy paper size results can be broken into multiple Toshiba printInfos, so we combine
        // the results here back into single records per paper size and duplex mode
        for (ToshibaSNMPTrapListener.TrapPrintInfo info : printInfos) {
            Pair<ToshibaSNMPTrapListener.TrapPaperSize, ToshibaSNMPTrapListener.TrapDuplexMode> paperDuplexKey =
                    Pair.from(info.getPaperSize(), info.getDuplexMode());
            PastPrintEvent pe = combined.get(paperDuplexKey);
            // Merging example: A4 simplex 2 gray, A4 simplex 3 color and A3 duplex 1 gray give two
            // events: A4 simplex with 5 pages, 3 added as color and grayscale false, and A3 duplex
            // with 1 grayscale page.
            if (pe != null) {
                pe.setTotalPages(pe.getTotalPages() + info.getPages());
                // A color part adds to the color total and marks the whole merged event as not
                // grayscale; gray parts only add to the total.
                if (info.getColorMode().isColor()) {
                    pe.setTotalColorPages(pe.getTotalColorPages() + info.getPages());
                    pe.setGrayScale(false);
                }
            } else {
                // First part of a group creates its event; every later part with the same key
                // merges into it.
                pe = createPastPrintEvent(dev, trap);
                pe.setJobType(PrintJobType.COPY);
                pe.setDuplex(info.getDuplexMode() == ToshibaSNMPTrapListener.TrapDuplexMode.Duplex);
                pe.setCopies(1);
                pe.setTotalPages(info.getPages());
                pe.setGrayScale(!info.getColorMode().isColor());
                if (!pe.isGrayScale()) {
                    pe.setTotalColorPages(info.getPages());
                }
                pe.setPaperSizeName(info.getPaperSize().name().toUpperCase(Locale.US));

                // not available
                pe.setPaperHeightMM(0);
                pe.setPaperWidthMM(0);

                pe.setDocumentName(extDeviceAPI.getCopyDocumentName());

                combined.put(paperDuplexKey, pe);
            }
        }

        // Logs only when at least one part was merged.
        if (combined.size() != printInfos.size()) {
            logger.debug("Combined trap info: {} into: {}", printInfos, combined.values());
        }

        for (PastPrintEvent pe : combined.values()) {
            try {
                printEventManager.processPastPrintEvent(pe);
            } catch (Exception e) {
                // Each group is processed separately, so a failure on one does not stop the
                // others.
                logger.error("Error processing Toshiba event: {}. {}", pe, e.getMessage(), e);
            }
        }
    }

    /**
     * Whether account selection is forced via the quota (also the case for the default setting).
     */
    @Override
    public boolean configuredForceAcctSelByQuota(long deviceId) {
        String confValue = getDeviceConfig(deviceId, ToshibaConfig.FORCE_ACCOUNT_MODE);
        return "quota".equalsIgnoreCase(confValue) || "DEFAULT".equalsIgnoreCase(confValue);
    }

    @Override
    public boolean configuredForceAcctSelByLockScreen(long deviceId) {
        return "lockscreen".equalsIgnoreCase(getDeviceConfig(deviceId, ToshibaConfig.FORCE_ACCOUNT_MODE));
    }

    @Override
    public void lockScreenIfNecessary(final ToshibaLoginSession session, AccountSelectionOptions acctSelOpts) {
        // Default account as computed by ToshibaUtils from the selection options; any default
        // prevents the lock.
        Long defAcctId = ToshibaUtils.getDefaultSelectedAccount(acctSelOpts);
        ToshibaDeviceVersion version = getDeviceVersion(session.getDeviceId());

        // Locks only when all hold: mode "lockscreen", a version that supports locking, not
        // already locked, no shared account chosen, no default account, and personal charging not
        // allowed.
        if (configuredForceAcctSelByLockScreen(session.getDeviceId()) && version.isScreenLockSupported()
                && !session.isLockedScreen()
                && session.getSelectedSharedAccountId() == null
                && defAcctId == null && !acctSelOpts.isPersonalAccountAllowed()) {
            logger.debug("Cannot charge personal, lock screen on login of user {}", session.getUserName());
            lockScreenKeepLoggedIn(session);
        }
    }

    private void lockScreenKeepLoggedIn(final ToshibaLoginSession session) {
        // On success the open admin client is handed to the session, which owns it until
        // releaseLockedScreen closes it; on every failure it is closed here.
        ToshibaAdminClient adminClient = null;
        try {
            adminClient = createAdminClient(session.getDeviceId(), true);
            adminClient.lockScreen();
            session.setLockedScreen(true, adminClient);
        } catch (EBridgeServiceException | ToshibaConnectException e) {
            // SOAP and connect failures only log, leaving the screen unlocked and the session
            // logged in; runtime exceptions close the client and propagate.
            logger.error("Unable to lock to EWB screen - error: {}", e.getMessage());
            if (adminClient != null) {
                adminClient.close();
            }
        } catch (RuntimeException e) {
            if (adminClient != null) {
                adminClient.close();
            }
            throw e;
        }
    }

    @Override
    public void releaseLockedScreen(ToshibaLoginSession session) {
        // Nothing to do for a null or unlocked session.
        if (session != null && session.isLockedScreen()) {
            logger.debug("Release screen for the device: {}", session.getDeviceId());
            // try-with-resources closes the admin client stored at lock time after the session is
            // marked unlocked; a null client is skipped by the language.
            try (ToshibaAdminClient lockAdminClient = session.getLockedScreenAdminClient()) {
                session.setLockedScreen(false, null);
            }
        }
    }

    @Override
    public boolean isLockedScreen(ToshibaLoginSession session) {
        if (session != null) {
            return session.isLockedScreen();
        } else {
            // This should not happen normally, in case is unlocked cause error
            logger.debug("Session is null. Unable to determine whether screen is locked");
            return true;
        }
    }


    private PastPrintEvent createPastPrintEvent(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // Base event shared by every trap handler; the caller sets job type, pages, paper and
        // document name.
        PastPrintEvent pe = new PastPrintEvent();
        pe.setEventTime(new Date());
        pe.setServerName("device");
        pe.setPrinterName(dev.getName());
        // Job ID is zero-padded to ten characters, e.g. 4711 becomes "0000004711"; longer IDs are
        // kept whole.
        pe.setJobID(StringUtils.leftPad(String.valueOf(trap.getJobID()), 10, '0'));
        pe.setAssociatedUser(trap.getUserName());
        pe.setInvoice(true);
        pe.setOverrideSharedAccountId(null);

        // Looks at the current session and then the login history, so a trap arriving after logout
        // still uses the account chosen during that session.
        ToshibaLoginSession session = dev.getLatestLoginSessionForUser(trap.getUserName());
        if (session != null) {
            Long sharedAcctId = session.getSelectedSharedAccountId();
            // Selected shared account overrides the charge target; with none selected the override
            // stays null and invoicing stays on.
            pe.setOverrideSharedAccountId(sharedAcctId);

            if (sharedAcctId != null) {
                // The shared account's own invoice setting replaces the default of true.
                boolean isInvoiced = extDeviceAPI.isSharedAccountInvoiced(null, sharedAcctId);
                logger.debug("Using account settings to set invoice to {}", isInvoiced);
                pe.setInvoice(isInvoiced);
            }
        }

        return pe;
    }

    @Override
    public ToshibaLoginSession getToshibaLoginSession(final String deviceIP) {
        // IP-based lookups allow a 2000 ms SNMP query when the IP is not yet mapped; null when no
        // device matches.
        final ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
        if (dev == null) {
            return null;
        }
        return dev.getCurrentLoginSession();
    }

    @Override
    public Long getToshibaDeviceIdFromIP(final String deviceIP) {
        final ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
        if (dev == null) {
            return null;
        }
        return dev.getDeviceId();
    }

    @Override
    public ToshibaLoginSession getToshibaLoginSession(final long deviceId) {
        // Id lookups only read the map and do no SNMP work.
        final ToshibaDevice dev = devicesById.get(deviceId);
        if (dev == null) {
            return null;
        }
        return dev.getCurrentLoginSession();
    }

    @Override
    public ToshibaLoginSession getToshibaLoginSessionForUser(final long deviceId, final String userName) {
        final ToshibaDevice dev = devicesById.get(deviceId);
        if (dev == null) {
            return null;
        }
        // Matches the current session first, then history, ignoring case.
        return dev.getLatestLoginSessionForUser(userName);
    }

    @Override
    public String getLastSNMPLoginForDevice(String deviceIP) {
        // Empty string when the device cannot be found, and also before any login trap was seen.
        final ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
        if (dev == null) {
            return "";
        }
        return dev.getLastLoginTrapUsername();
    }

    @Override
    public void registerDeviceIPSerialNo(final String ipAddress, final String serialNo) {
        logger.debug("Updating serialNoCache: ipAddress = {} serialNo = {}", ipAddress, serialNo);
        // The pair is cached even when no device has this serial yet, so a later registration can
        // still be matched within ten minutes.
        serialNoCache.put(ipAddress, serialNo);
        // Maps the IP at once if a registered device has this serial.
        createIPToDeviceMapping(ipAddress, serialNo);
    }

    private ToshibaDevice determineDeviceFromIP(String ipAddr, int snmpLookupTimeoutMillis) {
        // Blank addresses cannot be resolved and return null without a lookup.
        if (StringUtils.isBlank(ipAddr)) {
            logger.debug("Cannot find device, empty address");
            return null;
        }

        ToshibaDevice dev;
        // Only the map read holds the lock; the SNMP lookup below runs without it, so a slow
        // device does not block registration.
        synchronized (devicesById) {
            dev = devicesByIP.get(ipAddr);
        }
        if (dev != null) {
            logger.debug("Found device by IP: {}", dev);
            return dev;
        } else {
            // Second step: a cached serial from a trap or an earlier lookup avoids SNMP.
            String serialNo = serialNoCache.getIfPresent(ipAddr);

            if (serialNo == null) {
                // try SNMP
                try {
                    logger.debug("ipAddr {} not in serial# cache and so will need to do an SNMP lookup", ipAddr);

                    // Third step: live SNMP lookup with global settings; a non-positive timeout
                    // uses the configured one.
                    serialNo = getDeviceSerialNumber(ipAddr, snmpLookupTimeoutMillis);
                    logger.debug("Successful SNMP lookup of serial for device IP: {}. Serial: {}", ipAddr, serialNo);
                    // Only successes are cached; a failed lookup returns null and the next request
                    // from that IP tries SNMP again.
                    serialNoCache.put(ipAddr, serialNo);
                } catch (Exception e) {
                    logger.debug("Unable to determine device serial number: {}", e.getMessage(), e.getCause());
                    return null;
                }
            }

            return createIPToDeviceMapping(ipAddr, serialNo);
        }
    }

    private ToshibaDevice createIPToDeviceMapping(String ipAddr, String serialNo) {
        // Serial map read outside the lock; null when no registered device has this serial.
        ToshibaDevice dev = devicesBySerial.get(serialNo);
        if (dev == null) {
            logger.debug("No device registered with serial number: {}", serialNo);
            return null;
        }

        logger.debug("Found device by serial: {}", dev);
        synchronized (devicesById) {
            final String oldIP = dev.getIpAddress();
            // Moving a device to a new IP drops its old key, so stale IPs stop resolving to it.
            if (StringUtils.isNotBlank(oldIP)) {
                devicesByIP.remove(oldIP);
            }
            dev.setIpAddress(ipAddr);
            devicesByIP.put(ipAddr, dev);
            logger.debug("Map IP: {} to device: {}. Count: {}", ipAddr, dev, devicesByIP.size());
        }

        return dev;
    }

    /**
     * Per-device state: identity and tracked functions, the current login session plus up to ten
     * earlier ones, printer errors from optional SNMP polling, a workflow cache and settings
     * pushed in by the integration such as MDS mode, inactivity timeout, scanner port and
     * permissions. As an inner class it calls back into the manager for config and API access.
     * Most accessors synchronize on the record, the same monitor processLoginEvent and
     * processLogoutEvent hold.
     */
    private final class ToshibaDevice {
        /**
         * Polling starts immediately and repeats every two seconds; history is capped at ten
         * sessions.
         */
        private static final long ERROR_POLLING_INITIAL_DELAY = 0;
        private static final long ERROR_POLLING_SECONDS = 2;
        private static final int MAX_LOGIN_HISTORY = 10;

        /**
         * Number of millis to wait inbetween first card swipe event and card swipe with pin event.
         */
        private static final long V2_CARD_SWIPE_WITH_PIN_PREVENTION_MILLIS = 5000;

        private final ExtDeviceType deviceType;
        private final ToshibaDeviceVersion version;
        private final long deviceId;
        private final String name;
        /**
         * Not final because registerDevice updates it when the device reports a new serial.
         */
        private String serialNumber;
        private Set<ExtDeviceFunction> functions;

        /**
         * Empty until createIPToDeviceMapping assigns an address; a blank value makes
         * calcPrinterError skip polling.
         */
        private String ipAddress = "";

        /**
         * If not null, then a session is active
         */
        private ToshibaLoginSession currentLoginSession;
        /**
         * Newest first: logout inserts at index 0 and trims entries past MAX_LOGIN_HISTORY.
         */
        private final List<ToshibaLoginSession> loginHistory = new ArrayList<>();
        /**
         * When a card swipe is received, an event is sent with the card number. However if
         * the user has configured the device to use a PIN then that means we might need to
         * wait for the second event, but unfortunately Toshiba restarts the card swipe process
         * for this event, so the PIN number is not sent. However, we have no way of associating
         * these two events, apart from timestamp, so we use that here.
         */
        private long lastLdapLookupByCardTimestamp;

        /**
         * Last username received on login trap for implicit logout logic when PC logins.
         */
        private String lastLoginTrapUsername = "";

        /**
         * Workflow id to Workflow; an entry is dropped one hour after its last access. Filled by
         * cacheWorkflowUserAccount and cacheWorkflowSuspended.
         */
        private final Cache<String, Workflow> workflowCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS).build();

        /**
         * Admin-controlled mode where we proactively poll for printer errors.
         */
        private ScheduledFuture<?> printerErrorFuture;
        private List<PrinterErrorEnum> printerErrors = new ArrayList<>();

        /**
         * Selects workflows currently marked suspended.
         */
        private final Predicate<Map.Entry<String, Workflow>> predicateSuspendedWorkflow = entry -> entry.getValue().isSuspended();

        private boolean mdsMode;

        private Integer inactivityTimeout;

        private Integer scannerServicePort;

        private boolean autoChangeLoginUser;

        /**
         * Represents the permissions that should be granted when a user logs in to this device
         * The permissions are decided from a number of factors:
         * - wether the device function is enabled (i.e. copying, scanning on or off)
         * - user access restrictions (i.e. can the user print color/B&W or scan to different locations)
         */
        private ToshibaPermissions devicePermissions;
        /**
         * SNMP settings used when polling for printer errors.
         */
        private SNMPConfiguration snmpConfig;

        private ToshibaDevice(final ExtDeviceType deviceType, ToshibaDeviceVersion version,
                              long deviceId, String name, String serialNumber, Set<ExtDeviceFunction> functions) {
            this.version = version;
            this.deviceId = deviceId;
            this.name = name;
            this.serialNumber = serialNumber;
            this.functions = functions;
            this.deviceType = deviceType;
        }

        private void calcPrinterError() {
            // Polling needs an address, so nothing happens until a trap or LDAP request has mapped
            // the device's IP.
            if (StringUtils.isNotBlank(ipAddress)) {
                try {
                    // Tray-data mode is read on every run, so changing it takes effect at the next
                    // poll.
                    final boolean doTrayCheck = getDeviceConfigBoolean(deviceId, ToshibaConfig.CALC_PRINTER_ERRORS_USING_TRAY_DATA);
                    setPrinterErrors(PrinterErrorUtils.getSNMPPrinterError(snmpConfig, ipAddress, doTrayCheck));
                } catch (Exception e) {
                    // Exceptions are swallowed because an exception escaping a fixed-rate task
                    // cancels all its later runs; the previous error list is kept.
                    logger.debug("Not setting printer error: {}", e.getMessage());
                }
            }
        }

        private synchronized void setPrinterErrors(final List<PrinterErrorEnum> errors) {
            // if have problem, log at DEBUG level
            final LoggerMethod loggerMethod = errors.isEmpty() ? ToshibaDeviceManagerImpl.logger::trace
                    : ToshibaDeviceManagerImpl.logger::debug;
            loggerMethod.log("Setting printer errors of {} on device: {}", errors, deviceId);
            printerErrors = errors;
        }

        private synchronized List<PrinterErrorEnum> getPrinterErrors() {
            return printerErrors;
        }

        private synchronized void startPrinterErrorPolling(final SNMPConfiguration config) {
            // Does nothing while a future is held; the SNMP configuration captured here is used by
            // every later poll.
            if (printerErrorFuture == null) {
                ToshibaDeviceManagerImpl.logger.debug("Starting printer error service for deviceId: {}", deviceId);
                setSnmpConfig(config);
                final Runnable command = this::calcPrinterError;
                printerErrorFuture = ToshibaDeviceManagerImpl.this.printerErrorService.scheduleAtFixedRate(command,
                        ERROR_POLLING_INITIAL_DELAY, ERROR_POLLING_SECONDS, TimeUnit.SECONDS);
            }
        }

        private synchronized void stopPrinterErrorPolling() {
            if (printerErrorFuture != null) {
                ToshibaDeviceManagerImpl.logger.debug("Stopping printer error service");
                // cancel(true) interrupts a poll in progress; clearing the future lets a later
                // registration start polling again.
                printerErrorFuture.cancel(true);
                printerErrorFuture = null;
            }
        }

        private boolean isPollForErrorsAlways() {
            // Same setting that makes getUserDeptForRoleBasedAccess deny access while printer
            // errors exist.
            return noAccessOnPrinterErrors(deviceId);
        }

        private ExtDeviceType getDeviceType() {
            return deviceType;
        }

        private ToshibaDeviceVersion getVersion() {
            return version;
        }

        private synchronized ToshibaLoginSession getLatestLoginSessionForUser(final String userName) {
            // Case-insensitive; the current session wins, then history from newest to oldest, with
            // the first match returned and null when none.
            if (currentLoginSession != null && currentLoginSession.getUserName().equalsIgnoreCase(userName)) {
                ToshibaDeviceManagerImpl.logger.debug("Most recent session is current login session: {}", currentLoginSession);
                return currentLoginSession;
            }

            for (ToshibaLoginSession session : loginHistory) {
                if (session.getUserName().equalsIgnoreCase(userName)) {
                    ToshibaDeviceManagerImpl.logger.debug("Found recent session: {}", session);
                    return session;
                }
            }
            ToshibaDeviceManagerImpl.logger.debug("No recent login sessions found.");
            return null;
        }

        private synchronized String getSerialNumber() {
            return serialNumber;
        }

        private synchronized void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        private long getDeviceId() {
            return deviceId;
        }

        private synchronized String getName() {
            return name;
        }

        private synchronized Set<ExtDeviceFunction> getFunctions() {
            return functions;
        }

        private synchronized void setFunctions(Set<ExtDeviceFunction> functions) {
            this.functions = functions;
        }


        private String getIpAddress() {
            return ipAddress;
        }

        private synchronized void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        private synchronized void setSnmpConfig(final SNMPConfiguration config) {
            this.snmpConfig = config;
        }

        private synchronized boolean isMdsMode() {
            return mdsMode;
        }

        private synchronized void setMdsMode(boolean mdsMode) {
            this.mdsMode = mdsMode;
        }

        public synchronized Integer getInactivityTimeout() {
            return inactivityTimeout;
        }

        public synchronized void setInactivityTimeout(Integer inactivityTimeout) {
            this.inactivityTimeout = inactivityTimeout;
        }

        public synchronized ToshibaPermissions getDevicePermissions() {
            return devicePermissions;
        }

        public synchronized void setDevicePermissions(ToshibaPermissions devicePermissions) {
            this.devicePermissions = devicePermissions;
        }

        public synchronized Integer getScannerServicePort() {
            return scannerServicePort;
        }

        public synchronized void setScannerServicePort(Integer scannerServicePort) {
            this.scannerServicePort = scannerServicePort;
        }

        public synchronized boolean isAutoChangeLoginUser() {
            return autoChangeLoginUser;
        }

        public synchronized void setAutoChangeLoginUser(boolean autoChangeLoginUser) {
            this.autoChangeLoginUser = autoChangeLoginUser;
        }

        public synchronized long v2CardSwipeWithPinPreventionDelay() {
            return V2_CARD_SWIPE_WITH_PIN_PREVENTION_MILLIS;
        }

        private synchronized ToshibaLoginSession login(String userName) {
            return login(userName, null, false);
        }

        private synchronized ToshibaPermissions calculateSessionPermissions(String userName) {
            // "unknown_card" is the placeholder user of a card-association session; it gets
            // neither copy nor color rights.
            final boolean isUserWithUnknownCard = "unknown_card".equals(userName);

            // here we just remove permissions that the users wouldn't have if they weren't logged in
            final boolean canCopy = !isUserWithUnknownCard && extDeviceAPI.allowCopying(deviceId, userName);
            final boolean canColorPrint = !isUserWithUnknownCard && extDeviceAPI.allowColorCopying(deviceId, userName);

            final boolean doLoginCreditCheck = getDeviceConfigBoolean(deviceId, ToshibaConfig.LOGIN_CREDIT_CHECK);
            // Credit check runs only when LOGIN_CREDIT_CHECK is "Y"; otherwise device functions
            // are allowed.
            final boolean allowDeviceFunctions = !doLoginCreditCheck
                    || checkIfUserHasCreditToCopy(deviceId, userName, true);

            ToshibaPermissions devicePermissions = getDevicePermissions();
            // if no user access to the device, use the permissions without device access
            ToshibaPermissions permissions;
            // No credit or no device-wide permissions set yet gives the fixed set without device
            // access.
            if (!allowDeviceFunctions || devicePermissions == null) {
                permissions = new ToshibaPermissions(ToshibaPermissions.MDS_USER_PERMISSIONS_WITHOUT_DEVICE_ACCESS);
            } else {
                if (canCopy && canColorPrint) {
                    // With both rights the device-wide object itself is used.
                    permissions = devicePermissions;
                } else {
                    // A new permissions object is built so removals apply to this session and not
                    // to the device-wide object.
                    permissions = new ToshibaPermissions(devicePermissions.getPermissions());
                    if (!canCopy) {
                        permissions.remove("CopyJob");
                    }
                    if (!canColorPrint) {
                        permissions.remove("ColorPrint");
                    }
                }
            }
            return permissions;
        }

        private synchronized ToshibaLoginSession login(final String userName, final String cardNumber, boolean cardPin) {
            // A repeat login by the current user, ignoring case and unless the session is the
            // card-association one, keeps the session and only resets its login time.
            if (currentLoginSession != null && userName != null
                    && !currentLoginSession.isSpecialUserForCardAssociation()
                    && userName.equalsIgnoreCase(currentLoginSession.getUserName())) {
                logger.debug("Another login from currently logged in user, assume same login session: {}, card: {}, session: {}",
                        userName, cardNumber, currentLoginSession);
                currentLoginSession.setLoggedInTime(System.currentTimeMillis());
                return currentLoginSession;
            } else {
                // Any other login first moves the current session into history, which also
                // releases a locked screen.
                logout();
                final String cardNumberToUse = StringUtils.trimToNull(cardNumber);
                logger.debug("Logged in: {}, card: {}", userName, cardNumberToUse);

                final ToshibaPermissions perms = calculateSessionPermissions(userName);
                currentLoginSession = new ToshibaLoginSession(deviceId, userName, cardNumberToUse, cardPin, perms);

                // Account options are fetched only for real users; a user without options fails
                // with IllegalStateException.
                if (!currentLoginSession.isSpecialUserForCardAssociation()) {
                    final AccountSelectionOptions acctSelOpts =
                            extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
                    Preconditions.checkState(acctSelOpts != null, "User required by operation does not exist: %s", userName);
                    // Auto-charged shared account wins over the default one; with neither, no
                    // account is preselected.
                    if (acctSelOpts.getAutoChargedSharedAccount() != null) {
                        SharedAccount sa = acctSelOpts.getAutoChargedSharedAccount();
                        currentLoginSession.setSelectedSharedAccountId(sa.getAccountId());
                        currentLoginSession.setSelectedSharedAccountName(sa.getAccountFullName());
                    } else if (acctSelOpts.getDefaultSharedAccount() != null) {
                        SharedAccount sa = acctSelOpts.getDefaultSharedAccount();
                        currentLoginSession.setSelectedSharedAccountId(sa.getAccountId());
                        currentLoginSession.setSelectedSharedAccountName(sa.getAccountFullName());
                    }
                }

                // In MDS mode the device MDS login and screen lock run here while this record's
                // monitor is held; a failed MDS login logs out again and throws.
                if (isMdsMode()) {
                    startMdsSession(currentLoginSession);
                }
                return currentLoginSession;
            }
        }

        private synchronized void logout() {
            if (currentLoginSession == null) {
                return;
            }

            // Released first so the admin client held by a locked session is closed before the
            // session is archived.
            releaseLockedScreen(currentLoginSession);
            final ToshibaLoginSession session = currentLoginSession;
            currentLoginSession = null;
            session.setLoggedOutTime(System.currentTimeMillis());
            loginHistory.add(0, session);
            // Example: the eleventh archived session pushes the oldest, now at index 10, out of
            // the list.
            if (loginHistory.size() > MAX_LOGIN_HISTORY) {
                // remove least recent
                loginHistory.remove(MAX_LOGIN_HISTORY);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Logged out: {} after: {} seconds.", session.getUserName(),
                        session.getLoggedInTimeSecs());
            }
        }

        private ToshibaLoginSession getCurrentLoginSession() {
            return currentLoginSession;
        }

        private String getLastLoginTrapUsername() {
            return lastLoginTrapUsername;
        }

        private synchronized void setLastLoginTrapUsername(String lastLoginTrapUsername) {
            this.lastLoginTrapUsername = lastLoginTrapUsername;
        }

        private boolean proceedV2CardSwipeWithPin() {
            // Valid only before V3. True when more than 5000 ms have passed since the last PIN
            // card lookup, e.g. lookups at 0 ms and 3000 ms give false for the second; the
            // timestamp starts at 0, so the first lookup passes.
            if (getVersion().before(ToshibaDeviceVersion.V3)) {
                return System.currentTimeMillis() - lastLdapLookupByCardTimestamp > v2CardSwipeWithPinPreventionDelay();
            } else {
                // V3 devices do not take this path, so a call here is treated as a programming
                // error.
                throw new IllegalStateException("proceedV2CardSwipeWithPin() shouldn't be called for device version: " + getVersion());
            }
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("version", getVersion())
                    .append("deviceId", getDeviceId())
                    .append("name", getName())
                    .append("ip", getIpAddress())
                    .append("serial", getSerialNumber())
                    .append("functions", getFunctions())
                    .append("currentLogin", currentLoginSession)
                    .append("loginHistory", loginHistory)
                    .append("lastLoginTrapUsername", lastLoginTrapUsername)
                    .toString();
        }

        private void addWorkflow(String workflowId, Workflow workflow) {
            logger.debug("Adding workflow for id {}: {}", workflowId, workflow);
            workflowCache.put(workflowId, workflow);
        }

        private Workflow getWorkflow(String workflowId) {
            return workflowCache.getIfPresent(workflowId);
        }

        private Map<String, Workflow> getFilteredWorkflowMap(Predicate<Map.Entry<String, Workflow>> predicate) {
            // Collects a new map of the matching entries, so changes to the result do not touch
            // the cache.
            return workflowCache.asMap().entrySet().stream().filter(predicate)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        private Map<String, Workflow> getSuspendedWorkflows() {
            return getFilteredWorkflowMap(predicateSuspendedWorkflow);
        }

        private Map<String, Workflow> getIncompletePrintWorkflows() {
            // Workflows deletable on suspend that have not completed.
            return getFilteredWorkflowMap(entry -> entry.getValue().isDeleteableOnSuspend()
                    && !entry.getValue().isCompleted());
        }
    }

    /**
     * Constructor shape shared by scan and event clients built in createScanClient.
     */
    @FunctionalInterface
    interface ScanClientFactory<T extends ToshibaClientBase> {
        T create(String hostname, int port, boolean secure);
    }

    /**
     * Lets createOutputManagementClient build admin or user clients from one config read; user
     * clients get null credentials.
     */
    @FunctionalInterface
    interface OutputManagementClientFactory<T extends ToshibaOutputManagementClientBase> {
        T create(String hostname, int port, boolean secure, boolean oki, String adminUser, String adminPassword) throws ToshibaConnectException;
    }

    /**
     * Lets setPrinterErrors choose trace or debug logging through a method reference.
     */
    @FunctionalInterface
    interface LoggerMethod {
        void log(String message, Object... values);
    }

    @Override
    public void cacheWorkflowUserAccount(long deviceId, WorkflowEventType wfe) {
        // Records who owns a workflow and which shared account was selected, so later job handling
        // can charge it.
        final String workflowId = wfe.getWorkflowID();
        final String typeName = wfe.getWorkflowName();
        final String workflowUser = wfe.getUserName();

        ToshibaDevice device = devicesById.get(deviceId);
        ToshibaLoginSession session = device.getCurrentLoginSession();

        // No session means no user to attach, so nothing is cached.
        if (session == null) {
            logger.debug("No session set for adding a workflow probably network print job");
            return;
        }

        final String sessionUser = session.getUserName();
        // A workflow reported for another user than the session's, compared ignoring case, is not
        // cached.
        if (!StringUtils.equalsIgnoreCase(workflowUser, sessionUser)) {
            logger.debug("Do not cache workflow {} for user {} as it belongs to another user: {}", workflowId,
                    sessionUser, workflowUser);
            return;
        }

        Workflow workflow = device.getWorkflow(workflowId);
        if (workflow == null) {
            logger.debug("Create a new workflow {} for user {} and account {}", workflowId, session.getUserName(),
                    session.getSelectedSharedAccountName());
            workflow = new Workflow(typeName, session.getUserName(), session.getSelectedSharedAccountId());
            device.addWorkflow(workflowId, workflow);
        } else {
            // A workflow first created by cacheWorkflowSuspended has no user; it gets the
            // session's user and account here, while one that already has a user is left as is.
            if (workflow.getUserName() == null) {
                logger.debug("Add to cached workflow {} for user {} and account {}", workflowId, session.getUserName(),
                        session.getSelectedSharedAccountName());
                workflow.setSelectedSharedAccountId(session.getSelectedSharedAccountId());
                workflow.setUserName(session.getUserName());
            }
        }
    }

    @Override
    public void cacheWorkflowSuspended(long deviceId, String workflowId, String typeName, boolean isSuspended) {
        ToshibaDevice device = devicesById.get(deviceId);
        Workflow workflow = device.getWorkflow(workflowId);
        // Either call may come first: without a record one is created with only type and suspended
        // flag, and the user and account are filled later by cacheWorkflowUserAccount.
        if (workflow == null) {
            workflow = new Workflow(typeName, isSuspended);
            logger.debug("Create a new workflow for job: {}, suspended={}", workflowId, isSuspended);
            device.addWorkflow(workflowId, workflow);
        } else {
            logger.debug("Set suspension status of workflow for job: {}", workflowId);
            workflow.setSuspended(isSuspended);
        }
    }

    @Override
    public Workflow getCachedWorkflow(long deviceId, String workflowId) {
        ToshibaDevice device = devicesById.get(deviceId);
        return device.getWorkflow(workflowId);
    }

    @Override
    public ToshibaDeviceVersion getDeviceVersion(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            return null;
        }
        return device.getVersion();
    }

    @Override
    public Map<String, Workflow> getSuspendedWorkflows(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        return device.getSuspendedWorkflows();
    }

    @Override
    public Map<String, Workflow> getIncompletePrintWorkflows(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        return device.getIncompletePrintWorkflows();
    }

    @Subscribe
    public void handleAccountSelected(AccountSelectedEvent accountSelectedEvent) {
        long deviceId = accountSelectedEvent.getDeviceId();
        // Events for devices not held here are ignored.
        if (devicesById.get(deviceId) == null) {
            return;
        }

        double credit = accountSelectedEvent.getCredit();
        // Account id -1 stands for no shared account, so the session's selection is cleared.
        SharedAccount account = accountSelectedEvent.getAccount().getAccountId() == -1 ? null : accountSelectedEvent.getAccount();
        boolean unrestricted = accountSelectedEvent.isUnrestricted();

        // Order matters: updateSessionCredit builds the cost settings from the session's shared
        // account id set by the first call.
        updateSessionSharedAccount(deviceId, account);
        updateSessionChargingDetails(deviceId, accountSelectedEvent.getComment(), accountSelectedEvent.isInvoiced());
        updateSessionCredit(deviceId, account, unrestricted, credit);
    }

    @Override
    public void updateSessionSharedAccount(long deviceId, @Nullable SharedAccount sharedAccount) {
        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        if (session == null) {
            logger.error("No user session found for device ID {}", deviceId);
            return;
        }

        Optional<SharedAccount> opt = Optional.ofNullable(sharedAccount);
        // A null account clears both the id and the name.
        session.setSelectedSharedAccountId(opt.map(SharedAccount::getAccountId).orElse(null));
        session.setSelectedSharedAccountName(opt.map(SharedAccount::getAccountFullName).orElse(null));
    }

    @Override
    public void updateSessionCredit(long deviceId, @Nullable SharedAccount sharedAccount, boolean unrestricted, double credit) {
        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        if (session == null) {
            logger.error("No user session found for device ID {}", deviceId);
            return;
        }

        // Overrun offset is subtracted before the balance is sent, e.g. credit 5.00 with offset
        // 0.50 sends 4.50.
        double adjustedQuotaBalance = adjustCreditForOverrun(deviceId, credit);

        logger.debug("set balance on session - start");
        // One admin client sets the balance and then the cost settings; connect and service
        // failures are logged, not thrown.
        try (ToshibaAdminClient adminClient = createAdminClient(session.getDeviceId(), true)) {
            setQuotaBalance(adminClient, session, unrestricted, adjustedQuotaBalance);
            final ToshibaCostSettings costs =
                    new ToshibaCostSettings(extDeviceAPI, this, session.getDeviceId(), session.getUserName(),
                            session.getSelectedSharedAccountId());
            if (!adminClient.setQuotaSettings(costs)) {
                logger.error("Unable to set quota settings costs");
            }
            debugSessionTime("setting of quota settings (costs)", session);
        } catch (ToshibaConnectException | EBridgeServiceException e) {
            logger.error("Unable to set the quota balance or quota settings of {} " +
                            "on the copier for user {} due to: {}",
                    adjustedQuotaBalance, session.getUserName(), e.getMessage());
        } finally {
            logger.debug("set balance and settings on session - end");
        }
    }

    private void updateSessionChargingDetails(long deviceId, @Nullable String comment, boolean invoiced) {
        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        if (session != null) {
            session.setComment(comment);
            session.setInvoiced(invoiced);
        }
    }

    private void setQuotaBalance(final ToshibaAdminClient adminClient,
                                 ToshibaLoginSession session, boolean unrestricted, double quota)
            throws EBridgeServiceException {
        logger.debug("Set quota for toshiba acct selection: {}", unrestricted ? "disable" : quota);
        final String soapUserId = session.getSoapUserId();
        final String userName = session.getUserName();
        // Quota and unrestricted are stored on the session before the device call, so they are
        // kept even when it fails; remote MDS sessions read them later.
        session.setQuota(quota);
        session.setUnrestricted(unrestricted);
        // Unrestricted users and "Guest" in any case get quota disabled; everyone else gets the
        // adjusted quota.
        if (unrestricted || userName.equalsIgnoreCase("Guest")) {
            // MDS mode addresses the user by name; otherwise the SOAP user id recorded from the
            // login event is used.
            final boolean disabled = isMdsMode(session.getDeviceId())
                    ? adminClient.disableMdsQuota(userName)
                    : adminClient.disableQuota(soapUserId);
            if (!disabled) {
                logger.error("Unable to disable quota for soapUserId {}", soapUserId);
            }
            debugSessionTime("disabling of quota", session);
        } else {
            final boolean quotaSet = isMdsMode(session.getDeviceId())
                    ? adminClient.setMdsQuota(userName, quota)
                    : adminClient.setQuota(soapUserId, quota);
            if (!quotaSet) {
                logger.error("Unable to set quota for soapUserId {}, quota: {}",
                        soapUserId, quota);
            }
            debugSessionTime("setting of quota", session);
        }
    }

    private void debugSessionTime(String message, ToshibaLoginSession session) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        // Milliseconds since the session's latest login, for debug timing of device calls.
        final long timeSinceLogin = System.currentTimeMillis() - session.getLoggedInTime();
        logger.debug("Completed toshiba {} - time since login: {}", message, timeSinceLogin);
    }

    @Override
    public double adjustCreditForOverrun(long deviceId, double availableCredit) {
        final String overrunOffsetConfig = getDeviceConfig(deviceId, ToshibaConfig.OVERRUN_OFFSET);
        double overrunOffset = 0.0;
        try {
            // A null or non-numeric OVERRUN_OFFSET counts as 0, since any exception is caught.
            overrunOffset = Double.parseDouble(overrunOffsetConfig);
        } catch (Exception e) {
            logger.debug("Malformed overrun offset: {}", overrunOffsetConfig);
        }
        double adjustedCredit = availableCredit - overrunOffset;
        // Results below zero become zero, e.g. credit 5 with offset 6 gives 0.
        if (adjustedCredit < 0) {
            adjustedCredit = 0;
        }
        if (overrunOffset != 0) {
            logger.debug("Modified credit for overrun from {} to {}", availableCredit, adjustedCredit);
        }
        return adjustedCredit;
    }

    @Override
    public String deviceTypeToLogString(String extDeviceType) {
        // Used only to name the device family in LDAP error logs.
        return "EXT_TOSHIBA_OKI".equals(extDeviceType) ? "OKI" : "Toshiba";
    }

    protected void startupLdapServer(final int ldapsPort, ExtDeviceType deviceType) {
        // Runs on a daemon thread so registration returns at once; the thread first waits for
        // server startup plus 10000 ms.
        final Thread ldapStarter = new Thread(() -> {
            serverConfig.waitForServerToStartPlusDelay(10000);
            // start LDAP listeners
            try {
                // The provider forwards each LDAP callback to this manager's lookup methods; the
                // server gets the fixed port 10389 and the configured LDAPS port.
                final ToshibaLdapServer ldapServer = new ToshibaLdapServer(serverConfig,
                        new ToshibaLdapPartition.UserProvider() {
                            @Override
                            public boolean userExists(String userName) {
                                return ldapUserExists(userName);
                            }

                            @Override
                            public String authenticateUser(String clientAddress, String userName, String password) {
                                return ToshibaDeviceManagerImpl.this.authenticateUser(clientAddress, userName, password);
                            }

                            @Override
                            public ToshibaLdapPartition.UserInfo lookupUserByCard(String clientAddress, String cardNumber, boolean returnDept) {
                                return ldapLookupUserByCard(clientAddress, cardNumber, returnDept);
                            }

                            @Override
                            public ToshibaLdapPartition.UserInfo lookupUserByID(String clientAddress, String id, boolean returnDept) {
                                return ldapLookupUserByID(clientAddress, id, returnDept);
                            }

                            @Override
                            public ToshibaLdapPartition.UserInfo lookupUserByName(String clientAddress, String userName, boolean returnDept) {
                                return ldapLookupUserByName(clientAddress, userName, returnDept);
                            }
                        },
                        10389,
                        ldapsPort);
                ldapServer.start();
            } catch (Exception e) {
                // Start failures are logged and written to the application log; the caller's
                // ldapServerStarted flag stays set.
                logger.error("Error starting the LDAP server for {} devices: {}",
                        deviceTypeToLogString(deviceType.getType()),
                        e.getMessage(), e);
                appLog.logError(getClass(), "ToshibaManager.cannot-start-ldap", e.getMessage(),
                        deviceTypeToLogString(deviceType.getType()));
            }
        }, "tosh-ldap-starter");
        ldapStarter.setDaemon(true);
        ldapStarter.start();
    }

    private String authenticateUser(final String ipAddress, String userName, String password) {
        logger.debug("Trying to authenticate user {} from {}", userName, ipAddress);

        // The LDAP client's address identifies the device; -1 allows an SNMP lookup with the
        // configured timeout.
        final ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
        if (dev == null) {
            logger.debug("Unable to determine toshiba device from IP: {}. Cannot authenticate.",
                    ipAddress);
            appLog.logError(ToshibaDeviceManagerImpl.class, "ToshibaManager.login-error-cant-identify-device",
                    userName, ipAddress);
            return null;
        }

        UserPasswordAuthResponse response = extDeviceAPI.authenticateUserWithPassword(dev.getDeviceId(), userName, password);
        logger.debug("Auth response: {}", response);
        // Success logs in under the name the API returns and reports the device in use; failure
        // logs out any current session and returns null.
        if (response.isSuccess()) {
            dev.login(response.getUserName());
            extDeviceAPI.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + response.getUserName());
            return response.getUserName();
        } else {
            logger.debug("Login failed: {}", response.getError());
            dev.logout();
            return null;
        }
    }

    @Override
    public void startDeviceSession(final long deviceId, final String username, final String cardNumber, boolean cardPin) {
        // Session start from outside LDAP, with the same rules as an LDAP login: repeat logins
        // keep the session, others replace it.
        ToshibaDevice device = devicesById.get(deviceId);
        if (device != null) {
            device.login(username, cardNumber, cardPin);
        } else {
            logger.warn("Device {} not found, cannot login for user {} ", deviceId, username);
        }
    }

    private void startMdsSession(final ToshibaLoginSession session) {
        // MDS login first, then the screen lock that keeps the user logged in; called from login
        // with the record's monitor held.
        loginMds(session);
        lockScreenKeepLoggedIn(session);
    }

    @Override
    public void logoutMds(final long deviceId) {
        try (ToshibaUserClient userClient = createUserClient(deviceId)) {
            // restore to the default locale first
            deviceLocale.setDeviceLocale(deviceId, null);
            extDeviceAPI.setUserLocale(
                    deviceId, getLocaleOverride(deviceId) == null ? Locale.getDefault() : getLocaleOverride(deviceId));
            userClient.logoutMds();
        } catch (Exception e) {
            // Any failure, client creation included, falls back to processLogoutEvent to clear
            // local state; on success the local session is not cleared here.
            logger.error("Failed to logout MDS session on device: {} - clean up internal ToshibaDevice session", deviceId, e);
            processLogoutEvent(deviceId);
        }
    }

    @Override
    public Locale getLocaleOverride(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return null;
        }
        Locale locale;
        final String localeConfig = getDeviceConfig(deviceId, ToshibaConfig.LOCALE_OVERRIDE);
        // Blank or default config means no override.
        if (ExtDeviceCommon.isBlankOrDefault(localeConfig)) {
            locale = null;
        } else {
            // split language and country on "_"
            String[] parts = localeConfig.split("_");
            // "fr_CA" gives language fr and country CA; "de" gives language only; parts after a
            // second "_" are ignored.
            if (parts.length >= 2) {
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(localeConfig);
            }
        }
        return locale;
    }

    @Override
    public void loginMds(final ToshibaLoginSession session) {
        // Runs loginMdsInternal with the current session, the user's basic details and the locale
        // override.
        executeMdsFunction(session.getDeviceId(), this::loginMdsInternal);
    }

    private void loginMdsInternal(final long deviceId, final ToshibaLoginSession session, final BasicUserDetails userDetails,
                                  final Locale locale) {
        // Token login through the admin client is tried first.
        try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
            adminClient.loginMdsToken(session.getUserName(), userDetails, session.getPermissions(), locale);
        } catch (ToshibaConnectException | EBridgeServiceException e) {
            logger.error("Failed to create MDS session on device using loginMDSToken(): {}", deviceId, e);

            // Connect or service failures log the device out and rethrow, so login ends with the
            // session already cleared.
            final Optional<ToshibaDevice> deviceOpt = Optional.ofNullable(devicesById.get(deviceId));
            deviceOpt.ifPresent(ToshibaDevice::logout);
            throw new RuntimeException(e);
        } catch (SOAPFaultException sfe) {
            logger.debug(
                    "Looks like device: {} does not support loginMDSToken() fallback to loginMDS() - probably need new firmware: {}",
                    deviceId, sfe.getMessage());

            try (ToshibaUserClient userClient = createUserClient(deviceId)) {
                userClient.loginMds(session.getUserName(), userDetails, session.getPermissions(), locale);
            } catch (ToshibaConnectException | EBridgeServiceException e) {
                logger.error("Failed to create MDS session on device: {} using loginMDS()", deviceId, e);

                final Optional<ToshibaDevice> deviceOpt = Optional.ofNullable(devicesById.get(deviceId));
                deviceOpt.ifPresent(ToshibaDevice::logout);
                throw new RuntimeException(e);
            }
        }
    }

    private void startRemoteMdsSessionInternal(final long deviceId, final ToshibaLoginSession session, final BasicUserDetails userDetails,
                                               final Locale locale, boolean authenticated) {

        logger.debug("Starting remote session for device ID {}", deviceId);
        // Needs the device session id stored by startRemoteMDSSession; without it nothing is sent.
        String sessionId = session.getDeviceSessionId();
        if (sessionId == null) {
            throw new IllegalStateException("Failed to start remote MDS session: user credentials not available");
        }

        try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
            // authenticated tells the device whether the credential check matched; quota and
            // unrestricted come from the session as set by setQuotaBalance.
            adminClient.startRemoteMdsSession(session.getUserName(), sessionId, userDetails, session.getPermissions(),
                    locale, authenticated, session.getQuota(), session.isUnrestricted());
        } catch (ToshibaConnectException | EBridgeServiceException e) {
            logger.error("Failed to start remote MDS session on device: {}", deviceId, e);
            throw new RuntimeException(e);
        }
    }

    private void startRemoteMdsSessionSuccess(final long deviceId, final ToshibaLoginSession session,
                                              final BasicUserDetails userDetails, final Locale locale) {
        startRemoteMdsSessionInternal(deviceId, session, userDetails, locale, true);
    }

    private void startRemoteMdsSessionFailed(final long deviceId, final ToshibaLoginSession session,
                                             final BasicUserDetails userDetails, final Locale locale) {
        startRemoteMdsSessionInternal(deviceId, session, userDetails, locale, false);
    }

    private void executeMdsFunction(final long deviceId, final MdsFunction function) {
        // Expects a current session; user details and locale are gathered once for whichever
        // function is run.
        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        BasicUserDetails userDetails = extDeviceAPI.getBasicUserDetails(session.getUserName());
        Locale locale = getLocaleOverride(deviceId);
        function.execute(deviceId, session, userDetails, locale);
    }

    @Subscribe
    public void handleCredentialUpdatedEvent(CredentialUpdatedEvent event) {
        long deviceId = event.getDeviceId();
        String eventUsername = event.getUsername();
        String sessionId = event.getSessionId();
        // Bus entry point for credential updates; all logic is in startRemoteMDSSession.
        startRemoteMDSSession(deviceId, eventUsername, sessionId);
    }

    @Override
    public void startRemoteMDSSession(final long deviceId,
                                      final String username,
                                      final String sessionId) {
        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        if (session == null) {
            logger.error("No user session found for device ID {}", deviceId);
            return;
        }

        // Comparison is case-sensitive, unlike the other user-name checks in this class.
        boolean usernameMatch = username != null && username.equals(session.getUserName());
        // A non-null name that differs starts a failed remote session without storing the session
        // id.
        if (username != null && !usernameMatch) {
            logger.debug("Received invalid credential event, device: {}, user: {}, session ID: {}", deviceId, username,
                    sessionId);
            executeMdsFunction(deviceId, this::startRemoteMdsSessionFailed);
        } else {
            logger.debug("Setting session ID {} for device ID {}", sessionId, deviceId);
            // A matching name stores the id and starts an authenticated session; a null name only
            // stores the id.
            session.setDeviceSessionId(sessionId);
            if (usernameMatch) {
                executeMdsFunction(deviceId, this::startRemoteMdsSessionSuccess);
            }
        }
    }

    interface MdsFunction {
        /**
         * Shared signature of loginMdsInternal and the two remote-session variants, so
         * executeMdsFunction can gather inputs once.
         */
        void execute(final long deviceId, final ToshibaLoginSession session, @Nullable final BasicUserDetails userDetails,
                     @Nullable final Locale locale);
    }

    private boolean ldapUserExists(String userName) {
        return userManager.userExists(userName);
    }

    private ToshibaLdapPartition.UserInfo ldapLookupUserByName(final String ipAddress, String userName, boolean returnDept) {
        logger.debug("Trying to authenticate user by name {} from {}", userName, ipAddress);

        // Card-association placeholder gets a no-access role and PIN "0" without touching the user
        // store.
        if (StringUtils.equalsIgnoreCase("unknown_card", userName)) {
            return new ToshibaLdapPartition.UserInfo("unknown_card",
                    "unknown_card", "user-no-access", null, "0");
        }

        // Known users need a resolvable device; their info carries a role only when returnDept is
        // set.
        if (userManager.userExists(userName)) {
            final ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);

            if (dev == null) {
                logger.debug("Unable to determine toshiba device from IP: {}.",
                        ipAddress);
                appLog.logError(ToshibaDeviceManagerImpl.class, "ToshibaManager.login-error-cant-identify-device",
                        userName, ipAddress);
                return null;
            }

            return createUserInfoFromUser(userName, dev, returnDept);
        } else {
            // unknown user asking for a role is treated as a network print job
            if (returnDept) {
                logger.debug("Appears to be a network print, so allow print access for: {}", userName);
                return new ToshibaLdapPartition.UserInfo(userName, userName, "user-print-only", null, null);
            } else {
                return null;
            }
        }
    }

    private ToshibaLdapPartition.UserInfo createUserInfoFromUser(final String userName, final ToshibaDevice dev,
                                                                 final boolean returnDept) {
        // Runs in a transaction to load the user; a missing user throws IllegalStateException.
        return transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<ToshibaLdapPartition.UserInfo>) () -> {
            final User user = getExistingUser(userName);

            final String loginName = user.getUserName();

            final String dept;
            if (returnDept) {
                ToshibaLoginSession curLogin = dev.getCurrentLoginSession();
                // role requests shortly after login belong to the logged in user, later ones to print jobs
                long MAX_TIME_TO_RETURN_ROLE_AFTER_LOGIN = 10000;
                // Full role only for the current session's user when asked less than 10000 ms
                // after login, or at any time on versions that do not send LDAP requests for
                // remote jobs; e.g. 3 s after login gives the full role, 15 s after on such a
                // version gives "user-print-only".
                if (curLogin != null && user.getUserName().equalsIgnoreCase(curLogin.getUserName())
                        && (System.currentTimeMillis() - curLogin.getLoggedInTime() < MAX_TIME_TO_RETURN_ROLE_AFTER_LOGIN
                        || !dev.getVersion().isLdapRequestOnRemoteJob())) {
                    logger.debug("Get role for logged in user: {}. Millis after login: {}",
                            user.getUserName(), System.currentTimeMillis() - curLogin.getLoggedInTime());
                    dept = getUserDeptForRoleBasedAccess(dev, user);
                } else {
                    logger.debug("Looks like a RBAC request for a print job, return print role. User: {} Current login: {}{}",
                            user.getUserName(), curLogin, curLogin == null ? "" :
                                    " Millis after login: " + (System.currentTimeMillis() - curLogin.getLoggedInTime()));
                    dept = "user-print-only";
                }
            } else {
                dept = null;
            }

            // The user's decrypted card PIN goes into the info; processLoginEvent reads it back
            // for card+PIN checks.
            return new ToshibaLdapPartition.UserInfo(user.getUserName(), user.getFullName(), dept, user.getEmail(),
                    user.getDecryptedCardPin());
        });
    }

    private User getExistingUser(final String userName) {
        final User user = getUser(userName);
        // IllegalStateException names the missing user.
        Preconditions.checkState(user != null, "User %s required by operation not found", userName);
        return user;
    }

    private ToshibaLdapPartition.UserInfo ldapLookupUserByCard(final String ipAddress, final String cardNumber, boolean returnDept) {
        // Outcomes by auth status: success logs in with the card; unknown card opens an
        // association session; PIN required logs in with the PIN pending behind the repeat-swipe
        // guard; any other status logs out and returns null.
        logger.debug("Trying to authenticate card {} from {}", cardNumber, ipAddress);
        final ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
        if (dev == null) {
            logger.debug("Unable to determine toshiba device from IP: {}. Cannot authenticate card: {}",
                    ipAddress, cardNumber);
            appLog.logError(ToshibaDeviceManagerImpl.class, "ToshibaManager.login-error-cant-identify-device",
                    "CARD: " + cardNumber, ipAddress);
            return null;
        }

        // No PIN is supplied at this step; the status returned decides the branch.
        CardIDAuthResponse response = extDeviceAPI.authenticateUserWithCard(dev.getDeviceId(),
                cardNumber, StringUtils.EMPTY);
        logger.debug("Auth response: {}", response);
        if (response.getStatus() == GeneralAuthStatus.SUCCESS) {
            dev.login(response.getUserName(), cardNumber, false);
            extDeviceAPI.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + response.getUserName());
            return createUserInfoFromUser(response.getUserName(), dev, returnDept);
        } else if (response.getStatus() == CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION) {
            logger.debug("Card association for unknown card");
            final AuthenticationOptions auth = extDeviceAPI.getAuthenticationOptions(dev.getDeviceId());
            // When the device's auth options need a PIN for cards, the association session waits
            // with the PIN pending and status is reported later by processLoginEvent.
            final boolean requiresPIN = auth.isPinRequiredForCard();
            dev.login("unknown_card", cardNumber, requiresPIN);
            if (!requiresPIN) {
                extDeviceAPI.updateDeviceStatus(
                        dev.getDeviceId(),
                        true,
                        "User with unknown card: " + cardNumber + " logged in for card association.");
            }
            return new ToshibaLdapPartition.UserInfo("unknown_card",
                    "unknown_card", "user-no-access", null, "0");
        } else if (response.getStatus() == CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED) {
            try {
                logger.debug("Card login requires PIN");
                // a repeated card lookup within the prevention delay is not treated as a new login
                if (dev.proceedV2CardSwipeWithPin()) {
                    // User is found by card alone; the PIN check happens when the device's login
                    // event reaches processLoginEvent.
                    final String userName = extDeviceAPI.getUserWithCardNo(dev.getDeviceId(), cardNumber);
                    if (userName == null) {
                        logger.debug("PIN required but could not get match on card number for device: {}", dev.getName());
                        dev.logout(); // assume not logged in
                        return null;
                    }
                    dev.login(userName, cardNumber, true);
                    return createUserInfoFromUser(userName, dev, returnDept);
                } else {
                    // don't allow this to pass (or return the same user)
                    return null;
                }
            } finally {
                // Set whether or not the guard passed, so each PIN lookup restarts the 5000 ms
                // window.
                dev.lastLdapLookupByCardTimestamp = System.currentTimeMillis();
            }
        } else if (response.getStatus() == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED) {
            // card + new PIN is not supported, so the user is not allowed on
            logger.debug("Toshiba doesn't support card + NEW pin on device: {}", dev.getName());
            dev.logout(); // assume not logged in
            return null;
        } else {
            dev.logout(); // assume not logged in

            logger.debug("Disallow card login to toshiba device: {}: {}", dev.getName(), response);
            return null;
        }
    }

    /**
     * Basically, assume ID is same as card
     */
    private ToshibaLdapPartition.UserInfo ldapLookupUserByID(final String ipAddress, final String id, boolean returnDept) {
        logger.debug("Trying to authenticate ID {} from {}", id, ipAddress);

        final ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
        if (dev == null) {
            logger.debug("Unable to determine toshiba device from IP: {}. Cannot authenticate id: {}",
                    ipAddress, id);
            appLog.logError(ToshibaDeviceManagerImpl.class, "ToshibaManager.login-error-cant-identify-device",
                    "ID: " + id, ipAddress);
            return null;
        }

        CardIDAuthResponse response = extDeviceAPI.authenticateUserWithID(dev.getDeviceId(),
                id, StringUtils.EMPTY);
        logger.debug("Auth response: {}", response);
        // Unlike card lookup there are no PIN or association branches: success logs in, anything
        // else logs out and returns null.
        if (response.getStatus() == GeneralAuthStatus.SUCCESS) {
            dev.login(response.getUserName());
            extDeviceAPI.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + response.getUserName());
            return createUserInfoFromUser(response.getUserName(), dev, returnDept);
        } else {
            dev.logout(); // assume not logged in

            logger.debug("Disallow ID login to toshiba device: {}: {}", dev.getName(), response);
            return null;
        }
    }

    @Override
    public boolean checkIfUserHasCreditToCopy(final long deviceId, final String userName, final boolean doLogging) {
        return transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Boolean>) () -> {
            final AccountSelectionOptions accSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
            Preconditions.checkState(accSelOpts != null);
            double availableCredit;
            // When a shared account must be selected, charging may go to that account, so login is
            // allowed without a credit check.
            if (accSelOpts.isAccountSelectionRequired()) {
                if (doLogging) {
                    logger.debug("Can charge to shared, so allow them to login.");
                }
                return true;
            } else {
                // Credit is read for the auto-charged account when there is one, otherwise for the
                // user's personal account.
                if (accSelOpts.getAutoChargedSharedAccount() != null) {
                    SharedAccount acct = accSelOpts.getAutoChargedSharedAccount();
                    availableCredit = extDeviceAPI.getAvailableCredit(deviceId, userName, acct.getAccountId());
                } else {
                    availableCredit = extDeviceAPI.getAvailableCredit(deviceId, userName, null);
                }
            }

            // Negative available credit is treated as unlimited and always allows access.
            if (availableCredit < 0) {
                if (doLogging) {
                    logger.debug("User {} has unlimited credit, allow access for device id {}.",
                            userName, deviceId);
                }
                return true;
            } else {
                // check if user can print reference job
                final String refPaperConfig = getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_PAPER_SIZE);
                // Reference page from LIMIT_REF_PAPER_SIZE; an unmatched size comes back as CUSTOM
                // and is replaced by A4.
                PaperSizeEnum refSize = PaperSizeEnum.findMatchingSize(refPaperConfig);
                // Check if it matches nothing (Custom),
                // or opt for ref paper size A4
                if (refSize == PaperSizeEnum.CUSTOM) {
                    refSize = PaperSizeEnum.A4;
                }

                final String refDuplexConfig = getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_DUPLEX);
                // Duplex and grayscale for the reference page are on only for "Y" in any case.
                final boolean refDuplex = StringUtils.equalsIgnoreCase("Y", refDuplexConfig);

                final String refGrayscaleConfig = getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_GRAYSCALE);
                final boolean refGrayscale = StringUtils.equalsIgnoreCase("Y", refGrayscaleConfig);

                double refCost;
                if (accSelOpts.getAutoChargedSharedAccount() != null) {
                    SharedAccount acct = accSelOpts.getAutoChargedSharedAccount();
                    refCost = extDeviceAPI.calculatePageCost(deviceId, userName, acct.getAccountId(),
                            refSize, refGrayscale, refDuplex);
                } else {
                    refCost = extDeviceAPI.calculatePageCost(deviceId, userName, null,
                            refSize, refGrayscale, refDuplex);
                }

                // 0.0001 absorbs floating-point error, e.g. credit 0.09999 against cost 0.10 is
                // allowed, while 0.09 is denied.
                if (availableCredit + 0.0001 >= refCost) {
                    return true;
                } else {
                    if (doLogging) {
                        extDeviceAPI.appLogWarn(deviceId, "User: " + userName
                                + " does not have enough credit to logon.");
                        logger.debug("Not enough available credit, disallow login. Credit: {}, Ref cost: {}",
                                availableCredit, refCost);
                    }
                    return false;
                }
            }
        });
    }

    private String getUserDeptForRoleBasedAccess(final ToshibaDevice dev, final User user) {
        // Printer errors block all access only when no-access-on-printer-errors is set, which is
        // also what starts the error polling.
        if (noAccessOnPrinterErrors(dev.getDeviceId()) && !dev.getPrinterErrors().isEmpty()) {
            logger.debug("Printer is in error and so don't grant any access. Role: {}", "user-no-access");
            return "user-no-access";
        }

        final boolean trackCopying = dev.getFunctions().contains(ExtDeviceFunction.COPIER);
        // Without copy tracking nothing is charged, so full access is granted and the credit check
        // is skipped.
        if (!trackCopying) {
            logger.debug("Device's copying tracking is disabled: grant full access. Role: {}", "user-full-access");
            return "user-full-access";
        }
        final String dept;
        if (StringUtils.equals(user.getUserName(), "unknown_card")) {
            dept = "user-no-access";
        } else {
            final boolean canCopy = extDeviceAPI.allowCopying(dev.getDeviceId(), user.getUserName());
            if (!canCopy) {
                dept = "user-no-copy";
            } else {
                final boolean canColorCopy = extDeviceAPI.allowColorCopying(dev.getDeviceId(), user.getUserName());
                if (canColorCopy) {
                    dept = "user-full-access";
                } else {
                    dept = "user-no-color";
                }
            }
        }

        final boolean doLoginCreditCheck = getDeviceConfigBoolean(dev.getDeviceId(), ToshibaConfig.LOGIN_CREDIT_CHECK);
        // Versions with device quota skip the credit check unless LOGIN_CREDIT_CHECK is "Y";
        // otherwise failing it overrides the role with "user-no-access".
        if (!((dev.getVersion().isQuotaSupported() && !doLoginCreditCheck)
                || checkIfUserHasCreditToCopy(dev.getDeviceId(), user.getUserName(), true))) {
            logger.debug("User doesn't have credit to copy: don't grant any access. Role: {}", "user-no-access");
            return "user-no-access";
        }

        logger.debug("User: {} has dept: {}", user.getUserName(), dept);

        return dept;
    }

    @Override
    public void processPastPrintEvent(final ToshibaPastPrintEvent pastPrintEvent) {
        printEventManager.processPastPrintEvent(pastPrintEvent);
    }

    @Override
    public PrinterInterface getPrinterById(final long deviceId) {
        return printerManager.getPrinterById(deviceId);
    }

    @Override
    public User getUser(final String userName) {
        return userManager.getUser(userName);
    }

    @Override
    public boolean isLdapServerStarted() {
        return ldapServerStarted;
    }

    private void unlockDevice(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        // Only versions supporting MDS login can be unlocked; the current session's screen lock,
        // if any, is released first.
        if (!device.getVersion().isMdsLoginSupported()) {
            throw new IllegalArgumentException("Explicit device login is not supported with SDK version " + device.getVersion());
        }
        releaseLockedScreen(device.getCurrentLoginSession());
    }

    @Override
    public void unlockDeviceToNativeScreen(long deviceId) throws ToshibaConnectException {
        unlockDevice(deviceId);
        try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
            // Opens the configured initial native screen; an unknown name falls back to the
            // default screen in getDeviceScreen.
            String initialScreen = getDeviceConfig(deviceId, ToshibaConfig.INITIAL_NATIVE_SCREEN);
            ToshibaScreenConfig deviceScreen = getDeviceScreen(initialScreen);
            adminClient.openDeviceScreen(deviceScreen);
        } catch (ToshibaConnectException e) {
            logger.error("Failed to unlock device: {}", deviceId, e);
            throw e;
        } catch (EBridgeServiceException e) {
            logger.error("Failed to unlock device: {}", deviceId, e);
            String message = "Failed to unlock device";
            // Service faults become ToshibaConnectException, with the fault type appended to
            // "Failed to unlock device" when the fault carries one.
            EBridgeServiceExceptionType type = e.getFaultInfo();
            if (type != null) {
                message += " " + type.getFaultType();
            }
            throw new ToshibaConnectException(message, e);
        }
    }

    @Override
    public void unlockDeviceAndChangeEwb(final long deviceId, final String fullUrl) throws ToshibaConnectException {
        unlockDevice(deviceId);
        try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
            // Opens the given full URL on the device after releasing the screen lock, with the
            // client's retry handling.
            adminClient.openPageWithRetry(fullUrl);
        } catch (ToshibaConnectException e) {
            logger.error("Failed to unlock device: {}", deviceId, e);
            throw e;
        } catch (EBridgeServiceException e) {
            logger.error("Failed to unlock device: {}", deviceId, e);
            String message = "Failed to unlock device";
            EBridgeServiceExceptionType type = e.getFaultInfo();
            if (type != null) {
                message += " " + type.getFaultType();
            }
            throw new ToshibaConnectException(message, e);
        }
    }

    public ToshibaScreenConfig getDeviceScreen(String configScreen) {
        ToshibaScreenConfig deviceScreen;
        try {
            // Trimmed and upper-cased in the default locale before valueOf; unknown names fall
            // back to the V3 default screen with an error log.
            deviceScreen = ToshibaScreenConfig.valueOf(configScreen.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.error("Invalid Toshiba screen config option, defaulting to {}",
                    ToshibaV3ExtDevice.DEFAULT_SCREEN_CONFIG.getNativeScreenName());
            deviceScreen = ToshibaV3ExtDevice.DEFAULT_SCREEN_CONFIG;
        }
        return deviceScreen;
    }


    @Override
    public boolean isMdsMode(long deviceId) {
        // Per-device settings below live only in the in-memory record and are lost on unregister;
        // unknown ids log a warning and return a neutral value or do nothing.
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return false;
        }

        return device.isMdsMode();
    }

    @Override
    public void setMdsMode(long deviceId, boolean mdsMode) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting mds mode to {}", deviceId, mdsMode);
            return;
        }

        logger.debug("Updating mds mode for device id: {} from: {} to: {}", deviceId, device.isMdsMode(), mdsMode);
        device.setMdsMode(mdsMode);
    }

    @Override
    public Integer getInactivityTimeout(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return null;
        }

        return device.getInactivityTimeout();
    }

    @Override
    public void setInactivityTimeout(long deviceId, Integer inactivityTimeout) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting inactivity timeout to {}", deviceId, inactivityTimeout);
            return;
        }

        logger.debug("Updating inactivity timeout for device id: {} from: {} to: {}",
                deviceId, device.getInactivityTimeout(), inactivityTimeout);
        device.setInactivityTimeout(inactivityTimeout);
    }

    @Override
    public ToshibaPermissions getDevicePermissions(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return null;
        }

        return device.getDevicePermissions();
    }

    @Override
    public void setDevicePermissions(long deviceId, ToshibaPermissions devicePermissions) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting device permissions to {}", deviceId, devicePermissions);
            return;
        }

        logger.debug("Updating device permissions for device id: {} from: {} to: {}",
                deviceId, device.getDevicePermissions(), devicePermissions);
        device.setDevicePermissions(devicePermissions);
    }

    @Override
    public Optional<Double> getSessionQuota(long deviceId) {
        // Empty when there is no current session or the session has no quota set.
        return Optional.ofNullable(getToshibaLoginSession(deviceId)).map(ToshibaLoginSession::getQuota);
    }

    @Override
    public String getWelcomeMessage(long deviceId) {
        String message = getDeviceConfig(deviceId, ToshibaConfig.WELCOME_TEXT);
        // "DEFAULT" in any case means no custom welcome text.
        return "DEFAULT".equalsIgnoreCase(message) ? null : message;
    }

    @Override
    @Nullable
    public Integer getScannerServicePort(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore getting scanner service port", deviceId);
            return null;
        }

        return device.getScannerServicePort();
    }

    @Override
    public void setScannerServicePort(long deviceId, @Nullable Integer port) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting scanner service port to {}", deviceId, port);
            return;
        }

        logger.debug("Updating scanner service port for device id: {} from: {} to: {}",
                deviceId, device.getScannerServicePort(), port);
        device.setScannerServicePort(port);
    }

    private boolean isSecureServerURL(long deviceId) {
        return getDeviceConfigBooleanWithDefault(deviceId, ToshibaConfig.SECURE_APP_SERVER_URL, false);
    }

    @Override
    public String getAppServerURL(long deviceId) {
        boolean isSecure = isSecureServerURL(deviceId);
        String serverAddress = extDeviceAPI.getServerNetworkAddress();
        String serverPort = String.valueOf(isSecure ? serverConfig.getServerSslPort() : serverConfig.getServerPort());
        String scheme = isSecure ? "https" : "http";
        return scheme + "://" + serverAddress + ":" + serverPort;
    }

    @Override
    public String scanEventAddressOfThisServer(long deviceId) {
        // Scan-event callback address the device is given, built on the same scheme, address and
        // port.
        return getAppServerURL(deviceId) + "/device-web/toshiba/scan-events/";
    }

    @Override
    public String extractEwbVersion(String userAgent) {
        // Empty or non-matching user agents give an empty string, which showJobStatusButton
        // receives as the version.
        if (StringUtils.isNotEmpty(userAgent)) {
            Matcher matcher = EWB_PATTERN.matcher(userAgent);
            if (matcher.matches()) {
                String ewbVersion = matcher.group(1);
                logger.debug("EWB version: {}", ewbVersion);
                return ewbVersion;
            }
        }
        return "";
    }

    @Override
    public void setAutoChangeLoginUser(long deviceId, boolean enabled) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting AuthChangeLoginUser to {}", deviceId, enabled);
            return;
        }

        // Stored on the device record only; unregistered ids are ignored with a warning.
        device.setAutoChangeLoginUser(enabled);
    }

    @Override
    public boolean isAutoChangeLoginUser(long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore getting AutoChangeLoginUser", deviceId);
            return false;
        }

        return device.isAutoChangeLoginUser();
    }

    @Override
    public boolean skipPrintReleaseWhenNoPrintJobs(long deviceId) {
        // Same "Y" test as getDeviceConfigBoolean.
        return getDeviceConfigBoolean(deviceId, ToshibaConfig.SKIP_RELEASE_WITH_NO_JOBS);
    }
}
