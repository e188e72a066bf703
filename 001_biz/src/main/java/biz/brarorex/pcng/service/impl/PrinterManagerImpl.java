/*
 * Manages printers, external devices, print queues and printer groups, mostly by delegating to the
 * printer, usage-log and group DAOs and reading flags from the config manager. New printers and
 * devices go one way: createPrinterIfRequired or createExtDeviceIfRequired checks the DAO id
 * lookup, then createPrinterInternal builds the record from the template printer, adds device
 * default attributes and file overrides for external devices, and saves it through savePrinter.
 * Free-text lookup tries the display name, then the exact name, then the alternate-id attribute,
 * then a unique location match. Group membership is set by adding the requested groups and then
 * removing the others. The one piece of shared mutable state is a volatile config-change
 * timestamp, which is pushed to the print provider events manager whenever it is set.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.component.web.CustomPrinterFieldName;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.persistence.PrinterGroupDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.ext.device.DeviceAuthMode;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends ServiceBase, which supplies getCurrentApplicationUser for the delete and rename log
 * entries.
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public class PrinterManagerImpl extends ServiceBase implements PrinterManager {

    private static final Logger logger = LoggerFactory.getLogger(PrinterManagerImpl.class);

    /**
     * Written as the value of several device attributes in createDeviceAttributes in place of a
     * concrete per-device setting.
     */
    private static final String CONFIG_GLOBAL_VALUE = "GLOBAL";

    /**
     * Every printer, device and queue read or write in this class goes through this DAO.
     */
    private final PrinterDAO printerDAO;
    
    /**
     * Used only by getDailyPagesHistory.
     */
    private final PrinterUsageLogDAO printerUsageLogDAO;
    
    /**
     * Backs every printer group lookup, creation and deletion here.
     */
    private final PrinterGroupDAO printerGroupDAO;
    
    /**
     * Read for feature flags at device creation and by several query methods; it also holds the
     * SNMPv3 template values.
     */
    private final ConfigManager configManager;
    
    /**
     * Notified with the new timestamp each time setPrintProviderConfigLastUpdated runs.
     */
    private final PrintProviderPushEventsManager printProviderPushEventsManager;
    
    private final CustomPrinterFieldName customPrinterFieldName;
    
    /**
     * Records the create, delete and rename entries and the warning for a missing template
     * printer.
     */
    private final ApplicationLogManager applicationLogManager;

    /**
     * Last time the printer config was updated in ms (from System.currentTimeMillis()). Defaults to
     * creation/load time of the Printer Manager so will be tracked from then.
     */
    private volatile long printProviderConfigLastUpdated = System.currentTimeMillis();

    /**
     * Injected by Spring and only stored; none of the collaborators is checked for null here.
     */
    @Autowired
    public PrinterManagerImpl(final PrinterDAO printerDAO,
                              final PrinterUsageLogDAO printerUsageLogDAO,
                              final PrinterGroupDAO printerGroupDAO,
                              final ConfigManager configManager,
                              final PrintProviderPushEventsManager printProviderPushEventsManager,
                              final CustomPrinterFieldName customPrinterFieldName,
                              final ApplicationLogManager applicationLogManager) {
        this.printerDAO = printerDAO;
        this.printerUsageLogDAO = printerUsageLogDAO;
        this.printerGroupDAO = printerGroupDAO;
        this.configManager = configManager;
        this.printProviderPushEventsManager = printProviderPushEventsManager;
        this.customPrinterFieldName = customPrinterFieldName;
        this.applicationLogManager = applicationLogManager;
    }

    @Override
    public Printer getPrinter(String serverName, String printerName) {
        // A plain DAO lookup; unlike findPrinter, it does not touch the parent printer.
        return printerDAO.getPrinter(serverName, printerName);
    }

    @Override
    public @Nullable Printer findPrinter(String serverName, String printerName) {
        // Returns null when the DAO finds no match; when a parent exists, that parent is touched
        // before the printer is returned.
        Printer printer = printerDAO.getPrinter(serverName, printerName);
        // load parent printers (but not grand parents!!!)
        if (printer != null && printer.getParentPrinter() != null) {
            // load just this one parent
            Printer parentPrinter = printer.getParentPrinter();
            // The returned name is discarded. The call is made only so the parent's own fields are
            // loaded here. Grandparents are not touched, and the requested printer is
            // returned.
            parentPrinter.getPrinterName();
            return printer;
        }
        return printer;
    }

    @Override
    public @Nullable Printer findTemplatePrinter() {
        // The template is stored under an empty server name and a fixed printer name;
        // createPrinterInternal copies its settings into new printers.
        return printerDAO.getPrinter("", "!!template printer!!");
    }

    @Override
    public @Nullable Printer findDevice(String deviceName) {
        // External devices are stored with the fixed server name "device", so only the device name
        // identifies them.
        return printerDAO.getPrinter("device", deviceName); 
    }

    @Override
    public List<BasicPrinterWithAttributes> findBasicDevicesByHostname(String hostName) {
        PrinterFilter f = new PrinterFilter();
        // Matches devices whose hostname attribute equals the given value exactly as the filter
        // compares it.
        f.setWithAttribute("ext-device.hostname", hostName);
        // Searches every external device type with no ordering, starting at 0 with max -1, and
        // loads only the hostname attribute; isHostnameAvailable appends to the returned list, so
        // the list must stay modifiable.
        return findBasicDevicesOfTypeWithAttributes(DeviceType.anyExternalDevice(), f, null, false, 0, -1, "ext-device.hostname");
    }
    
    @Override
    public @Nullable PrintQueue findPrintQueue(String serverName, String printerName) {
        Printer printer = printerDAO.getPrinter(serverName, printerName);
        // A missing printer yields null instead of an empty queue.
        return buildPrintQueue(printer);
    }

    @Override
    public List<PrintQueue> findPrintQueues(final Printer printer) {
        // Each queue the DAO links to this printer is wrapped in a PrintQueue, in the DAO's order.
        return printerDAO.getPrintQueues(printer)
            .stream()
            .map(this::buildPrintQueue)
            .collect(Collectors.toList());
    }

    private @Nullable PrintQueue buildPrintQueue(@Nullable Printer printer) {
        // Null in gives null out, so callers of findPrintQueue get null for unknown names.
        return printer == null ? null : new PrintQueue(printer);
    }

    @Override
    public @Nullable Attributes<PrinterAttribute> getPrinterAttributes(String serverName, String printerName) {

        // Goes through findPrinter so the parent printer is also touched before the attributes are
        // handed out.
        Printer printer = findPrinter(serverName, printerName);
        if (printer != null) {
            // Returns the printer's own attribute object, not a copy made here.
            Attributes<PrinterAttribute> attributes = printer.getAttributes();
            // Initialise the "null" cached entry cause we won't be able to later
            attributes.getString("");
            return attributes;
        } else {
            return null;
        }
    }
    
    /**
     * Requires the calling thread to hold the CreatePrinter lock for this display name; neither
     * createPrinterIfRequired nor createExtDeviceIfRequired takes it, so their callers must.
     */
    private Printer createPrinterInternal(String serverName,
                                 String printerName,
                                 String location,
                                 DeviceType deviceType,
                                 @Nullable Set<ExtDeviceFunction> extDeviceFunctions,
                                 @Nullable String serverRemoteAddress) {
        
        // trimToEmpty turns null into "", so the blank checks below also reject null names.
        serverName = StringUtils.trimToEmpty(serverName);
        printerName = StringUtils.trimToEmpty(printerName);
        location = StringUtils.trimToEmpty(location);

        // Whitespace-only server names are empty after trimming and fail here.
        if (StringUtils.isBlank(serverName)) {
            throw new IllegalArgumentException("The serverName is blank.");
        }

        // After trimming, an empty printer name here is the same as a blank one.
        if (StringUtils.isEmpty(printerName)) {
            throw new IllegalArgumentException("The printerName is blank.");
        }
        
        location = StringUtils.trimToEmpty(location);

        // The log format puts two backslashes between server and printer name; the functions part
        // is added only for external devices.
        logger.debug("Creating printer/device: {}\\\\{}, location: {}, type: {}{}", serverName, printerName, location, deviceType.getName(), extDeviceFunctions == null ? "" : " functions: " + extDeviceFunctions);

        // Looked up before the lock check, but its settings are applied only after the lock has
        // been confirmed.
        Printer template = findTemplatePrinter();
        
        // create the new printer setup with details from the template.
        Printer p = new Printer(serverName, printerName, deviceType);            
        // Location is already trimmed, so a null location is stored as "".
        p.setLocation(location);
        p.setExtDeviceFunctions(extDeviceFunctions);

        // The lock key is the display name built from the trimmed server and printer names; a
        // missing lock throws before anything is saved.
        if (!ServiceLocks.isLockIsHeldByCurrentThread(ServiceLocks.LockType.CreatePrinter, p.getDisplayName())) {
            throw new IllegalStateException("The current thread does not hold the printer creation lock for: " + p.getDisplayName());
        }

        // Without a template the printer still gets created, with a zero default cost and SIMPLE
        // charging, and a warning entry goes to the application log.
        if (template == null) {
            // no template printer exists. Proceed anyway, although this is unusual.
            logger.warn("Could not find template printer.");
            // Uses an empty argument array because the message key needs no parameters.
            applicationLogManager.log(this.getClass(), ApplicationLogLevelEnum.WARNING, "PrinterManager.no-template-printer", new String[0]);
            p.setDefaultCost(0.0);
            p.setChargeType(PrinterChargeTypeEnum.SIMPLE);
        }
        else {
            // copy the values of template to the new printer.
            p.copySettingsFrom(template);
        }

        // reinit the count (in case not done above), in case someone has copied an existing printer.
        p.getPrintStatistics().resetAllCounts("[system]");

        // Record the remote address of the server
        p.getAttributes().setString("server.remote-address", serverRemoteAddress);
        
        // Add Default device attributes
        if (p.isExternalDevice()) {
            // Only external devices get these defaults; plain printers and queues keep just the
            // template settings.
            createDeviceAttributes(deviceType, p);
        }
        
        // Saved through savePrinter so that queue-type device types are also pushed to linked
        // printers.
        savePrinter(p);

        // The log arguments are the printer name first, then the server name.
        applicationLogManager.logInfo(this.getClass(), "PrinterManager.created-printer", new String[]{printerName, serverName});
        
        logger.debug("created printer: {}", p);
        // The returned object is the saved instance, so callers read its id from it.
        return p;
    }
    
    /**
     * Fills in a new device's default attributes from its external device type, then applies file
     * overrides last so they are written after the built-in defaults.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    private void createDeviceAttributes(final DeviceType deviceType, final Printer p) {
        
        // An unknown type name returns null and skips everything, including the file overrides.
        ExtDeviceType type = ExtDeviceTypes.getType(deviceType.getName());
        if (type != null) {
            Attributes<PrinterAttribute> attr = p.getAttributes();

            // Inactivity Timeout
            // -------------------
            if (type.isSupportsInactivityTimeout()) {
                // The type's default timeout in seconds is stored as a string.
                attr.setString("ext-device.inactivity-timeout-secs", String.valueOf(type.getDefaultInactivityTimeoutSecs()));
            }

            // Card-number parsing settings are added only for types that support card number plus
            // PIN login.
            if (type.getSupportedAuthModes().contains(DeviceAuthMode.CardNoAndPIN)) {
                attr.setString("ext-device.card-no-regex", CONFIG_GLOBAL_VALUE);
                attr.setString("ext-device.card-no-converter", CONFIG_GLOBAL_VALUE);
            }
            
            // Card-PIN and ID-PIN exempt groups are set separately, each only when the type
            // supports it.
            if (type.isSupportsCardPINExemptGroups()) {
                attr.setString("ext-device.card-pin-exempt-groups", CONFIG_GLOBAL_VALUE);
            }
            
            if (type.isSupportsIdPINExemptGroups()) {
                attr.setString("ext-device.id-pin-exempt-groups", CONFIG_GLOBAL_VALUE);
            }

            // The UI theme defers to the global setting.
            if (type.isSupportsUiTheme()) {
                attr.setString("ext-device.ui.theme", CONFIG_GLOBAL_VALUE);
            }

            // Release-all is enabled for every known device type, whatever its capabilities.
            attr.setBoolean("ext-device.allow-release-all", true);
            // The charge priority attribute exists only while multiple personal accounts are
            // enabled at the time the device is created.
            if (configManager.getBoolean("multi-personal-accounts.enable")) {
                attr.setString("ext-device.personal-account-charge-priority", "DEFAULT");
            }

            // Auto-release-only types are forced into secure release with every job released at
            // login.
            if (type.isAutoReleaseOnly()) {
                attr.setString("ext-device.release-mode", "SECURE");
                attr.setString("ext-device.release-all-on-login", "Y");
            }

            // Self-registration starts disabled, yet its card pattern ".*" accepts any card once
            // it is switched on; requesting a PIN is on and using the card as the username is off.
            if (type.isAllowSelfRegistrationWithCard()) {
                attr.setBoolean("ext-device.self-registration-enabled", false);
                attr.setString("ext-device.self-registration-allowed-card-regex", ".*");
                attr.setBoolean("ext-device.self-registration-request-pin", true);
                attr.setBoolean("ext-device.self-registration-use-card-as-username", false);
            }

            // Self-association follows the config default-on flag, while the allowed-card pattern
            // starts as ".*".
            if (type.isAllowSelfAssociationWithCard()) {
                // Try to read the "default-on" state from the Config Manager
                boolean selfAssocEnabled = configManager.getBoolean("ext-device.card-self-association.default-on");
                // Set the value
                attr.setBoolean("ext-device.self-association-with-card-enabled", selfAssocEnabled);

                // Set the default regex for "allowed cards"
                attr.setString("ext-device.self-association-allowed-card-regex", ".*");
                // Whether the secondary card number is used defers to the global setting.
                attr.setString("ext-device.card-self-association.use-secondary-card-number", CONFIG_GLOBAL_VALUE);
            }

            // Enable swipe-logout based on settings
            if (type.supportsSwipeLogout()) {
                // Swipe logout is allowed only for types that support it.
                attr.setBoolean("ext-device.swipe-logout-allowed", true);
            }
            
            // Offline mode starts disabled, with a 120-second delay, no unlock requirement and an
            // empty unlock code.
            if (type.supportsOfflineMode()) {
                // Stored as a boolean, while the delay below is stored as a long.
                attr.setBoolean("ext-device.offline-allowed", false);
                attr.setLong("ext-device.offline-delay-seconds", 120L);
                attr.setBoolean("ext-device.offline-unlock-required", false);
                attr.setString("ext-device.offline-unlock-code", "");
            }            
            
            if (type.supportsReleaseOnErrorMode()) {
                // Force reinitialisation
                p.setBlockReleaseOnErrorList(null);
                // These three release-on-error settings are cleared to null together.
                p.setBlockReleaseOnErrorSnmpByteOrderMode(null);
                p.setBlockReleaseOnErrorPaperOutUsingTrays(null);
            }

            // SNMP Settings
            // -------------------
            if (!type.getDeviceCreationOptions().allowSingleDeviceCreation() && type.requiresSNMPSettings()) {
                // Only types that cannot be created one at a time and need SNMP get the template,
                // and only when the SNMPv3 template is enabled; otherwise no snmpv3 attributes are
                // written.
                boolean enableSNMPv3 = configManager.getBoolean("ext-device.snmpv3.template.enable");
                //V1/V2c hosts are set to SNMPV3 disabled
                if (enableSNMPv3) {
                    // Always true inside this branch.
                    attr.setBoolean("snmpv3.enabled", enableSNMPv3);
                    // Each SNMPv3 value, passwords included, is copied as a string from the
                    // matching template config key.
                    attr.setString("snmpv3.context-name", configManager.getString("ext-device.snmpv3.template.context"));
                    attr.setString("snmpv3.username", configManager.getString("ext-device.snmpv3.template.username"));
                    attr.setString("snmpv3.auth-password", configManager.getString("ext-device.snmpv3.template.auth-password"));
                    attr.setString("snmpv3.auth-protocol", configManager.getString("ext-device.snmpv3.template.auth-protocol"));
                    attr.setString("snmpv3.privacy-password", configManager.getString("ext-device.snmpv3.template.privacy-password"));
                    attr.setString("snmpv3.privacy-protocol", configManager.getString("ext-device.snmpv3.template.privacy-protocol"));
                }
           }

            // Set for every known external device type, like release-all above.
            attr.setBoolean("site-offline-start-allowed", true);
            // Grayscale and duplex defaults are stored as "N" rather than as booleans.
            attr.setString("ext-device.print-as-grayscale-by-default", "N");
            // Both print defaults are written as "N" for every known type.
            attr.setString("ext-device.print-as-duplex-by-default", "N");

            // Load any externally configured device defaults.
            // These take control over and above any regular default setting.
            loadExtDeviceOverridableProps(type.getConfigNamespace(), attr);
        }
        
    }

    /**
     * Reads device-defaults.properties from the data config directory and copies onto the device
     * every entry in the type's namespace, keeping the full key as the attribute name.
     */
    private void loadExtDeviceOverridableProps(String namespace, Attributes<PrinterAttribute> attr) {
        // The config path comes from the ServerConfig singleton, so it is read each time a device
        // is created.
        String confDir = ServerConfig.getInstance().getDataConfigPath();
        File setupDefaults = new File(confDir, "device-defaults.properties");

        // With no file present, no overrides apply and nothing is logged.
        if (setupDefaults.exists()) {
            logger.debug("Using external device defaults: {}", setupDefaults.getAbsolutePath());
            // The file is read again for each device created; nothing is cached between calls.
            Properties props = new Properties();
            // Starts as null so the finally block can close quietly even when opening the file
            // fails.
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(setupDefaults);
                props.load(fin);
                logger.debug("Loaded device defaults");
            } catch (Exception e) {
                // A read failure is logged but not rethrown; any properties loaded before the
                // failure are still applied below.
                logger.error("Unable to load device defaults. {}", e.getMessage(), e);
            } finally {
                // closeQuietly accepts null and swallows close errors.
                IOUtils.closeQuietly(fin);
            }

            // Iteration order of Properties keys is unspecified, but each key is written once, so
            // order does not matter.
            for (Object oKey : props.keySet()) {
                // For namespace "abc" the prefix is "ext-device.abc.", including the trailing dot,
                // so "ext-device.abcd.x" does not match.
                String keyStart = String.format("%s.%s.", "ext-device", namespace);
                String key = oKey.toString();
                if (key.startsWith(keyStart)) {
                    // For example, "ext-device.abc.release-mode=SECURE" stores attribute
                    // "ext-device.abc.release-mode" with value "SECURE".
                    attr.setString(key, props.getProperty(key));
                    logger.debug("Device registration[namespace={}] property override: {}={}", namespace, key, props.getProperty(key));
                }
            }
        }
    }

    @Override
    public @Nullable Printer getPrinterById(long id) {
        // Returns null when no row has this id; getExistingPrinter turns that into an exception.
        return printerDAO.findById(id);
    }

    @Override
    public @Nullable BasicPrinter getBasicPrinterById(long id) {
        // Loads the lighter BasicPrinter form rather than the full Printer.
        return printerDAO.getBasicPrinterById(id);
    }

    /**
     * Tries four lookups in a fixed order and returns the first hit: display name, exact printer
     * name, alternate id, then a location that matches exactly one printer.
     */
    @Override
    public @Nullable Printer getPrinterByLookupTerm(String term) {
        // A null term becomes "", which then flows through every lookup below.
        term = StringUtils.trimToEmpty(term);
        // if the term has a backslash, then it could be a display name - try that first. 
        if (term.indexOf('\\') > 0) {
            // Only reached when the backslash is not the first character; index 0 of the result is
            // the server name and index 1 the printer name.
            String[] ps = Printer.getServerAndPrinterNameFromDisplayName(term);

            // Uses findPrinter, so a parent printer of the match is touched as well.
            Printer possibleMatch = findPrinter(ps[0], ps[1]);
            if (possibleMatch != null) {
                return possibleMatch;
            }
        }

        // look for an exact match on the printer name
        PrinterFilter nameFilter = new PrinterFilter();
        // The like-name filter can match more than the exact name, so the loop below keeps only a
        // case-insensitive exact match.
        nameFilter.setLikeName(term);
        // Fetches at most two printers, starting at index 0, with no ordering.
        List<Printer> result = findPrinters(nameFilter, null, false, 0, 2);
        // if any match, then should have only 1.
        for (Printer possibleMatch : result) {
            // For example, the term "lab1" matches a printer named "LAB1" but not one named
            // "lab12".
            if (possibleMatch.getPrinterName().equalsIgnoreCase(term)) {
                return possibleMatch;
            }
        }

        // Look for an attribute that matches the provided string
        Printer alternateIdPrinter = getPrinterByAlternateId(term);
        // The alternate id is tried before the looser location search.
        if (alternateIdPrinter != null) {
            return alternateIdPrinter;
        }

        // didn't match the exact name, so there might be a unique match if searching
        //   on locations that match as substrings.

        PrinterFilter locationFilter = new PrinterFilter();
        // Substring location matches are accepted only when unambiguous.
        locationFilter.setLikeLocation(term);
        // Two rows are fetched so that a second match can be seen; two printers both located on
        // "Level 2" give size 2 and the lookup returns null.
        result = findPrinters(locationFilter, null, false, 0, 2);
        // if any match, then should have only 1. 
        if (result.size() == 1) {
            // getFirst on the list needs Java 21 or later.
            return result.getFirst();
        }

        // still couldn't find anything.
        return null;
    }

    @Override
    public List<Printer> getPrintersByIds(List<Long> ids) {
        // Passed straight to the DAO; no deduplication or ordering is done here.
        return printerDAO.getPrintersByIds(ids);
    }

    @Override
    public List<Printer> getPrintersByPhysicalId(String physicalID) {
        PrinterFilter filter = new PrinterFilter();
        // The template printer is excluded, so it can never be returned by a physical id match.
        filter.setIncludeTemplate(false);
        filter.setPhysicalPrinterID(physicalID);
        // Passes -1 for both the start index and the maximum, leaving paging to the DAO.
        return findPrinters(filter, null, false, -1, -1);

    }

    @Override
    public void savePrinter(final Printer printer) {

        // The printer row is saved before linked printers are updated, so that update sees the
        // stored values.
        printerDAO.save(printer);

        // Only printers with queues, real or virtual, push their device type to linked printers.
        if (printer.getDeviceType().isPrinterWithQueues() || printer.getDeviceType().isVirtualPrinterWithQueues()) {
            printerDAO.updateLinkedPrintersDeviceType(printer);
        }
    }

    /**
     * Deletes every queue linked to the printer, then the printer, then its group links, and
     * finally writes the audit entry.
     */
    @Override
    public void deletePrinter(Printer printer) {

        // delete all the queues too.
        printerDAO.getPrintQueues(printer).forEach(queue -> {
            logger.debug("Deleting print queue '{}' associated with the printer '{}'", queue.getDisplayName(), printer.getDisplayName());
            applicationLogManager.logInfo(this.getClass(), "PrinterManager.deleted-printer3", new String[]{queue.getDisplayName(), printer.getDisplayName()});
            printerDAO.delete(queue);
        });

        printerDAO.delete(printer);

        // Update printer groups
        List<String> printerGroupList = new ArrayList<>();
        // An empty list makes addGroupsToPrinter do nothing and makes retainPrinterGroups drop
        // every group still linked to this id.
        updatePrinterGroups(printer.getId(), printerGroupList);

        // Logs the acting user, printer name and server name after all deletes have run.
        applicationLogManager.logInfo(this.getClass(), 
                "PrinterManager.deleted-printer2", new String[]{
                    getCurrentApplicationUser(),
                    printer.getPrinterName(),
                    printer.getServerName()});
    }

    /**
     * Checks run in a fixed order: blank names, template printer, length limits, then name
     * collision; none of them trims the names.
     */
    @Override
    public void renamePrinter(Printer printer, String newServerName, String newPrinterName) {
        
        if (StringUtils.isBlank(newServerName)) {
            throw new IllegalArgumentException("Server name is required and must not be blank.");
        }
        
        if (StringUtils.isBlank(newPrinterName)) {
            throw new IllegalArgumentException("Printer name is required and must not be blank.");
        }

        // The template is found by its fixed name, so renaming it would break findTemplatePrinter.
        if (printer.isTemplatePrinter()) {
            throw new ServiceException("Cannot rename the template printer.");
        }

        // The limit is 250 characters; a 251-character server name throws before the database is
        // queried.
        if (newServerName.length() > 250) {
            throw new IllegalArgumentException("Server name must not be > 250 characters.");
        }
        
        if (newPrinterName.length() > 250) {
            throw new IllegalArgumentException("Printer name must not be > 250 characters.");
        }

        // Renaming to the printer's own current name is allowed because the ids then match.
        Printer existingPrinter = printerDAO.getPrinter(newServerName, newPrinterName);
        if (existingPrinter != null && existingPrinter.getId() != printer.getId()) {
            throw new ServiceException("Unable to rename printer: a printer with the given name already exists: " + existingPrinter.getDisplayName());
        }

        // Captured before the setters below so the log can show both the old and new names.
        String oldDisplayName = printer.getDisplayName();
        
        printer.setServerName(newServerName);
        printer.setPrinterName(newPrinterName);
        // The display name is rebuilt from the new parts instead of being edited in place.
        printer.setDisplayName(Printer.makeDisplayName(newServerName, newPrinterName));

        // Saved straight through the DAO, so the linked-printer device-type update in savePrinter
        // does not run here.
        printerDAO.save(printer);
        applicationLogManager.logInfo(this.getClass(), "PrinterManager.renamed-printer", new String[]{getCurrentApplicationUser(), oldDisplayName, printer.getDisplayName()});
    }
    
    /**
     * Returns the printer id paired with TRUE when this call created the printer, or FALSE when it
     * already existed.
     */
    @Override
    public Pair<Long, Boolean> createPrinterIfRequired(String serverName,
                                                       String printerName, 
                                                       @Nullable String location,
                                                       @Nullable String serverRemoteAddress) {

        // The DAO signals a missing printer with a negative id; zero counts as an existing id.
        long printerId = printerDAO.getPrinterId(serverName, printerName);
        if (printerId >= 0) {
            return Pair.from(printerId, Boolean.FALSE);
        } else {
            logger.debug("Printer '{}' on server '{}' does not exist. Creating printer.", printerName, serverName);
            // With keyword "virtual", a queue named "Virtual-Release" becomes a VIRTUAL_QUEUE and
            // any other name a normal PRINTER.
            DeviceType deviceType = isVirtualQueueRegistration(printerName) ? DeviceType.VIRTUAL_QUEUE : DeviceType.PRINTER;
            // The location is trimmed here and again inside createPrinterInternal, so null becomes
            // "".
            Printer printer = createPrinterInternal(serverName,
                                            printerName,
                                            StringUtils.trimToEmpty(location),
                                            deviceType,
                                            null,
                                            serverRemoteAddress);
            // The id comes from the saved instance, so it is set once createPrinterInternal
            // returns.
            return Pair.from(printer.getId(), Boolean.TRUE);
        }
    }

    private boolean isVirtualQueueRegistration(String printerName) {
        // Read on every registration, so a config change applies to the next new queue.
        String virtualQueueNamingKeyword = configManager.getString("virtual-queue.naming.keyword");
        // A blank or unset keyword never matches, so every queue is then a normal printer.
        return StringUtils.isNotBlank(virtualQueueNamingKeyword) && StringUtils.containsIgnoreCase(printerName, virtualQueueNamingKeyword);
    }

    @Override
    public void createExtDeviceIfRequired(String serverName,
                              String deviceName,
                              String location, 
                              String deviceType,
                              Set<ExtDeviceFunction> extDeviceFunctions) {

        // Each failed check throws IllegalArgumentException with its message before any lookup is
        // made.
        Preconditions.checkArgument(!StringUtils.isBlank(deviceType), "Device type is a required parameter.");
        Preconditions.checkArgument(!CollectionUtils.isEmpty(extDeviceFunctions), "External device functions cannot be null/empty.");
        Preconditions.checkArgument(!StringUtils.isBlank(deviceType), "Device type not specified.");
        // The prefix is checked on the untrimmed type, so " EXT_X" is rejected even though the
        // trimmed form would pass.
        Preconditions.checkArgument(deviceType.startsWith("EXT_"), "Invalid external device type: %s", deviceType);

        // An existing device is left untouched; its location, type and functions are not updated.
        if (printerDAO.getPrinterId(serverName, deviceName) < 0) {
            logger.debug("Device {} on server {} does not exist. Creating device.", deviceName, serverName);
            // The device type is trimmed before conversion, and no server remote address is
            // recorded.
            createPrinterInternal(serverName, deviceName, StringUtils.trimToEmpty(location), DeviceType.fromString(StringUtils.trimToEmpty(deviceType)), extDeviceFunctions, null);
        }
    }

    @Override
    public List<Printer> findPrinters(@Nullable PrinterFilter filter,
                                      @Nullable String orderOn,
                                      boolean orderDescending,
                                      int startIndex, int maxResults) {
        // Listing, ordering and paging are all done by the DAO's printer-only query.
        return printerDAO.filteredFindForPrinters(filter, orderOn, orderDescending, startIndex, maxResults);
    }
    
    @Override 
    public List<Printer> findDevices(@Nullable final PrinterFilter filter,
                                     @Nullable final String orderOn,
                                     final boolean orderDescending,
                                     final int startIndex, 
                                     final int maxResults) {
        
        // Same as findPrinters, but through the DAO's device-only query.
        return printerDAO.filteredFindForDevices(filter, orderOn, orderDescending, startIndex, maxResults);
    }
    
    @Override
    public List<Printer> findVirtualPrinters(@Nullable final PrinterFilter filter,
                                             @Nullable final String orderOn,
                                             final boolean orderDescending,
                                             final int startIndex,
                                             final int maxResults) {
        // Same shape, restricted to virtual printers by the DAO.
        return printerDAO.filteredFindForVirtualPrinters(filter, orderOn, orderDescending, startIndex, maxResults);
    }
    
    @Override
    public List<Printer> findByType(final Set<DeviceType> deviceTypes,
                                    @Nullable final PrinterFilter filter,
                                    @Nullable final String orderOn, 
                                    final boolean orderDescending,                                            
                                    final int startIndex, 
                                    final int maxResults) {
        // Lets callers choose the device types explicitly instead of using the fixed printer,
        // device or virtual groupings.
        return printerDAO.filteredFind(deviceTypes, filter, orderOn, orderDescending, startIndex, maxResults);
    }

    @Override
    public int countPrinters(@Nullable PrinterFilter filter) {
        // Counts match the findPrinters query only as far as both DAO methods apply the filter the
        // same way.
        return printerDAO.countPrinters(filter);
    }
    
    @Override
    public int countDevices(@Nullable final PrinterFilter filter) {
        return printerDAO.countDevices(filter);
    }
    
    @Override
    public int countVirtualPrinters(@Nullable final PrinterFilter filter) {
        return printerDAO.countVirtualPrinters(filter);
    }
    
    @Override
    public int sumIntAttribute(@Nullable final PrinterFilter filter, final String attribute) {

        // Loads every matching device in full, with no paging, and adds one integer attribute from
        // each.
        return findDevices(filter, null, false, 0, -1)
                .stream()
                .mapToInt(p -> p.getAttributes().getInteger(attribute, 0))
                .sum();
    }

    @Override
    public List<BasicPrinter> findBasicPrinters(@Nullable final PrinterFilter filter,
                                                @Nullable final String orderOn,
                                                final boolean orderDescending,
                                                final int startIndex,
                                                final int maxResults) {
        // Returns the lighter BasicPrinter rows rather than full Printer objects.
        return printerDAO.filteredFindForBasicPrinters(filter, orderOn, orderDescending, startIndex, maxResults);
    }
    
    @Override
    public List<BasicPrinter> findBasicDevices(@Nullable final PrinterFilter filter,
                                               @Nullable final String orderOn,
                                               final boolean orderDescending,
                                               final int startIndex,
                                               final int maxResults) {
        // Basic rows for devices only.
        return printerDAO.filteredFindForBasicDevices(filter, orderOn, orderDescending, startIndex, maxResults);
    }

    @Override
    public List<BasicPrinter> findBasicDevicesOfType(final Set<DeviceType> deviceTypes,
                                                    @Nullable final PrinterFilter filter,
                                                    @Nullable final String orderOn,
                                                    final boolean orderDescending, 
                                                    final int startIndex, 
                                                    final int maxResults) {

        // Basic rows limited to the given device types.
        return printerDAO.filteredFindForBasicType(deviceTypes, filter, orderOn, orderDescending, startIndex, maxResults);
    }

    @Override
    public List<BasicPrinterWithAttributes> findBasicPrintersWithAttributes(final PrinterFilter printerFilter, final String... attributes) {
        // Covers every printer type, starting at 0 with a maximum of 0; how 0 is treated is left
        // to the DAO.
        return findBasicDevicesOfTypeWithAttributes(DeviceType.anyPrinter(), printerFilter, null, false, 0, 0, attributes);
    }

    @Override
    public List<BasicPrinterWithAttributes> findBasicDevicesOfTypeWithAttributes(final Set<DeviceType> deviceTypes, 
                                                                  @Nullable final PrinterFilter filter,
                                                                  @Nullable final String orderOn,
                                                                  final boolean orderDescending, 
                                                                  final int startIndex, 
                                                                  final int maxResults,
                                                                  final String... attribNames) {
        // Only the named attributes are loaded with each basic row.
        return printerDAO.filteredFindForBasicTypeWithAttributes(deviceTypes, filter, orderOn, orderDescending, startIndex, maxResults, attribNames);
    }
    
    
    @Override
    public void resetCountsOnAllPrinters(String resetBy) {        
        // Every printer the DAO returns is reset and saved one at a time.
        for (Printer p : printerDAO.getAllPrinters()) {
            p.getPrintStatistics().resetAllCounts(resetBy);
            // Saved through the DAO directly, so linked printers are not updated.
            printerDAO.save(p);
        }        
    }

    @Override
    @Deprecated
    public List<String> getPrinterAndDeviceNames(int startIndex, int maxResults) {
        // Kept only for existing callers, as marked deprecated.
        return printerDAO.getPrinterAndDeviceNames(startIndex, maxResults);
    }

    @Override
    public int getPrinterCount() {
        // The same count as countPrinters with no filter.
        return printerDAO.countPrinters(null);
    }

    /**
     * Writes the toner readings into the attributes of every printer that shares the physical id.
     */
    @Override
    public void updatePrinterTonerInformationTxn(@Nonnull String physicalPrinterId, @Nonnull TonerInformation tonerInfo) {
        
        // Any exception stops the loop, is logged with the physical id, and is not rethrown to the
        // caller.
        try {
            List<Printer> printers = printerDAO.getPrintersByPhysicalId(physicalPrinterId);
            for (Printer p : printers) {
                Attributes<PrinterAttribute> printerAttributes = p.getAttributes();
                // The toner object writes its own values into the attribute set.
                tonerInfo.saveToPrinterAttribs(printerAttributes);
                // savePrinter also updates linked printers for queue-type printers.
                savePrinter(p);
            }
        } catch (Exception e) {
            logger.error("Error occurred updating printer toner information for: {}. {}", physicalPrinterId, e.getMessage(), e);
        }
    }

    /**
     * Applies a new printer type and serial number to every printer that shares the physical id,
     * changing only non-null values that differ.
     */
    @Override
    public void updatePhysicalPrinterDetailsTxn(String physicalPrinterId, @Nullable String newPrinterType, @Nullable String newSerialNumber) {
        try {
            List<Printer> printers = printerDAO.getPrintersByPhysicalId(physicalPrinterId);
            for (Printer p : printers) {
                // Null means leave unchanged, so a stored value cannot be cleared through this
                // method.
                if (newPrinterType != null && !StringUtils.equals(newPrinterType, p.getPrinterType())) {
                    p.setPrinterType(newPrinterType);
                }

                if (newSerialNumber != null && !StringUtils.equals(newSerialNumber, p.getSerialNumber())) {
                    p.setSerialNumber(newSerialNumber);
                }
                // Each printer is saved even when neither field changed.
                savePrinter(p);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, in the same way as the toner update.
            logger.error("Error occurred updating printer toner information for: {}. {}", physicalPrinterId, e.getMessage(), e);
        }
    }
    
    /**
     * Returns the daily history of the number of pages printed on that given printer
     * @param printer The printer whose history is needed
     * @param historyDays The number of historical days from the current day
     * @return An array of the number of pages printed per day, indexed by days before today
     */
     @Override
     public Integer[] getDailyPagesHistory(Printer printer, int historyDays) {
        // Builds historyDays + 1 daily counts indexed by days before today; historyDays 7 gives 8
        // slots, from today at index 0 back to 7 days ago at index 7.
        Date dateNow = new Date();

        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setPrinter(printer);

        // set up initial day
        Calendar cal = Calendar.getInstance();
        // One time is taken at the start so the range and the day index use the same "now".
        cal.setTime(dateNow);
        cal.add(Calendar.DATE, -historyDays);
        // The start is truncated to midnight, so the whole first day is counted.
        Date minDate = DateTimeUtils.truncateTime(cal.getTime());
        filter.setMinDate(minDate);

        // For the 1-day option, set the max date to be the end of the day yesterday.
        if (historyDays == 1) {
            // For a one-day history today is left out, so only yesterday's slot, index 1, can be
            // filled.
            Date maxDate = DateTimeUtils.getEndOfYesterday(dateNow);
            filter.setMaxDate(maxDate);
        }

        // Each row holds the day as a Date at index 0 and a number at index 1.
        List<Object[]> results = printerUsageLogDAO.getPrintLogsSummaryGroupedByDay(filter);
        Integer[] ret = new Integer[historyDays + 1];
        // Zero-filled so days without usage rows read as 0 instead of null.
        Arrays.fill(ret, 0);
        for (Object[] result: results) {
           // The slot comes from the distance between now and the row's day, for example 2 for the
           // day before yesterday.
           int days = DateTimeUtils.daysBetween(dateNow, (Date) result[0]);
           ret[days] = ((Number) result[1]).intValue();
        }

        return ret;
    }

    @Override
    public long getPrintProviderConfigLastUpdated() {
        // Defaults to the time this manager was created until the setter is first called.
        return printProviderConfigLastUpdated;
    }

    /**
     * Store the last updated timestamp for the printer config. Set this by calling {@link System#currentTimeMillis()}
     * and save the result.
     */
    @Override
    public void setPrintProviderConfigLastUpdated() {
        // Volatile, so readers on other threads see the new value without locking.
        printProviderConfigLastUpdated = System.currentTimeMillis();
        // The same value that was stored is sent, so listeners and getters agree.
        printProviderPushEventsManager.enqueuePrinterConfigChanged(printProviderConfigLastUpdated);        
    }

    /**
     * Gets the sub-list of {@link PrinterGroup} connected with a passed
     * {@code printerId}.
     *
     * @param printerId the ID of the printer to search
     * @return the List of {@link PrinterGroup}
     */
    @Override
    public List<PrinterGroup> getPrinterGroups(long printerId) {
        // Delegates the lookup to the group DAO by printer id.
        return printerGroupDAO.getGroupsForPrinter(printerId);
    }

    @Override
    public List<PrintQueue> getQueues(long printerId) {
        // An unknown id gives an empty, modifiable list instead of null.
        Printer printer = getPrinterById(printerId);
        if (printer == null) {
            return new ArrayList<>();
        } else {
            // Uses the same queue lookup as findPrintQueues.
            List<Printer> printQueues = printerDAO.getPrintQueues(printer);
            return printQueues.stream()
                    .map(this::buildPrintQueue)
                    .collect(Collectors.toList());
        }
    }
    
    @Override
    public List<PrinterGroup> getAllPrinterGroups() {
        return printerGroupDAO.getAllPrinterGroups();
    }

    @Override
    public void deletePrinterGroup(PrinterGroup printerGroup) {
        logger.debug("Delete unused soft delete connections on Printer Group");
        // The group's own collection is emptied before the group row is deleted.
        printerGroup.getPrinterGroups().clear();
        printerGroupDAO.delete(printerGroup);
    }

    @Override
    public PrinterGroup createPrinterGroupIfRequired(String printerGroupName) {
        // Found by name; createPrinterGroupIfRequired returns the existing group unchanged when it
        // exists.
        PrinterGroup pGroup = printerGroupDAO.getPrinterGroup(printerGroupName);

        if (pGroup == null) {
            // A new group uses the given name, unchanged, for both its group name and its display
            // name.
            PrinterGroup g = new PrinterGroup();
            logger.debug("Creating a new printer group: {}", printerGroupName);
            g.setGroupName(printerGroupName);
            g.setDisplayName(printerGroupName);
            // Saved at once, so a later call with the same name finds it.
            printerGroupDAO.save(g);
            return g;
        }

        // Otherwise, return the found group.
        return pGroup;
    }

    /**
     * Gets the name/string value of the printer groups connected with the passed printer
     *
     * @param printerId the id of printer
     * @return a list of printer group names
     */
    private List<String> getPrinterGroupNameList(long printerId) {

        // Names are returned as stored, with no trimming or case change.
        List<PrinterGroup> groups = getPrinterGroups(printerId);
        return groups.stream()
                .map(PrinterGroup::getGroupName)
                .collect(Collectors.toList());
    }

    /**
     * This method updates all printer groups that the passed in passed printer needs
     * to connect to. Note this is overidden regardless of the printer's current printer groups setting.
     *
     * @param printerId the ID of the printer to update
     * @param groupNames list of the groups to connect the printer to
     */
    @Override
    public void updatePrinterGroups(Long printerId, List<String> groupNames) {
        // Adds missing groups and then drops any not listed; after both steps the printer is
        // linked to exactly the listed groups.
        logger.debug("Update printer groups, printer id: {}. Groups: {}", printerId, groupNames);
        addGroupsToPrinter(printerId,groupNames);
        retainPrinterGroups(printerId, groupNames);
    }

    /**
     * This method adds a list of groups to printer.
     *
     * @param printerId the ID of the printer to update
     * @param groupNames list of the groups to connect the printer to
     */
    @Override
    public void addGroupsToPrinter(Long printerId, List<String> groupNames) {
        logger.debug("Add groups to printer, printer id: {}. Groups: {}", printerId, groupNames);

        // Read once before the loop, so names repeated in the input are each checked against the
        // original links only.
        List<String> printerGroupNameList = getPrinterGroupNameList(printerId);

        for (String groupName : groupNames) {
            // check if already exists
            if (!printerGroupNameList.contains(groupName.toLowerCase())) {

                // Creates the group by its name as given, with the original case.
                PrinterGroup printerGroup = createPrinterGroupIfRequired(groupName);
                // The printer is looked up again for each group added and throws if the id is
                // unknown.
                Printer printer = getExistingPrinter(printerId);
                printer.getPrinterGroups().add(printerGroup);
            }
        }
    }

    /**
     * This method retains a list of printer groups and removes any printer groups not
     * contained in the passed list of groups.
     *
     * @param printerId the ID of the printer to update
     * @param groupNames list of the groups to connect the printer to
     */
    @Override
    public void retainPrinterGroups(Long printerId, List<String> groupNames) {
        logger.debug("Retain printer groups, printer id: {}. Groups: {}", printerId, groupNames);

        // Requested names are trimmed and lowercased before the comparison below.
        List<String> lowerGroupNameList = groupNames.stream()
                .map(printerGroupName -> printerGroupName.trim().toLowerCase())
                .toList();

        // Stored names are compared as stored, without trimming or case change.
        List<String> printerGroupNameList = getPrinterGroupNameList(printerId);

        // remove any groups that aren't in the official list
        printerGroupNameList.stream()
                .filter(existingGroupName -> !lowerGroupNameList.contains(existingGroupName))
                .forEach(existingGroupName -> {
                    // Removes the group object found by name from the printer's group collection.
                    getExistingPrinter(printerId).getPrinterGroups().remove(printerGroupDAO.getPrinterGroup(existingGroupName));
                });
    }

    @Override
    public Boolean isCustomPrinterFieldEnable(){
        // Defaults to false when the setting is absent.
        return configManager.getBoolean("printer.custom-fields.enable", false);
    }

    @Override
    public String getCustomPrinterFieldName(int fieldNum) {
        // Delegates to the injected component, passing the field number through unchanged.
        return customPrinterFieldName.getCustomPrinterFieldName(fieldNum);
    }

    /**
     * Return whether a printer group with a name passed in as printerGroupName
     * exists in the DB.
     */
    @Override
    public boolean isPrinterGroupExist(String printerGroupName) {
        // A name counts as existing only if the DAO returns a group for it.
        return printerGroupDAO.getPrinterGroup(printerGroupName) != null;
    }

    /**
     * Get recently created printer groups that were used.
     * @param number the number of printer groups to get
     * @return list of printer groups that has been used recently
     */
    @Override
    public List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int number) {
        // Passes the requested count through to the DAO unchanged.
        return printerGroupDAO.getRecentlyCreatedPrinterGroupsInUse(number);
    }
    
    /**
     * Sorts a copy of the printers by total pages over the last 40 days from the rolling daily
     * stats attribute, busiest first.
     */
    @Override
    public List<Printer> orderByPopularity(Collection<Printer> unorderedList) {
        
        // order by the total pages printed over the last 40 days
        Ordering<Printer> printerHistoryOrdering = Ordering.natural()
                .onResultOf(element -> {
                    // The element is already a Printer; no cast is needed.
                    Printer p = element;
                    // A missing stats attribute becomes "", which is parsed like any other value.
                    String s = p.getAttributes().getString("stats.rolling-day.pages")
                            .orElse("");

                    // Parsed as daily statistics limited to 40 periods.
                    RollingStatsUtils.RollingIntStats dailyPages = RollingStatsUtils.parseIntStats(s,
                            RollingStatsUtils.Period.Daily,
                            40);
                            
                    // Values are widened to long before summing, which prevents int overflow on
                    // large totals.
                    List<Integer> pagesLast40DaysList = dailyPages.getStats();
                    return pagesLast40DaysList.stream()
                            .mapToLong(Integer::longValue)
                            .sum();
                });
        
        // Reversing natural order puts the highest page totals first; sortedCopy leaves the input
        // collection unchanged.
        return printerHistoryOrdering
                .reverse()
                .sortedCopy(unorderedList);
    }

    /**
     * Attempt to update the alternate Id of the printer with the supplied the printerId.
     * This operation will fail if any other printer already holds that alternate Id.
     * @param printerId  The target printer to update
     * @param alternateId The new alternate Id
     * @return  true if the update was successful, false otherwise.
     */
    @Override
    public boolean updatePrinterAlternateId(final long printerId, final String alternateId) {

        // If the update was to clear/blank the alternate ID continue,
        // otherwise check to see that this value has not been used before.
        if (!StringUtils.isBlank(alternateId)) {
            // The lookup finds a holder only when exactly one printer or device has this id.
            Printer printerWithAnotherId = getPrinterByAlternateId(alternateId);
            // Re-saving the printer's own current id is allowed because the ids match.
            if (printerWithAnotherId != null && printerWithAnotherId.getId() != printerId) {
                return false;
            }
        }

        // Throws IllegalStateException when no printer has this id.
        Printer printerToUpdate = getExistingPrinter(printerId);
        // Stored as a plain attribute, so getPrinterByAlternateId finds it through an attribute
        // filter.
        printerToUpdate.getAttributes().setString("alternate-id", alternateId);

        // Saved through savePrinter, so linked printers are updated for queue types.
        savePrinter(printerToUpdate);
        return true;
    }

    /**
     * Retrieves all the printers and the devices from the database
     *
     * @param pf retrived according to this filter
     * @param orderOn The attribute(s) to order the list on in sql. This is NOT an attribute in the collection.
     * @param orderDescending The order on the list can be ascending or descending. false indicates when it is not descending
     * @param startIndex zero-based index to the first element to retrieve for paging functionality 
     * @param maxResult maximum number of elements to retrieve from the database. -1 = all
     * @return a list of printers
     */
    private List<Printer> getPrintersOrDevices(final PrinterFilter pf,
                                               final String orderOn,
                                               final boolean orderDescending,
                                               final int startIndex,
                                               final int maxResult) {

        // Printers come first, then devices; paging applies to each query separately, so a maximum
        // of 2 can return up to 4 entries.
        return Lists.newArrayList(Iterables.concat(
                    findPrinters(pf, orderOn, orderDescending, startIndex, maxResult),
                    findDevices(pf, orderOn, orderDescending, startIndex, maxResult)));
    }

    /**
     * Fetches a printer that an operation requires to exist.
     */
    private Printer getExistingPrinter(final long printerId) {
        Printer printer = getPrinterById(printerId);
        // A missing printer throws IllegalStateException with the id in the message.
        Preconditions.checkState(printer != null, "Printer required by operation not found: %s", printerId);
        return printer;
    }

    /**
     * @return count of printers with archiving enabled
     */
    @Override
    public int getPrinterCountWithArchivingEnabled() {

        // get accurate count of printers with print archiving enabled
        if (!configManager.getBoolean("archiving.enabled")) {

            // if printer archiving is disabled, overall count is zero
            return 0;
        } else {

            // print archiving is done on global setting per printer basis
            // get count of printer archiving enabled
            PrinterFilter filter = new PrinterFilter();
            // Per-printer archiving counts only while the attribute value is "Y" and the global
            // switch is on.
            filter.setWithAttribute("archiving.enabled", "Y");
            return countPrinters(filter);
        }
    }
    
    /**
     * Returns all printers that belongs to a given printer group
     *
     */
    @Override
    public List<String> getPrinterDisplayNamesByGroupName(String printerGroupName){
        // Only display names are returned, in the DAO's order.
        return printerDAO.getPrintersByPrinterGroupName(printerGroupName)
                .stream()
                .map(BasicPrinter::getDisplayName)
                .collect(Collectors.toList());
    }
    
    @Override
    public @Nullable PrinterGroup getPrinterGroupById(long id) {
        // Returns null for an unknown id.
        return printerGroupDAO.findById(id);
    } 
    
    @Override
    public Collection<Printer> findAllPrinters(String serverName) {
        // Returns printers for the given server name, as selected by the DAO.
        return printerDAO.findAllPrinters(serverName);
    }

    @Override
    public Long countQueues() {        
        // The queue and printer counts below are computed entirely by the DAO.
        return printerDAO.countQueues();
    }

    @Override
    public Long countVirtualQueues() {
        return printerDAO.countVirtualQueues();
    }
    
    @Override
    public Long countDirectPrinters() {
        
        return printerDAO.countDirectPrinters();
    }

    @Override
    public Long countDirectVirtualPrinters() {
        return printerDAO.countDirectVirtualPrinters();
    }
    
    @Override
    public Long countPhysicalPrinters() {
        
        return printerDAO.countPhysicalPrinters();
    }
    
    @Override
    public Long getMaxQueueCount() {
        // Returns the DAO's result unchanged.
        return printerDAO.getMaxQueueCount();
    }

    /**
     * Gets a printer based on the alternate ID attribute.
     * @param id    The ID to lookup by.
     * @return The printer matching the given identifier, otherwise null.
     */
    private @Nullable Printer getPrinterByAlternateId(String id) {
        // Matches the alternate-id attribute across both printers and devices.
        PrinterFilter attributeFilter = new PrinterFilter();
        attributeFilter.setWithAttribute("alternate-id", id);

        // Fetches up to two of each kind so that more than one holder can be seen.
        final List<Printer> result = getPrintersOrDevices(attributeFilter, "", false, 0, 2);
        // Any second match, including a printer and a device sharing the id, makes the result
        // null.
        if (result.size() == 1) {
            return result.getFirst();
        }
        return null;
    }

    @Override
    public boolean isForcedToGrayscale(String serverName, String printerName) {
        // The display name is built the same way as stored display names, so it can be compared
        // with the config list.
        String printerDisplayName = Printer.makeDisplayName(serverName, printerName);
        // The list is read from config on every call.
        List<String> forcedGrayscalePrinters = configManager.getStringList("printers.convert-to-grayscale-filter.force-grayscale");
        // Comparison ignores case, so "SRV\Lab" matches a config entry of "srv\lab".
        return forcedGrayscalePrinters.stream()
                                      .anyMatch(printerDisplayName::equalsIgnoreCase);
    }

    @Override
    public boolean isUserAccountSelectionPopupDisabled(String serverName, String printerName) {
        // The popup counts as disabled only when user-level settings are overridden and either
        // no-popup charge option is set.
        Printer printer = findPrinter(serverName, printerName);
        if (printer != null) {
            Attributes<PrinterAttribute> attributes = printer.getAttributes();
            // Each attribute defaults to false when absent.
            return attributes.getBoolean("override-user-level-settings", false) &&
                    (attributes.getBoolean("override-no-popup-charge-personal", false) ||
                            attributes.getBoolean("override-no-popup-charge-shared", false));
        } else {
            // An unknown printer is logged and treated as not disabled.
            logger.error("Could not find printer {} {}", serverName, printerName);
            return false;
        }
    }

    /**
     * Check to make sure that a hostname is unique.
     * @param hostname to check
     * @param deviceStaged whether the hostname is checked against staged or non-staged devices
     * @return true if the hostname is available
     */
    @Override
    public boolean isHostnameAvailable(final String hostname, boolean deviceStaged) {
        // An empty or null hostname is always reported as available.
        if (StringUtils.isEmpty(hostname)) {
            return true;
        }

        // Gathers devices whose stored hostname equals the given value.
        List<BasicPrinterWithAttributes> printers = findBasicDevicesByHostname(hostname);

        // The corresponding hostname or IPv4 address is also checked, so a device saved under
        // either form counts as a conflict.
        final String altHostname = NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(hostname);
        if (altHostname != null) {
            logger.debug("Alt hostname for {} is {}", hostname, altHostname);
            // A device matched through both forms is added twice, which does not change the
            // result.
            printers.addAll(findBasicDevicesByHostname(altHostname));
        }

        // Available only if no match has the same staged state; with deviceStaged true, a
        // non-staged device using the hostname does not block it.
        return printers.stream().noneMatch(basicPrinter -> {
            long printerId = basicPrinter.getId();
            Printer printer = getPrinterById(printerId);
            if (printer != null) {
                // A missing staged flag counts as not staged.
                return deviceStaged == printer.getAttributes().getBoolean("ext-device.staged-device.staged", false);
            }
            String errMsg = String.format("Fatal error, printer with id %d does not exist.", printerId);
            logger.error(errMsg);
            // Thrown inside the stream, so it propagates out of isHostnameAvailable.
            throw new IllegalArgumentException(errMsg);
        });
    }
}
