/*
 * Starts, stops and restarts the external devices stored as printer records, and turns those
 * records into device definitions that the state manager runs. initialiseAll reads the license
 * once, restarts the firmware server, then walks the device definitions. It counts started devices
 * per license key and skips any device over its allowed count. stopAll and the background restart
 * share one lock, so a start pass and a stop pass never overlap. The class also stores and
 * validates per-device authentication settings and price lines in each printer's attribute map,
 * and builds handler instances through an inner definition class whose collaborators are injected
 * by setters.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.copicode.CopiCodeFirmwareServer;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the "external" device manager (manages integrated devices through their respective handlers).
 * 
 */
public class ExtDeviceManagerImpl extends ServiceBase implements ExtDeviceManager
{
    private static final Log logger = LogFactory.getLog(ExtDeviceManagerImpl.class);

    private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
    private ConfigManager _configManager;
    private UserManager _userManager;
    private LicenseManager _licenseManager;
    private ExtDeviceStateManager _extDeviceStateManager;
    /**
     * Holds the IDs of devices left unstarted because their license count was full. Both
     * initialise paths add to it, and the synchronized wrapper lets them do so from different
     * threads.
     */
    private final Set<Long> _notStartedDevicesForNoLicenses = Collections.synchronizedSet(new HashSet<Long>());
    private PrinterManager _printerManager;
    /**
     * Replaced with a new instance on each initialiseAll pass; it is read and replaced only while
     * _stopStartAllLock is held.
     */
    private CopiCodeFirmwareServer _copicodeFirmwareServer;

    /**
     * Monitor shared by initialiseAll, stopAll and the restart thread, so a full start pass and a
     * full stop never interleave. Java monitors are reentrant, so the restart thread can hold it
     * and still call both methods.
     */
    private final Object _stopStartAllLock = new Object();

