/*
 * Reads the pay station settings from a Properties object once, in the constructor, and exposes
 * them through getters. Nothing beyond the enabled flag is read unless that flag is on. When it is
 * on, the credit-source value is turned into a plugin class name and a matching properties file
 * name, and the plugin is loaded through CreditSourceManager. Loading failures are logged rather
 * than thrown, so getCreditSource can return null even when the station is enabled. All fields are
 * final and fixed after construction.
 */
package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayStationConfig
{
    private static final Log logger = LogFactory.getLog(PayStationConfig.class);

    /**
     * enabled=Y
     */
    private final boolean                     _enabled;

    /**
     * instructions=Insert coin(s) here
     */
    private final String                      _instructions;

    /**
     * credit-source=apex-5000
     */
    private final CreditSource                _creditSource;

    /**
     * Derived from credit-source, e.g. apex-5000.properties
     */
    private final String                      _creditSourceConfigFileName;

    /**
     * pay-station-name=Valet (or station-name=...)
     */
    private final String                      _stationName;

    public PayStationConfig(Properties properties)
    {
        // Defaults to disabled, so a missing or blank enabled value leaves the pay station off.
        boolean enabled = false;

        // default the following to null
        CreditSource payStationCreditSource = null;
        String payStationCreditSourceConfigFileName = null;
        String payStationStationName = null;
        String payStationInstructions = null;

        String value = properties.getProperty("enabled");

        if (StringUtils.isNotBlank(value))
        {
            value = value.toUpperCase().trim();
            // Only the first letter counts after upper-casing and trimming, so "y", "yes" and "Yes
            // please" all enable it while "no" or "true" do not.
            try
            {
                // take the first character
                // Y, Yes (for e.g.)
                enabled = value.charAt(0) == 'Y';
            }
            catch (Exception e)
            {
                // an error means not enabled
            }
        }

        if (enabled)
        {
            // A blank or missing credit-source leaves both the plugin and its config file name
            // null.
            value = properties.getProperty("credit-source");
            if (StringUtils.isNotBlank(value))
            {
                value = value.trim();

                // built-in plugins are mapped from short names
                String className;
                if ("apex-5000".equals(value))
                {
                    className = "biz.brarorex.pcng.release.paystation.creditsource.apex5000.Apex5000CreditSource";
                    payStationCreditSourceConfigFileName = "apex-5000.properties";
                }
                else
                    if ("microcoin".equals(value))
                    {
                        className = "biz.brarorex.pcng.release.paystation.creditsource.microcoin.MicrocoinCreditSource";
                        payStationCreditSourceConfigFileName = "microcoin.properties";
                    }
                    else
                        if ("stdin-test".equals(value))
                        {
                            // The stdin test source has no config file, so its file name stays
                            // null.
                            className = "biz.brarorex.pcng.release.paystation.creditsource.test.stdin.StdinTestCreditSource";
                        }
                        else
                        {
                            // assume to be a custom plugin
                            className = value;
                            // Any other value is taken as a class name. Its file name is the part
                            // after the last dot plus .properties, e.g. com.example.MySource gives
                            // MySource.properties, and a name with no dot is used whole.
                            payStationCreditSourceConfigFileName = className;
                            if (className.contains("."))
                            {
                                payStationCreditSourceConfigFileName = StringUtils.substringAfterLast(className,
                                                                                                      ".");
                            }
                            payStationCreditSourceConfigFileName += ".properties";
                        }

                // The config file name is already set here and is kept even if loading fails.
                try
                {
                    payStationCreditSource = CreditSourceManager.CreditSourcePluginManager.loadByName(className);
                    logger.info("Loaded credit source plugin (pay station mode): "
                            + payStationCreditSource.getClass().getSimpleName());
                }
                catch (ClassNotFoundException cnfe)
                {
                    logger.error("Could not find the credit source plugin (pay station mode) for '"
                            + value + "', class: " + className);
                }
                catch (Exception e)
                {
                    // Other exceptions are logged with their stack trace; in both catch paths the
                    // plugin stays null and construction carries on.
                    logger.error("Error initializing the credit source plugin (pay station mode) '"
                                         + value
                                         + "', class: "
                                         + className + ", error: "
                                         + e.getMessage(), e);
                }
            }
            value = properties.getProperty("pay-station-name");
            if (StringUtils.isNotBlank(value))
            {
                payStationStationName = value;
            }

            // station-name is read after pay-station-name, so when both are present station-name
            // wins.
            value = properties.getProperty("station-name");
            if (StringUtils.isNotBlank(value))
            {
                payStationStationName = value;
            }

            // Station names and instructions are stored untrimmed, and a blank value leaves them
            // null.
            value = properties.getProperty("instructions");
            if (StringUtils.isNotBlank(value))
            {
                payStationInstructions = value;
            }
        }

        // persist the values
        _enabled = enabled;
        // When the station is disabled, every value here except the flag is null.
        _creditSource = payStationCreditSource;
        _creditSourceConfigFileName = payStationCreditSourceConfigFileName;
        _stationName = payStationStationName;
        _instructions = payStationInstructions;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public CreditSource getCreditSource()
    {
        return _creditSource;
    }

    public String getCreditSourceConfigFileName()
    {
        return _creditSourceConfigFileName;
    }

    public String getStationName()
    {
        return _stationName;
    }

    public String getInstructions()
    {
        return _instructions;
    }

}
