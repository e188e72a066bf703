package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * An implementation of {@link DeviceCoordinator} for when the site server is offline.
 */
@Profile("siteServer")
public class DeviceCoordinatorOffline implements DeviceCoordinator
{
    private static final Logger logger = LoggerFactory.getLogger(DeviceCoordinatorOffline.class);

    private ExtDeviceManager _extDeviceManager;

    private ExtDeviceStateManager _extDeviceStateManager;

    private PrinterManager _printerManager;


    /**
     * Checks whether the given device is registered/licensed locally, returning a suitable result depending on the outcome.
     *
     * {@inheritDoc}
     */
    @Override
    public ExtDeviceAPI.RegisterDeviceResponse registerDevice(
            String uniqueName, String deviceType, Set<ExtDeviceFunction> defaultFunctions, String hostname, @Nullable String siteUuid)
    {
        boolean alreadyRegistered = false;
        ExtDeviceDefinition definition = _extDeviceManager.getExtDeviceDefinition(uniqueName);

        if (definition != null)
        {
            // A definition with the same name but a different type counts as not registered. The
            // caller's type is looked up with an "EXT_" prefix before comparing.
            alreadyRegistered = definition.getDeviceType().equals(_extDeviceManager.getDeviceType("EXT_" + deviceType));
        }

        // These defaults are returned unless the device is already registered to this site server:
        // id -1, which gives a failed response, and a server-unavailable error.
        long deviceId = -1;
        String errorCode = "SERVER_UNAVAILABLE";
        String errorMessage = "The application server is unavailable.";

        // Short-circuiting guarantees that definition is non-null here. StringUtils.equals is
        // null-safe, so a definition without a site server UUID never matches.
        if (alreadyRegistered && StringUtils.equals(ServerConfig.getInstance().getServerUuid(),
                definition.getSiteServerUuid()))
        {
            deviceId = definition.getDeviceId();

            errorCode = "";
            errorMessage = "";
            // Licence status only changes the log text. An unlicensed device is still returned
            // with its id.
            logger.debug("Device {} " + (isLicensed(deviceId) ? "already registered" : "is not licensed"),
                    deviceId);
        }

        ExtDeviceAPI.RegisterDeviceResponse response =
                new ExtDeviceAPI.RegisterDeviceResponse(deviceId > 0, deviceId, errorCode, errorMessage);
        if (response.isSuccess())
        {
            // The state manager hears of the registration only on success, and with the caller's
            // hostname.
            _extDeviceStateManager.notifyDeviceRegistered(response.getDeviceId(), hostname);
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void vendorIntegrationAvailable(String vendorId)
    {
        // Nothing possible when offline
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialiseDevices(List<Long> devices, String siteUuid)
    {
        // Always throws, so callers must not invoke this on a site server.
        throw new UnsupportedOperationException("initialiseDevices in not supported on offline");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setDeviceConfig(long deviceId, String configName, @Nullable String value, @Nullable String siteUuid)
    {
        Printer printer = _printerManager.getPrinterById(deviceId);

        if (printer == null)
        {
            // An unknown device id stores nothing and reports false.
            return false;
        }

        setDeviceConfig(printer, configName, value);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeviceConfig(Map<Long, Map<String, String>> config, @Nullable String siteUuid)
    {
        for (Map.Entry<Long, Map<String, String>> deviceEntry : config.entrySet())
        {
            Printer printer = _printerManager.getPrinterById(deviceEntry.getKey());

            if (printer == null)
            {
                // Printer doesn't exist
                continue;
            }

            Map<String, String> deviceConfig = deviceEntry.getValue();

            for (Map.Entry<String, String> deviceConfigEntry : deviceConfig.entrySet())
            {
                setDeviceConfig(printer, deviceConfigEntry.getKey(), deviceConfigEntry.getValue());
            }
        }
    }

    /**
     * Currently ignored.
     *
     * {@inheritDoc}
     */
    @Override
    public void notifyDeviceStatusChanged(long deviceId, ExtDeviceStatus status)
    {
        logger.debug("Skipping status change notification for device {}", deviceId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getExportedDevice(long deviceId, String siteUuid, @Nullable String sitePrevConfig)
    {
        logger.debug("Cannot get exported device for device {} when offline", deviceId);
        return null;
    }

    public void setExtDeviceManager(ExtDeviceManager extDeviceManager)
    {
        _extDeviceManager = extDeviceManager;
    }

    public void setExtDeviceStateManager(ExtDeviceStateManager extDeviceStateManager)
    {
        _extDeviceStateManager = extDeviceStateManager;
    }

    public void setPrinterManager(PrinterManager printerManager)
    {
        _printerManager = printerManager;
    }

    private boolean isLicensed(long deviceId)
    {
        return LicenseUtils.isDeviceLicensed(_printerManager, deviceId);
    }

    private void setDeviceConfig(Printer printer, String name, @Nullable String value)
    {
        // The name is lower-cased, so "Foo" and "foo" write the same attribute. A null value is
        // passed through as given.
        printer.getAttributes().setLongString(name.toLowerCase(), value, 1000);
    }
}