    /**
     * Load all external device definitions and attempt to initialise them.
     */
    @Override
    public void initialiseAll()
    {
        // Checked before taking the lock, so a disabled setup returns at once instead of waiting
        // on a running restart or stop.
        if ( !isExtDeviceIntegrationEnabled() )
        {
            logger.debug("Device integation is not enabled, don't initialise.");
            return;
        }
        logger.debug("Initialising devices");
        synchronized ( _stopStartAllLock )
        {
            try
            {
                // Stops the previous server before creating the next one, so repeated
                // initialisation does not leave two instances running.
                if ( _copicodeFirmwareServer != null )
                {
                    _copicodeFirmwareServer.stop();
                }
                _copicodeFirmwareServer = new CopiCodeFirmwareServer();
                _copicodeFirmwareServer.start();
            }
            catch (Throwable t)
            {
                // Throwable is caught so that a firmware server failure is only logged and device
                // start-up still goes ahead.
                logger.error("Failed to start the copicode firmware server. Error: " + t.getMessage(), t);
            }

            logger.debug("Get device licensing");
            // Read once so that every device in this pass is judged against the same license.
            LicenseManager.License l = getLicenseManager().getLicence();
            Map<String, Integer> licensedDevices = new HashMap<String, Integer>();
            // Several types may share one license key, and only the first type with a given key
            // fills the map. For example, two types that both use keyA give {keyA -> 5}, so they
            // draw on one allowance.
            for ( ExtDeviceType type : ExtDeviceTypes.getTypes() )
            {
                String licenseKeyName = type.getLicenseExtraKey();
                if ( !licensedDevices.containsKey(licenseKeyName) )
                {
                    licensedDevices.put(licenseKeyName, l.getExtraValue(licenseKeyName, 0));
                }
            }
            if ( logger.isDebugEnabled() )
            {
                logger.debug("Ext device licensing: " + licensedDevices);
            }
            // Counts started devices per license key, not per type, to match the shared allowances
            // above.
            Map<String, Integer> runningDevices = new HashMap<String, Integer>();

            int exceededCount = 0;
            // Printers whose type is unknown fail construction and are left out of this list.
            List<ExtDeviceDefinition> devices = getExtDeviceDefinitions();
            for ( ExtDeviceDefinition deviceDef : devices )
            {
                try
                {
                    // A definition without a type is looked up by its unique name under the server
                    // name "device". Development environments only log it; other environments flag
                    // the record deleted and stamp the current time.
                    if ( deviceDef.getDeviceType() == null )
                    {
                        Printer p = getPrinterManager().getPrinter("device", deviceDef.getUniqueName());
                        if ( p != null )
                        {
                            if ( ServerConfig.getInstance().isRunningInDevelopmentEnvironment() )
                            {
                                logger.info("Device: " + deviceDef.getUniqueName() + " with unknown type: "
                                        + p.getDeviceType() + ".");
                            }
                            else
                            {
                                logger.info("Deleting device: " + deviceDef.getUniqueName() + " with unknown type: "
                                        + p.getDeviceType());
                                
                                p.setDeleted(true);
                                p.setDeletedDate(new Date());
                            }
                        }
                    }
                    else
                    {
                        String deviceLicenseKey = deviceDef.getDeviceType().getLicenseExtraKey();
                        Integer currentlyRunning = runningDevices.get(deviceLicenseKey);
                        // A key with no starts yet counts as 0.
                        currentlyRunning = currentlyRunning == null ? 0 : currentlyRunning;
                        // Trial licenses and licenses with unrestricted extras skip the count
                        // check entirely, so every typed device is marked licensed and started.
                        if ( !l.isTrialLicense() && !l.hasUnrestrictedExtras() )
                        {
                            Integer allowedCount = licensedDevices.get(deviceLicenseKey);
                            allowedCount = allowedCount == null ? 0 : allowedCount;

                            // A negative allowance turns the limit off. With an allowance of 2,
                            // the first two devices start and the third sees 2 >= 2 and is
                            // skipped; an allowance of -1 never matches. A key missing from the
                            // map counts as 0, so no device of that key starts.
                            if ( allowedCount >= 0 && currentlyRunning >= allowedCount )
                            {
                                // The state manager is told the device is unlicensed before the
                                // loop moves on, and the skip feeds the single summary log after
                                // the loop.
                                getExtDeviceStateManager().setDeviceLicensed(deviceDef.getDeviceId(), false);
                                _notStartedDevicesForNoLicenses.add(deviceDef.getDeviceId());
                                logger.error("Did not start external device: " + deviceDef.getDisplayName()
                                        + " because the license count is exceeded. Only allowed to run "
                                        + allowedCount + " devices of type: "
                                        + deviceDef.getDeviceType().getDisplayName());
                                exceededCount++;
                                continue;
                            }
                        }
                        // The device is marked licensed before it starts. The running count grows
                        // only when initialiseDevice reports a start, which happens unless
                        // integration was disabled in the meantime.
                        getExtDeviceStateManager().setDeviceLicensed(deviceDef.getDeviceId(), true);
                        if ( initialiseDevice(deviceDef) )
                        {
                            runningDevices.put(deviceLicenseKey, currentlyRunning + 1);
                        }
                        // The pause runs while holding _stopStartAllLock, e.g. 40 handler devices
                        // add 10 s before stopAll or a restart can proceed. An interrupt restores
                        // the interrupt status and ends the loop, so no further devices start.
                        if ( deviceDef.getDeviceType().hasHandler() )
                        {
                            // Pause 250ms after a device with a handler before starting the next one.
                            Thread.sleep(250);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
                catch (Exception e)
                {
                    // An exception from one device is logged and the loop goes on to the next. If
                    // starting it threw, the running count is unchanged, so a later device of the
                    // same key can take the slot.
                    logger.error("Failed to initialise device: " + deviceDef.getDisplayName() + ". Error: "
                            + e.getMessage(), e);
                }
            }
            // Only log once.
            if ( exceededCount > 0 )
            {
                // Written once per pass, however many devices were skipped.
                getApplicationLogManager().logError(getClass(), "ExtDeviceManager.ext-device-license-exceeded");
                logger.error("Did not start all external devices, because the license does not cover all devices. See previous logs for details.");
            }
        }
    }

    /**
     * Initialise a single device, unless the license limit for its type has been reached.
     * 
     * @param deviceIn Device to initialize.
     */
    public synchronized void initialiseDevice(Printer deviceIn)
    {
        // Starts one device outside the bulk pass. It synchronizes on the manager rather than on
        // _stopStartAllLock and asks the state manager whether the type's limit is reached instead
        // of recounting. Unlike initialiseAll, it does not call setDeviceLicensed. deviceIn must
        // be non-null and of a known type, because its definition is used directly.
        if ( !isExtDeviceIntegrationEnabled() )
        {
            return;
        }
        ExtDeviceDefinition def = getExtDeviceDefinition(deviceIn);
        if ( isAtLicenseLimitForDeviceType(def.getDeviceType()) )
        {
            _notStartedDevicesForNoLicenses.add(deviceIn.getId());
        }
        else
        {
            initialiseDevice(def);
        }
    }

    private boolean initialiseDevice(ExtDeviceDefinition deviceDef)
    {
        // Returns false only when integration is disabled. Otherwise it hands the definition to
        // the state manager and returns true, which initialiseAll counts as a running device.
        if ( !isExtDeviceIntegrationEnabled() )
        {
            return false;
        }
        getExtDeviceStateManager().startDevice(deviceDef);
        return true;
    }

    /**
     * Stop all currently active external devices.
     */
    @Override
    public void stopAll()
    {
        // There is no integration check here, so devices are stopped even after integration is
        // turned off. Devices stop before the firmware server, and errors from stopping the server
        // are swallowed.
        synchronized ( _stopStartAllLock )
        {
            getExtDeviceStateManager().stopAll();

            try
            {
                if ( _copicodeFirmwareServer != null )
                {
                    _copicodeFirmwareServer.stop();
                }
            }
            catch (Throwable t)
            {
                // Ignore on stop/close.
            }
        }
    }

    /**
     * Stop all currently active external devices and attempt to restart.
     */
    @Override
    public void restartAll()
    {
        if ( !isExtDeviceIntegrationEnabled() )
        {
            return;
        }
        logger.debug("Restarting all devices.");
        // The restart runs on its own thread so the caller returns at once; setDaemon(true) keeps
        // this thread from holding the JVM open at shutdown.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized ( _stopStartAllLock ) // Wait for previous restart, before performing another.
                {
                    try
                    {
                        // If integration is turned off after the check above, stopAll still stops
                        // everything and initialiseAll then returns without starting any device.
                        stopAll();
                        initialiseAll();
                        logger.debug("Restarting all devices - completed.");
                    }
                    catch (Exception e)
                    {
                        logger.error("Error occurred restarting all devices: " + e.getMessage(), e);
                    }
                }
            }
        }, "device-restart");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void stopDevice(Printer deviceIn, boolean isBeingDeleted)
    {
        // Passes only the ID; unlike deviceConfigurationChanged, this has no integration check.
        getExtDeviceStateManager().stopDevice(deviceIn.getId(), isBeingDeleted);
    }

    @Override
    public ExtDeviceStatus getDeviceStatus(long deviceId)
    {
        return getExtDeviceStateManager().getDeviceStatus(deviceId);
    }

    /**
     * This is a public API and so it performs tests of the integration state.
     */
    public void deviceConfigurationChanged(Printer deviceIn)
    {
        if ( !isExtDeviceIntegrationEnabled() )
        {
            return;
        }
        // Skipped while integration is disabled, so changes made then are not passed on to the
        // state manager.
        getExtDeviceStateManager().deviceConfigurationChanged(deviceIn.getId());
    }

    @Override
    public ExtDeviceType getDeviceType(String type)
    {
        // Callers in this class treat a null result as an unknown type.
        return ExtDeviceTypes.getType(type);
    }

    @Override
    public boolean isAtLicenseLimitForDeviceType(ExtDeviceType type)
    {
        return getExtDeviceStateManager().isAtLicenseLimitForDeviceType(type);
    }
    
    /**
     * Determine the integration state based on the config and license key.
     * 
     * @return True if device integration is enabled.
     */
    @Override
    public boolean isExtDeviceIntegrationEnabled()
    {
        // Needs both the config flag and the PRINT module in the license. If either is false,
        // every start path in this class returns without starting devices.
        return getConfigManager().getBoolean("ext-device.integration-enabled")
                && getLicenseManager().isModuleEnabled(ApplicationModuleEnum.PRINT);
    }

    @Override
    public List<ExtDeviceDefinition> getExtDeviceDefinitions()
    {
        List<ExtDeviceDefinition> extDevices = new ArrayList<ExtDeviceDefinition>();
        PrinterFilter f = new PrinterFilter();
        f.setExtDevicesOnly(true);

        List<Printer> devices = getPrinterManager().findPrinters(f, null, false, -1, -1);

        for ( Printer device : devices )
        {
            // The filter already asks for external devices, but each record is checked again. Any
            // record whose definition cannot be built, such as one with an unknown type, is logged
            // and left out.
            if ( device.isExternalDevice() )
            {
                try
                {
                    extDevices.add(constructExtDeviceDefnForPrinter(device));
                }
                catch (Exception e)
                {
                    logger.error("Failed to contruct device: " + device.getServerName() + "\\"
                            + device.getPrinterName() + ". Error: " + e.getMessage(), e);
                }
            }
        }

        return extDevices;
    }
    
    @Override
    public List<ExtDeviceDefinition> findExtDeviceDefinitions(PrinterFilter f, int start, int maxResults)
    {
        // Sets the external-only flag on the caller's own filter object, so the caller sees that
        // change afterwards.
        f.setExtDevicesOnly(true);
        List<Printer> devices = getPrinterManager().findPrinters(f, null, false, start, maxResults);

        List<ExtDeviceDefinition> extDevices = new ArrayList<ExtDeviceDefinition>(devices.size());
        for ( Printer device : devices )
        {
            try
            {
               // There is no isExternalDevice recheck here. Records that fail construction are
               // dropped, so a page can hold fewer than maxResults entries.
               extDevices.add(constructExtDeviceDefnForPrinter(device));
            }
            catch (Exception e)
            {
                logger.error("Failed to contruct device: " + device.getServerName() + "\\"
               + device.getPrinterName() + ". Error: " + e.getMessage(), e);
            }
        }

        return extDevices;
    }

    @Override
    public ExtDeviceDefinition getExtDeviceDefinition(long deviceId)
    {
        // Null when no printer has this ID or the printer is not an external device.
        Printer p = getPrinterForDeviceId(deviceId);
        if ( p != null )
        {
            return constructExtDeviceDefnForPrinter(p);
        }
        return null;
    }

    @Override
    public ExtDeviceDefinition getExtDeviceDefinition(String name)
    {
        Printer p = getPrinterManager().getPrinter("device", name);
        if ( p != null )
        {
            return constructExtDeviceDefnForPrinter(p);
        }
        return null;
    }
    
    @Override
    public List<DevicePriceLine> getExtDevicePriceLines(long deviceId)
    {
        Printer p = getPrinterForDeviceId(deviceId);
        // Returns an empty list for unknown or non-external IDs and for types that do not use
        // price lines.
        if ( p == null )
        {
            return Collections.emptyList();
        }
        ExtDeviceDefinition def = getExtDeviceDefinition(deviceId);
        if ( def != null && def.getDeviceType().isUsesPriceLine() )
        {
            int lines = p.getAttributes().getInteger(
                    "ext-device.price-line.count", -1);
            if (lines < 1)
            {
                lines = def.getDeviceType().getDefaultPriceLines();
                p.getAttributes().setInteger("ext-device.price-line.count", lines);
            }
            // Custom list so we include the defaults (that won't be saved against table but
            // untill the price lines are updated)
            List<DevicePriceLine> r = new ArrayList<DevicePriceLine>(lines); 
            for ( int i = 0; i < lines; i++ )
            {
                // Each line reads the key "ext-device.price-line.<i>". A blank value gives a line
                // built from its index alone, so unset lines still appear in the list.
                String val = p.getAttributes().getString("ext-device.price-line." + i, "");
                if ( StringUtils.isBlank(val) )
                {
                    r.add(new DevicePriceLine(i));
                }
                else
                {
                    r.add(new DevicePriceLine(i, val));
                }
            }
            return r;
        }
        return Collections.emptyList();
    }

    @Override
    public AuthenticationOptions getAuthenticationOptions(long deviceId)
    {
        return getExtDeviceStateManager().getAuthenticationOptions(deviceId);
    }

    @Override
    public void saveAuthenticationOptions(Printer dev, AuthenticationOptions authOptions)
    {
        // Only the printer's attribute map is changed here; the printer itself is not stored. A
        // non-blank auto-login username takes precedence over every other option.
        Attributes attr = dev.getAttributes();
        ExtDeviceType type = getDeviceType(dev.getDeviceType());
        
        // An unknown type (null) supports neither feature, so those type-specific keys are left
        // unchanged.
        boolean supportSelfRegistration = type != null && type.isAllowSelfRegistrationWithCard();
        boolean supportMaskIdNumber = type != null && type.isSupportsMaskIdNumber();

        // Anonymous mode switches off every login mode, self-registration (when the type supports
        // it), self-association and the network card reader.
        if ( StringUtils.isNotBlank(authOptions.getAutoLoginUserName()) )
        {
            // Anonymous login
            attr.setString("ext-device.auth.auto-login-username", authOptions.getAutoLoginUserName());

            attr.setBoolean("ext-device.auth-mode.username-password", false);
            attr.setBoolean("ext-device.auth-mode.identity-no", false);
            attr.setBoolean("ext-device.auth-mode.card", false);
            if (supportSelfRegistration )
            {
                attr.setBoolean("ext-device.self-registration-enabled", false);
            }
            attr.setBoolean("ext-device.self-association-with-card-enabled", false);
            attr.setBoolean("ext-device.net-card-reader.enabled", false);

        } else
        {
            // Authentication is allowed
            attr.setBoolean("ext-device.auth-mode.username-password",
                    authOptions.isAllowLoginByUsernamePassword());
            attr.setBoolean("ext-device.auth-mode.identity-no",
                    authOptions.isAllowLoginById());
            // The PIN flag for ID login is written only when ID login is on; otherwise its stored
            // value stays as it was.
            if ( authOptions.isAllowLoginById() )
            {
                attr.setBoolean("ext-device.auth.pin-required-for-id",
                    authOptions.isPinRequiredForId());
            }
            // The mask flag is written only for types that support masking.
            if ( supportMaskIdNumber )
            {
                attr.setBoolean("ext-device.auth.mask-id-number",
                        authOptions.isMaskIdNumber());
            }
            attr.setBoolean("ext-device.auth-mode.card", 
                    authOptions.isAllowLoginByCard());
            // With card login off, the PIN-for-card flag and the network reader settings keep
            // their stored values.
            if ( authOptions.isAllowLoginByCard())
            {
                attr.setBoolean("ext-device.auth.pin-required-for-card",
                    authOptions.isPinRequiredForCard());
                if(type != null && type.isSupportsNetworkCardReader())
                {
                    // A type that requires a network reader has it enabled even when the options
                    // leave it off.
                    attr.setBoolean("ext-device.net-card-reader.enabled",
                            authOptions.isNetworkCardReaderEnabled() || (type != null && type.isRequiresNetworkCardReader()));
                    attr.setString("ext-device.net-card-reader.host",
                        authOptions.getNetworkCardReaderHost());
                    attr.setInteger("ext-device.net-card-reader.port",
                        authOptions.getNetworkCardReaderPort());
                }
                else
                {
                    attr.setBoolean("ext-device.net-card-reader.enabled",
                            false);
                }
            }

            // Anonymous login off
            attr.setString("ext-device.auth.auto-login-username", "");

            if (supportSelfRegistration)
            {
                attr.setBoolean("ext-device.self-registration-enabled",
                        authOptions.isAllowSelfRegistrationWithCard());

            }
            attr.setBoolean(
                    "ext-device.self-association-with-card-enabled",
                    authOptions.isAllowSelfAssociationWithCard());
        }
    }

    @Override
    public String validateAuthenticationOptions(ExtDeviceType deviceType, AuthenticationOptions authOptions,
            Locale locale)
    {
        // Returns a localized message for the first rule that is broken, or null when the options
        // are acceptable; nothing is saved here.
        int optCount = 0;

        if ( authOptions.isAllowLoginByCard() )
        {
            optCount++;
        }
        if ( authOptions.isAllowLoginById() )
        {
            optCount++;
        }
        if ( authOptions.isAllowLoginByUsernamePassword() )
        {
            optCount++;
        }

        // Anonymous login, requested by the flag or by a username, must be the only mode. For
        // example, a username plus card login gives the anonymous-and-other message.
        if ( authOptions.isEnableAutoLogin() || StringUtils.isNotBlank(authOptions.getAutoLoginUserName()) )
        {
            if ( optCount > 0 )
            {
                return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-anonymous-and-other",
                        new String[0]);
            }
            // Reached when the auto-login flag is set but no name was given.
            if ( StringUtils.isBlank(authOptions.getAutoLoginUserName()) )
            {
                return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-anonymous-user-required",
                        new String[]{authOptions.getAutoLoginUserName()});
            }
            // The name must belong to an existing user; checkAutoLoginUsername returns "" when the
            // lookup finds none.
            String name = checkAutoLoginUsername(authOptions.getAutoLoginUserName());
            if ( StringUtils.isBlank(name) )
            {
                return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-anonymous-user-not-exists",
                        new String[]{authOptions.getAutoLoginUserName()});
            }
        }
        else if ( optCount == 0 && deviceType.getSupportedAuthModes().size() > 0 )
        {
            return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-none-selected", new String[0]);
        }
        else if (authOptions.isAllowLoginByCard() && (authOptions.isNetworkCardReaderEnabled() || deviceType.isRequiresNetworkCardReader()))
        {
            if (StringUtils.isBlank(authOptions.getNetworkCardReaderHost()))
            {
                return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-net-card-no-host",
                        new String[0]);
            }
            
            if (authOptions.getNetworkCardReaderPort() <= 0)
            {
                return Messages.getString(getClass(), locale, "ExtDeviceManager.auth-net-card-no-port",
                        new String[0]);
            }
            
        }

        return null;
    }
    
    private String checkAutoLoginUsername(String userName)
    {
        // Returns the name as stored on the user record, or "" for a blank input or no matching
        // user.
        if ( StringUtils.isNotBlank(userName) )
        {
            User u = getUserManager().getUser(userName);
            if ( u != null )
            {
                return u.getUserName();
            }
        }
        return "";
    }

    private ExtDeviceDefinition getExtDeviceDefinition(Printer device)
    {
        // A null printer gives a null definition.
        if ( device != null )
        {
            return constructExtDeviceDefnForPrinter(device);
        }
        return null;
    }

    private ExtDeviceDefinition constructExtDeviceDefnForPrinter(Printer printer)
    {
        // Throws ApplicationException for an unknown type, which the list builders catch and log.
        // The display name uses the JVM default locale, enabled is the inverse of
        // isCurrentlyDisabled, and a missing hostname attribute gives "".
        ExtDeviceType t = getDeviceType(printer.getDeviceType());
        if (t == null)
        {
            throw new ApplicationException("Unknown external device type: " + printer.getDeviceType());
        }
        ExtDeviceDefinitionImpl def = new ExtDeviceDefinitionImpl();

        def.setDeviceId(printer.getId());
        def.setDeviceType(t);
        def.setDisplayName(printer.getDisplayableName(Locale.getDefault()));
        def.setUniqueName(printer.getPrinterName());
        def.setFunctions(printer.getExtDeviceFunctions());
        def.setHostName(printer.getAttributes().getString("ext-device.hostname", ""));
        def.setEnabled(!printer.isCurrentlyDisabled());
        def.setDeleted(printer.isDeleted());

        return def;
    }

    private Printer getPrinterForDeviceId(long deviceId)
    {
        // Null when the printer is missing or is not an external device.
        Printer p = getPrinterManager().getPrinterById(deviceId);
        if ( p != null && p.isExternalDevice() )
        {
            return p;
        }
        return null;
    }

    private ExtDevice createExtDeviceForType(ExtDeviceType deviceType)
    {
        try
        {
            // newInstance needs an accessible no-argument constructor on the handler class. Any
            // exception, including one thrown by that constructor, is rethrown as a
            // ServiceException that names the type.
            Class<? extends ExtDevice> handlerClass = deviceType.getExtDeviceClass();
            return handlerClass.newInstance();
        }
        catch (Exception e)
        {
            throw new ServiceException("Unable to create handler for device of type: " + deviceType + " Error: "
                    + e.getMessage(), e);
        }
    }

    private ExtDevice constructExtDevice(ExtDeviceDefinitionImpl defn)
    {
        // Builds a new handler on every call and wires in the device ID, the integration API, and
        // the printer and server names. The printer lookup result is used without a null check, so
        // the device must still exist as an external device.
        ExtDevice device = createExtDeviceForType(defn.getDeviceType());
        device.setDeviceId(defn.getDeviceId());
        device.setDeviceIntegrationAPI(getExtDeviceIntegrationAPI());
        Printer p = getPrinterForDeviceId(defn.getDeviceId());
        device.setDeviceName(p.getPrinterName());
        device.setDeviceServerName(p.getServerName());
        return device;
    }

    /**
     * A non-static inner class, so constructExtDevice can reach the manager's handler wiring. It
     * is a plain holder filled by constructExtDeviceDefnForPrinter.
     */
    class ExtDeviceDefinitionImpl implements ExtDeviceDefinition
    {
        private long _deviceId;
        /**
         * Holds the set passed to setFunctions by reference; nothing here copies it.
         */
        private Set<ExtDeviceFunction> _functions;
        private ExtDeviceType _deviceType;
        private boolean _enabled;
        private boolean _deleted;
        private String _displayName;
        private String _uniqueName;
        private String _hostName;

        @Override
        public final long getDeviceId()
        {
            return _deviceId;
        }

        public final void setDeviceId(long deviceId)
        {
            _deviceId = deviceId;
        }

        @Override
        public final boolean isEnabled()
        {
            return _enabled;
        }

        public final void setEnabled(boolean enabled)
        {
            _enabled = enabled;
        }

        @Override
        public final Set<ExtDeviceFunction> getFunctions()
        {
            return _functions;
        }

        public final void setFunctions(Set<ExtDeviceFunction> functions)
        {
            _functions = functions;
        }

        @Override
        public final ExtDeviceType getDeviceType()
        {
            return _deviceType;
        }

        public final void setDeviceType(ExtDeviceType type)
        {
            _deviceType = type;
        }

        @Override
        public final ExtDevice constructExtDevice()
        {
            // Delegates to the outer manager, so each call yields a fresh handler.
            return ExtDeviceManagerImpl.this.constructExtDevice(this);
        }
        
        @Override
        public final String getDisplayName()
        {
            return _displayName;
        }
        
        public final void setDisplayName(String displayName)
        {
            _displayName = displayName;
        }
        
        @Override
        public final String getUniqueName()
        {
            return _uniqueName;
        }

        public final void setUniqueName(String uniqueName)
        {
            _uniqueName = uniqueName;
        }
        
        @Override
        public final String getHostName()
        {
            return _hostName;
        }

        public final void setHostName(String hostName)
        {
            _hostName = hostName;
        }

        /**
         * Only the deleted flag's accessors are synchronized; the other fields are read and
         * written without locking.
         */
        public final synchronized boolean isDeleted()
        {
            return _deleted;
        }

        public final synchronized void setDeleted(boolean deleted)
        {
            _deleted = deleted;
        }
    }

    /**
     * Collaborators are injected through these setters. Each must be set before the methods that
     * use it run, because none is checked for null.
     */
    public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI()
    {
        return _extDeviceIntegrationAPI;
    }

    public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI)
    {
        _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
    }

    public ConfigManager getConfigManager()
    {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        _configManager = configManager;
    }

    public LicenseManager getLicenseManager()
    {
        return _licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager)
    {
        _licenseManager = licenseManager;
    }

    public final PrinterManager getPrinterManager()
    {
        return _printerManager;
    }

    public final void setPrinterManager(PrinterManager printerManager)
    {
        _printerManager = printerManager;
    }

    public final ExtDeviceStateManager getExtDeviceStateManager()
    {
        return _extDeviceStateManager;
    }

    public final void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager)
    {
        _extDeviceStateManager = extDeviceStateManager;
    }
    
    public UserManager getUserManager() 
    {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) 
    { 
        _userManager = userManager; 
    }


}
