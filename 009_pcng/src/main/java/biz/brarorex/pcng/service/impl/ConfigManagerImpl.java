/*
 * Stores typed configuration values as name/value rows through a DAO and serves reads from an
 * in-memory cache. A read normalises the name and checks the cache; on a miss it fetches the row
 * through the container's configManager bean and caches either the row or a marker for an absent
 * row, while writes save through the DAO and then refresh the cache entry. Long strings are split
 * across numbered sub-keys, and timestamps are stored with an MD5 checksum over value plus salt.
 * Defaults come from a properties resource, are checked against the ConfigManager constants, and
 * are written once for rows that are missing. Files are read and written only inside the data
 * path's conf directory.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.persistence.ConfigPropertyDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * The container must call setBeanFactory before the first cache miss, because uncached lookups
 * fetch the configManager bean from that factory.
 */
public class ConfigManagerImpl extends ServiceBase implements ConfigManager, BeanFactoryAware {

	private static final Log logger = LogFactory.getLog(ConfigManagerImpl.class);

	/**
	 * Cached for names that have no row, so repeated lookups of absent keys skip the database; a
	 * ConcurrentHashMap cannot hold null, so a marker object is needed for the negative entry.
	 */
	private static final ConfigProperty NOT_IN_DATABASE = new ConfigProperty("NOT_IN_DATABASE", StringUtils.EMPTY);

	/**
	 * Keyed by normalised name; getConfigProperty checks values here by identity against
	 * NOT_IN_DATABASE before treating them as real rows.
	 */
	private final Map<String, ConfigProperty> _configCache = new ConcurrentHashMap<String, ConfigProperty>();
	private ConfigPropertyDAO _configPropertyDAO;
	/**
	 * Read from the ServerConfig singleton when the instance is constructed, and only replaced
	 * through setServerHome.
	 */
	private String _serverHome = ServerConfig.getInstance().getServerHome();
	private BeanFactory _beanFactory;
	/**
	 * Volatile so an unsynchronised read sees the flag once initialiseDefaults has finished.
	 */
	private volatile boolean _savedDefaultsToDB = false;

	/**
	 * Captured when this instance is constructed, so it reflects bean creation rather than the
	 * first request.
	 */
	final Date _serverStartTime = new Date();

	@Override
	public String getString(String propertyName) {
		return getString(propertyName, StringUtils.EMPTY);
	}

	@Override
	public String getString(String propertyName, String defaultValue) {
		ConfigProperty p = getConfigProperty(propertyName);
		// A missing row gives defaultValue, but a row whose value is null gives an empty string,
		// so callers can tell "absent" from "present but empty" only by passing a null default, as
		// getLongString does.
		return p == null ? defaultValue : (p.getValue() == null) ? StringUtils.EMPTY : p.getValue();
	}

	@Override
	public List<String> getStringList(String propertyName) {
		ConfigProperty p = getConfigProperty(propertyName);
		if (p == null || p.getValue() == null) {
			return Lists.newArrayList();
		}
		// Blank entries are dropped and each part is trimmed, e.g. "a, ,b," becomes [a, b]; a
		// missing row or null value gives an empty, modifiable list.
		return Lists.newArrayList(Splitter.on(',').omitEmptyStrings().trimResults().split(p.getValue()));
	}

	@Override
	public String getLongString(String propertyName, String defaultValue) {
		// Parts are read from name, name.1, name.2 and so on, the layout setLongString writes,
		// stopping at the first sub-key with no row.
		int keyIndex = 0;
		StringBuilder value = new StringBuilder();

		while (true) {
			String key = propertyName;
			if (keyIndex != 0) {
				key += "." + keyIndex;
			}
			// A null default makes an absent row distinguishable from an existing row with an
			// empty or null value, which getString returns as an empty string and which therefore
			// keeps the loop going.
			String v = getString(key, null);

			// Append and move to next subkey until a part does not exist
			if (v != null) {
				value.append(v);
				keyIndex++;
			}
			else {
				break;
			}
		}

		// If every part is blank, or the first key does not exist, the caller's default is
		// returned instead.
		if (StringUtils.isBlank(value.toString())) {
			return defaultValue;
		}
		else {
			return value.toString();
		}
	}

