/*
 * Keeps device settings in a string map that is seeded with defaults and then overlaid with values
 * read either from a ConfigService or from the OSGi Configuration service's bundle configuration.
 * The typed getters parse the stored strings on every call and fall back to an empty string, 0 or
 * false. The putters store string forms in the same map. save writes the whole map back through
 * the ConfigService, so it has an effect only for instances built from one.
 */
package biz.brarorex.samsung.util;

import static biz.brarorex.samsung.util.ConfigKey.*;

import biz.brarorex.samsung.service.ConfigService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;

/**
 * Wraps the device settings as a string map with typed accessors.
 */
public class SettingsWrapper {
    private static final Logger logger = Logger.getLogger(SettingsWrapper.class);

    /**
     * Holds the defaults overwritten by loaded values, and any later put calls.
     */
    private final Map<String, String> _settings;
    /**
     * Null when the instance was built from a BundleContext, which makes save do nothing.
     */
    private final ConfigService _configService;

    /**
     * The defaults go in first so that putAll lets each value from the service replace them. Keys
     * the service returns that have no default are added as well.
     */
    public SettingsWrapper(ConfigService configService) throws InterruptedException {
        this._settings = new HashMap<String,String>()
                {{
                    put(SETTINGS_DEVICE_NAME, "");
                    put(SETTINGS_SERVER_HOSTNAME, "");
                    put(SETTINGS_LOCALE_OVERRIDE, "");
                    put(SETTINGS_SERVER_PORT_BINARY, "9192");
                    put(SETTINGS_SERVER_PORT_HTTP, "9191");
                    put(SETTINGS_DEBUG_MODE, "false");
                    put(SETTINGS_SYSLOG_SERVER, "");
                    put(SETTINGS_SERVER_CONNECTION, "true");
                    put(SETTINGS_SERVER_ACCEPT, "true");
                    put(SETTINGS_SERVER_FINGERPRINT, "");
                    put(SETTINGS_CERTIFICATE_SUBJECT, "");
                    put(SETTINGS_CERTIFICATE_ISSUER, "");
                    put(SETTINGS_CERTIFICATE_VALID_FROM, "");
                    put(SETTINGS_CERTIFICATE_VALID_TO, "");
                }};

        _configService = configService;
        this._settings.putAll(configService.getSettings());
    }

    public SettingsWrapper(BundleContext bundleContext) throws InterruptedException {
        this._settings = new HashMap<String,String>()
                {{
                    put(SETTINGS_DEVICE_NAME, "");
	                put(SETTINGS_SERVER_HOSTNAME, "");
	                put(SETTINGS_LOCALE_OVERRIDE, "");
	                put(SETTINGS_SERVER_PORT_BINARY, "9192");
                    put(SETTINGS_SERVER_PORT_HTTP, "9191");
                    put(SETTINGS_DEBUG_MODE, "false");
                    put(SETTINGS_SYSLOG_SERVER, "");
	                put(SETTINGS_SERVER_CONNECTION, "true");
	                put(SETTINGS_SERVER_ACCEPT, "true");
                    put(SETTINGS_SERVER_FINGERPRINT, "");
                    put(SETTINGS_CERTIFICATE_SUBJECT, "");
                    put(SETTINGS_CERTIFICATE_ISSUER, "");
                    put(SETTINGS_CERTIFICATE_VALID_FROM, "");
                    put(SETTINGS_CERTIFICATE_VALID_TO, "");
                }};

        // Leaving this null turns save into a no-op for wrappers built from a bundle context.
        _configService = null;

        Resources r = new Resources();
        try {
            // The Configuration service is looked up through the bundle context and registered
            // with r, so the release in the finally block returns it on every path.
            Configuration configuration = r.add(new OsgiMustHaveResource<Configuration>(bundleContext, Configuration.class));

            BundleConfiguration bundleConfig = configuration.getBundleConfiguration();
            Map<String, String> allConf = bundleConfig.getAll();
            // A null map leaves only the defaults in place.
            if(allConf == null) {
                logger.warn("Device configuration info is null.  Ignoring.");
            } else {
                this._settings.putAll(allConf);
            }
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.error("Error getting system configuration: " + ex, ex);
        } finally {
            r.release();
        }        
    }

    /**
     * Returns the live map rather than a copy, so changes made through it are seen by the getters
     * and by save.
     */
    public Map<String, String> getProperties() {
        return _settings;
    }

    public void save() throws IOException {
    	if (_configService != null)
    		_configService.saveSettings(_settings);
    }

    /**
     * A missing key or a null value gives an empty string, and surrounding whitespace is trimmed,
     * so " host " becomes "host".
     */
    public String getString(String key) {
        logger.debug(key + "=" + _settings.get(key));
        return StringUtils.trimToEmpty(_settings.get(key));
    }

    /**
     * A null value, or text that is not an integer, throws inside parseInt and yields 0. For
     * example, "9192" gives 9192, but " 9192" gives 0 because parseInt does not trim.
     */
    public int getInt(String key) {
        logger.debug(key + "=" + _settings.get(key));
        try {
            return Integer.parseInt(_settings.get(key));
        } catch (Exception ex) {
            logger.error(ex);
            return 0;
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. "yes", "1" or a missing key give
     * false.
     */
    public boolean getBoolean(String key) {
        logger.debug(key + "=" + _settings.get(key));
        try {
            return Boolean.valueOf(_settings.get(key));
        } catch (Exception ex) {
            logger.error(ex);
            return false;
        }
    }

    /**
     * The value is stored as given. A null value is later read back by getString as an empty
     * string.
     */
    public void putString(String key, String value) {
        logger.debug("Setting config key: " + key + "=" + value);
         _settings.put(key, value);
    }

    /**
     * Stored in decimal form, so getInt reads back the same number, for example 9191 as "9191".
     */
    public void putInt(String key, int value) {
        logger.debug("Setting config key: " + key + "=" + value);
    	_settings.put(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
    	logger.debug("Setting config key: " + key + "=" + value);
    	_settings.put(key, String.valueOf(value));
    }
    
}
