/*
 * Gives the rest of the server typed read and write access to configuration properties stored
 * through ConfigPropertyDAO, with a concurrent in-memory cache in front that also remembers absent
 * keys through a sentinel entry. Every typed setter goes through saveProperty, which saves the
 * row, refreshes the cache and notifies observers registered for that key. notifyPostSync clears
 * the cache when the config table was changed elsewhere and notifies observers whose values differ
 * afterwards. At startup, defaults from a classpath properties resource are inserted for missing
 * keys, with long values split into numbered overflow keys, and the cache is preloaded. A few
 * licence datestamp keys are covered by a combined MD5 hash kept in config.hash and checked on the
 * primary server, with a version marker stored on a template printer's attributes.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.domain.ConfigPropertyFilter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.persistence.ConfigPropertyDAO;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ConfigUpdateObserver;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.WebSsoLoginMode;
import biz.brarorex.pcng.web.WebSsoMethod;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.MultimapBuilder;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("configManager")
@Transactional(propagation = Propagation.SUPPORTS)
public class ConfigManagerImpl implements ConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(ConfigManagerImpl.class);

    private final ConfigPropertyDAO configPropertyDAO;
    private final PrinterDAO printerDAO;
    /**
     * Used to run cache-miss reads, startup work and config hash writes inside a transaction of
     * their own.
     */
    private final TransactionHelperImpl transactionHelper;
    /**
     * Captured when the bean is constructed and returned unchanged by getServerStartTime.
     */
    private final Date serverStartTime = new Date();

    /**
     * Sentinel cached for keys known to be absent. getConfigProperty compares it by identity and
     * hands callers null in its place, so it is never returned to them.
     */
    static final ConfigProperty NOT_IN_DATABASE = new ConfigProperty("NOT_IN_DATABASE", "");

    /**
     * Use ConcurrentMap for non-blocking, lock free access for sync operations.
     * Specify <code>NOT_IN_DATABASE</code> as the property value if it doesn't
     * exist in the database.
     *
     * @see #getConfigProperty(String)
     */
    private final Map<String, ConfigProperty> configCache = new ConcurrentHashMap<>();

    /**
     * Observers that have called {@code addConfigUpdateObserver} keyed by
     * property name to the observer. Do not use this directly. Always call
     * {@code addConfigUpdateObserver} and not {@code put} directly in order to
     * ensure only unique observers.
     */
    private final ListMultimap<String, ConfigUpdateObserver> updateObservers =
            MultimapBuilder.hashKeys().arrayListValues(1).build();

    /**
     * Read and set only inside execInitialiseDefaults, which runs under the synchronized
     * initialiseDefaults, so a second call does nothing.
     */
    @GuardedBy("this")
    private boolean savedDefaultsToDB;

    /**
     * Read once at construction. When true, isKeyHidden reports no key as hidden.
     */
    private final boolean isRunningInDevelopmentEnvironment =
            ServerConfig.getInstance().isRunningInDevelopmentEnvironment();

    /**
     * Value written to the template printer's system.protocol-version attribute once the config
     * hash has been stamped. verifyConfigHash treats a hash mismatch under this version as fatal.
     */
    private static final int CONFIG_HASH_VERSION = 1;

    /**
     * Keys whose values feed getCalculatedConfigHash. LinkedHashSet keeps insertion order, which
     * keeps the hash input stable. Reading or writing any of these keys first runs
     * verifyConfigHash, and isKeyHidden hides them.
     */
    private final LinkedHashSet<String> hashedKeys =
            new LinkedHashSet<String>() {
                {
                    add("license.install-datestamp");
                    add("license.warn-datestamp");
                    add("license.warn-devices-datestamp");
                }
            };

    @Autowired
    public ConfigManagerImpl(
            ConfigPropertyDAO configPropertyDAO,
            PrinterDAO printerDAO,
            TransactionHelperImpl transactionHelper) {
        this.configPropertyDAO = configPropertyDAO;
        this.printerDAO = printerDAO;
        this.transactionHelper = transactionHelper;
    }

    /**
     * Synchronized together with the other methods that touch updateObservers, because the
     * multimap is not thread-safe. A null observer fails checkNotNull with NullPointerException,
     * and an observer equal to one already registered for the key fails checkState with
     * IllegalStateException.
     */
    @Override
    public synchronized void addConfigUpdateObserver(
            String propertyName, ConfigUpdateObserver observer, boolean callImmediately) {
        Preconditions.checkNotNull(
                observer, "Can not add null observer for config property " + propertyName);
        Preconditions.checkState(
                !updateObservers.get(propertyName).contains(observer),
                "Configuration observer feature supports unique observers per property, "
                        + "config key '%s' already has an observer registered that is equal to the provided one",
                propertyName);
        logger.debug("{} subscribed to changes of config key {}", observer, propertyName);
        updateObservers.put(propertyName, observer);
        if (callImmediately) {
            // The immediate callback runs while the monitor on this manager is held, so the
            // observer can call back into the manager but other threads' observer changes wait.
            observer.configUpdated(this, propertyName);
        }
    }

    @Override
    public synchronized boolean propertyHasConfigUpdateObserver(String propertyName) {
        return !updateObservers.get(propertyName).isEmpty();
    }

    @Override
    public void notifyPreSync() {
        // Force all observed properties to be loaded into the cache
        observedKeys().forEach(this::getConfigProperty);
    }

    /**
     * Copies the key set under the lock, so callers can iterate and load properties without
     * holding the monitor and without concurrent modification.
     */
    private synchronized List<String> observedKeys() {
        return new ArrayList<>(updateObservers.keySet());
    }

    @Override
    public void notifyPostSync(Map<String, Integer> updatedTables) {
        // Only the presence of the tbl_config key matters; the per-table counts are ignored.
        if (!updatedTables.containsKey("tbl_config")) {
            return;
        }

        // Check for config updates, grab all current values for observed properties
        Map<String, String> oldValues = Maps.newHashMap();
        // These reads are served from the cache primed by notifyPreSync, so they reflect values
        // from before the sync.
        for (String key : observedKeys()) {
            oldValues.put(key, getString(key));
        }

        // The table we care about was updated, so clear the cached items so that fresh values are
        // loaded.
        configCache.clear();

        // Check if any values for observed properties have changed
        for (Map.Entry<String, String> entry : oldValues.entrySet()) {
            // The cache was just cleared, so this read goes to the database and re-caches the
            // fresh value, or the sentinel if the key is now absent.
            String newValue = getString(entry.getKey());
            if (!StringUtils.equals(entry.getValue(), newValue)) {
                // A config value was updated, so notify observers for that config property
                updateObserversForProperty(getConfigPropertyCreateIfRequired(entry.getKey()));
            }
        }
    }

    @Override
    public String getString(String propertyName) {
        // A missing property yields "" here rather than null.
        return StringUtils.defaultIfEmpty(getString(propertyName, ""), "");
    }

    @Override
    @Nullable
    public String getString(String propertyName, @Nullable String defaultValue) {
        if (hashedKeys.contains(propertyName)) {
            // Throws ServiceException from verifyConfigHash if the protected values fail the
            // check, before any value is returned.
            verifyConfigHash();
        }
        ConfigProperty p = getConfigProperty(propertyName);
        // Missing property gives defaultValue, and a property with a null value gives "". For
        // example, a missing key with default "x" returns "x", while a stored null returns "".
        return p == null ? defaultValue : p.getValue() == null ? "" : p.getValue();
    }

    @Override
    public String getStringWithDefault(String propertyName, String defaultValue) {
        String propertyValue = getString(propertyName);
        // The literal DEFAULT in any letter case stands for "use the caller's default". For
        // example, a stored "default" with defaultValue "abc" returns "abc".
        if (StringUtils.equalsIgnoreCase(propertyValue, "DEFAULT")) {
            return defaultValue;
        }
        return propertyValue;
    }

    @Override
    public List<String> getStringList(String propertyName) {
        ConfigProperty p = getConfigProperty(propertyName);

        if (p == null || p.getValue() == null) {
            return Lists.newArrayList();
        }

        // Splits on commas, trims each item and drops empty items. For example, "a, b,,c " becomes
        // [a, b, c]. A new mutable list is returned each time.
        return Lists.newArrayList(
                Splitter.on(',')
                        .omitEmptyStrings()
                        .trimResults()
                        .split(p.getValue()));
    }

    @Override
    public String getLongString(String propertyName, String defaultValue) {
        // Reads the base key, then key.1, key.2 and so on until the first missing key,
        // concatenating the parts. For example, k="abc", k.1="def" and k missing .2 gives
        // "abcdef". The terminator entries that populateCache puts in the cache let the final
        // lookup hit the cache instead of the database.
        int keyIndex = 0;
        StringBuilder value = new StringBuilder();
        String v;
        do {
            String key = propertyName;
            if (keyIndex != 0) {
                key = key + '.' + keyIndex;
            }
            // Passing null as the default is what separates a missing key, which ends the loop,
            // from an empty one.
            v = getString(key, null);
            if (v != null) {
                value.append(v);
                keyIndex++;
            }
        } while (v != null);
        // A blank concatenation returns defaultValue. This includes the case where the base key
        // itself is missing.
        if (StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }
        return value.toString();
    }

    @Override
    public int getInteger(String propertyName) {
        return getInteger(propertyName, 0);
    }

    @Override
    public int getInteger(String propertyName, int defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        return p == null ? defaultValue : p.getIntValue(defaultValue);
    }

    @Override
    public int getIntegerInRange(
            String propertyName, int lowerBound, int upperBound, int defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        int propertyValue = p == null ? defaultValue : p.getIntValue(defaultValue);
        // range checks
        propertyValue = Math.min(upperBound, Math.max(lowerBound, propertyValue));
        return propertyValue;
    }

    @Override
    public int getIntegerWithDefault(String propertyName, int defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        // A missing property, DEFAULT in any case, or an unparsable value all give defaultValue.
        // For example, "12" gives 12, while "default" and "12a" give the default. A null value
        // also ends in NumberFormatException and so in the default.
        if (p != null && !StringUtils.equalsIgnoreCase(p.getValue(), "DEFAULT")) {
            try {
                return Integer.parseInt(p.getValue());
            } catch (NumberFormatException e) {
                logger.debug("Unable to parse value {} => {}", propertyName, p.getValue());
                // An invalid integer indicates that we should treat it as if
                // is set to the default
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public double getDoubleWithDefault(String propertyName, double defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        if (p != null && !StringUtils.equalsIgnoreCase(p.getValue(), "DEFAULT")) {
            try {
                return Double.parseDouble(p.getValue());
            } catch (NumberFormatException e) {
                logger.debug("Unable to parse value {} => {}", propertyName, p.getValue());
                // An invalid double indicates that we should treat it as if
                // is not set
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public boolean getBooleanWithDefault(String propertyName, boolean defaultValue) {
        boolean retval = defaultValue;
        // Passing DEFAULT as the fallback makes a missing key take the same path as an explicit
        // DEFAULT. Unlike the integer version, only the exact upper-case string is matched here.
        String cfgAsString = getString(propertyName, "DEFAULT");
        if (!"DEFAULT".equals(cfgAsString)) {
            // Return the value of the configuration
            retval = StringDataUtils.stringToBoolean(cfgAsString, defaultValue);
        }
        return retval;
    }

    @Override
    public double getDouble(String propertyName) {
        return getDouble(propertyName, 0.0);
    }

    @Override
    public double getDouble(String propertyName, double defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        // Only a missing property falls back to defaultValue; otherwise the conversion is left to
        // ConfigProperty.
        return p == null ? defaultValue : p.getDoubleValue();
    }

    @Override
    @Transactional
    public void setString(String propertyName, @Nullable String value) {
        // Trims surrounding whitespace, and a null value becomes "" before storing.
        setRawString(propertyName, StringUtils.trimToEmpty(value));
    }

    /**
     * No trimming happens here, so setLongString keeps whitespace that falls at a chunk boundary
     * inside the value.
     */
    private void setRawString(String propertyName, @Nullable String value) {
        if (hashedKeys.contains(propertyName)) {
            verifyConfigHash();
        }
        // Loaded from the DAO rather than the cache so the persistent entity is updated. An absent
        // key gets a new, unsaved instance that saveProperty then persists.
        ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
        p.setValue(value);
        saveProperty(p);
    }

    @Override
    @Transactional
    public void setLongString(String propertyName, @Nullable String value) {
        // The value is stored in chunks of this size under numbered overflow keys
        int maxAttributeLength = 1000;
        // Start offset of the next chunk in value.
        int i = 0;
        int keyIndex = 0;
        int valueLength = 0;
        if (value != null) {
            valueLength = value.length();
        }
        // The loop runs at least once, so the base key is always written. A null value stores null
        // there and "" stores "". For example, 2500 characters are stored as key (0–999), key.1
        // (1000–1999) and key.2 (2000–2499), leaving keyIndex at 3.
        do {
            String key = propertyName;
            if (keyIndex != 0) {
                key = key + '.' + keyIndex;
            }
            setRawString(key, StringUtils.substring(value, i, i + maxAttributeLength));
            i = i + maxAttributeLength;
            keyIndex++;
        } while (i < valueLength);

        // Remove any residual overflow properties left over from a previously
        // longer value.
        String key = propertyName + '.' + keyIndex;
        // propertyExists goes through the cache, so the cached terminator entry usually ends this
        // loop without a database read.
        while (propertyExists(key)) {
            // deleteProperty evicts the cache entry, so a later lookup of this key reloads it and
            // caches the sentinel.
            deleteProperty(key);
            key = propertyName + '.' + ++keyIndex;
        }
    }

    @Override
    @Transactional
    public void setInteger(String propertyName, int value) {
        ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
        p.setIntValue(value);
        saveProperty(p);
    }

    @Override
    @Transactional
    public void incrementInteger(String propertyName) {
        incrementInteger(propertyName, 1);
    }

    @Transactional
    public void incrementInteger(String propertyName, int value) {
        ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
        // A missing property starts from 0, so the first increment of a new key stores the value
        // passed in.
        p.setIntValue(p.getIntValue(0) + value);
        saveProperty(p);
    }

    @Override
    @Transactional
    public void setLong(String propertyName, long value) {
        ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
        p.setLongValue(value);
        saveProperty(p);
    }

    @Override
    public long getLong(String propertyName) {
        ConfigProperty p = getConfigProperty(propertyName);
        // A missing property returns 0.
        return p == null ? 0L : p.getLongValue();
    }

    @Override
    public long getLong(String propertyName, long defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        // An unparsable stored value also falls back to defaultValue through stringToLong.
        return p == null ? defaultValue : StringDataUtils.stringToLong(p.getValue(), defaultValue);
    }

    @Override
    @Transactional
    public void setDouble(String propertyName, double value) {
        ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
        p.setDoubleValue(value);
        saveProperty(p);
    }

    @Override
    public boolean getBoolean(String propertyName) {
        return getBoolean(propertyName, false);
    }

    @Override
    public boolean getBoolean(String propertyName, boolean defaultValue) {
        ConfigProperty p = getConfigProperty(propertyName);
        return p == null ? defaultValue : p.getBooleanValue();
    }

    @Override
    @Transactional
    public void setBoolean(String propertyName, boolean value) {
        ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
        p.setBooleanValue(value);
        saveProperty(p);
    }

    /**
     * The order matters: the row is saved, then the cache is updated, then observers run.
     * Observers that read the key through this manager therefore see the new value rather than a
     * stale cached one.
     */
    private void saveProperty(ConfigProperty prop) {
        configPropertyDAO.save(prop);
        configCache.put(prop.getPropertyName(), prop);
        updateObserversForProperty(prop);
    }

    /**
     * Synchronized so the observer list cannot change during iteration. Each observer is called
     * while the monitor is held.
     */
    private synchronized void updateObserversForProperty(ConfigProperty prop) {
        updateObservers
                .get(prop.getPropertyName())
                .forEach(observer -> updateObserverForProperty(observer, prop));
    }

    private void updateObserverForProperty(ConfigUpdateObserver observer, ConfigProperty prop) {
        logger.debug("Notifying observer for config property {}", prop.getPropertyName());
        observer.configUpdated(this, prop.getPropertyName());
    }

    @Override
    public Properties getProperties() {
        // Reads straight from the DAO, bypassing the cache, and includes hidden keys.
        List<ConfigProperty> props = configPropertyDAO.getProperties();
        return convertConfigPropertyListToProperties(props);
    }

    @Override
    public Properties getNonSensitiveProperties() {
        // Same as getProperties but drops rows that ConfigProperty marks as sensitive.
        return convertConfigPropertyListToProperties(
                configPropertyDAO
                        .getProperties()
                        .stream()
                        .filter(configProperty -> !configProperty.isSensitiveProperty())
                        .collect(Collectors.toList()));
    }

    @Override
    public Properties getPropertiesWithPrefix(String prefix) {
        List<ConfigProperty> props = configPropertyDAO.getPropertiesWithPrefix(prefix);
        return convertConfigPropertyListToProperties(props);
    }

    private Properties convertConfigPropertyListToProperties(
            List<ConfigProperty> configProperties) {
        Properties p = new Properties();
        for (ConfigProperty configProp : configProperties) {
            p.setProperty(configProp.getPropertyName(), configProp.getValue());
        }
        return p;
    }

    @Override
    public ConfigProperty getConfigProperty(String propertyName) {
        // Cache keys are always normalised names, so differently written forms of a key share one
        // entry.
        String name = ConfigProperty.normalisePropertyName(propertyName);
        ConfigProperty p = configCache.get(name);
        if (p != null) {
            // Identity check against the sentinel. Absent keys are cached too, so repeated misses
            // do not query the database again.
            if (p == NOT_IN_DATABASE) {
                p = null;
            }
        } else {
            logger.debug("Property '{}' is not cached.  Retrieve from database.", name);
            p = getConfigPropertyInternalNoCache(name);
            // ConcurrentHashMap rejects null values, so an absent property is stored as the
            // sentinel instead.
            configCache.put(name, Objects.requireNonNullElse(p, NOT_IN_DATABASE));
        }
        return p;
    }

    @Nullable
    private ConfigProperty getConfigPropertyInternalNoCache(String propertyName) {
        // Runs the DAO read through the transaction helper so it works even when the caller has no
        // transaction.
        return (ConfigProperty) transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> configPropertyDAO.getProperty(propertyName));
    }

    /**
     * Bypasses the cache. The new instance is not saved here; every caller passes it on to
     * saveProperty.
     */
    private ConfigProperty getConfigPropertyCreateIfRequired(String propertyName) {
        String name = ConfigProperty.normalisePropertyName(propertyName);
        ConfigProperty p = configPropertyDAO.getProperty(name);
        if (p == null) {
            p = new ConfigProperty();
            p.setPropertyName(propertyName);
        }
        return p;
    }

    /**
     * Called to initialise any required default value into the database.
     *
     * <p>This method is synchronized to enforce the intended behaviour of running only once.
     */
    @PostConstruct
    public synchronized void initialiseDefaults() {
        // Runs the whole default initialisation in one transaction. An ApplicationException from
        // checkDefaults therefore undoes every insert made so far.
        transactionHelper.runInTransaction((Runnable) this::execInitialiseDefaults);
    }

    private void execInitialiseDefaults() {
        if (!savedDefaultsToDB) {
            Properties defaults = loadDefaultValues();

            // Map of all properties by name, used to populate the config cache
            Map<String, ConfigProperty> propMap = new HashMap<>();
            List<ConfigProperty> props = configPropertyDAO.getProperties();
            for (ConfigProperty property : props) {
                propMap.put(property.getPropertyName(), property);
            }

            // Only keys missing from the database are inserted; stored values are never
            // overwritten by defaults.
            for (Object keyObj : defaults.keySet()) {
                String key = ConfigProperty.normalisePropertyName((String) keyObj);
                if (!propMap.containsKey(key)) {
                    // The 1000-character threshold matches the chunk size used by setLongString,
                    // so getLongString can reassemble defaults as well. For example, a
                    // 2300-character default is saved as key, key.1 and key.2.
                    if (defaults.getProperty(key).length() > 1000) {
                        // Break the value up into numbered overflow properties
                        int i = 0;
                        int keyIndex = 0;
                        // Only long values are trimmed; short defaults are saved as written.
                        String value = StringUtils.trimToEmpty(defaults.getProperty(key));
                        int valueLength = value.length();
                        do {
                            String partKey = key;
                            if (keyIndex != 0) {
                                partKey = key + '.' + keyIndex;
                            }
                            ConfigProperty prop =
                                    new ConfigProperty(
                                            partKey,
                                            StringUtils.substring(value, i, i + 1000));
                            configPropertyDAO.save(prop);
                            // Recorded in propMap so the cache preload and the terminator scan
                            // both see the new parts.
                            propMap.put(partKey, prop);

                            i = i + 1000;
                            keyIndex++;
                        } while (i < valueLength);
                    } else {
                        ConfigProperty prop = new ConfigProperty(key, defaults.getProperty(key));
                        configPropertyDAO.save(prop);
                        propMap.put(key, prop);
                    }
                }
            }

            // initializeNewConfigValues writes through setBoolean and setString, so those writes
            // update the cache after this preload and also notify observers.
            populateCache(propMap);
            initializeNewConfigValues(propMap);
            // Set last, so an exception leaves the flag false.
            savedDefaultsToDB = true;
        }
    }

    /**
     * This initialises the cache with all ConfigProperty, but also "artificially" includes
     * entries for the terminating overflow key of each property, mapped to NOT_IN_DATABASE to
     * signify that there is no corresponding entry in the database.
     */
    private void populateCache(Map<String, ConfigProperty> propMap) {
        // Terminators are added to propMap first, so putAll caches them together with the real
        // properties.
        loadLongStringTerminators(propMap);
        configCache.putAll(propMap);
    }

    /**
     * Creates entries into the propMap for the first unused overflow key of every non-overflow
     * property. These entries are marked as {@link #NOT_IN_DATABASE}.
     */
    void loadLongStringTerminators(Map<String, ConfigProperty> propMap) {
        // Names ending in a dot followed by digits count as overflow parts and get no terminator
        // of their own. For example, with k and k.1 present, k.2 is added as the sentinel. A base
        // key whose own name ends this way is treated the same as an overflow part.
        final Pattern overflowKeyRegex = Pattern.compile("[.][0-9]+$");
        propMap.keySet()
                .stream()
                .filter(propName -> !overflowKeyRegex.matcher(propName).find())
                .map(
                        propName -> {
                            // Numbering starts at 1 because the base key itself is part 0.
                            int i = 1;
                            String nextKey = propName;
                            do {
                                nextKey = propName + '.' + i++;
                            } while (propMap.containsKey(nextKey));
                            return nextKey;
                        })
                .collect(Collectors.toList()) // Collect, so we don't get concurrent mod exceptions
                .forEach(propName -> propMap.put(propName, NOT_IN_DATABASE));
    }

    /**
     * This is where any upgrade specific default values are applied.
     *
     * @param propMap the properties map.
     */
    private void initializeNewConfigValues(Map<String, ConfigProperty> propMap) {
        // Runs on every initialisation, so each step must leave existing settings alone once they
        // are set.
        initializeWebAuthSsoConfigValues(propMap);

        // if end user can't change the card number
        if (!propMap.get("user.can-change-card-id").getBooleanValue()) {
            // users will not be able to manually update their card numbers
            // so card numbers must always be generated
            setBoolean("user.can-only-auto-generate-card-id", true);
        }
    }

    /**
     * For returning users the config will be empty for these options, and we need to set them
     * after we have checked their sso settings.
     */
    private void initializeWebAuthSsoConfigValues(Map<String, ConfigProperty> propMap) {
        // A blank enable flag marks a database that has not yet been given these settings. Once
        // setBoolean stores a value here the block is skipped on later startups.
        if (StringUtils.isBlank(propMap.get("auth.web-login.sso-enable").getValue())) {
            // if WebSSO enable is not set
            // then this may be a returning user of the old WebSSO capabilities
            if (StringUtils.isNotBlank(propMap.get("auth.web-login.sso-header").getValue())
                    && StringUtils.isNotBlank(
                            propMap.get("auth.web-login.sso-ip-whitelist").getValue())) {
                // set defaults to maintain old behaviour
                setBoolean("auth.web-login.sso-enable", true);
                setString("auth.web-login.sso-method", WebSsoMethod.WEBAUTH.getName());
                setString("auth.web-login.sso-mode.admin", WebSsoLoginMode.WELCOME.getName());
                setString("auth.web-login.sso-mode.user", WebSsoLoginMode.WELCOME.getName());
                setString("auth.web-login.sso-mode.other", WebSsoLoginMode.WELCOME.getName());
            } else {
                // WebSSO disabled and defaults shown
                setBoolean("auth.web-login.sso-enable", false);
                setString("auth.web-login.sso-method", WebSsoMethod.WINDOWSAUTH.getName());
                setString("auth.web-login.sso-mode.admin", WebSsoLoginMode.OFF.getName());
                setString("auth.web-login.sso-mode.user", WebSsoLoginMode.OFF.getName());
                setString("auth.web-login.sso-mode.other", WebSsoLoginMode.OFF.getName());
            }
        }
    }

    /**
     * Filled once by the static block below and only read afterwards, by isKeyHidden.
     */
    private static final Set<String> HIDDEN_KEYS = new HashSet<>();

    static {
        HIDDEN_KEYS.add("config.hash");
        HIDDEN_KEYS.add("password-caching.configs.enabled");
        HIDDEN_KEYS.add("system.link-row-remove-ticks.user-account");
        HIDDEN_KEYS.add("system.link-row-remove-ticks.user-group");
        HIDDEN_KEYS.add("system.link-row-remove-ticks.account-group");
        HIDDEN_KEYS.add("system.link-row-remove-ticks.scan-action-group");
        HIDDEN_KEYS.add("system.link-row-remove-ticks.scan-action-user");
        HIDDEN_KEYS.add("system.scan.template.created");
        HIDDEN_KEYS.add("system.install-id");
        HIDDEN_KEYS.add("webdav.server.password");
        HIDDEN_KEYS.add("print.stats.total.pages.converted.grayscale.settings");
        HIDDEN_KEYS.add("print.stats.total.pages.converted.grayscale.settings.chps");
        HIDDEN_KEYS.add("print.stats.total.sheets.saved.duplex.settings");
        HIDDEN_KEYS.add("print.stats.total.sheets.saved.duplex.settings.chps");
        HIDDEN_KEYS.add("print.stats.total.jobs.release-station-account-selection");
        HIDDEN_KEYS.add("print.stats.total.jobs.release-station-account-selection.mobility");
        HIDDEN_KEYS.add("scan.stats.total.jobs");
        HIDDEN_KEYS.add("scan.stats.total.jobs.settings.paper-size.auto");
        HIDDEN_KEYS.add("fleet-deploy.server-command.csv-upload");
        HIDDEN_KEYS.add("fleet-deploy.wizard.csv-upload");
        HIDDEN_KEYS.add("fleet-deploy.app.devices");
        HIDDEN_KEYS.add("fleet-deploy.site.devices");
        HIDDEN_KEYS.add("fleet-deploy.staged.devices");
        HIDDEN_KEYS.add("fleet-deploy.direct-deployed.devices");
        HIDDEN_KEYS.add("fleet-deploy.app.deploy");
        HIDDEN_KEYS.add("fleet-deploy.site.deploy");
        HIDDEN_KEYS.add("encryption.enabled");
        HIDDEN_KEYS.add("email-printing.ms-imap-oauth.refresh-token");
    }

    @Override
    public boolean isKeyHidden(String key) {
        // In development nothing is hidden. Otherwise a key is hidden if it is listed, hashed, or
        // starts with the prefix. For example, config.hash and password-caching.config.x are
        // hidden, and password-caching.configs.enabled is hidden only because it is listed, since
        // the prefix does not match it.
        return !isRunningInDevelopmentEnvironment
                && (HIDDEN_KEYS.contains(key)
                        || hashedKeys.contains(key)
                        || key.startsWith("password-caching.config."));
    }

    /**
     * Filter out any keys specified in {@code HIDDEN_KEYS} before they reach the UI as in normal
     * operation these should not be exposed.
     *
     * @see #isKeyHidden(String)
     */
    @Override
    public List<ConfigEntryValue> findProperties(
            String namePropertyText,
            @Nullable String orderOn,
            boolean orderDescending,
            int startIndex,
            int maxResults) {
        // Hidden keys are dropped after the DAO has applied startIndex and maxResults, so a page
        // can hold fewer entries than maxResults.
        return configPropertyDAO
                .filteredFind(
                        namePropertyText, orderOn, orderDescending, startIndex, maxResults)
                .stream()
                .filter(element -> !isKeyHidden(element.getPropertyName()))
                .map(
                        prop ->
                                new ConfigEntryValue(
                                        prop.getPropertyName(),
                                        prop.getValue(),
                                        prop.getCreatedBy(),
                                        prop.getCreatedDate(),
                                        prop.getModifiedBy(),
                                        prop.getModifiedDate()))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<ConfigEntryValue> getProperty(String configKey) {
        // Reads the DAO directly, without the cache, name normalisation or the hidden-key filter.
        return Optional.ofNullable(configPropertyDAO.getProperty(configKey))
                .map(
                        prop ->
                                new ConfigEntryValue(
                                        prop.getPropertyName(),
                                        prop.getValue(),
                                        prop.getCreatedBy(),
                                        prop.getCreatedDate(),
                                        prop.getModifiedBy(),
                                        prop.getModifiedDate()));
    }

    @Override
    public int countProperties(@Nullable String namePropertyText) {
        final ConfigPropertyFilter filter = new ConfigPropertyFilter(namePropertyText);
        // Counts every row matching the name filter, including keys that findProperties would
        // hide.
        return configPropertyDAO.count(filter);
    }

    @Override
    public long getFileModificationDate(String fileName) {
        File f = getCustomFile(fileName);
        // Missing files and directories both return -1.
        if (f.exists() && f.isFile()) {
            return f.lastModified();
        }
        return -1L;
    }

    @Override
    @Nullable
    public String loadStringFromFile(String fileName) {
        File f = getCustomFile(fileName);
        if (f.exists() && f.isFile()) {
            try {
                // Returns null when the file is absent. A read failure is rethrown as
                // ServiceException carrying the path.
                return Files.readString(f.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ServiceException("Error occurred reading file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    public void saveStringToFile(String fileName, String data) {
        File f = getCustomFile(fileName);
        try {
            // Creates or truncates the file. The conf directory must already exist, or the
            // IOException surfaces as ServiceException.
            Files.writeString(f.toPath(), data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServiceException("Error occurred writing file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
        }
    }

    private File getCustomFile(String fileName) {
        // Files are resolved inside the conf directory under the server data path.
        String confDir =
                new File(ServerConfig.getInstance().getDataPath(), "conf").getAbsolutePath();
        return new File(confDir, fileName);
    }

    private Properties loadDefaultValues() {

        // The defaults are loaded from a classpath resource
        String file = "config-default.properties";
        Properties defaults = new Properties();
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(file);
            if (in == null) {
                // A missing resource is only logged and leaves defaults empty, so startup
                // continues with no defaults to insert.
                logger.error("Unable to find config property defaults: {}", file);
            } else {
                defaults.load(in);
            }
        } catch (Exception e) {
            logger.error("Unable to load config defaults", e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        // Runs even when loading failed. The cross-check then reports every constant as lacking a
        // default.
        checkDefaults(defaults);

        return defaults;
    }

    /**
     * Check key defaults at initialization time to make sure that ConfigManager field names and the
     * properties defaults are consistent.
     */
    private void checkDefaults(Properties defaults) {
        // Collects the public static final String constants of the ConfigManager interface from
        // the service lang package. Their values are the known config keys, minus the groups
        // excluded by the name rules below.
        Field fields[] = com.papercut.server.lang.service.ConfigManager.class.getDeclaredFields();
        Map<String, Field> keyFields = new HashMap<String, Field>();
        for (Field field : fields) {
            int modifiers = field.getModifiers();
            if (field.getType() == String.class
                    && Modifier.isPublic(modifiers)
                    && Modifier.isStatic(modifiers)
                    && Modifier.isFinal(modifiers)
                    && !field.getName().startsWith("DEPRECATED_") // Skip deprecate fields.
                    && !field.getName().startsWith("NODEFAULT_") // Skip fields with no defaults.
                    && !field.getName().endsWith("_PREFIX") // Skip prefixes.
                    && !field.getName().startsWith("FILENAME_") // Skip fields containing filenames.
                    && !field.getName().endsWith("_VALUE_MARKER") // Skip fields with constant or marker values.
                    ) {
                try {
                    // Static fields are read with a null instance.
                    keyFields.put((String) field.get(null), field);
                } catch (Exception e) {
                    logger.debug("Unable to access value of ConfigManager field: {}", field.getName());
                }
            }
        }

        // Checks both directions: every default key must match a constant, and every constant must
        // have a default. In development a mismatch throws; otherwise it is only logged at debug
        // level.
        List<String> keys = sortKeys(defaults);
        for (String confKey : keys) {
            if (!keyFields.containsKey(confKey)) {
                String msg = "Config defaults contains a key not defined in ConfigManager: " + confKey;
                if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
                    logger.error(msg);
                    throw new ApplicationException(msg); // Rollback during initialisation.
                }
                logger.debug(msg);
            }
        }

        keys = sortKeys(keyFields);
        for (String confKey : keys) {
            if (!defaults.containsKey(confKey)) {
                String msg = "ConfigManager field does not have a default defined: " + confKey;
                if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
                    logger.error(msg);
                    throw new ApplicationException(msg); // Rollback during initialisation.
                }
                logger.debug(msg);
            }
        }
    }

    /**
     * Sorting gives a stable order to the mismatch messages. Every key is cast to String.
     */
    private List<String> sortKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>(map.size());
        for (Object keyObject : map.keySet()) {
            String key = (String) keyObject;
            keys.add(key);
        }
        Collections.sort(keys);
        return keys;
    }

    @Override
    public Date getInstallDate() {
        // The salt is assembled piece by piece and must match what parseSecuredTimeStamp was given
        // when the stamp was written.
        StringBuilder salt = new StringBuilder();
        salt.append('2');
        salt.append('4');
        salt.append("Size");
        salt.append(1000);

        // Stored value that marks an install whose date has not been stamped yet.
        StringBuilder initialStamp = new StringBuilder();
        initialStamp.append('t');
        initialStamp.append("PaperArea");
        initialStamp.append("c");
        initialStamp.append('%');
        initialStamp.append(100);

        // This key is hashed, so the read first runs verifyConfigHash and can throw
        // ServiceException.
        String dateStamp = getString("license.install-datestamp");
        if (StringUtils.isBlank(dateStamp)) {
            // If the date stamp property does not exist, it was probably deleted
            String errMsg =
                    "Install datestamp does not exist.  The application must be reinstalled.  Contact support for assistance.";
            logger.error(errMsg);
            throw new ServiceException(errMsg);
        }
        logger.debug("License date stamp: {}", dateStamp);
        // On first use the marker is replaced with today's date, time truncated. The write goes
        // through setSecuredTimeStamp in its own transaction, which also refreshes config.hash.
        if (dateStamp.equals(initialStamp.toString())) {
            logger.debug("Installing install datestamp");
            Date installDate = DateTimeUtils.truncateTime(new Date());
            transactionHelper.runInTransaction(
                    (Runnable) () ->
                            setSecuredTimeStamp(
                                    "license.install-datestamp",
                                    salt.toString(),
                                    installDate));
            return installDate;
        }

        // A malformed or tampered value comes back as the epoch date, not as an exception.
        return parseSecuredTimeStamp("license.install-datestamp", salt.toString(), dateStamp);
    }

    @Override
    public Date getSecuredTimeStamp(String configKey, String salt) {
        String s = getString(configKey);
        // A blank or missing value is treated as "not yet stamped", and the current time is stored
        // and returned.
        if (StringUtils.isBlank(s)) {
            // If the date stamp property does not exist, we make it now
            Date nowDate = new Date();
            setSecuredTimeStamp(configKey, salt, nowDate);
            return nowDate;
        }
        return parseSecuredTimeStamp(configKey, salt, s);
    }

    @Override
    public void flushAndClearSession() {
        configPropertyDAO.flushAndClearSession();
    }

    /**
     * Expects "<millis>:<md5 of millis+salt>". For example, time 1000 is stored as "1000:"
     * followed by the MD5 of "1000" with the salt appended. A wrong part count or checksum
     * mismatch returns Date(0).
     */
    private Date parseSecuredTimeStamp(String configKey, String salt, String securedTimeStamp) {
        Date epoch = new Date(0L);

        // split drops trailing empty strings, so "123:" yields one element and returns the epoch.
        String[] arr = securedTimeStamp.split(":");
        if (arr.length != 2) {
            logger.debug("The timestamp '{}' is in an invalid format", configKey);
            return epoch;
        }
        if (!arr[1].equals(Checksum.getMD5Sum(arr[0] + salt))) {
            logger.error("The timestamp '{}' checksum failed", configKey);
            return epoch;
        }
        return new Date(Long.parseLong(arr[0]));
    }

    private void setSecuredTimeStamp(String configKey, String salt, Date timeStamp) {
        String now = Long.toString(timeStamp.getTime());
        // The checksum binds the millisecond string to the salt, so a different salt fails
        // verification.
        setSecuredString(configKey, now + ':' + Checksum.getMD5Sum(now + salt));
    }

    @Override
    public void clearSecuredTimeStamp(String configKey) {
        // Clearing to "" makes getSecuredTimeStamp stamp a fresh time on its next call. For the
        // install datestamp, getInstallDate then throws ServiceException.
        setSecuredString(configKey, "");
    }

    private void setSecuredString(String configKey, String value) {
        // setString verifies the hash before writing. The hash is recomputed only after the new
        // value is saved, so it covers the new value rather than the old one.
        setString(configKey, value);
        if (hashedKeys.contains(configKey)) {
            updateConfigHash();
        }
    }

    @Nullable
    @Override
    public LicenseManager.License.OrganizationType getOrgType() {
        // The stored name must match an enum constant exactly, case included. Any other value is
        // logged and gives null.
        String s = getString("system.org-type", "");

        if (StringUtils.isBlank(s)) {
            return null;
        }

        try {
            return Enum.valueOf(LicenseManager.License.OrganizationType.class, s);
        } catch (Exception e) {
            logger.error("Error parsing the system org type setting: {}", s, e);
            return null;
        }
    }

    @Override
    @Transactional
    public void setOrgType(@Nullable LicenseManager.License.OrganizationType orgType) {
        // A null argument leaves the stored value untouched.
        if (orgType == null) {
            // Don't set it to anything if it isn't set
            return;
        }

        logger.debug("Setting system organization type: {}", orgType.name());
        setString("system.org-type", orgType.name());
    }

    @Override
    public Date getServerStartTime() {
        return serverStartTime;
    }

    @Override
    public void deleteProperty(String propertyName) {
        // Read from the database rather than the cache, which may hold the sentinel. The cache
        // entry is evicted rather than set to the sentinel, and observers are not notified of the
        // deletion.
        ConfigProperty p = getConfigPropertyInternalNoCache(propertyName);
        if (p != null) {
            configCache.remove(p.getPropertyName());
            configPropertyDAO.delete(p);
        }
    }

    @Override
    public boolean propertyExists(String propertyName) {
        // Goes through the cache, so a property stored with an empty value still counts as
        // existing.
        ConfigProperty p = getConfigProperty(propertyName);
        return p != null;
    }

    private String getCalculatedConfigHash() {
        StringBuilder salt = new StringBuilder();
        salt.append("Page");
        salt.append("Dim");
        salt.append("ensions");

        // Calculate a hash of the current config fields known to be hash protected
        String input = salt.toString();
        // Concatenates each hashed key with its value in set order. A missing property and a null
        // value both contribute "", so absent and empty values hash the same.
        for (String key : hashedKeys) {
            // Uses getConfigProperty rather than getString, because getString on a hashed key
            // would call verifyConfigHash again and recurse without end.
            ConfigProperty p = getConfigProperty(key);
            input += key + (p == null ? "" : p.getValue() == null ? "" : p.getValue());
        }
        return Checksum.getMD5Sum(input);
    }

    private void verifyConfigHash() {
        // Non-primary servers skip the check entirely.
        if (!ServerConfig.getInstance().getServerType().isPrimary()) {
            // Only verified on the master server
            return;
        }

        // config.hash is not itself in hashedKeys, so this read does not re-enter verification.
        String configHash = getString("config.hash");
        if (getCalculatedConfigHash().equals(configHash)) {
            // Valid system values are set
            return;
        } else {
            // System values are invalid or don't exist
            Printer templatePrinter = printerDAO.getPrinter("", "!!template printer!!");
            // If no template printer exists, a mismatch neither throws nor restamps.
            if (templatePrinter != null) {
                int hashVersion =
                        templatePrinter
                                .getAttributes()
                                .getInteger("system.protocol-version", 0);
                // && binds tighter than ||. A mismatch throws when the stamped version is this
                // version, or when some nonzero version exists but no hash was ever stored. For
                // example, version 0 with any mismatch, or another version with a non-blank hash,
                // leads to restamping, after which the version becomes this one.
                if (hashVersion == CONFIG_HASH_VERSION
                        || hashVersion != 0 && StringUtils.isBlank(configHash)) {
                    String errMsg =
                            "Secured system configuration is invalid."
                                    + "  The application must be reinstalled.  Contact support for assistance.";
                    logger.error(errMsg);
                    throw new ServiceException(errMsg);
                }
                // Hash not yet versioned, so update it
                updateConfigHash();
            }
        }
    }

    private void updateConfigHash() {
        // The template printer is read, changed and saved in one transaction's session. Read
        // outside one (e.g. by a page's first licence check), it stayed changed in the page's
        // session after the save, which then inserted the version a second time.
        transactionHelper.runInTransaction((Runnable) this::stampAndWriteConfigHash);
    }

    private void stampAndWriteConfigHash() {
        // Without the template printer neither the version nor config.hash is written.
        Printer templatePrinter = printerDAO.getPrinter("", "!!template printer!!");
        if (templatePrinter != null) {
            if (CONFIG_HASH_VERSION
                    != templatePrinter
                            .getAttributes()
                            .getInteger("system.protocol-version", 0)) {
                // The version is only written and saved when it differs, so repeated restamps do
                // not resave the printer.
                templatePrinter.getAttributes().setInteger("system.protocol-version", CONFIG_HASH_VERSION);
                printerDAO.save(templatePrinter);
            }
            // config.hash is not a hashed key, so this setString does not trigger verification.
            setString("config.hash", getCalculatedConfigHash());
        }
    }

    /**
     * Removes obsolete UI tip config keys.
     */
    @PostConstruct
    private void cleanOldUITips() {
        // Runs on each startup. Deleting a key that is already gone does nothing, so repeated runs
        // are harmless.
        transactionHelper.runInTransaction(
                (Runnable) () -> {
                    List<String> oldUITipKeys =
                            List.of(
                                    "ui-tour.main.enabled",
                                    "ui-tour.menu.enabled",
                                    "ui-tour.user-pages-refresh.enabled",
                                    "ui-tour.mobility-print-hint.enabled",
                                    "ui-tour.mobility-print-first-login");

                    oldUITipKeys.forEach(this::deleteProperty);
                });
    }

}