	// --------------------------------------------------------------------------
	@Override
	public int getInteger(String propertyName) {
		return getInteger(propertyName, 0);
	}

	@Override
	public int getInteger(String propertyName, int defaultValue) {
		ConfigProperty p = getConfigProperty(propertyName);
		return p == null ? defaultValue : p.getIntValue();
	}

	@Override
	public int getIntegerWithDefault(String propertyName, int defaultValue) {
		ConfigProperty p = getConfigProperty(propertyName);
		// The literal DEFAULT, in any letter case, selects defaultValue; e.g. "default" gives
		// defaultValue, "42" gives 42, and "4x" is logged and also gives defaultValue.
		if (p == null || StringUtils.equalsIgnoreCase(p.getValue(), "DEFAULT")) {
			return defaultValue;
		}
		else {
			try {
				return Integer.parseInt(p.getValue());
			}
			catch (NumberFormatException e) {
				logger.debug("Unable to parse value " + propertyName + " => " + p.getValue());
				return defaultValue;
			}
		}
	}

	// --------------------------------------------------------------------------
	@Override
	public double getDouble(String propertyName) {
		return getDouble(propertyName, 0);
	}

	@Override
	public double getDouble(String propertyName, double defaultValue) {
		ConfigProperty p = getConfigProperty(propertyName);
		return p == null ? defaultValue : p.getDoubleValue();
	}

	@Override
	public void setString(String propertyName, String value) {
		ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
		p.setValue(value);
		saveProperty(p);
	}

	@Override
	public void setLongString(String propertyName, String value) {

		// Each stored part holds at most this many characters; e.g. a 2500-character value is
		// saved as name (0-999), name.1 (1000-1999) and name.2 (2000-2499).
		final int maxAttributeLength = 1000;
		int i = 0;
		int keyIndex = 0;

		// Save string

		int valueLength = 0;
		// A null value leaves the length at zero, so the do-while still runs once and writes the
		// base key with the null result of StringUtils.substring.
		if (value != null) {
			valueLength = value.length();
		}

		do {
			String key = propertyName;
			if (keyIndex != 0) {
				key += "." + keyIndex;
			}
			// StringUtils.substring clamps the end index, so the last part is shorter rather than
			// failing.
			setString(key, StringUtils.substring(value, i, i + maxAttributeLength));
			i += maxAttributeLength;
			keyIndex++;
		} while (i < valueLength);

		// Clean up any more trailing parts

		String key = propertyName + "." + keyIndex;
		while (propertyExists(key)) {
			deleteProperty(key);
			keyIndex++;
			key = propertyName + "." + keyIndex;
		}

	}

	@Override
	public void setInteger(String propertyName, int value) {
		ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
		p.setIntValue(value);
		saveProperty(p);
	}

	@Override
	public void setLong(String propertyName, long value) {
		ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
		p.setLongValue(value);
		saveProperty(p);
	}

	@Override
	public long getLong(String propertyName) {
		ConfigProperty p = getConfigProperty(propertyName);
		return p == null ? 0 : p.getLongValue();
	}

	@Override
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
	public void setBoolean(String propertyName, boolean value) {
		ConfigProperty p = getConfigPropertyCreateIfRequired(propertyName);
		p.setBooleanValue(value);
		saveProperty(p);
	}

	private void saveProperty(ConfigProperty prop) {
		// The DAO save comes first so the cache only reflects a value once it has been written;
		// the put also replaces any NOT_IN_DATABASE marker for this name.
		getConfigPropertyDAO().saveProperty(prop);
		_configCache.put(prop.getPropertyName(), prop);
	}

