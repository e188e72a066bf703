/*
 * Keeps a Toshiba device registered with the shared Toshiba device manager while the device runs.
 * readAndVerifyConfiguration loads the manager, host name and function set, and writes defaults
 * for blank config keys. It must run before execute or requestStop use _toshibaManager. execute
 * then re-registers the device and refreshes its activity time every four minutes. On any failure
 * it marks the device as in error and retries after a minute, until a stop is requested.
 * deviceConfigurationChanged reloads the settings and wakes the loop. The fields are volatile
 * because that reload writes them while the execute thread reads them.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToshibaExtDevice
        extends
        ExtDevice
{
    private static final Log        logger                       = LogFactory.getLog(ToshibaExtDevice.class);

    private volatile String         _hostName;
    private volatile Set<ExtDeviceFunction> _functions;
    private volatile ToshibaDeviceManager _toshibaManager;

    /**
     * Multiplied by 1000 when sleeping, giving a 60,000 ms wait between failed attempts.
     */
    private static final long ERROR_RETRY_DELAY_SECS   = 60l;                              // 1 minute retry to connect on error

    /**
     * The outer loop survives errors and the inner loop does the periodic registration; both end
     * only when a stop is requested.
     */
    protected void execute()
    {
        // refresh serial number and device status
        long FETCH_SERIAL_PERIOD_MILLIS = 60l * 4l * 1000; // 4 minutes

        boolean inError = false;

        while (!isStopRequested())
        {
            try
            {
                while (!isStopRequested())
                {
                    // Register device for Toshiba Manager use
                    String serialNo = _toshibaManager.getDeviceSerialNumber(_hostName);
                    _toshibaManager.registerDevice(
                            ExtDeviceTypes.getType("EXT_TOSHIBA"),
                            getDeviceId(),
                            getDeviceName(),
                            ToshibaDeviceManager.ToshibaDeviceVersion.ORIGINAL_VERSION,
                            serialNo,
                            _functions);

                    getDeviceIntegrationAPI().updateDeviceStatusActivityTime(getDeviceId());

                    // The error state is cleared only on the first successful pass after a
                    // failure, not on every pass.
                    if (inError)
                    {
                        getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
                        inError = false;
                    }

                    sleep(FETCH_SERIAL_PERIOD_MILLIS);
                }
            }
            catch (ExtDeviceStopRequestedException sre)
            {
                // shutting down
            }
            catch (Throwable t)
            {
                try
                {
                    // record the error and report the device as down
                    inError = true;
                    getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), t);
                    getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying to connect.");
                }
                catch (Exception e)
                {
                    logger.error("Error updating device status. " + e.getMessage(), e);
                }
            }

            // The inner loop leaves only by exception, so this wait normally follows an error.
            // Example: a failure at t=0 means the next attempt starts at about t=60 s.
            if (!isStopRequested())
            {
                sleep(ERROR_RETRY_DELAY_SECS * 1000);
            }
        }
    }

    /**
     * Keys are relative: CONF_TOSHIBA_PREFIX is added on both write and read, so callers pass keys
     * such as "welcome-text".
     */
    void setDeviceConfig(String key, String value)
    {
        getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), ToshibaDeviceManager.CONF_TOSHIBA_PREFIX + key, value);
    }

    String getDeviceConfig(String key)
    {
        return getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), ToshibaDeviceManager.CONF_TOSHIBA_PREFIX + key);
    }

    /**
     * Reloading first and then interrupting the sleep makes the next registration use the new host
     * name and functions at once, rather than up to four minutes later.
     */
    public void deviceConfigurationChanged()
    {
        readAndVerifyConfiguration();
        interruptSleep();
    }

    /**
     * check configuration, set defaults if needs be
     */
    protected void readAndVerifyConfiguration()
    {
        // The manager is looked up by the service name "toshibaDeviceManager" on every reload.
        _toshibaManager = (ToshibaDeviceManager) getDeviceIntegrationAPI().getService("toshibaDeviceManager");

        // Read with the unprefixed system key, not through getDeviceConfig, which would add the
        // Toshiba prefix.
        _hostName = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.hostname");

        _functions = getDeviceIntegrationAPI().getDeviceFunctions(getDeviceId());

        // set default value for limit-reference.paper-size

        String v = getDeviceConfig(ToshibaDeviceManager.CONF_LIMIT_REFERENCE_PAPER_SIZE);
        if (StringUtils.isBlank(v))
        {
            // Example: a default locale of "en_US" becomes "en_us", ends with "_us" and gives
            // Letter, while "en_GB" gives A4. A locale with a variant, such as "en_US_POSIX", does
            // not end with "_us" and also gives A4.
            String serverLocale = StringUtils.trimToEmpty(Locale.getDefault().toString()).toLowerCase();

            String limitPaperSize = "A4";
            if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca"))
            {
                limitPaperSize = "Letter";
            }

            setDeviceConfig(ToshibaDeviceManager.CONF_LIMIT_REFERENCE_PAPER_SIZE, limitPaperSize);
        }

        // set default value for limit-reference.duplex
        v = getDeviceConfig(ToshibaDeviceManager.CONF_LIMIT_REFERENCE_DUPLEX);
        // Only blank values, including whitespace-only ones, are replaced; any value already set
        // is left as it is.
        if (StringUtils.isBlank(v))
        {
            setDeviceConfig(ToshibaDeviceManager.CONF_LIMIT_REFERENCE_DUPLEX, "N");
        }

        // set default value for release-columns
        v = getDeviceConfig(ToshibaDeviceManager.CONF_RELEASE_COLUMNS);
        if (StringUtils.isBlank(v))
        {
            setDeviceConfig(ToshibaDeviceManager.CONF_RELEASE_COLUMNS, "DEFAULT");
        }

        // set default value for welcome-text
        v = getDeviceConfig(ToshibaDeviceManager.CONF_WELCOME_TEXT);
        if (StringUtils.isBlank(v))
        {
            setDeviceConfig(ToshibaDeviceManager.CONF_WELCOME_TEXT, "DEFAULT");
        }

        // set default value for locale-override
        v = getDeviceConfig(ToshibaDeviceManager.CONF_LOCALE_OVERRIDE);
        if (StringUtils.isBlank(v))
        {
            setDeviceConfig(ToshibaDeviceManager.CONF_LOCALE_OVERRIDE, "DEFAULT");
        }

        // set default value for header-background-color
        v = getDeviceConfig(ToshibaDeviceManager.CONF_HEADER_BACKGROUND_COLOR);
        if (StringUtils.isBlank(v))
        {
            setDeviceConfig(ToshibaDeviceManager.CONF_HEADER_BACKGROUND_COLOR, "DEFAULT");
        }

        // set default value for header-font-color
        v = getDeviceConfig(ToshibaDeviceManager.CONF_HEADER_FONT_COLOR);
        if (StringUtils.isBlank(v))
        {
            setDeviceConfig(ToshibaDeviceManager.CONF_HEADER_FONT_COLOR, "DEFAULT");
        }

    }

    /**
     * Unregisters the device from the manager whatever the uninstalling flag says.
     */
    public void requestStop(boolean uninstalling)
    {
        _toshibaManager.unregisterDevice(getDeviceId());
    }
}
