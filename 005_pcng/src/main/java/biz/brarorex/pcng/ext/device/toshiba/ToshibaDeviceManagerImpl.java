/*
 * Keeps an in-memory registry of networked multifunction devices, indexed by id, serial number and
 * IP address, and ties what those devices report to login sessions, usage accounting and SOAP
 * clients aimed back at them. Devices enter through registerDevice and leave through
 * unregisterDevice. SNMP traps and LDAP requests name their device only by source IP, which is
 * resolved through the IP index, a serial-number cache or a live SNMP lookup, and then mapped onto
 * the serial index. Traps become PastPrintEvent records for the print event manager. LDAP lookups,
 * login traps and event-bus events drive each ToshibaDevice's session state. The devicesById
 * monitor guards changes to all three indexes, while each ToshibaDevice uses its own monitor for
 * most of its mutable state.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaLdapPartition.UserInfo;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapApplication;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapDuplexMode;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapJobSubType;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapJobType;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapPaperSize;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaSNMPTrapListener.TrapPrintInfo;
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
import biz.brarorex.pcng.util.concurrent.Threads;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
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
import com.papercut.server.lang.ext.device.CardIDAuthResponse.CardIDAuthStatus;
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

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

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
     * Plain and secure default ports for the output management SOAP clients.
     * createOutputManagementClient picks one from the ODCA_SECURE device setting and keeps it only
     * when the DEVICE_PORT setting is blank, default or not a valid integer.
     */
    private static final int DEFAULT_ODCA_PORT = 49629;
    private static final int DEFAULT_ODCA_SECURE_PORT = 49630;

    /**
     * Lower bound for showJobStatusButton when the setting is Y. The version reported by the
     * device must compare at or above this through ToshibaUtils.versionCompare, while the ALWAYS
     * setting ignores the version entirely.
     */
    private static final String MINIMUM_SUPPORTED_EWB_VERSION = "2.1.37";
    /**
     * extractEwbVersion matches this against the whole user-agent string, so the surrounding ".*"
     * parts are required. Group 1 captures three or four dot-separated numbers that follow a space
     * and "EWB/". For example, "Mozilla/5.0 (X) EWB/2.1.40 foo" gives "2.1.40", while "EWB/2.1" at
     * the very start fails on both the missing space and the two-part version.
     */
    private static final Pattern EWB_PATTERN = Pattern.compile(".* EWB/(\\d+\\.\\d+\\.\\d+(\\.\\d+)?).*");
    /**
     * Compared case-insensitively with the SHOW_JOB_STATUS_BUTTON setting. A match shows the
     * button whatever EWB version the device reports.
     */
    private static final String ALWAYS_SHOW_JOB_STATUS_BUTTON = "ALWAYS";

    private final ConfigManager configManager;
    private final SNMPTrapManager snmpTrapManager;
    private final ExtDeviceAPI extDeviceAPI;
    private final UserManager userManager;
    private final PrinterManager<PrinterInterface> printerManager;
    private final PrintEventManager printEventManager;
    private final TransactionHelper transactionHelper;
    private final ApplicationLog appLog;
    private final ServerConfig serverConfig;

    private final EventBus eventBus;

    private final ToshibaScanJobRegistry jobRegistry;

    private final ToshibaDeviceLocale deviceLocale;

    /**
     * These two flags are only ever set to true, inside registerDevice while devicesById is held.
     * The trap listener and the LDAP server are therefore started at most once per manager, and
     * unregistering every device does not reset them.
     */
    private boolean snmpTrapListenerRegistered;
    private boolean ldapServerStarted;

    /**
     * Primary index of registered devices. Its monitor also guards devicesBySerial and
     * devicesByIP, so registerDevice, unregisterDevice and createIPToDeviceMapping change the
     * three maps together under this one lock.
     */
    @GuardedBy("devicesById")
    private final Map<Long, ToshibaDevice> devicesById = new HashMap<>();

    @GuardedBy("devicesById")
    private final Map<String, ToshibaDevice> devicesBySerial = new HashMap<>();

    /**
     * Filled lazily when a trap, LDAP request or session lookup resolves a source IP to a
     * registered serial. createIPToDeviceMapping removes a device's previous IP before adding the
     * new one, so a device that changes address keeps only its latest entry.
     */
    @GuardedBy("devicesById")
    private final Map<String, ToshibaDevice> devicesByIP = new HashMap<>();

    // Cache for looking up serial number from IP address
    private final Cache<String, String> serialNoCache = CacheBuilder.newBuilder()
            .expireAfterWrite(600000L, TimeUnit.MILLISECONDS).build();

    /**
     * One scheduled pool shared by the printer-error polling of every ToshibaDevice. Each device
     * keeps its own ScheduledFuture on it, and destroy shuts the pool down.
     */
    private final ScheduledExecutorService printerErrorService = Threads.scheduledPool("printer-error");

    /**
     * Spring constructor injection. The SNMP trap manager is the only collaborator built here
     * instead of injected; it is created from the same config manager and application log. The raw
     * PrinterManager parameter is stored in the typed field.
     */
    @Autowired
    public ToshibaDeviceManagerImpl(
            final ConfigManager configManager,
            final ExtDeviceAPI extDeviceIntegrationAPI,
            final UserManager userManager,
            final PrinterManager printerManager,
            final PrintEventManager printEventManager,
            final TransactionHelper transactionHelper,
            final ApplicationLog appLog,
            final ServerConfig serverConfig,
            final EventBus eventBus,
            final ToshibaScanJobRegistry jobRegistry,
            final ToshibaDeviceLocale deviceLocale) {
        this.configManager = configManager;
        snmpTrapManager = new SNMPTrapManagerImpl(configManager, appLog);
        extDeviceAPI = extDeviceIntegrationAPI;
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
        // Registering with the event bus is what makes the @Subscribe methods (logout completed,
        // account selected, credential updated) receive events. It has to happen after
        // construction, because the bus calls back into this fully built instance.
        eventBus.register(this);
    }

    @PreDestroy
    void destroy() {
        // Unregisters first so that no new events arrive. Then it shuts down the polling pool so
        // that it accepts no further tasks.
        eventBus.unregister(this);
        printerErrorService.shutdown();
    }

    @Override
    public String getDeviceSerialNumber(final String hostName, final long deviceId)
    {
        // Passing -1 as the timeout keeps the SNMP timeout from the device's own configuration
        // unchanged.
        return getDeviceSerialNumber(deviceId, hostName, -1);
    }

    @Override
    public long getDeviceIdFromSerialNumber(final String serialNumber)
    {
        // Exact-match lookup on the serial key as it was registered. It returns -1 for any serial
        // that is not currently registered, including one whose device has since been
        // unregistered.
        final ToshibaDevice d = devicesBySerial.get(serialNumber);
        if (d == null)
        {
            return -1;
        }
        return d.getDeviceId();
    }

    @Override
    public String getPrinterError(final long deviceId, final Locale locale) {
        // Reads the status from the external device API rather than from the polled SNMP errors.
        // An OK status maps to an empty string, which callers can treat as "no error"; any other
        // status returns its full localized text.
        JobReleasePrinterStatus status = extDeviceAPI.getPrinterStatus(deviceId);
        if (status == JobReleasePrinterStatus.OK) {
            return "";
        }

        String msg = status.getLocalizedMessage(locale);
        logger.debug("Full printer error = {}", msg);
        return msg;
    }

    @Override
    public String getPrinterErrorShort(final long deviceId, final Locale locale) {
        // Same rule as getPrinterError, with OK returning an empty string, but any other status
        // uses the short localized message instead of the full one.
        JobReleasePrinterStatus status = extDeviceAPI.getPrinterStatus(deviceId);
        if (status == JobReleasePrinterStatus.OK) {
            return "";
        }

        String msg = status.getLocalizedShortMessage(locale);
        logger.debug("Short printer error = {}", msg);
        return msg;

    }

    @Override
    public String getContinuousPrinterError(final long deviceId, final Locale locale) {
        // Unlike getPrinterError, this reads the list kept by the device's background SNMP
        // polling. That list only changes while polling runs, which pollOnDeviceRegistration
        // starts only when noAccessOnPrinterErrors is on. Only the first error in the list is
        // reported.
        ToshibaDevice device = devicesById.get(deviceId);
        List<PrinterErrorEnum> printerErrors = device.getPrinterErrors();
        logger.trace("Home printer errors: {}", printerErrors);
        if (printerErrors.isEmpty()) {
            return "";
        }

        // Return the first error
        PrinterErrorEnum selectedError = printerErrors.getFirst();
        return selectedError.getLocalizedMessage(locale);
    }

    @Override
    public ToshibaAdminClient createAdminClient(final long deviceId, boolean showTimeSinceLogin)
            throws ToshibaConnectException {
        // Admin clients need the admin username and password from device config. When
        // showTimeSinceLogin is set and debug logging is on, the time since the current session
        // logged in is logged after the client is built, which helps trace how long login-time
        // SOAP work takes.
        return createOutputManagementClient(deviceId, true,
                (hostname, port, secure, oki, adminUser, adminPassword) -> {
                    ToshibaAdminClient adminClient = new ToshibaAdminClient(hostname, port, secure, oki, adminUser,
                            adminPassword);
                    if (showTimeSinceLogin && logger.isDebugEnabled()) {
                        logger.debug("Completed toshiba SOAP login - time since login: {}",
                                getTimeIntervalSinceLogin(deviceId));
                    }
                    return adminClient;
                });
    }

    private ToshibaUserClient createUserClient(final long deviceId) throws ToshibaConnectException {
        // User clients are built without credentials. The admin user and password reach the
        // factory as null, because the config read for them is skipped when needsAdminCredentials
        // is false.
        return createOutputManagementClient(deviceId, false,
                (hostname, port, secure, oki, adminUser, adminPassword) -> new ToshibaUserClient(hostname, port, secure, oki));
    }

    private <T extends ToshibaOutputManagementClientBase> T createOutputManagementClient(final long deviceId,
                                                                                         final boolean needsAdminCredentials,
                                                                                         final OutputManagementClientFactory<T> factory)
            throws ToshibaConnectException {
        // The settings are read inside a transaction lambda, which cannot assign local variables,
        // so each value is carried out through an AtomicReference. The client itself is created
        // only after runInTransaction returns, outside the transaction.
        AtomicReference<ExtDeviceType> deviceType = new AtomicReference<>();
        AtomicReference<String> hostname = new AtomicReference<>();
        AtomicReference<Integer> port = new AtomicReference<>();
        AtomicReference<Boolean> secure = new AtomicReference<>();
        AtomicReference<String> adminUser = new AtomicReference<>();
        AtomicReference<String> adminPassword = new AtomicReference<>();
        AtomicReference<String> localBindAddress = new AtomicReference<>();

        transactionHelper.runInTransaction(() -> {
            deviceType.set(extDeviceAPI.getRegisteredDeviceType(deviceId));
            hostname.set(getValidHostname(deviceId));
            if (needsAdminCredentials) {
                adminUser.set(extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.username"));
                adminPassword.set(extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.password"));
            }

            secure.set(getDeviceConfigBoolean(deviceId, ToshibaConfig.ODCA_SECURE));

            // The default port follows the secure flag and is replaced only by a parseable
            // DEVICE_PORT value. For example, with secure on and DEVICE_PORT set to "abc", the
            // parse fails, the error is logged and the secure default stays in place.
            port.set(secure.get() ? DEFAULT_ODCA_SECURE_PORT : DEFAULT_ODCA_PORT);

            String portConfig = getDeviceConfig(deviceId, ToshibaConfig.DEVICE_PORT);
            if (ExtDeviceCommon.isNotBlankOrDefault(portConfig)) {
                try {
                    port.set(Integer.parseInt(portConfig));
                } catch (NumberFormatException nfe) {
                    logger.error("Invalid port number ({}) for toshiba device, using default: {}", portConfig, port.get());
                }
            }

            // The local bind address is read every time, but it is applied only to secure clients,
            // as checked after the client is created.
            localBindAddress.set(extDeviceAPI.getServerConfig("ext-device.soap.ssl.bind-network-address", ""));
        });

        // Clients are built in OKI filter mode only when the registered type string is exactly
        // EXT_TOSHIBA_OKI. The registered type must be non-null, or this line throws.
        final boolean applyOkiFilter = deviceType.get().getType().equals("EXT_TOSHIBA_OKI");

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
    public ToshibaScanClient createScanClient(final long deviceId) {
        return createScanClient(deviceId, (hostname, port, secure) -> new ToshibaScanClient(hostname, port, secure, eventBus));
    }

    @Override
    public ToshibaEventClient createEventClient(final long deviceId) {
        return createScanClient(deviceId, (hostname, port, secure) -> new ToshibaEventClient(hostname, port, secure, jobRegistry));
    }

    private <T extends ToshibaClientBase> T createScanClient(final long deviceId, final ScanClientFactory<T> factory) {
        // The hostname comes from the "system.hostname" device config. The scanner port comes from
        // in-memory device state set through setScannerServicePort, not from config. If the port
        // was never set, or the device is not registered, requireNonNull throws
        // NullPointerException with "Scanner port required".
        String hostname = getValidHostname(deviceId);
        Integer scannerPort = getScannerServicePort(deviceId);
        Objects.requireNonNull(scannerPort, "Scanner port required");
        return factory.create(hostname, scannerPort, isConfigScannerSSLEnabled(deviceId));
    }

    private String getValidHostname(final long deviceId) throws ServiceException {
        // A blank hostname is rejected with ServiceException. Both the SOAP and scan client paths
        // depend on this check before any connection is attempted.
        String hostname = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
        if (StringUtils.isBlank(hostname)) {
            throw new ServiceException("Device network hostname not defined for device id: " + deviceId);
        }
        return hostname;
    }

    @Override
    public boolean isConfigScannerSSLEnabled(final long deviceId) {
        // A missing or false SECURE_SCANNING setting, or the literal "DEFAULT", yields plain
        // connections to the scanner service.
        return getDeviceConfigBooleanWithDefault(deviceId, ToshibaConfig.SECURE_SCANNING, false);
    }


    @Override
    public String getTimeIntervalSinceLogin(final long deviceId) {
        // Returns "unknown" when the device is not registered or has no current session. Otherwise
        // it returns the elapsed milliseconds as text; for example, a session logged in 250 ms ago
        // gives "250 milliseconds".
        ToshibaDevice device = devicesById.get(deviceId);
        if (device == null) {
            return "unknown";
        }
        ToshibaLoginSession currentSession = device.getCurrentLoginSession();
        if (currentSession == null) {
            return "unknown";
        }
        long timeEnd = System.currentTimeMillis();
        long timeSinceLogin = timeEnd - currentSession.getLoggedInTime();
        return timeSinceLogin + " milliseconds";
    }

    @Override
    public ExtDeviceType getDeviceType(final long deviceId) {
        // Registered devices answer from their cached type. Unregistered ids fall back to the
        // external API, so config names can still be resolved before registerDevice runs.
        return devicesById.get(deviceId) != null ? devicesById.get(deviceId).getDeviceType()
                : extDeviceAPI.getRegisteredDeviceType(deviceId);
    }

    String getDeviceConfigName(final long deviceId, final ToshibaConfig config) {
        // Builds the full config key from a vendor prefix and a version-specific option key.
        // EXT_TOSHIBA_OKI gets the "ext-device.oki." prefix with the V2 key, EXT_TOSHIBA_V3 gets
        // the "ext-device.toshiba." prefix with the V3 key, and every other type gets that same
        // prefix with the V2 key.
        ExtDeviceType deviceType = getDeviceType(deviceId);
        String vendorPrefix =
                deviceType.getType().equals("EXT_TOSHIBA_OKI") ? "ext-device.oki." : "ext-device.toshiba.";
        ToshibaDeviceVersion version =
                deviceType.getType().equals("EXT_TOSHIBA_V3") ? ToshibaDeviceVersion.V3 : ToshibaDeviceVersion.V2;
        return vendorPrefix + config.option(version).getKey();
    }

    @Override
    public String getDeviceConfig(final long deviceId, final ToshibaConfig config) {
        return extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigName(deviceId, config));
    }

    @Override
    public boolean getDeviceConfigBoolean(final long deviceId, final ToshibaConfig config) {
        // True only for "Y" in any case. Null, "N", "DEFAULT" and anything else all give false.
        return "Y".equalsIgnoreCase(getDeviceConfig(deviceId, config));
    }

    @Override
    public boolean getDeviceConfigBooleanWithDefault(final long deviceId, final ToshibaConfig config, final boolean defaultValue) {
        // The literal "DEFAULT" selects defaultValue without any parsing. Any other value,
        // including null, goes to StringDataUtils.stringToBoolean with the same default as its
        // fallback.
        boolean retval = defaultValue;
        String cfgAsString = getDeviceConfig(deviceId, config);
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
    public void removeDeviceConfig(final long deviceId, final ToshibaConfig config) {
        // Unlike setDeviceConfig, this edits the printer's attribute map directly and saves the
        // printer through the printer manager. getExistingPrinter throws IllegalStateException if
        // the printer id is unknown.
        final var p = getExistingPrinter(deviceId);
        final var key = getDeviceConfigName(deviceId, config);
        p.getAttributes().remove(key);
        printerManager.savePrinter(p);
    }

    private PrinterInterface getExistingPrinter(final long deviceId) {
        PrinterInterface printer = printerManager.getPrinterById(deviceId);
        // Preconditions.checkState throws IllegalStateException with the formatted message when
        // the printer is absent, so callers never receive null.
        Preconditions.checkState(printer != null, "Printer %s does not exist", deviceId);
        return printer;
    }

    @Override
    public void setDeviceConfigFullname(final long deviceId, final String name, final String value) {
        // The given name is used as the attribute key verbatim, with no vendor or version prefix,
        // unlike setDeviceConfig.
        final var p = getExistingPrinter(deviceId);
        final var attr = p.getAttributes();
        attr.setLongString(name, value, 1000);
        printerManager.savePrinter(p);
    }

    @Override
    public boolean getZeroLogoutQuotaConf(final long deviceId) {
        // Only "Y", in any case, enables the setting; "DEFAULT" and blank values count as off.
        String conf = getDeviceConfig(deviceId, ToshibaConfig.ZERO_QUOTA_LOGOUT);
        return "Y".equalsIgnoreCase(conf);
    }

    // Looks up the serial number using the global SNMP settings
    private String getDeviceSerialNumber(final String hostName, int timeoutMillis) {

        // Retries always come from the global SNMP setting. A timeout of zero or less, such as the
        // -1 passed by handleTrap and the LDAP lookups, falls back to the global timeout, while
        // getToshibaLoginSession passes 2000.
        int retries = configManager.getInteger("printer.snmp.retries");
        if (timeoutMillis <= 0) {
            timeoutMillis = configManager.getInteger("printer.snmp.timeout-millis");
        }

        // Try the global SNMPv3 template first, then fall back to SNMPv1
        boolean v3Enabled = configManager.getBoolean("ext-device.snmpv3.template.enable", false);
        // The v3 attempt builds its configuration entirely from the global template keys. Any
        // exception is logged and control falls through to the v1 attempt below, so a v3 failure
        // is never returned to the caller.
        if (v3Enabled) {
            String context = configManager.getString("ext-device.snmpv3.template.context");
            String user = configManager.getString("ext-device.snmpv3.template.username");
            String authPass = configManager.getString("ext-device.snmpv3.template.auth-password");
            String authProto = configManager.getString("ext-device.snmpv3.template.auth-protocol");
            String privPass = configManager.getString("ext-device.snmpv3.template.privacy-password");
            String privProto = configManager.getString("ext-device.snmpv3.template.privacy-protocol");

            final SNMPConfiguration config = new SNMPConfiguration(retries, timeoutMillis, 3, null, context, user,
                    authPass, authProto, privPass, privProto);
            try {
                return getDeviceSerialNumber(config, hostName);
            } catch (Exception e) {
                logger.error("SNMPv3 using global template to determine serial number failed try v1: {}", e.getMessage());
            }
        }

        // The v1 fallback uses the global community string. Unlike the v3 attempt, any exception
        // here propagates to the caller.
        String community = configManager.getString("printer.snmp.community");
        final SNMPConfiguration config = new SNMPConfiguration(retries, timeoutMillis, 0, community);
        return getDeviceSerialNumber(config, hostName);

    }

    // Looks up the serial number using the SNMP configuration of the device
    private String getDeviceSerialNumber(final long deviceId, final String hostName, int timeoutMillis) {
        // Starts from the device's own SNMP configuration and replaces its timeout only when a
        // positive value is given.
        final SNMPConfiguration config = extDeviceAPI.getSNMPConfiguration(deviceId);
        if (timeoutMillis > 0) {
            config.setTimeoutMillis(timeoutMillis);
        }
        return getDeviceSerialNumber(config, hostName);
    }

    private String getDeviceSerialNumber(final SNMPConfiguration config, final String hostName) {
        // The connection is closed by try-with-resources. The value must be an OctetString that is
        // still non-empty after trimming, and it is upper-cased with the US locale; for example, "
        // ab12 " becomes "AB12". A missing or blank value throws ApplicationException inside the
        // try, and the last catch rewraps it with an "Unable to retrieve serial number" prefix.
        try (final SNMP4JConnection conn = new SNMP4JConnection(hostName, config)) {
            String oidSerialNumber = "1.3.6.1.2.1.43.5.1.1.17.1";
            final Variable var = conn.fetchSNMPValue(oidSerialNumber);
            String s;
            if (var instanceof OctetString
                    && !(s = LocaleUtils.upperCaseUSLocale(StringUtils.trimToEmpty(var.toString()))).isEmpty()) {
                return s;

            }
            throw new ApplicationException("Device did not return valid serial number at SNMP location: "
                    + oidSerialNumber);
        } catch (SocketTimeoutException ste) {
            throw new ApplicationException(
                    "Time-out occurred retrieving serial number from device: " + hostName
                            + ". Check that SNMP is enabled and the SNMP settings are correct. Also check that the network allows SNMP UDP connections.");
        } catch (IOException | SNMP4JException | ApplicationException e) {
            throw new ApplicationException("Unable to retrieve serial number from SNMP: " + e.getMessage(), e);
        }
    }

    @Override
    public void registerDevice(
            final long deviceId,
            final String deviceName,
            final ToshibaDeviceVersion deviceVersion,
            final String serialNumber,
            final Set<ExtDeviceFunction> functions) {
        logger.debug("Register Toshiba device - id: {}, name: {}, serial: {}", deviceId, deviceName, serialNumber);
        // The whole registration runs under the devicesById monitor, so the duplicate check, the
        // index updates, poll start and listener start cannot interleave with another registration
        // or with an unregistration. The IP index is not touched here; it is filled later, when a
        // request from the device resolves its serial.
        synchronized (devicesById) {
            // The same serial under a different id is rejected. For example, if device 7 holds
            // serial S1, registering device 9 with S1 throws, while registering device 7 again
            // with S1 takes the update path below.
            ToshibaDevice d = devicesBySerial.get(serialNumber);
            if (d != null && d.getDeviceId() != deviceId) {
                throw new ApplicationException(
                        "Duplicate device detected (same serial number) when trying to register device, "
                                + "check configuration or remove one device. Device name: "
                                + deviceName
                                + ", Serial No: "
                                + serialNumber
                                + ". Other device name: "
                                + d.getName()
                                + ", Serial No: "
                                + d.getSerialNumber());
            }
            d = devicesById.get(deviceId);
            // A new device starts with no IP and no session, and the external status is set to
            // awaiting login.
            if (d == null) {
                ExtDeviceType deviceType = extDeviceAPI.getRegisteredDeviceType(deviceId);
                d = new ToshibaDevice(deviceType, deviceVersion, deviceId, deviceName, serialNumber, functions);
                devicesById.put(deviceId, d);
                devicesBySerial.put(serialNumber, d);
                logger.debug("Registered new device: {}, serial: {}, functions: {}, id: {}. Registered count: {}",
                        deviceName, serialNumber, functions, deviceId, devicesById.size());

                extDeviceAPI.updateDeviceStatus(deviceId, false, "Awaiting user login.");
            } else {
                // Found device, do sanity checks
                String oldSerial = d.getSerialNumber();
                if (!StringUtils.equals(oldSerial, serialNumber)) {
                    logger.debug("Device changed serial numbers, from: {} to: {}", oldSerial, serialNumber);
                    devicesBySerial.remove(oldSerial);
                    devicesBySerial.put(serialNumber, d);
                    d.setSerialNumber(serialNumber);
                }
                // Check functions
                Set<ExtDeviceFunction> oldFuncs = d.getFunctions();
                if (!oldFuncs.equals(functions)) {
                    logger.debug("Device functions changed from: {} to: {}", oldFuncs, functions);
                    d.setFunctions(functions);
                }
            }

            // Runs on every registration, but startPrinterErrorPolling does nothing once a poll
            // exists, so registering again does not add a second poll.
            pollOnDeviceRegistration(deviceId);

            // The first registered version that needs traps installs the one listener, and later
            // devices share it. handleTrap then filters per device, using that device's own
            // version.
            if (!snmpTrapListenerRegistered && deviceVersion.isSnmpTrapNeeded()) {
                snmpTrapManager.registerListener(new ToshibaSNMPTrapListener(this::handleTrap));
                snmpTrapListenerRegistered = true;
            }
            // The LDAPS port comes from config, with 10636 as the default. startupLdapServer only
            // starts a background thread, so the flag is set before the server is actually
            // running, and a start failure is logged but never retried.
            if (!ldapServerStarted && deviceVersion.isLdapServerNeeded()) {
                int ldapsPort =
                        configManager.getIntegerWithDefault("ext-device.toshiba.ldaps-port", 10636);
                startupLdapServer(ldapsPort, d.getDeviceType());
                ldapServerStarted = true;
            }
        }
    }

    /**
     * Called on registration in case a poll needs to be started
     *
     * @param deviceId to start a poll for
     */
    protected void pollOnDeviceRegistration(long deviceId) {
        final var d = devicesById.get(deviceId);
        // The device is present here because registerDevice has just added it under the same lock.
        // Polling starts only when the no-access-on-printer-errors setting is on, because that
        // setting needs the current error list when roles are chosen.
        if (d.isPollForErrorsAlways()) {
            d.startPrinterErrorPolling(extDeviceAPI.getSNMPConfiguration(deviceId));
        }
    }

    @Override
    public void unregisterDevice(final long deviceId) {
        logger.debug("Unregistering toshiba device: {}", deviceId);
        // Removes the device from all three indexes under the shared lock and stops its polling.
        // Its sessions, login history and workflow cache go with the ToshibaDevice object. An
        // unknown id is only logged.
        synchronized (devicesById) {
            ToshibaDevice device = devicesById.get(deviceId);
            if (device == null) {
                logger.debug("Cannot find device to unregister.");
                return;
            }
            devicesById.remove(device.getDeviceId());
            devicesBySerial.remove(device.getSerialNumber());
            device.stopPrinterErrorPolling();
            devicesByIP.remove(device.getIpAddress());
        }
    }

    private void handleTrap(final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        TrapJobType type = trap.getJobType();
        TrapJobSubType subType = trap.getJobSubType();
        // First filter, which depends only on the trap itself. Copy and Scan always pass. FaxTX
        // passes only for fax or internet-fax sends. Operation passes only for login or logout
        // from the panel or an unknown application. Print passes only when it has no sender IP.
        // Box passes only for box print subtypes.
        boolean typeToProcess =
                switch (type) {
                    case Copy, Scan -> true;
                    case FaxTX -> subType == TrapJobSubType.FaxTX || subType == TrapJobSubType.IFaxTX;
                    case Operation -> (subType == TrapJobSubType.Logout || subType == TrapJobSubType.Login)
                            && (trap.getApplication() == TrapApplication.Panel
                            || trap.getApplication() == TrapApplication.Unknown);
                    case Print -> StringUtils.isBlank(trap.getFromIPAddress());
                    case Box -> subType == TrapJobSubType.Print || subType == TrapJobSubType.BoxPrint;
                    default -> false;
                };

        if (!typeToProcess) {
            logger.debug("Ignoring trap: {}/{}", type, subType);
            return;
        }

        // A trap that carries its serial refreshes the IP-to-serial cache and IP index first, so
        // the lookup below needs no SNMP query. Passing -1 uses the global SNMP timeout when a
        // lookup is still needed.
        if (StringUtils.isNotBlank(trap.getSerialNo())) {
            registerDeviceIPSerialNo(trap.getIpAddress(), trap.getSerialNo());
        }
        ToshibaDevice dev = determineDeviceFromIP(trap.getIpAddress(), -1);
        if (dev == null) {
            logger.warn(
                    "Cannot find registered Toshiba device with IP: {}. Please ensure all your Toshiba devices are configured with the system.",
                    trap.getIpAddress());
            return;
        }
        // Traps from devices whose version does not need them are dropped with a warning, even
        // though the shared listener receives them.
        if (!dev.getVersion().isSnmpTrapNeeded()) {
            logger.warn(
                    "Detected SNMP trap event for Toshiba device with IP: {}. Please turn off the SNMP trap logging for this device as it is no longer needed.",
                    trap.getIpAddress());
            return;
        }

        // Copy, Print and Box traps are all counted as copier output and need the COPIER function.
        // Fax needs FAX and Scan needs SCANNER. Operation traps skip these function checks.
        if ((type == TrapJobType.Copy || type == TrapJobType.Print || type == TrapJobType.Box)
                && !dev.getFunctions().contains(ExtDeviceFunction.COPIER)) {
            logger.debug("Ignore copy job - device not configured to track copies");
            return;
        }
        if (type == TrapJobType.FaxTX && !dev.getFunctions().contains(ExtDeviceFunction.FAX)) {
            logger.debug("Ignore fax job - device not configured to track faxes");
            return;
        }
        if (type == TrapJobType.Scan && !dev.getFunctions().contains(ExtDeviceFunction.SCANNER)) {
            logger.debug("Ignore scan job - device not configured to track scans");
            return;
        }

        // This check also applies to login and logout operation traps, so a trap without a user
        // name never changes session state.
        String userName = StringUtils.trimToNull(trap.getUserName());
        if (userName == null) {
            logger.debug(
                    "Ignoring Toshiba realtime log data from '{}' because it contains no username. Enable authentication on device."
                            + " Log type: {}/{}",
                    dev.getName(), type, subType);
            return;
        }

        processTrap(dev, trap);
    }

    private void processTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // Dispatches by job type. Print and Box traps go through the same path as Copy, because
        // each carries per-page print information.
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
                break;
        }
    }

    private void processOperationTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        if (null != trap.getJobSubType()) {
            // A login trap has no SOAP user id, so processLoginEvent stores null as the current
            // session's soapUserId.
            switch (trap.getJobSubType()) {
                case Logout:
                    processLogoutEvent(dev.getDeviceId());
                    break;
                case Login:
                    processLoginEvent(dev.getDeviceId(), null, trap.getUserName());
                    break;
                default:
                    logger.debug("Unexpected trap: {}", trap);
                    break;
            }
        }
    }

    @Override
    public boolean showPrinterErrors(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, ToshibaConfig.SHOW_PRINTER_ERRORS);
    }

    @Override
    public boolean showJobStatusButton(final long deviceId, final String ewbVersion) {
        try {
            String showConfig = getDeviceConfig(deviceId, ToshibaConfig.SHOW_JOB_STATUS_BUTTON);
            // ALWAYS shows the button unconditionally. Y shows it only when the reported EWB
            // version compares at or above the minimum, and any other value hides it. If
            // versionCompare throws NumberFormatException, the button is hidden instead of the
            // error propagating.
            return (ALWAYS_SHOW_JOB_STATUS_BUTTON.equalsIgnoreCase(showConfig) ||
                    ("Y".equalsIgnoreCase(showConfig) && ToshibaUtils.versionCompare(ewbVersion, MINIMUM_SUPPORTED_EWB_VERSION) >= 0));
        } catch (NumberFormatException e) {
            logger.debug("Don't show job status button as cannot determine EWB version: {}", ewbVersion);
            return false;
        }
    }

    @Override
    public boolean noAccessOnPrinterErrors(final long deviceId) {
        // The same setting also turns on background error polling in isPollForErrorsAlways and
        // blocks every role in getUserDeptForRoleBasedAccess while errors are present.
        return getDeviceConfigBoolean(deviceId, ToshibaConfig.NO_ACCESS_ON_PRINTER_ERRORS);
    }

    @Override
    public boolean isSpecialBypassUser(final String userName) {
        // Matching is case-insensitive and null-tolerant: "guest" and "ADMIN" count, null does
        // not. These are device-local logins that processLoginEvent reports as "logged in as
        // device".
        return StringUtils.equalsIgnoreCase("Guest", userName)
                || StringUtils.equalsIgnoreCase("Admin", userName);
    }

    @Override
    public void processLoginEvent(final long deviceId, final String soapUserId, final String userName) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device != null) {
            // All of the logic runs under the device's monitor, the same lock ToshibaDevice.login
            // and logout use, so a login trap cannot interleave with an LDAP-driven login. Names
            // are compared after trimming and lower-casing. For example, a session for "Alice"
            // with a card PIN pending and a trap user of "alice " takes the card-PIN branch.
            synchronized (device) {
                String eventUserName = StringUtils.trimToEmpty(userName).toLowerCase();
                ToshibaLoginSession currentSession = device.getCurrentLoginSession();
                if (currentSession == null) {
                    logger.debug("Received login event, but no current login. User: {}", eventUserName);
                    if (isSpecialBypassUser(eventUserName)) {
                        extDeviceAPI.updateDeviceStatus(
                                device.getDeviceId(), true, "User logged in as device " + eventUserName);
                    }
                } else {
                    // Every login event that finds a session records the SOAP user id there.
                    // setQuotaBalance later uses it for quota calls outside MDS mode.
                    currentSession.setSoapUserId(soapUserId);
                    long timeSinceSessionLogin = System.currentTimeMillis() - currentSession.getLoggedInTime();
                    logger.debug("login event for user: {}. Time since login: {} ms", eventUserName, timeSinceSessionLogin);

                    String sessionUsername = StringUtils.trimToEmpty(currentSession.getUserName()).toLowerCase();
                    // A different name from the device only matters for the special bypass users.
                    // Then the tracked session is closed, because a device-local account has taken
                    // over. Any other mismatch is only logged and the session is kept.
                    if (!sessionUsername.equalsIgnoreCase(eventUserName)) {
                        logger.debug("Device username ({}) differs from logged in user ({}). Session: {}",
                                eventUserName, sessionUsername, currentSession);

                        if (isSpecialBypassUser(eventUserName)) {
                            logger.debug("Detected {} login, logout previous user: {}", eventUserName, sessionUsername);
                            device.logout();
                            extDeviceAPI.updateDeviceStatus(
                                    device.getDeviceId(), true, "User logged in as device " + eventUserName);
                        }
                    } else if (currentSession.isCardPinPending()) {
                        currentSession.setCardPinPending(false);
                        // An unknown card logged in with a pending PIN only needs its status
                        // updated for card association. For a known user, the card is now
                        // authenticated again together with the user's stored PIN.
                        if ("unknown_card".equals(currentSession.getUserName())) {
                            logger.debug("Detected login event for card-association with card-pin");
                            extDeviceAPI.updateDeviceStatus(
                                    device.getDeviceId(),
                                    true,
                                    "User with unknown card: " + currentSession.getCardNumber()
                                            + " logged in for card association.");
                        } else {
                            // We have succeeded in authenticating the card now pin has been provided
                            logger.debug("Detected login event with card-pin pending confirmation");
                            // returnDept is false because only the PIN is needed here.
                            // getExistingUser throws IllegalStateException if the user no longer
                            // exists.
                            UserInfo user =
                                    createUserInfoFromUser(currentSession.getUserName(), device, false);

                            // Now do the last part of the authentication to validate the card+pin
                            CardIDAuthResponse r =
                                    extDeviceAPI.authenticateUserWithCard(
                                            device.getDeviceId(), currentSession.getCardNumber(), user.getPIN());
                            if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                                extDeviceAPI.updateDeviceStatus(
                                        device.getDeviceId(), true, "User logged in: " + currentSession.getUserName());
                            } else {
                                logger.debug("authenticate with card failure when finally logged in for card+pin: {}",
                                        r.getStatus());
                                // A failed card-plus-PIN check moves the session into history, so
                                // the device's next request finds no current session.
                                device.logout();
                            }
                        }
                    }
                }
                // The stored name is already trimmed and lower-cased. getLastSNMPLoginForDevice
                // returns it even when no session matched.
                if (!eventUserName.isEmpty()) {
                    // Remember the last username reported by the device
                    device.setLastLoginTrapUsername(eventUserName);
                }
            }
        } else
            logger.warn("Device {} not found, cannot process event for user {} ", deviceId, userName);
    }


    @Subscribe
    public void processLogoutEvent(final LogoutCompletedEvent event) {
        // Forwards only for registered devices, so bus events for other device kinds don't produce
        // the not-found warning in processLogoutEvent.
        final long deviceId = event.getDeviceId();
        final var device = devicesById.get(deviceId);
        if (device != null)
            processLogoutEvent(deviceId);
    }

    @Override
    public void processLogoutEvent(final long deviceId) {
        ToshibaDevice device = devicesById.get(deviceId);
        if (device != null) {
            // The locale is reset even when no session exists: the device locale is cleared and
            // the user locale is set to the override or else the JVM default. With a session, the
            // UserLogoutEvent carrying the user name is posted before the session is closed, and
            // the status then returns to awaiting login.
            synchronized (device) {
                deviceLocale.setDeviceLocale(deviceId, null);
                extDeviceAPI.setUserLocale(deviceId, getLocaleOverride(deviceId) == null ? Locale.getDefault() : getLocaleOverride(deviceId));
                ToshibaLoginSession session = device.getCurrentLoginSession();
                if (session != null) {
                    // fire event
                    final var event = new UserLogoutEvent(deviceId, session.getUserName());
                    eventBus.post(event);
                    // Delegate to domain
                    device.logout();
                    extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, "Awaiting user login.");
                }
            }
        } else {
            logger.warn("Device {} not found, cannot process logout event", deviceId);
        }
    }

    private void processFaxTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // A status value of 1 in either the overall result or the fax-specific result is treated
        // as a failed send, and no usage is recorded for it.
        if (trap.getResultStatus() == 1) {
            logger.debug("Ignoring failed fax send (global status): {}", trap);
            return;
        }
        if (trap.getFaxResultStatus() == 1) {
            logger.debug("Ignoring failed fax send (fax status): {}", trap);
            return;
        }

        // Faxes are always recorded as one simplex grayscale copy with zero colour pages. The page
        // count and paper size come from the original document, and millimetre sizes are left at
        // zero. A processing failure is logged and not rethrown, so the trap thread continues.
        final PastPrintEvent pe = createPastPrintEvent(dev, trap);
        pe.setJobType(PrintJobType.FAX);
        pe.setDuplex(false);
        pe.setGrayScale(true);
        pe.setTotalColorPages(0);
        pe.setCopies(1);
        pe.setTotalPages(trap.getOriginalPages());
        pe.setPaperSizeName(trap.getOriginalPaperSize().name().toUpperCase(Locale.US));
        pe.setPaperHeightMM(0);
        pe.setPaperWidthMM(0);

        pe.setDocumentName(extDeviceAPI.getFaxDocumentName(trap.getFaxScanDestination()));

        try {
            printEventManager.processPastPrintEvent(pe);
        } catch (Exception e) {
            logger.error("Error processing Toshiba event: {}. {}", pe, e.getMessage(), e);
        }
    }

    private void processScanTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        PastPrintEvent pe = createPastPrintEvent(dev, trap);
        pe.setJobType(PrintJobType.SCAN);
        pe.setDuplex(false);
        pe.setGrayScale(!trap.getOriginalColorMode().isColor());
        pe.setCopies(1);
        int pages = trap.getOriginalPages();
        // Falls back to the count that includes blank pages only when the plain count is zero or
        // less. For example, 0 and 5 give 5, while 3 and 5 give 3.
        if (pages <= 0 && trap.getOriginalPagesWithBlank() > 0) {
            // There was no original page count recorded but there was a page count with blank, so use it
            pages = trap.getOriginalPagesWithBlank();
        }
        pe.setTotalPages(pages);
        // Colour scans bill every page as colour and grayscale scans bill none, because a scan has
        // a single colour mode.
        pe.setTotalColorPages(pe.isGrayScale() ? 0 : pages);
        pe.setPaperSizeName(trap.getOriginalPaperSize().name().toUpperCase(Locale.US));
        pe.setPaperHeightMM(0);
        pe.setPaperWidthMM(0);

        pe.setDocumentName(extDeviceAPI.getScanDocumentName(trap.getFaxScanDestination()));

        try {
            printEventManager.processPastPrintEvent(pe);
        } catch (Exception e) {
            logger.error("Error processing Toshiba event: {}. {}", pe, e.getMessage(), e);
        }
    }

    // Creates one PastPrintEvent per paper size and duplex mode found in the trap's print infos
    private void processCopyTrap(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {

        // Absent or empty print information means there is nothing to bill, so the trap is
        // dropped.
        final List<TrapPrintInfo> printInfos = trap.getPrintInfos();

        if (printInfos == null || printInfos.isEmpty()) {
            logger.debug("Copy trap contains no print output: {}", trap);
            return;
        }

        // Group infos by paper size and duplex mode
        final Map<Pair<TrapPaperSize, TrapDuplexMode>, PastPrintEvent> combined =
                new LinkedHashMap<>(printInfos.size());

        // Entries that share a paper size and duplex mode are merged into one event. For example,
        // A4/simplex mono 3, A4/simplex colour 2 and A3/duplex mono 4 give two events: A4/simplex
        // with 5 pages, 2 colour and not grayscale, and A3/duplex with 4 pages. LinkedHashMap
        // keeps events in first-seen order.
        for (TrapPrintInfo info : printInfos) {
            Pair<TrapPaperSize, TrapDuplexMode> paperDuplexKey = Pair.from(info.getPaperSize(), info.getDuplexMode());

            PastPrintEvent pe = combined.get(paperDuplexKey);
            if (pe != null) {
                pe.setTotalPages(pe.getTotalPages() + info.getPages());
                if (info.getColorMode().isColor()) {
                    pe.setTotalColorPages(pe.getTotalColorPages() + info.getPages());
                    pe.setGrayScale(false);
                }
                continue;
            }

            pe = createPastPrintEvent(dev, trap);
            pe.setJobType(PrintJobType.COPY);
            pe.setDuplex(info.getDuplexMode() == TrapDuplexMode.Duplex);
            pe.setCopies(1);
            pe.setTotalPages(info.getPages());

            pe.setGrayScale(!info.getColorMode().isColor());
            if (!pe.isGrayScale()) {
                pe.setTotalColorPages(info.getPages());
            }
            pe.setPaperSizeName(info.getPaperSize().name().toUpperCase(Locale.US));
            pe.setPaperHeightMM(0);
            pe.setPaperWidthMM(0);

            // Every event built from the same trap shares its job id, user, account override and
            // copy document name; only paper, duplex and page figures differ.
            pe.setDocumentName(extDeviceAPI.getCopyDocumentName());

            combined.put(paperDuplexKey, pe);
        }

        if (combined.size() != printInfos.size()) {
            logger.debug("Combined trap info: {} into: {}", printInfos, combined.values());
        }

        // Send to the print event manager for further processing
        for (PastPrintEvent pe : combined.values()) {
            try {
                printEventManager.processPastPrintEvent(pe);
            } catch (Exception e) {
                logger.error("Error processing Toshiba event: {}. {}", pe, e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean configuredForceAcctSelByQuota(final long deviceId) {
        String confValue = getDeviceConfig(deviceId, ToshibaConfig.FORCE_ACCOUNT_MODE);
        // "DEFAULT" counts as quota mode, so the quota mode applies unless the setting is
        // explicitly changed.
        return "quota".equalsIgnoreCase(confValue) || "DEFAULT".equalsIgnoreCase(confValue);
    }

    @Override
    public boolean configuredForceAcctSelByLockScreen(final long deviceId) {
        return "lockscreen".equalsIgnoreCase(getDeviceConfig(deviceId, ToshibaConfig.FORCE_ACCOUNT_MODE));
    }

    @Override
    public void lockScreenIfNecessary(final ToshibaLoginSession session, final AccountSelectionOptions acctSelOpts) {
        final Long defAcctId = ToshibaUtils.getDefaultSelectedAccount(acctSelOpts);
        ToshibaDeviceVersion version = getDeviceVersion(session.getDeviceId());
        // The screen is locked only when the lockscreen mode is configured, the version supports
        // it, the session is not already locked, and the user has no way to charge. That means no
        // shared account is selected, there is no default account and personal charging is not
        // allowed.
        if (configuredForceAcctSelByLockScreen(session.getDeviceId())
                && version.isScreenLockSupported()
                && !session.isLockedScreen()
                && session.getSelectedSharedAccountId() == null
                && defAcctId == null
                && !acctSelOpts.isPersonalAccountAllowed()) {

            // Can't charge personal, so lock screen now
            logger.debug("Cannot charge personal, lock screen on login of user {}", session.getUserName());
            lockScreenKeepLoggedIn(session);
        }
    }

    private void lockScreenKeepLoggedIn(final ToshibaLoginSession session) {
        // On success the admin client is deliberately left open and handed to the session, which
        // holds it while the screen stays locked; releaseLockedScreen closes it. Checked failures
        // close the client and are only logged, while runtime failures close it and rethrow. A
        // failure inside createAdminClient leaves the reference null, so there is nothing to
        // close.
        ToshibaAdminClient adminClient = null;
        try {
            adminClient = createAdminClient(session.getDeviceId(), true);
            adminClient.lockScreen();
            session.setLockedScreen(true, adminClient);
        } catch (EBridgeServiceException | ToshibaConnectException e) {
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
    public void releaseLockedScreen(final ToshibaLoginSession session) {
        // Clearing the flag happens inside try-with-resources, so the stored admin client is
        // closed afterwards. A null stored client is allowed, because Java skips close for a null
        // resource.
        if (session != null && session.isLockedScreen()) {
            logger.debug("Release screen for the device: {}", session.getDeviceId());
            try (final ToshibaAdminClient lockAdminClient = session.getLockedScreenAdminClient()) {
                session.setLockedScreen(false, null);
            }
        }
    }

    @Override
    public boolean isLockedScreen(final ToshibaLoginSession session) {
        // A null session reports the screen as locked, so callers without session state fall on
        // the restrictive side.
        if (session != null) {
            return session.isLockedScreen();
        }
        logger.debug("Session is null. Unable to determine whether screen is locked");
        return true;
    }

    private PastPrintEvent createPastPrintEvent(final ToshibaDevice dev, final ToshibaSNMPTrapListener.ToshibaSNMPTrap trap) {
        // The event time is when the trap is processed. The job id is left-padded with zeros to
        // ten characters; for example, 4711 becomes "0000004711".
        final var pe = new PastPrintEvent();
        pe.setEventTime(new Date());
        pe.setServerName("device");
        pe.setPrinterName(dev.getName());

        pe.setJobID(StringUtils.leftPad(String.valueOf(trap.getJobID()), 10, '0'));
        pe.setAssociatedUser(trap.getUserName());

        pe.setInvoice(true);
        pe.setOverrideSharedAccountId(null);

        // The trap's user is matched against the current session and then the login history, so
        // jobs that end after logout still reach the account chosen during that session. Invoicing
        // defaults to true and is replaced by the account's own setting only when a shared account
        // was selected.
        ToshibaLoginSession session = dev.getLatestLoginSessionForUser(trap.getUserName());
        if (session != null) {
            Long sharedAcctId = session.getSelectedSharedAccountId();
            pe.setOverrideSharedAccountId(sharedAcctId);
            if (sharedAcctId != null) {
                boolean isInvoiced = extDeviceAPI.isSharedAccountInvoiced(null, sharedAcctId);
                logger.debug("Using account settings to set invoice to {}", isInvoiced);
                pe.setInvoice(isInvoiced);
            }
        }

        return pe;
    }

    @Override
    public ToshibaLoginSession getToshibaLoginSession(final String deviceIP) {
        // A 2000 ms SNMP timeout limits how long a request from an unknown IP can wait on the
        // serial lookup. Null means the IP did not resolve to a registered device.
        ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
        if (dev == null) {
            return null;
        }
        return dev.getCurrentLoginSession();
    }

    @Override
    public Long getToshibaDeviceIdFromIP(final String deviceIP) {
        ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
        if (dev == null) {
            return null;
        }
        return dev.getDeviceId();
    }

    @Override
    public ToshibaLoginSession getToshibaLoginSession(final long deviceId) {
        ToshibaDevice dev = devicesById.get(deviceId);
        if (dev == null) {
            return null;
        }
        return dev.getCurrentLoginSession();
    }

    @Override
    public ToshibaLoginSession getToshibaLoginSessionForUser(final long deviceId, final String userName) {
        ToshibaDevice dev = devicesById.get(deviceId);
        if (dev == null) {
            return null;
        }
        return dev.getLatestLoginSessionForUser(userName);
    }

    @Override
    public String getLastSNMPLoginForDevice(final String deviceIP) {
        // An empty string stands for an unresolved device. Otherwise the last lower-cased user
        // name from a login trap is returned, whether or not a session exists.
        ToshibaDevice dev = determineDeviceFromIP(deviceIP, 2000);
        if (dev == null) {
            return "";
        }
        return dev.getLastLoginTrapUsername();
    }

    @Override
    public void registerDeviceIPSerialNo(final String ipAddress, final String serialNo) {
        logger.debug("Updating serialNoCache: ipAddress = {} serialNo = {}", ipAddress, serialNo);
        // The serial is cached even when no device with that serial is registered yet. In that
        // case createIPToDeviceMapping returns null and the IP index is left unchanged.
        serialNoCache.put(ipAddress, serialNo);
        createIPToDeviceMapping(ipAddress, serialNo);
    }

    private ToshibaDevice determineDeviceFromIP(final String ipAddr, final int snmpLookupTimeoutMillis) {
        // Resolution runs in three steps: the IP index under the shared lock, then the serial
        // cache, then a live SNMP query outside the lock. The SNMP result is cached before
        // mapping, and any lookup failure returns null instead of throwing.
        if (StringUtils.isBlank(ipAddr)) {
            logger.debug("Cannot find device, empty address");
            return null;
        }
        ToshibaDevice dev;
        synchronized (devicesById) {
            dev = devicesByIP.get(ipAddr);
        }
        if (dev != null) {
            logger.debug("Found device by IP: {}", dev);
            return dev;
        }

        String serialNo = serialNoCache.getIfPresent(ipAddr);
        if (serialNo == null) {
            try {
                logger.debug("ipAddr {} not in serial# cache and so will need to do an SNMP lookup", ipAddr);
                serialNo = getDeviceSerialNumber(ipAddr, snmpLookupTimeoutMillis);
                logger.debug("Successful SNMP lookup of serial for device IP: {}. Serial: {}", ipAddr, serialNo);
                serialNoCache.put(ipAddr, serialNo);
            } catch (Exception e) {
                logger.debug("Unable to determine device serial number: {}", e.getMessage(), e.getCause());
                return null;
            }
        }
        return createIPToDeviceMapping(ipAddr, serialNo);
    }

    private ToshibaDevice createIPToDeviceMapping(final String ipAddr, final String serialNo) {
        // The serial must already be registered. When it is, the device's previous IP is removed
        // from the index, if there was one, and the new one is added. For example, a device first
        // seen at address A and then at address B ends with only B in the index.
        ToshibaDevice dev = devicesBySerial.get(serialNo);
        if (dev == null) {
            logger.debug("No device registered with serial number: {}", serialNo);
            return null;
        }
        logger.debug("Found device by serial: {}", dev);
        synchronized (devicesById) {
            String oldIP = dev.getIpAddress();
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
     * Shape of the scan and event client constructors used by createScanClient. Those clients need
     * only the host, port and TLS flag.
     */
    interface ScanClientFactory<T extends ToshibaClientBase> {
        T create(final String hostname, final int port, final boolean secure);
    }

    /**
     * Shape of the admin and user client constructors. It may throw ToshibaConnectException, which
     * createOutputManagementClient passes through to its callers.
     */
    interface OutputManagementClientFactory<T extends ToshibaOutputManagementClientBase> {
        T create(final String hostname, final int port, final boolean secure, final boolean oki, final String adminUser, final String adminPassword) throws ToshibaConnectException;
    }

    /**
     * Lets setPrinterErrors choose between logger::trace and logger::debug through a method
     * reference before making a single logging call.
     */
    interface LoggerMethod {
        void log(String message, Object... args);
    }

    /**
     * Per-device state: identity, functions, IP, current login session with recent history,
     * workflow cache, polled printer errors and settings pushed in by the manager. It is an inner
     * class, so it uses the manager's config lookups, extDeviceAPI and shared polling pool
     * directly.
     */
    private final class ToshibaDevice {

        /**
         * Polling starts at once and repeats every 2 seconds. The history keeps the 10 newest
         * closed sessions. The 5000 ms window throttles repeated card-plus-PIN lookups on pre-V3
         * devices.
         */
        private static final long ERROR_POLLING_INITIAL_DELAY = 0;
        private static final long ERROR_POLLING_SECONDS = 2;
        private static final int MAX_LOGIN_HISTORY = 10;
        private static final long V2_CARD_SWIPE_WITH_PIN_PREVENTION_MILLIS = 5000;

        // Either a Toshiba or Oki
        private final ExtDeviceType deviceType;
        private final ToshibaDeviceVersion version;
        private final long deviceId;
        private final String name;
        private String serialNumber;
        private Set<ExtDeviceFunction> functions;

        /**
         * Stays empty until createIPToDeviceMapping sets it. calcPrinterError skips polling while
         * it is blank.
         */
        private String ipAddress = "";

        private ToshibaLoginSession currentLoginSession;
        /**
         * Closed sessions, newest first and capped at MAX_LOGIN_HISTORY. createPastPrintEvent
         * searches them so that late jobs are billed to the account chosen in their session.
         */
        private final List<ToshibaLoginSession> loginHistory = new ArrayList<>();

        private long lastLdapLookupByCardTimestamp; // used to prevent repeated LDAP lookups by card
        // only used for V2 devices

        private String lastLoginTrapUsername = "";

        /**
         * Workflows keyed by workflow id. An entry expires one hour after its last read or write,
         * so abandoned workflows drop out without an explicit removal.
         */
        private final Cache<String, Workflow> workflowCache =
                CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();

        @GuardedBy("this")
        private ScheduledFuture<?> printerErrorFuture;

        @GuardedBy("this")
        private List<PrinterErrorEnum> printerErrors = new ArrayList<>();

        @GuardedBy("this")
        private SNMPConfiguration snmpConfig;

        /**
         * Used by getSuspendedWorkflows to keep only entries whose workflow reports itself as
         * suspended.
         */
        private final Predicate<Map.Entry<String, Workflow>> predicateSuspendedWorkflow =
                entry -> entry.getValue().isSuspended();

        /**
         * Set through the manager's setMdsMode. When true, login also starts an MDS session on the
         * device, and admin users may receive the admin role permissions.
         */
        @GuardedBy("this")
        private boolean mdsMode;

        @GuardedBy("this")
        private Integer inactivityTimeout;

        @GuardedBy("this")
        private Integer scannerServicePort;

        @GuardedBy("this")
        private boolean autoChangeLoginUser;

        /**
         * Base permissions that the manager pushes in. Null means they are not known yet, which
         * makes calculateSessionPermissions return the no-device-access permissions.
         */
        @GuardedBy("this")
        private ToshibaPermissions devicePermissions;

        private ToshibaDevice(
                final ExtDeviceType deviceType,
                final ToshibaDeviceVersion version,
                final long deviceId,
                final String name,
                final String serialNumber,
                final Set<ExtDeviceFunction> functions) {
            this.version = version;
            this.deviceId = deviceId;
            this.name = name;
            this.serialNumber = serialNumber;
            this.functions = functions;
            this.deviceType = deviceType;
        }

        private void calcPrinterError() {
            // Polls only once an IP is known. Every exception is swallowed, because an exception
            // escaping a fixed-rate task would stop all further runs of it. A failed poll
            // therefore leaves the previous error list in place.
            if (StringUtils.isNotBlank(ipAddress)) {
                try {
                    boolean doTrayCheck =
                            getDeviceConfigBoolean(deviceId, ToshibaConfig.CALC_PRINTER_ERRORS_USING_TRAY_DATA);
                    setPrinterErrors(PrinterErrorUtils.getSNMPPrinterError(snmpConfig, ipAddress, doTrayCheck));
                } catch (Exception e) {
                    logger.debug("Not setting printer error: {}", e.getMessage());
                }
            }
        }

        private synchronized void setPrinterErrors(final List<PrinterErrorEnum> errors) {
            // Replaces the whole list. An empty list is logged at trace and a non-empty one at
            // debug, so healthy devices polled every 2 seconds do not flood the debug log.
            final LoggerMethod loggerMethod = errors.isEmpty() ? logger::trace : logger::debug;
            loggerMethod.log("Setting printer errors of {} on device: {}", errors, deviceId);
            printerErrors = errors;
        }

        private synchronized List<PrinterErrorEnum> getPrinterErrors() {
            return printerErrors;
        }

        private synchronized void startPrinterErrorPolling(SNMPConfiguration config) {
            // Does nothing while a poll already exists. The SNMP config is stored before
            // scheduling, so the first run, which has no initial delay, already sees it.
            if (printerErrorFuture == null) {
                logger.debug("Starting printer error service for deviceId: {}", deviceId);
                setSnmpConfig(config);
                // Set up new polling
                Runnable command = this::calcPrinterError;
                printerErrorFuture = printerErrorService.scheduleAtFixedRate(
                        command, ERROR_POLLING_INITIAL_DELAY, ERROR_POLLING_SECONDS, TimeUnit.SECONDS);
            }
        }

        private synchronized void stopPrinterErrorPolling() {
            // cancel(true) may interrupt a poll that is running. Resetting the field to null lets
            // a later startPrinterErrorPolling schedule again.
            if (printerErrorFuture != null) {
                logger.debug("Stopping printer error service");
                // Cancel old printer error service
                printerErrorFuture.cancel(true);
                printerErrorFuture = null;
            }
        }

        private boolean isPollForErrorsAlways() {
            // The setting is read on every call, so a change takes effect at the next registration
            // instead of being fixed when the device is created.
            return noAccessOnPrinterErrors(deviceId);
        }

        private ExtDeviceType getDeviceType() {
            return deviceType;
        }

        private ToshibaDeviceVersion getVersion() {
            return version;
        }

        private synchronized ToshibaLoginSession getLatestLoginSessionForUser(final String userName) {
            // The current session is checked first, then history from newest to oldest, with names
            // compared case-insensitively. For example, with "carol" current and history holding
            // "bob" then "alice", a query for "ALICE" returns the alice entry; null matches
            // nothing.
            if (currentLoginSession != null && currentLoginSession.getUserName().equalsIgnoreCase(userName)) {
                logger.debug("Most recent session is current login session: {}", currentLoginSession);
                return currentLoginSession;
            }
            for (ToshibaLoginSession session : loginHistory) {
                if (session.getUserName().equalsIgnoreCase(userName)) {
                    logger.debug("Found recent session: {}", session);
                    return session;
                }
            }
            logger.debug("No recent login sessions found.");
            return null;
        }

        private synchronized String getSerialNumber() {
            return serialNumber;
        }

        private synchronized void setSerialNumber(final String serialNumber) {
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

        private synchronized void setFunctions(final Set<ExtDeviceFunction> functions) {
            this.functions = functions;
        }

        private String getIpAddress() {
            return ipAddress;
        }

        private synchronized void setIpAddress(final String ipAddress) {
            this.ipAddress = ipAddress;
        }

        private synchronized void setSnmpConfig(final SNMPConfiguration config) {
            this.snmpConfig = config;
        }

        private synchronized boolean isMdsMode() {
            return mdsMode;
        }

        private synchronized void setMdsMode(final boolean mdsMode) {
            this.mdsMode = mdsMode;
        }

        public synchronized Integer getInactivityTimeout() {
            return inactivityTimeout;
        }

        public synchronized void setInactivityTimeout(final Integer inactivityTimeout) {
            this.inactivityTimeout = inactivityTimeout;
        }

        public synchronized ToshibaPermissions getDevicePermissions() {
            return devicePermissions;
        }

        public synchronized void setDevicePermissions(final ToshibaPermissions devicePermissions) {
            this.devicePermissions = devicePermissions;
        }

        public synchronized Integer getScannerServicePort() {
            return scannerServicePort;
        }

        public synchronized void setScannerServicePort(final Integer scannerServicePort) {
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

        private synchronized ToshibaLoginSession login(final String userName) {
            return login(userName, null, false);
        }

        private synchronized ToshibaPermissions calculateSessionPermissions(final String userName) {
            // The special unknown_card user can neither copy nor print in colour. With the login
            // credit check on, a user short of credit loses device functions unless MDS admin
            // access applies. An admin then gets the admin role permissions from the device, and
            // if fetching them fails the user keeps the base permissions.
            boolean isUserWithUnknownCard = "unknown_card".equals(userName);
            boolean canCopy = !isUserWithUnknownCard && extDeviceAPI.allowCopying(deviceId, userName);
            boolean canColorPrint = !isUserWithUnknownCard && extDeviceAPI.allowColorCopying(deviceId, userName);
            boolean doLoginCreditCheck = getDeviceConfigBoolean(deviceId, ToshibaConfig.LOGIN_CREDIT_CHECK);
            boolean allowDeviceFunctions =
                    !doLoginCreditCheck || checkIfUserHasCreditToCopy(deviceId, userName, true);

            ToshibaPermissions devicePermissions = getDevicePermissions();
            boolean hasAdminPermissions =
                    isMdsMode() && extDeviceAPI.allowAdminAccess(deviceId, userName);

            // Fall back to empty permissions if we can't get the device permissions i.e. device not yet registered
            // or MDS is not activated and user copied over limit. But let admin users to access the device if they
            // have admin access (Set isFullAdmin flag for the session)
            if (devicePermissions != null && (allowDeviceFunctions || hasAdminPermissions)) {
                boolean isMDSAdminUser = false;
                if (hasAdminPermissions) {
                    try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
                        devicePermissions = adminClient.getAdminRolePermissions();
                        isMDSAdminUser = true;
                    } catch (ToshibaConnectException | EBridgeServiceException e) {
                        logger.error(
                                "Failed to grant administrator permissions for user: {}, " +
                                        "giving MDS user permissions as fallback. Error: {}",
                                userName, e);
                    }
                }

                ToshibaPermissions permissions;
                // Users allowed both copying and colour keep the base set as it is. Otherwise a
                // copy is made with the admin flag and "CopyJob" or "ColorPrint" removed. For
                // example, copy allowed but colour refused removes only "ColorPrint".
                if (canCopy && canColorPrint) {
                    permissions = devicePermissions;
                } else {
                    permissions = new ToshibaPermissions(devicePermissions.getPermissions(), isMDSAdminUser);
                    if (!canCopy) {
                        permissions.remove("CopyJob");
                    }
                    if (!canColorPrint) {
                        permissions.remove("ColorPrint");
                    }
                }

                return permissions;
            }

            // Fallback for permissions that are not yet known, or for a user without credit who is
            // not an admin.
            return new ToshibaPermissions(ToshibaPermissions.MDS_USER_PERMISSIONS_WITHOUT_DEVICE_ACCESS, false);
        }

        private synchronized ToshibaLoginSession login(
                final String userName, String cardNumber, final boolean cardPin) {

            // A repeat login by the same user, compared case-insensitively, reuses the current
            // session and only refreshes its login time. The LDAP and login paths can report one
            // person several times. The special card-association user always gets a fresh session.
            if (currentLoginSession != null
                    && userName != null
                    && !currentLoginSession.isSpecialUserForCardAssociation()
                    && userName.equalsIgnoreCase(currentLoginSession.getUserName())) {
                // Treat as another login from same guy
                logger.debug(
                        "Another login from currently logged in user, assume same login session: {}, card: {}, session: {}",
                        userName, cardNumber, currentLoginSession);
                currentLoginSession.setLoggedInTime(System.currentTimeMillis());
                return currentLoginSession;
            }

            // Piggyback on basic login by doing logout
            logout();

            cardNumber = StringUtils.trimToNull(cardNumber);

            logger.debug("Logged in: {}, card: {}", userName, cardNumber);

            ToshibaPermissions perms = calculateSessionPermissions(userName);

            currentLoginSession = new ToshibaLoginSession(deviceId, userName, cardNumber, cardPin, perms);

            // Preselect the auto-charged or default shared account
            if (!currentLoginSession.isSpecialUserForCardAssociation()) {
                // Skip this check if this logging in for card association
                AccountSelectionOptions acctSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
                Preconditions.checkState(acctSelOpts != null, "User required by operation does not exist: %s", userName);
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

            // In MDS mode the device-side session is started last, after currentLoginSession is
            // set, because executeMdsFunction reads it from there. If that start fails,
            // loginMdsInternal closes this session again and throws RuntimeException.
            if (isMdsMode()) {
                startMdsSession(currentLoginSession);
            }
            return currentLoginSession;
        }

        private synchronized void logout() {
            // Does nothing without a session. Otherwise the screen lock is released first, then
            // the session is stamped and put at the front of history. The oldest entry is dropped
            // past the cap: the eleventh addition removes index 10.
            if (currentLoginSession == null) {
                return;
            }
            releaseLockedScreen(currentLoginSession);
            final var session = currentLoginSession;
            currentLoginSession = null;
            session.setLoggedOutTime(System.currentTimeMillis());

            loginHistory.addFirst(session);
            if (loginHistory.size() > MAX_LOGIN_HISTORY) {
                loginHistory.remove(MAX_LOGIN_HISTORY);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Logged out: {} after: {} seconds.",
                        session.getUserName(),
                        session.getLoggedInTimeSecs());
            }
        }

        private ToshibaLoginSession getCurrentLoginSession() {
            return currentLoginSession;
        }

        private String getLastLoginTrapUsername() {
            return lastLoginTrapUsername;
        }

        private synchronized void setLastLoginTrapUsername(final String lastLoginTrapUsername) {
            this.lastLoginTrapUsername = lastLoginTrapUsername;
        }

        /**
         * Returns true if enough time has elapsed since the last {@link #lastLdapLookupByCardTimestamp},
         * otherwise false. Only valid for devices before V3.
         */
        private boolean proceedV2CardSwipeWithPin() {
            // The timestamp starts at 0, so the first swipe always passes. For example, with the
            // last lookup at t and the next swipe at t plus 4500 ms, 4500 is not above 5000 and
            // the swipe is refused; at t plus 6000 it passes.
            if (getVersion().before(ToshibaDeviceVersion.V3)) {
                return System.currentTimeMillis() - lastLdapLookupByCardTimestamp > v2CardSwipeWithPinPreventionDelay();
            } else {
                throw new IllegalStateException("proceedV2CardSwipeWithPin() shouldn't be called for device version: " + getVersion());
            }
        }

        @Override
        public String toString() {
            // @formatter:off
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
            // @formatter:on
        }

        private void addWorkflow(final String workflowId, final Workflow workflow) {
            logger.debug("Adding workflow for id {}: {}", workflowId, workflow);
            // Puts replace any workflow already cached under the same id.
            workflowCache.put(workflowId, workflow);
        }

        private Workflow getWorkflow(final String workflowId) {
            return workflowCache.getIfPresent(workflowId);
        }

        private Map<String, Workflow> getFilteredWorkflowMap(final Predicate<Entry<String, Workflow>> predicate) {
            // Returns a snapshot copy of the live, unexpired cache entries that satisfy the
            // predicate. Callers can iterate it while the cache keeps changing.
            return workflowCache.asMap().entrySet().stream()
                    .filter(predicate)
                    .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
        }

        private Map<String, Workflow> getSuspendedWorkflows() {
            return getFilteredWorkflowMap(predicateSuspendedWorkflow);
        }

        private Map<String, Workflow> getIncompletePrintWorkflows() {
            // Keeps workflows that may be deleted on suspension and have not completed yet.
            return getFilteredWorkflowMap(entry ->
                    entry.getValue().isDeleteableOnSuspend() && !entry.getValue().isCompleted());
        }
    }

    /**
     * Common signature of loginMdsInternal and the two remote-session starters. executeMdsFunction
     * supplies each of them with the session, basic user details and locale override.
     */
    interface MdsFunction {
        void execute(long deviceId, ToshibaLoginSession session, @Nullable final BasicUserDetails userDetails,
                     @Nullable final Locale locale);
    }

    @Override
    public void cacheWorkflowUserAccount(final long deviceId, WorkflowEventType wfe) {
         final String workflowId = wfe.getWorkflowID();
        final String typeName = wfe.getWorkflowName();
         final String workflowUser = wfe.getUserName();

        // The device must be registered; there is no null check before use. Workflows are cached
        // only for the current session's user, compared case-insensitively, so work from network
        // print jobs or other users is ignored.
        final var device = devicesById.get(deviceId);
        final var session = device.getCurrentLoginSession();

        if(session == null) {
            logger.debug("No session set for adding a workflow probably network print job");
            return;
        }

        final var sessionUser = session.getUserName();

        // Only work with workflow for this session and user
        if(!StringUtils.equalsIgnoreCase(workflowUser, sessionUser)) {
            logger.debug("Do not cache workflow {} for user {} as it belongs to another user: {}", workflowId, sessionUser, workflowUser);
            return;
        }

        Workflow workflow = device.getWorkflow(workflowId);
        // A new workflow takes the session's user and selected account. A workflow cached earlier
        // without a user name, for example from a suspension event, has both filled in now. One
        // that already has a user keeps it.
        if(workflow == null) {
            logger.debug("Create a new workflow {} for user {} and account {}",
                    workflowId, session.getUserName(), session.getSelectedSharedAccountName());
            workflow = new Workflow(typeName, session.getUserName(), session.getSelectedSharedAccountId());
            device.addWorkflow(workflowId, workflow);
        } else if(workflow.getUserName() == null) {
                // cache workflow
                logger.debug("Add to cached workflow {} for user {} and account {}",
                        workflowId, session.getUserName(), session.getSelectedSharedAccountName());
                workflow.setSelectedSharedAccountId(session.getSelectedSharedAccountId());
                workflow.setUserName(session.getUserName());
        }
    }

    @Override
    public void cacheWorkflowSuspended(final long deviceId, final String workflowId, final String typeName,
            final boolean isSuspended) {

        final var device = devicesById.get(deviceId);

        // Creates the workflow with only its type and suspension flag if the suspension event
        // arrives first, or updates the flag on the one already cached.
        Workflow workflow = device.getWorkflow(workflowId);
        if (workflow == null) {
            // create new state
            workflow = new Workflow(typeName, isSuspended);
            logger.debug("Create a new workflow for job: {}, suspended={}", workflowId, isSuspended);
            device.addWorkflow(workflowId, workflow);
        } else {
            logger.debug("Set suspension status of workflow for job: {}", workflowId);
            workflow.setSuspended(isSuspended);
        }
    }

    @Override
    public Workflow getCachedWorkflow(final long deviceId, final String workflowId) {

        final var device = devicesById.get(deviceId);
        // Null for an unknown or expired workflow id. The device itself must be registered.
        return device.getWorkflow(workflowId);
    }

    @Override
    public ToshibaDeviceVersion getDeviceVersion(final long deviceId) {

        var device = devicesById.get(deviceId);
        // Null for an unregistered device; callers that use the version must handle that case.
        if (device == null) {
            return null;
        }

        return device.getVersion();
    }

    @Override
    public Map<String, Workflow> getSuspendedWorkflows(final long deviceId) {
        var device = devicesById.get(deviceId);
        // Both workflow queries need a registered device and return snapshot maps filtered from
        // its workflow cache.
        return device.getSuspendedWorkflows();
    }

    @Override
    public Map<String, Workflow> getIncompletePrintWorkflows(final long deviceId) {
        var device = devicesById.get(deviceId);
        return device.getIncompletePrintWorkflows();
    }

    @Subscribe
    public void handleAccountSelected(final AccountSelectedEvent accountSelectedEvent) {
        final long deviceId = accountSelectedEvent.getDeviceId();

        if (devicesById.get(deviceId) == null)
            return;

        final double credit = accountSelectedEvent.getCredit();
        // An account id of -1 means no shared account, so null is passed and the session's
        // selection is cleared. The order matters: updateSessionCredit builds the cost settings
        // from the session's selected account id, so the account is updated first.
        final SharedAccount account = accountSelectedEvent.getAccount().getAccountId() == -1 ? null : accountSelectedEvent.getAccount();
        final boolean unrestricted = accountSelectedEvent.isUnrestricted();

        updateSessionSharedAccount(deviceId, account);
        updateSessionChargingDetails(deviceId, accountSelectedEvent.getComment(), accountSelectedEvent.isInvoiced());
        updateSessionCredit(deviceId, account, unrestricted, credit);
    }

    @Override
    public void updateSessionSharedAccount (final long deviceId, @Nullable final SharedAccount sharedAccount) {

        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        if (session == null) {
            logger.error("No user session found for device ID {}" , deviceId);
            return;
        }

        // A null account clears both the selected id and the name, which returns charging to the
        // personal account.
        final Optional<SharedAccount> opt = Optional.ofNullable(sharedAccount);
        session.setSelectedSharedAccountId(opt.map(SharedAccount::getAccountId).orElse(null));
        session.setSelectedSharedAccountName(opt.map(SharedAccount::getAccountFullName).orElse(null));
    }

    @Override
    public void updateSessionCredit(final long deviceId, @Nullable final SharedAccount sharedAccount, final boolean unrestricted, final double credit) {

        ToshibaLoginSession session = getToshibaLoginSession(deviceId);

        if (session == null) {
            logger.error("No user session found for device ID {}" , deviceId);
            return;
        }

        // Subtract the overrun offset from the credit
        double adjustedQuotaBalance = adjustCreditForOverrun(deviceId, credit);

        logger.debug("set balance on session - start");
        try (ToshibaAdminClient adminClient  = createAdminClient(session.getDeviceId(), true)) {

            // Set the quota before the cost settings
            setQuotaBalance(adminClient, session, unrestricted, adjustedQuotaBalance);

            ToshibaCostSettings costs = new ToshibaCostSettings(extDeviceAPI, this, session.getDeviceId(),
                    session.getUserName(), session.getSelectedSharedAccountId());
            if (!adminClient.setQuotaSettings(costs)) {
                logger.error("Unable to set quota settings costs");
            }
            debugSessionTime("setting of quota settings (costs)", session);

        } catch (ToshibaConnectException | EBridgeServiceException  e) {
            logger.error("Unable to set the quota balance or quota settings of {} on the copier for user {} due to: {}",
                    adjustedQuotaBalance, session.getUserName(), e.getMessage());
        } finally {
            logger.debug("set balance and settings on session - end");
        }
    }

    private void updateSessionChargingDetails(final long deviceId,  @Nullable final String comment, final boolean invoiced) {
        // Silently does nothing when there is no session, unlike the other two account-selection
        // steps, which log an error.
        ToshibaLoginSession session = getToshibaLoginSession(deviceId);
        if (session != null) {
            session.setComment(comment);
            session.setInvoiced(invoiced);
        }
    }

    private void setQuotaBalance(final ToshibaAdminClient adminClient, final ToshibaLoginSession session,
                                 final boolean unrestricted, final double quota) throws EBridgeServiceException {
        logger.debug("Set quota for toshiba acct selection: {}", unrestricted ? "disable" : quota);
        String soapUserId = session.getSoapUserId();
        String userName = session.getUserName();
        // The quota and unrestricted flag are stored on the session before any SOAP call, because
        // startRemoteMdsSessionInternal later reuses them. Unrestricted users and the Guest user
        // have device quotas disabled. MDS mode addresses the device user by name, and the other
        // mode uses the SOAP user id from the login event. A failure is only logged.
        session.setQuota(quota);
        session.setUnrestricted(unrestricted);
        if (!unrestricted && !userName.equalsIgnoreCase("Guest")) {
            boolean quotaSet = isMdsMode(session.getDeviceId()) ? adminClient.setMdsQuota(userName, quota) : adminClient.setQuota(soapUserId, quota);
            if (!quotaSet) {
                logger.error("Unable to set quota for soapUserId {}, quota: {}", soapUserId, quota);
            }
            debugSessionTime("setting of quota", session);
        } else {
            boolean disabled = isMdsMode(session.getDeviceId()) ? adminClient.disableMdsQuota(userName) : adminClient.disableQuota(soapUserId);
            if (!disabled) {
                logger.error("Unable to disable quota for soapUserId {}", soapUserId);
            }
            debugSessionTime("disabling of quota", session);
        }
    }

    private void debugSessionTime(final String message, final ToshibaLoginSession session) {
        // Returns early when debug is off, so the clock is read only when the timing is actually
        // logged.
        if (!logger.isDebugEnabled()) {
            return;
        }
        long timeSinceLogin = System.currentTimeMillis() - session.getLoggedInTime();
        logger.debug("Completed toshiba {} - time since login: {}", message, timeSinceLogin);
    }

    @Override
    public double adjustCreditForOverrun(final long deviceId, final double availableCredit) {
        // Subtracts the OVERRUN_OFFSET setting and floors the result at zero. For example, credit
        // 5.00 with offset "0.50" gives 4.50, and credit 1.50 with offset "2" gives 0. A blank,
        // "DEFAULT" or malformed offset fails to parse and leaves the credit unchanged.
        final String overrunOffsetConfig = getDeviceConfig(deviceId, ToshibaConfig.OVERRUN_OFFSET);
        double overrunOffset = 0;
        try {
            overrunOffset = Double.parseDouble(overrunOffsetConfig);
        } catch (Exception e) {
            logger.debug("Malformed overrun offset: {}", overrunOffsetConfig);
        }
        double adjustedCredit = availableCredit - overrunOffset;
        if (adjustedCredit < 0) {
            // never allow negative balances
            adjustedCredit = 0;
        }

        if (overrunOffset != 0) {
            logger.debug(
                    "Modified credit for overrun from {} to {}", Double.valueOf(availableCredit), Double.valueOf(adjustedCredit));
        }
        return adjustedCredit;
    }

    @Override
    public String deviceTypeToLogString(final String extDeviceType) {
        // Only the exact string EXT_TOSHIBA_OKI maps to "OKI"; every other type, null included,
        // logs as "Toshiba".
        if ("EXT_TOSHIBA_OKI".equals(extDeviceType)) {
            return "OKI";
        }
        return "Toshiba";
    }

    protected void startupLdapServer(final int ldapsPort, final ExtDeviceType deviceType) {
        // Runs on its own thread, which waits for the application server to start plus a 10 s
        // delay before it opens the LDAP listener on port 10389 and the LDAPS port given. Each
        // UserProvider callback delegates to a private manager method. A startup failure goes to
        // both the log and the application log.
        Threads.start("tosh-ldap-starter", () -> {
            serverConfig.waitForServerToStartPlusDelay(10 * 1000);
            try {
                ToshibaLdapServer svr =
                        new ToshibaLdapServer(
                                serverConfig,
                                new ToshibaLdapPartition.UserProvider() {

                                    @Override
                                    public boolean userExists(final String userName) {
                                        return ldapUserExists(userName);
                                    }

                                    @Override
                                    public String authenticateUser(
                                            final String clientAddress, final String userName, final String password) {
                                        return ToshibaDeviceManagerImpl.this.authenticateUser(clientAddress, userName, password);
                                    }

                                    @Override
                                    public UserInfo lookupUserByCard(
                                            final String clientAddress, final String cardNumber, final boolean returnDept) {
                                        return ldapLookupUserByCard(clientAddress, cardNumber, returnDept);
                                    }

                                    @Override
                                    public UserInfo lookupUserByID(
                                            final String clientAddress, final String id, final boolean returnDept) {
                                        return ldapLookupUserByID(clientAddress, id, returnDept);
                                    }

                                    @Override
                                    public UserInfo lookupUserByName(
                                            final String clientAddress, final String userName, final boolean returnDept) {
                                        return ldapLookupUserByName(clientAddress, userName, returnDept);
                                    }
                                },
                                10389,
                                ldapsPort);
                svr.start();
            } catch (Exception e) {
                logger.error(
                        "Error starting the LDAP server for {} devices: {}",
                        deviceTypeToLogString(deviceType.getType()), e.getMessage(), e);
                appLog.logError(
                        getClass(),
                        "ToshibaManager.cannot-start-ldap",
                        e.getMessage(),
                        deviceTypeToLogString(deviceType.getType()));
            }
        });
    }

    private String authenticateUser(final String ipAddress, final String userName, final String password) {
        logger.debug("Trying to authenticate user {} from {}", userName, ipAddress);
        // The device is resolved by source IP, using the global SNMP timeout if a lookup is
        // needed. On success the session uses the user name returned by the API, not the one typed
        // in. On failure any current session is closed and null tells the LDAP layer that the bind
        // was refused.
        ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
        if (dev == null) {
            logger.debug("Unable to determine toshiba device from IP: {}. Cannot authenticate.", ipAddress);
            appLog.logError(
                    ToshibaDeviceManagerImpl.class,
                    "ToshibaManager.login-error-cant-identify-device",
                    userName,
                    ipAddress);
            return null;
        }
        UserPasswordAuthResponse r = extDeviceAPI.authenticateUserWithPassword(
                dev.getDeviceId(), userName, password);
        logger.debug("Auth response: {}", r);
        if (r.isSuccess()) {
            dev.login(r.getUserName());
            extDeviceAPI.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + r.getUserName());

            return r.getUserName();

        }
        logger.debug("Login failed: {}", r.getError());
        dev.logout();
        return null;
    }

    @Override
    public void startDeviceSession(final long deviceId, final String username, final String cardNumber, final boolean cardPin) {
        // Starts or reuses a session through ToshibaDevice.login, with the same same-user reuse,
        // account preselection and MDS start as the LDAP paths.
        final var device = devicesById.get(deviceId);
        if (device != null) {
            device.login(username, cardNumber, cardPin);
        } else {
            logger.warn("Device {} not found, cannot login for user {} ", deviceId, username);
        }
    }

    // MULTI-STEP: login and lock screen
    private void startMdsSession(final ToshibaLoginSession session) {
        // The MDS login must complete before the lock. If loginMds throws, the lock is skipped and
        // the exception propagates out of ToshibaDevice.login.
        loginMds(session);
        lockScreenKeepLoggedIn(session);
    }

    @Override
    public void logoutMds(final long deviceId) {
        // The locale is reset before the device call. Any exception falls back to
        // processLogoutEvent, which resets the locale again and closes the internal session. On
        // success this method leaves the internal session untouched.
        try (final ToshibaUserClient userClient = createUserClient(deviceId)) {
            deviceLocale.setDeviceLocale(deviceId, null);
            extDeviceAPI.setUserLocale(deviceId, getLocaleOverride(deviceId) == null ? Locale.getDefault() : getLocaleOverride(deviceId));
            userClient.logoutMds();
        } catch (Exception e) {
            logger.error("Failed to logout MDS session on device: {} - clean up internal ToshibaDevice session",
                    deviceId, e);
            processLogoutEvent(deviceId);
        }
    }

    @Override
    public Locale getLocaleOverride(final long deviceId) {
        // Unregistered devices and blank or "DEFAULT" settings give null. The value is split on
        // "_" and only the first two parts are used. For example, "de_AT" gives language de and
        // country AT, "fr" gives language fr only, and "en_US_x" ignores the third part.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return null;
        }
        final String localeConfig = getDeviceConfig(deviceId, ToshibaConfig.LOCALE_OVERRIDE);
        final Locale locale;
        if (ExtDeviceCommon.isBlankOrDefault(localeConfig)) {
            locale = null;
        } else {
            String[] parts = localeConfig.split("_");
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
        // Takes the device's current session, user details and locale override through
        // executeMdsFunction.
        executeMdsFunction(session.getDeviceId(), this::loginMdsInternal);
    }

    private void loginMdsInternal(final long deviceId, final ToshibaLoginSession session, final BasicUserDetails userDetails, final Locale locale) {
        // If loginMDSToken() is not supported then fallback to loginMDS()
        try (final ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
            adminClient.loginMdsToken(session.getUserName(), userDetails, session.getPermissions(), locale);
        } catch (ToshibaConnectException | EBridgeServiceException e) {
            logger.error("Failed to create MDS session on device using loginMDSToken(): {}", deviceId, e);
            // clean up internal ToshibaDevice session
            Optional.ofNullable(devicesById.get(deviceId)).ifPresent(ToshibaDevice::logout);
            throw new RuntimeException(e);
        } catch (SOAPFaultException sfe) {
            logger.debug("Looks like device: {} does not support loginMDSToken() fallback " +
                    "to loginMDS() - probably need new firmware: {}", deviceId, sfe.getMessage());
            try (final ToshibaUserClient userClient = createUserClient(deviceId)) {
                userClient.loginMds(session.getUserName(), userDetails, session.getPermissions(), locale);
            } catch (ToshibaConnectException | EBridgeServiceException e) {
                logger.error("Failed to create MDS session on device: {} using loginMDS()", deviceId, e);
                // clean up internal ToshibaDevice session
                Optional.ofNullable(devicesById.get(deviceId)).ifPresent(ToshibaDevice::logout);
                throw new RuntimeException(e);
            }
        }
    }

    private void startRemoteMdsSessionInternal(final long deviceId, final ToshibaLoginSession session,
                                               final BasicUserDetails userDetails, final Locale locale,
                                               final boolean authenticated) {
        logger.debug("Starting remote session for device ID {}", deviceId);

        // The device session id must already be on the session, set by startRemoteMDSSession or
        // startRemoteMDSSessionWithCredentials; without it an IllegalStateException is thrown. The
        // quota and unrestricted flag stored by setQuotaBalance are sent along.
        String sessionId = session.getDeviceSessionId();
        if (sessionId == null) {
            throw new IllegalStateException("Failed to start remote MDS session: user credentials not available");
        }

        try (final ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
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
        // Expects a current session on the device, since it reads the session's user name to fetch
        // the basic user details passed to the function.
        final var session = getToshibaLoginSession(deviceId);

        // create the device session
        final BasicUserDetails userDetails = extDeviceAPI.getBasicUserDetails(session.getUserName());
        final Locale locale = getLocaleOverride(deviceId);

        function.execute(deviceId, session, userDetails, locale);
    }

    @Subscribe
    public void handleCredentialUpdatedEvent(final CredentialUpdatedEvent event) {
        // Forwards the event's device, user and session id unchanged.
        long deviceId = event.getDeviceId();
        String eventUsername = event.getUsername();
        String sessionId = event.getSessionId();

        startRemoteMDSSession(deviceId, eventUsername, sessionId);
    }

    @Override
    public void startRemoteMDSSession(final long deviceId, final String username, final String sessionId) {
        final var session = getToshibaLoginSession(deviceId);

        if (session == null) {
            logger.error("No user session found for device ID {}", deviceId);
            return;
        }

        // There are three cases. A null user name only stores the session id. An exact,
        // case-sensitive match stores it and starts the authenticated remote session. A mismatch
        // starts the failed variant without storing the new id, using whatever id the session
        // already holds, and throws IllegalStateException if it holds none.
        boolean usernameMatch = username != null && username.equals(session.getUserName());
        if (username != null && !usernameMatch) {
            logger.debug("Received invalid credential event, device: {}, user: {}, session ID: {}",
                    deviceId, username, sessionId);
            executeMdsFunction(deviceId, this::startRemoteMdsSessionFailed);
        } else {
            logger.debug("Setting session ID {} for device ID {}", sessionId, deviceId);
            session.setDeviceSessionId(sessionId);

            if (usernameMatch) {
                executeMdsFunction(deviceId, this::startRemoteMdsSessionSuccess);
            }
        }
    }

    @Override
    public void startRemoteMDSSessionWithCredentials(final long deviceId, final String username,
                                                     final String password, final String sessionId) {
        final var device = devicesById.get(deviceId);
        if (device != null) {
            final var userDetails = extDeviceAPI.getBasicUserDetails(username);
            final Locale locale = getLocaleOverride(deviceId);

            UserPasswordAuthResponse authResponse =
                    new UserPasswordAuthResponse(GeneralAuthStatus.FAILED, "", "", -1);
            final var checkSession = getToshibaLoginSession(deviceId);
            // When the same user already has the current device session, compared
            // case-sensitively, authentication is skipped and the preset FAILED response stands.
            // The request then takes the failure path with the already-logged-in log message.
            if (checkSession == null || !username.equals(checkSession.getUserName())) {
                // authenticate the supplied credentials
                authResponse = extDeviceAPI.authenticateUserWithPasswordForDeviceAdminWebInterface(
                        deviceId, username, password);
            }

            if (authResponse.getStatus() == GeneralAuthStatus.SUCCESS) {
                // The session built here is temporary and never becomes the device's current
                // session. It carries permissions calculated for this user on success, or the
                // device's base permissions on failure.
                ToshibaPermissions permissions = device.calculateSessionPermissions(username);
                final var session = new ToshibaLoginSession(deviceId, username, "", false, permissions);
                session.setDeviceSessionId(sessionId);

                startRemoteMdsSessionSuccess(deviceId, session, userDetails, locale);
            } else {
                if (checkSession != null) {
                    logger.error("TopAccess authentication failed: The same user is already logged in on the MFD");
                } else {
                    logger.error("TopAccess authentication failed: Invalid credentials");
                }

                final var session = new ToshibaLoginSession(
                    deviceId, username, "", false, getDevicePermissions(deviceId));
                session.setDeviceSessionId(sessionId);

                startRemoteMdsSessionFailed(deviceId, session, userDetails, locale);
            }
        } else {
            logger.warn("Device {} not found, cannot start remote MDS session for user {} ", deviceId, username);
        }
    }

    private boolean ldapUserExists(final String userName) {
        // Existence is checked against the user manager only, without any device or session check.
        return userManager.userExists(userName);
    }

    private ToshibaLdapPartition.UserInfo ldapLookupUserByName(
            final String ipAddress, final String userName, final boolean returnDept) {
        logger.debug("Trying to authenticate user by name {} from {}", userName, ipAddress);

        // Special case for unknown card
        if (StringUtils.equalsIgnoreCase("unknown_card", userName)) {
            return new UserInfo("unknown_card", "unknown_card", "user-no-access", null, "0");
        } else if (userManager.userExists(userName)) {
            final ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);

            if (dev == null) {
                logger.debug("Unable to determine toshiba device from IP: {}.", ipAddress);
                appLog.logError(
                        ToshibaDeviceManagerImpl.class,
                        "ToshibaManager.login-error-cant-identify-device",
                        userName,
                        ipAddress);
                return null;
            }

            return createUserInfoFromUser(userName, dev, returnDept);
        } else if (returnDept) {
            logger.debug("Appears to be a network print, so allow print access for: {}", userName);
            return new UserInfo(userName, userName, "user-print-only", null, null);
        }
        return null;
    }

    private UserInfo createUserInfoFromUser(final String userName, final ToshibaDevice dev,
            final boolean returnDept) {
        // Runs inside a transaction so that user fields, including the decrypted card PIN, are
        // read together. A role is produced only when returnDept is set.
        return (UserInfo)transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable)() ->
                {
                    final User u = getExistingUser(userName);
                    u.getUserName();
                    final String dept;
                    if (returnDept) {
                        final ToshibaLoginSession curLogin = dev.getCurrentLoginSession();
                        final long MAX_TIME_TO_RETURN_ROLE_AFTER_LOGIN = 10000L;
                        // The real role goes only to the current session's user, and only within
                        // 10 s of login or on versions that send no LDAP request for remote jobs.
                        // For example, a user logged in 3 s ago gets the role, while 15 s after
                        // login on such a version the lookup gets print-only.
                        if (curLogin != null
                                && u.getUserName().equalsIgnoreCase(curLogin.getUserName())
                                && (System.currentTimeMillis() - curLogin.getLoggedInTime()
                                < MAX_TIME_TO_RETURN_ROLE_AFTER_LOGIN
                                || !dev.getVersion().isLdapRequestOnRemoteJob())) {

                            logger.debug(
                                    "Get role for logged in user: {}. Millis after login: {}",
                                    u.getUserName(),
                                    System.currentTimeMillis() - curLogin.getLoggedInTime());

                            dept = getUserDeptForRoleBasedAccess(dev, u);
                        } else {
                            logger.debug(
                                    "Looks like a RBAC request for a print job, return print role. User: {} Current login: {}{}",
                                    u.getUserName(),
                                    curLogin,
                                    curLogin == null
                                            ? ""
                                            : " Millis after login: "
                                            + (System.currentTimeMillis() - curLogin.getLoggedInTime()));
                            dept = "user-print-only";
                        }
                    } else {
                        dept = null;
                    }
                    return new UserInfo(u.getUserName(), u.getFullName(), dept, u.getEmail(), u.getDecryptedCardPin());
                }
        );
    }

    private User getExistingUser(final String userName) {
        // Throws IllegalStateException instead of returning null, so createUserInfoFromUser can
        // use the user directly.
        final User user = getUser(userName);
        Preconditions.checkState(user != null, "User %s required by operation not found", userName);
        return user;
    }

    private ToshibaLdapPartition.UserInfo ldapLookupUserByCard(
            final String ipAddress, final String cardNumber, final boolean returnDept) {
        logger.debug("Trying to authenticate card {} from {}", cardNumber, ipAddress);
        ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
        if (dev == null) {
            logger.debug("Unable to determine toshiba device from IP: {}. Cannot authenticate card: {}",
                    ipAddress, cardNumber);
            appLog.logError(
                    ToshibaDeviceManagerImpl.class,
                    "ToshibaManager.login-error-cant-identify-device",
                    "CARD: " + cardNumber,
                    ipAddress);
            return null;
        }

        // The card is checked with an empty PIN. The result decides the next step: log in, start
        // card association, ask for a PIN, or refuse.
        var r = extDeviceAPI.authenticateUserWithCard(
                dev.getDeviceId(),
                cardNumber,
                "");
        logger.debug("Auth response: {}", r);
        switch (r.getStatus()) {
            case GeneralAuthStatus.SUCCESS -> {
                dev.login(r.getUserName(), cardNumber, false);
                extDeviceAPI.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + r.getUserName());
                return createUserInfoFromUser(r.getUserName(), dev, returnDept);
            }
            case CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION -> {
                logger.debug("Card association for unknown card");
                final AuthenticationOptions auth =
                        extDeviceAPI.getAuthenticationOptions(dev.getDeviceId());
                // The unknown card logs in as unknown_card, with PIN pending when the device's
                // options require one. The status is reported only when no PIN is required;
                // otherwise processLoginEvent reports it once the PIN arrives.
                final boolean requiresPIN = auth.isPinRequiredForCard();
                dev.login("unknown_card", cardNumber, requiresPIN); // Login with PIN pending if required
                if (!requiresPIN) {
                    extDeviceAPI.updateDeviceStatus(
                            dev.getDeviceId(),
                            true,
                            "User with unknown card: " + cardNumber + " logged in for card association.");
                }

                // Ensure that the <department>user-no-access</department> says no access
                return new UserInfo("unknown_card", "unknown_card", "user-no-access", null, "0");
            }
            case CardIDAuthStatus.PIN_REQUIRED -> {
                try {
                    logger.debug("Card login requires PIN");
                    // Only on pre-V3 versions; proceedV2CardSwipeWithPin throws
                    // IllegalStateException for later ones. The timestamp is refreshed in finally
                    // even when the lookup is refused, so lookups repeated within 5000 ms keep
                    // extending the refusal window. For example, swipes 2 s apart are all refused
                    // after the first.
                    if (dev.proceedV2CardSwipeWithPin()) {
                        // Before requesting more details to the username from the card, make sure the card number exists in the system.
                        final String userName = extDeviceAPI.getUserWithCardNo(dev.getDeviceId(), cardNumber);
                        if (userName == null) {
                            logger.debug("PIN required but could not get match on card number for device: {}", dev.getName());
                            dev.logout();
                            return null;
                        }
                        // The card is resolved to its user first, and the session starts with PIN
                        // pending. processLoginEvent then finishes the card-plus-PIN check when
                        // the device reports the login.
                        dev.login(userName, cardNumber, true);
                        return createUserInfoFromUser(userName, dev, returnDept);
                    } else {
                        return null;
                    }
                } finally {
                    // Always update the lastLdapLookupByCard when swiping the card to initiate the PIN check.
                    dev.lastLdapLookupByCardTimestamp = System.currentTimeMillis();
                }
            }
            // Choosing a new PIN at the device is not supported, so the request is refused and any
            // current session is closed.
            case CardIDAuthStatus.NEW_PIN_REQUIRED -> {
                // Selecting a new PIN on the device is not supported
                logger.debug("Toshiba doesn't support card + NEW pin on device: {}", dev.getName());

                dev.logout();
                return null;
            }
            // A null status and every other refusal close any current session, so a previous
            // user's session does not stay active after a rejected swipe.
            case null, default -> {

                dev.logout();
                logger.debug("Disallow card login to toshiba device: {}: {}", dev.getName(), r);
                return null;
            }
        }
    }

    private UserInfo ldapLookupUserByID(final String ipAddress, final String id,
                                        final boolean returnDept) {
        logger.debug("Trying to authenticate ID {} from {}", id, ipAddress);
        final ToshibaDevice dev = determineDeviceFromIP(ipAddress, -1);
        if (dev == null) {
            logger.debug("Unable to determine toshiba device from IP: {}. Cannot authenticate id: {}", ipAddress, id);
            appLog.logError(
                    ToshibaDeviceManagerImpl.class,
                    "ToshibaManager.login-error-cant-identify-device",
                    "ID: " + id,
                    ipAddress
            );
            return null;
        }

        // Same flow as card login but with an ID and no PIN handling. Any status other than
        // SUCCESS closes the current session and returns null.
        var r = extDeviceAPI.authenticateUserWithID(
                dev.getDeviceId(),
                id,
                "");
        logger.debug("Auth response: {}", r);
        if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
            dev.login(r.getUserName());
            extDeviceAPI.updateDeviceStatus(dev.getDeviceId(), true, "User logged in: " + r.getUserName());
            return createUserInfoFromUser(r.getUserName(), dev, returnDept);
        }

        dev.logout();
        logger.debug("Disallow ID login to toshiba device: {}: {}", dev.getName(), r);
        return null;
    }

    @Override
    public boolean checkIfUserHasCreditToCopy(final long deviceId, final String userName, final boolean doLogging) {
        // Runs in a transaction. Users who must choose an account can always log in, and a
        // negative credit means unlimited. Otherwise credit must cover one reference page. Its
        // size comes from config, with CUSTOM replaced by A4, and duplex and grayscale are on only
        // for "Y". An auto-charged account is used for both the credit and the cost.
        return (Boolean) transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () -> {
            AccountSelectionOptions accSelOpts =
                    extDeviceAPI.getUserAccountSelectionOptions(userName, deviceId);
            Preconditions.checkState(accSelOpts != null);
            if (accSelOpts.isAccountSelectionRequired()) {
                if (doLogging) {
                    logger.debug("Can charge to shared, so allow them to login.");
                }

                return true;
            }

            double availableCredit;
            if (accSelOpts.getAutoChargedSharedAccount() != null) {
                SharedAccount acct = accSelOpts.getAutoChargedSharedAccount();
                availableCredit =
                        extDeviceAPI.getAvailableCredit(deviceId, userName, acct.getAccountId());
            } else {
                availableCredit = extDeviceAPI.getAvailableCredit(deviceId, userName, null);
            }
            if (availableCredit < 0) {
                // Unlimited quota = -1, allow login
                if (doLogging) {
                    logger.debug("User {} has unlimited credit, allow access for device id {}.",
                            userName, deviceId);
                }
                return true;
            }

            final String refPaperConfig =
                    getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_PAPER_SIZE);
            PaperSizeEnum refSize = PaperSizeEnum.findMatchingSize(refPaperConfig);
            if (refSize == PaperSizeEnum.CUSTOM) {
                // Custom size doesn't make sense for this, so subs in A4
                refSize = PaperSizeEnum.A4;
            }

            final String refDuplexConfig =
                    getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_DUPLEX);
            final boolean refDuplex = StringUtils.equalsIgnoreCase("Y", refDuplexConfig);

            final String refGrayscaleConfig =
                    getDeviceConfig(deviceId, ToshibaConfig.LIMIT_REF_GRAYSCALE);
            final boolean refGrayscale = StringUtils.equalsIgnoreCase("Y", refGrayscaleConfig);

            double refCost;
            if (accSelOpts.getAutoChargedSharedAccount() != null) {
                SharedAccount acct = accSelOpts.getAutoChargedSharedAccount();
                refCost =
                        extDeviceAPI.calculatePageCost(
                                deviceId,
                                userName,
                                acct.getAccountId(),
                                refSize,
                                refGrayscale,
                                refDuplex);
            } else {
                refCost =
                        extDeviceAPI.calculatePageCost(
                                deviceId, userName, null, refSize, refGrayscale, refDuplex);
            }

            // Allow small buffer for rounding et al
            if (availableCredit + 0.0001 >= refCost) {
                return true;
            }

            if (doLogging) {
                extDeviceAPI.appLogWarn(
                        deviceId, "User: " + userName + " does not have enough credit to logon.");
                logger.debug(
                        "Not enough available credit, disallow login. Credit: {}, Ref cost: {}",
                        availableCredit,
                        refCost);
            }
            return false;
        });
    }

    private String getUserDeptForRoleBasedAccess(final ToshibaDevice dev, final User u) {

        // Checked in this order: printer errors while no-access is configured, then copy tracking
        // switched off, then the user's copy and colour rights.
        if (noAccessOnPrinterErrors(dev.getDeviceId()) && !dev.getPrinterErrors().isEmpty()) {
            logger.debug("Printer is in error and so don't grant any access. Role: {}", "user-no-access");
            return "user-no-access";
        }

        final boolean trackCopying = dev.getFunctions().contains(ExtDeviceFunction.COPIER);
        if (!trackCopying) {
            logger.debug("Device's copying tracking is disabled: grant full access. Role: {}", "user-full-access");
            return "user-full-access";
        }

        final String dept;

        if (StringUtils.equals(u.getUserName(), "unknown_card")) {
            dept = "user-no-access";
        } else if (!extDeviceAPI.allowCopying(dev.getDeviceId(), u.getUserName())) {
            dept = "user-no-copy";
        } else if (extDeviceAPI.allowColorCopying(dev.getDeviceId(), u.getUserName())) {
            dept = "user-full-access";
        } else {
            dept = "user-no-color";
        }

        // By operator precedence this reads as (quota supported and no login credit check) or has
        // credit. On versions without quota support the credit check always runs, and without
        // credit every role becomes no-access.
        final boolean doLoginCreditCheck = getDeviceConfigBoolean(dev.getDeviceId(), ToshibaConfig.LOGIN_CREDIT_CHECK);
        if (dev.getVersion().isQuotaSupported() && !doLoginCreditCheck
                || checkIfUserHasCreditToCopy(dev.getDeviceId(), u.getUserName(), true)) {
            logger.debug("User: {} has dept: {}", u.getUserName(), dept);
            return dept;
        }

        logger.debug("User doesn't have credit to copy: don't grant any access. Role: {}", "user-no-access");
        return "user-no-access";
    }

    @Override
    public void processPastPrintEvent(final ToshibaPastPrintEvent pastPrintEvent) {
        // Pass-through for events already built by the SOAP clients; no merging or account lookup
        // happens here, unlike the trap paths.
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
        // True once startup has been scheduled in registerDevice, even if the background start
        // later fails.
        return ldapServerStarted;
    }

    private void unlockDevice(long deviceId) {
        // The device must be registered and its version must support MDS login, or
        // IllegalArgumentException is thrown. Releasing a null session does nothing.
        final var device = devicesById.get(deviceId);
        if (!device.getVersion().isMdsLoginSupported()) {
            throw new IllegalArgumentException(
                    "Explicit device login is not supported with SDK version " + device.getVersion());
        }

        releaseLockedScreen(device.getCurrentLoginSession());
    }

    @Override
    public void unlockDeviceToNativeScreen(long deviceId) throws ToshibaConnectException {
        unlockDevice(deviceId);

        // The screen lock is released first, then the configured native screen is opened. Service
        // faults become ToshibaConnectException, with the fault type appended when the device sent
        // one.
        try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
            String initialScreen = getDeviceConfig(deviceId, ToshibaConfig.INITIAL_NATIVE_SCREEN);
            ToshibaScreenConfig deviceScreen = getDeviceScreen(initialScreen);
            adminClient.openDeviceScreen(deviceScreen);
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

    @Override
    public void unlockDeviceAndChangeEwb(long deviceId, String fullUrl) throws ToshibaConnectException {
        unlockDevice(deviceId);

        // Same unlock and error wrapping as unlockDeviceToNativeScreen, but it opens the given URL
        // through openPageWithRetry instead of a native screen.
        try (ToshibaAdminClient adminClient = createAdminClient(deviceId, false)) {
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
            // The value is trimmed and upper-cased before the enum lookup, so " x " is looked up
            // as "X". An unknown name falls back to the V3 default screen with an error log, but a
            // null argument is not caught.
            deviceScreen = ToshibaScreenConfig.valueOf(configScreen.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.error("Invalid Toshiba screen config option, defaulting to {}",
                    ToshibaV3ExtDevice.DEFAULT_SCREEN_CONFIG.getNativeScreenName());
            deviceScreen = ToshibaV3ExtDevice.DEFAULT_SCREEN_CONFIG;
        }
        return deviceScreen;
    }

    @Override
    public boolean isMdsMode(final long deviceId) {
        // False for an unregistered device, so callers take the non-MDS path.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return false;
        }

        return device.isMdsMode();
    }

    @Override
    public void setMdsMode(final long deviceId, final boolean mdsMode) {
        // The change affects only logins and quota calls made afterwards; current sessions keep
        // their state.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting mds mode to {}", deviceId, mdsMode);
            return;
        }

        logger.debug("Updating mds mode for device id: {} from: {} to: {}",
                deviceId, device.isMdsMode(), mdsMode);

        device.setMdsMode(mdsMode);
    }

    @Override
    public Integer getInactivityTimeout(final long deviceId) {
        // These getters and setters only reach registered devices. Getters return null for unknown
        // ids, and setters log a warning and ignore the value.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return null;
        }

        return device.getInactivityTimeout();
    }

    @Override
    public void setInactivityTimeout(final long deviceId, final Integer inactivityTimeout) {
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting inactivity timeout to {}",
                    deviceId, inactivityTimeout);
            return;
        }

        logger.debug("Updating inactivity timeout for device id: {} from: {} to: {}",
                deviceId, device.getInactivityTimeout(), inactivityTimeout);

        device.setInactivityTimeout(inactivityTimeout);
    }

    @Override
    public ToshibaPermissions getDevicePermissions(final long deviceId) {
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}", deviceId);
            return null;
        }

        return device.getDevicePermissions();
    }

    @Override
    public void setDevicePermissions(final long deviceId, final ToshibaPermissions devicePermissions) {
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting device permissions to {}",
                    deviceId, devicePermissions);
            return;
        }

        logger.debug("Updating device permissions for device id: {} from: {} to: {}",
                deviceId, device.getDevicePermissions(), devicePermissions);

        device.setDevicePermissions(devicePermissions);
    }

    @Override
    public Optional<Double> getSessionQuota(final long deviceId) {
        // Empty when no session exists on the device, as well as when the session holds no quota.
        return Optional.ofNullable(getToshibaLoginSession(deviceId))
                .map(ToshibaLoginSession::getQuota);
    }

    @Override
    public String getWelcomeMessage(final long deviceId) {
        String message = getDeviceConfig(deviceId, ToshibaConfig.WELCOME_TEXT);
        // "DEFAULT" in any case maps to null, so callers can use their own default text.
        return "DEFAULT".equalsIgnoreCase(message) ? null : message;
    }

    @Override
    public @Nullable Integer getScannerServicePort(final long deviceId) {
        // Reads the port that createScanClient needs; null means no port has been set or the
        // device is not registered.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore getting scanner service port", deviceId);
            return null;
        }

        return device.getScannerServicePort();
    }

    @Override
    public void setScannerServicePort(final long deviceId, final @Nullable Integer port) {
        // Stored in memory only, so the port must be set again after the device is registered
        // anew.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting scanner service port to {}",
                    deviceId, port);
            return;
        }

        logger.debug("Updating scanner service port for device id: {} from: {} to: {}",
                deviceId, device.getScannerServicePort(), port);

        device.setScannerServicePort(port);
    }

    private boolean isSecureServerURL(final long deviceId) {
        // SECURE_APP_SERVER_URL defaults to false, and "DEFAULT" also gives plain http.
        return getDeviceConfigBooleanWithDefault(deviceId, ToshibaConfig.SECURE_APP_SERVER_URL, false);
    }

    @Override
    public String getAppServerURL(final long deviceId) {
        // Scheme and port follow the secure setting: https uses the server's SSL port and http its
        // plain port. The network address comes from the external device API.
        final boolean isSecure = isSecureServerURL(deviceId);
        final String serverAddress = extDeviceAPI.getServerNetworkAddress();
        final String serverPort = String.valueOf(isSecure ? serverConfig.getServerSslPort()
                : serverConfig.getServerPort());
        final String scheme = isSecure ? "https" : "http";

        return scheme + "://" + serverAddress + ":" + serverPort;
    }

    @Override
    public String scanEventAddressOfThisServer(final long deviceId) {
        // Appends the fixed scan-events path to the app server URL, so it inherits the same secure
        // or plain choice.
        return getAppServerURL(deviceId) + "/device-web/toshiba/scan-events/";
    }

    @Override
    public String extractEwbVersion(final String userAgent) {
        // An empty string means there was no user agent or no EWB version in it.
        // showJobStatusButton then relies on its NumberFormatException handling or on the ALWAYS
        // setting.
        if (StringUtils.isNotEmpty(userAgent)) {
            final Matcher matcher = EWB_PATTERN.matcher(userAgent);
            if (matcher.matches()) {
                final String ewbVersion = matcher.group(1);
                logger.debug("EWB version: {}", ewbVersion);
                return ewbVersion;
            }
        }
        return "";
    }

    @Override
    public void setAutoChangeLoginUser(long deviceId, boolean enabled) {
        // Held in memory per device; unknown ids are ignored with a warning.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore setting AuthChangeLoginUser to {}", deviceId, enabled);
            return;
        }
        device.setAutoChangeLoginUser(enabled);
    }

    @Override
    public boolean isAutoChangeLoginUser(final long deviceId) {
        // Unregistered devices report false.
        final var device = devicesById.get(deviceId);
        if (device == null) {
            logger.warn("Device wasn't found for device id {}, ignore getting AutoChangeLoginUser", deviceId);
            return false;
        }
        return device.isAutoChangeLoginUser();
    }

    @Override
    public boolean skipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        // Only "Y" in any case enables skipping release when there are no jobs.
        return getDeviceConfigBoolean(deviceId, ToshibaConfig.SKIP_RELEASE_WITH_NO_JOBS);
    }
}