	@Override
	public Properties getProperties() {
		// Reads straight from the DAO and bypasses the cache, so the result reflects the database
		// rather than cached entries.
		List<ConfigProperty> l = getConfigPropertyDAO().getProperties();
		return convertConfigPropertyListToProperties(l);
	}

	@Override
	public Properties getPropertiesWithPrefix(String prefix) {
		List<ConfigProperty> l = getConfigPropertyDAO().getPropertiesWithPrefix(prefix);
		return convertConfigPropertyListToProperties(l);
	}

	private Properties convertConfigPropertyListToProperties(List<ConfigProperty> l) {
		Properties p = new Properties();
		for (ConfigProperty configProp : l) {
			p.setProperty(configProp.getPropertyName(), configProp.getValue());
		}
		return p;
	}

	public ConfigPropertyDAO getConfigPropertyDAO() {
		return _configPropertyDAO;
	}

	public void setConfigPropertyDAO(ConfigPropertyDAO configPropertyDAO) {
		_configPropertyDAO = configPropertyDAO;
	}

	// ---------------------------------------------

	private ConfigProperty getConfigProperty(String propertyName) {
		String name = ConfigProperty.normalisePropertyName(propertyName);
		ConfigProperty p;
		// The cache stores real rows and NOT_IN_DATABASE markers alike; both count as a hit, and
		// only the marker is turned back into null.
		if (_configCache.containsKey(name)) {
			p = _configCache.get(name);
			if (p == NOT_IN_DATABASE) {
				p = null;
			}
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("Property '" + name + "' is not cached.  Retrieve from database.");
			}
			p = getConfigPropertyInternalNoCache(name);
			if (p != null) {
				_configCache.put(name, p);
			}
			else {
				// Negative results are cached too, so a later lookup of the same missing name
				// returns null without a database call until saveProperty or initialiseDefaults
				// adds a row.
				_configCache.put(name, NOT_IN_DATABASE);
			}
		}
		return p;
	}

	private ConfigProperty getConfigPropertyInternalNoCache(String propertyName) {
		// Call through the bean from the bean factory rather than directly on this instance
		ConfigManager cmProxy = (ConfigManager) _beanFactory.getBean("configManager");
		return cmProxy.getConfigPropertyNoCache(propertyName);
	}

	@Override
	public ConfigProperty getConfigPropertyNoCache(String propertyName) {
		return getConfigPropertyDAO().getProperty(propertyName);
	}

	private ConfigProperty getConfigPropertyCreateIfRequired(String propertyName) {
		String name = ConfigProperty.normalisePropertyName(propertyName);
		// Reads the DAO directly instead of the cache, so a write starts from the stored row and
		// an absent row yields a new property carrying the caller's name.
		ConfigProperty p = getConfigPropertyDAO().getProperty(name);
		if (p == null) {
			p = new ConfigProperty();
			p.setPropertyName(propertyName);
		}
		return p;
	}

	@Override
	public synchronized void initialiseDefaults() {

		//
		// See if we have saved our defaults already
		//

		if (_savedDefaultsToDB) {
			return;
		}

		//
		// Load config default properties
		//

		Properties defaults = loadDefaultValues();

		//
		// Create map of existing properties keyed by property name
		//

		Map<String, ConfigProperty> propMap = new HashMap<String, ConfigProperty>();
		// All existing rows are loaded once so that membership can be checked in memory for each
		// default.
		List<ConfigProperty> props = getConfigPropertyDAO().getProperties();
		for (ConfigProperty property : props) {
			propMap.put(property.getPropertyName(), property);
		}

		//
		// Check for each pair and create as required
		//

		for (Iterator<?> iter = defaults.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();

			// may not be normalised at this point, because it was loaded directly from the defaults file
			key = ConfigProperty.normalisePropertyName(key);

			// Only names with no existing row are written, so values already in the database are
			// never overwritten by defaults.
			if (!propMap.containsKey(key)) {
				ConfigProperty prop = new ConfigProperty(key, defaults.getProperty(key));
				getConfigPropertyDAO().saveProperty(prop);

				// Also add to the map in case duplicate key definition
				propMap.put(key, prop);
			}
		}

		//
		// Finished initialising defaults, avoid it in future 
		//

		_configCache.putAll(propMap);
		_savedDefaultsToDB = true;
	}

	@Override
	public List<ConfigEntryValue> findProperties(String namePropertyText, String orderOn, boolean orderDecending,
			int startIndex, int maxResults) {
		List<ConfigProperty> l = _configPropertyDAO.filteredFind(namePropertyText, orderOn, orderDecending, startIndex,
				maxResults);
		List<ConfigEntryValue> r = new ArrayList<ConfigEntryValue>();
		for (ConfigProperty element : l) {
			r.add(new ConfigEntryValue(element.getPropertyName(), element.getValue()));
		}
		return r;
	}

	@Override
	public int countProperties(String namePropertyText) {
		return _configPropertyDAO.filteredCount(namePropertyText);
	}

	@Override
	public long getFileModificationDate(String fileName) {
		File f = getCustomFile(fileName);
		// Returns -1 when the path does not exist or is not a regular file, such as a directory.
		if (f.exists() && f.isFile()) {
			return f.lastModified();
		}
		return -1;
	}

	@Override
	public String loadStringFromFile(String fileName) {

		File f = getCustomFile(fileName);

		// A missing file or a directory gives null rather than an exception; only read failures
		// become a ServiceException.
		if (f.exists() && f.isFile()) {

			FileInputStream fs = null;

			try {
				fs = new FileInputStream(f);
				String s = IOUtils.toString(fs, "UTF-8");
				return s;
			}
			catch (IOException e) {
				throw new ServiceException("Error occurred reading file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
			}
			finally {
				IOUtils.closeQuietly(fs);
			}
		}
		return null;

	}

	@Override
	public void saveStringToFile(String fileName, String data) {

		File f = getCustomFile(fileName);

		FileOutputStream fs = null;

		try {
			// Opened with append false, so an existing file is truncated and fully replaced by
			// data.
			fs = new FileOutputStream(f, false);
			Writer w = new OutputStreamWriter(fs, "UTF-8");
			IOUtils.copy(new StringReader(data), w);
			// The writer is flushed rather than closed so that buffered characters reach the
			// stream before closeQuietly closes the underlying file.
			w.flush();
		}
		catch (IOException e) {
			throw new ServiceException("Error occurred writing file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
		}
		finally {
			IOUtils.closeQuietly(fs);
		}
	}

	private File getCustomFile(String fileName) {
		String confDir = new File(ServerConfig.getInstance().getDataPath(), "conf").getAbsolutePath();
		File f = new File(confDir, fileName);
		try {
			// Canonical paths resolve ".." segments and links, so a name like "../x" resolves
			// outside conf and is rejected.
			String basePath = new File(confDir).getCanonicalPath();
			String filePath = f.getCanonicalPath();
			// Appending the separator rejects both sibling directories that share the prefix, e.g.
			// "conf2", and a name that resolves to conf itself.
			if (!filePath.startsWith(basePath + File.separator)) {
				throw new ServiceException("Invalid file name: " + fileName);
			}
		}
		catch (IOException e) {
			throw new ServiceException("Error occurred resolving file: " + fileName + ". " + e.getMessage(), e);
		}
		return f;
	}

	// --------------------------------------------------------------------------

	private Properties loadDefaultValues() {

		String file = "config-default.properties";

		Properties defaults = new Properties();
		InputStream in = null;

		try {
			in = getClass().getResourceAsStream(file);
			// A missing resource or a load failure is only logged, leaving defaults empty;
			// checkDefaults still runs against the empty set.
			if (in == null) {
				logger.error("Unable to find config property defaults: " + file);
			}
			else {
				defaults.load(in);
			}
		}
		catch (Exception e) {
			logger.error("Unable to load config defaults", e);
		}
		finally {
			IOUtils.closeQuietly(in);
		}

		checkDefaults(defaults);

		return defaults;
	}

	private void checkDefaults(Properties defaults) {

		//
		// Check defaults vs. ConfigManager fields
		//

		// Get all the config keys from ConfigManager defined as public String static final
		// Then compare against defaults specified in config-default

		Field[] fields = ConfigManager.class.getDeclaredFields();

		Map<String, Field> keyFields = new HashMap<String, Field>();

		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];

			int modifiers = field.getModifiers();
			// Only public static final String constants of ConfigManager are treated as
			// configuration keys; their values, not their names, become the map keys.
			if (field.getType() == String.class && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
					&& Modifier.isFinal(modifiers)) {

				// Constants whose names carry these prefixes or the _PREFIX suffix are excluded,
				// so they need no entry in the defaults file.
				if (!field.getName().startsWith("DEPRECATED_") &&
						!field.getName().startsWith("NODEFAULT_") &&
						!field.getName().endsWith("_PREFIX") &&
						!field.getName().startsWith("FILENAME_")) {
					try {
						// A null instance argument is valid here because the field is static.
						keyFields.put((String) field.get(null), field);
					}
					catch (Exception e) {
						logger.debug("Unable to access value of ConfigManager field: " + field.getName());
					}
				}
			}
		}

		// See if all defaults are defined in ConfigManager

		List<String> keys = sortKeys(defaults);

		for (String confKey : keys) {
			if (!keyFields.containsKey(confKey)) {
				String msg = "Config defaults contains a key not defined in ConfigManager: " + confKey;

				// In a development environment the first mismatch, in sorted key order, aborts
				// startup; elsewhere it is only logged at debug level.
				if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
					logger.error(msg);
					throw new ApplicationException(msg);
				}
				else {
					logger.debug(msg);
				}
			}
		}

		// See if we have defaults for all config keys defined in ConfigManager

		keys = sortKeys(keyFields);

		for (String confKey : keys) {
			if (!defaults.containsKey(confKey)) {
				String msg = "ConfigManager field does not have a default defined: " + confKey;
				if (ServerConfig.getInstance().isRunningInDevelopmentEnvironment()) {
					logger.error(msg);
					throw new ApplicationException(msg);
				}
				else {
					logger.debug(msg);
				}
			}
		}
	}

	/**
	 * Keys are cast to String, so a map with other key types fails with a ClassCastException;
	 * sorting makes the reporting order stable.
	 */
	private List<String> sortKeys(Map<?, ?> m) {
		List<String> keys = new ArrayList<String>(m.size());
		for (Iterator<?> iter = m.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			keys.add(key);
		}
		Collections.sort(keys);
		return keys;
	}

	public Date getInstallDate() {

		StringBuffer salt = new StringBuffer();
		salt.append('2').append('4').append("Size").append(1000);

		StringBuffer initialStamp = new StringBuffer();
		initialStamp.append('t').append("PaperArea").append("c").append('%').append(100);

		String dateStamp = getString("license.install-datestamp");
		Date installDate = null;

		if (StringUtils.isBlank(dateStamp)) {
			String errMsg = "Install datestamp does not exist.  The application must be reinstalled.  Contact support for assistance.";
			logger.error(errMsg);
			throw new ServiceException(errMsg);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("License date stamp: " + dateStamp);
		}

		// When the stored value equals the string built above, the install date is set to today
		// with the time removed and stored as a checksummed stamp, so later calls parse it
		// instead.
		if (dateStamp.equals(initialStamp.toString())) {
			logger.debug("Installing install datestamp");
			installDate = DateTimeUtils.truncateTime(new Date());
			setSecuredTimeStamp("license.install-datestamp", salt.toString(), installDate);
			return installDate;
		}

		// A stamp whose format or checksum does not match comes back as the epoch date rather than
		// an error.
		return parseSecuredTimeStamp("license.install-datestamp", salt.toString(), dateStamp);
	}

	/**
	 * Retrieves a checksummed timestamp, storing the current time if none is set.
	 */
	@Override
	public Date getSecuredTimeStamp(String configKey, String salt) {
		String s = getString(configKey);

		// A blank or missing value stores the current time, so the first call for a key fixes the
		// stamp that later calls return.
		if (StringUtils.isBlank(s)) {
			Date nowDate = new Date();
			setSecuredTimeStamp(configKey, salt, nowDate);
			return nowDate;
		}
		else {
			return parseSecuredTimeStamp(configKey, salt, s);
		}
	}

	public void flushAndClearSession() {
		getConfigPropertyDAO().flushAndClearSession();
	}

	private Date parseSecuredTimeStamp(String configKey, String salt, String securedTimeStamp) {
		Date epoch = new Date(0);
		// The expected format is millis:checksum; any value that splits into more or fewer than
		// two parts yields the epoch date.
		String[] arr = securedTimeStamp.split(":");

		if (arr.length != 2) {
			logger.debug("The timestamp '" + configKey + "' is in an invalid format");
			return epoch;
		}

		// The checksum is recomputed over the stored millis followed by the salt, so a value
		// stored with a different salt, or edited by hand, fails and yields the epoch date.
		if (!arr[1].equals(Checksum.getMD5Sum(arr[0] + salt))) {
			logger.error("The timestamp '" + configKey + "' checksum failed");
			return epoch;
		}

		return new Date(Long.parseLong(arr[0]));
	}

	private void setSecuredTimeStamp(String configKey, String salt, Date timeStamp) {
		String now = Long.toString(timeStamp.getTime());
		// E.g. a time of 1000 ms is stored as "1000:" followed by the MD5 sum of "1000" joined
		// with the salt, which parseSecuredTimeStamp verifies.
		setString(configKey, now + ":" + Checksum.getMD5Sum(now + salt));
		return;
	}

	public String getServerHome() {
		return _serverHome;
	}

	public void setServerHome(String paperCutHome) {
		_serverHome = paperCutHome;
	}

	@Override
	public LicenseManager.License.OrganizationType getOrgType() {
		String s = getString("system.org-type", StringUtils.EMPTY);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		try {
			// The stored text must match an enum constant name exactly, including case; a value
			// that matches none is logged and gives null.
			return Enum.valueOf(LicenseManager.License.OrganizationType.class, s);
		}
		catch (Exception e) {
			logger.error("Error parsing the system org type setting: " + s, e);
			return null;
		}
	}

	@Override
	public void setOrgType(LicenseManager.License.OrganizationType orgType) {
		// A null type is ignored, so the stored organisation type cannot be cleared through this
		// method.
		if (orgType == null) {
			return;
		}
		logger.debug("Setting system organization type: " + orgType.name());
		setString("system.org-type", orgType.name());
	}

	@Override
	public Date getServerStartTime() {
		return _serverStartTime;
	}

	@Override
	public void deleteProperty(String propertyName) {
		ConfigProperty p = getConfigProperty(propertyName);
		if (p != null) {
			// Removing the cache entry rather than storing NOT_IN_DATABASE means the next lookup
			// queries the database again and then caches the result.
			_configCache.remove(p.getPropertyName());
			_configPropertyDAO.deleteProperty(p);
		}
	}

	@Override
	public boolean propertyExists(String propertyName) {
		// Goes through the cache, so a name once found absent stays absent here until it is
		// written through this class.
		ConfigProperty p = getConfigProperty(propertyName);
		return p != null;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		_beanFactory = beanFactory;
	}

}
