/*
 * Singleton holding LDAP connection defaults, read once from ldap-defaults.dat in the server's
 * configuration directory. The constructor loads the file as Java properties and copies only
 * non-blank values into its fields. When the file is missing, unreadable or empty, the string and
 * schema getters return null and isUseSSL returns false; a key that is absent leaves only its own
 * field at that default. hasDefaults tells callers whether a host, base DN or admin DN was
 * supplied.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.server.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPDefaults {

	private static final Log logger = LogFactory.getLog(LDAPDefaults.class);

	private static final String DEFAULTS_FILE = "ldap-defaults.dat";

	/**
	 * Created on the first getInstance call; the file is not read again afterwards, so later edits
	 * to it are not seen by this instance.
	 */
	private static LDAPDefaults _instance = null;

	private String _adminDN;

	private String _baseDN;

	private String _host;

	private LdapSchemaType _schemaType;

	private boolean _useSSL = false;

	/**
	 * Synchronized so that concurrent first callers build only one instance.
	 */
	public static synchronized LDAPDefaults getInstance() {
		if (_instance == null) {
			_instance = new LDAPDefaults();
		}

		return _instance;
	}

	/*----------------------------- Methods ----------------------------*/

	private LDAPDefaults() {
		String confDir = ServerConfig.getInstance().getConfPath();
		File defaultsFile = new File(confDir, DEFAULTS_FILE);

		// A missing file is a normal case and is only logged at debug level; all fields keep their
		// defaults.
		if (!defaultsFile.exists() || !defaultsFile.canRead()) {
			logger.debug("No default LDAP defaults file");
			return;
		}

		Properties prop = new Properties();

		FileInputStream fin = null;
		try {
			logger.debug("Reading default LDAP configuration from file: "
					+ defaultsFile);
			fin = new FileInputStream(defaultsFile);
			prop.load(fin);
		} catch (Exception e) {
			logger.error("Unable to read config file: " + defaultsFile, e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}

		if (prop.keySet().size() < 1) {
			logger.debug("Empty LDAP defaults file");
			return;
		}

		// If getEnum throws or returns null, _schemaType stays null.
		LdapSchemaType schemaType = null;
		try {
			schemaType = LdapSchemaType.getEnum(prop.getProperty("type"));
		} catch (Exception e) {
			// Ignore
		}

		if (schemaType != null) {
			_schemaType = schemaType;
		}

		if (StringUtils.isNotBlank(prop.getProperty("admindn"))) {
			_adminDN = prop.getProperty("admindn");
		}

		if (StringUtils.isNotBlank(prop.getProperty("basedn"))) {
			_baseDN = prop.getProperty("basedn");
		}

		if (StringUtils.isNotBlank(prop.getProperty("host"))) {
			_host = prop.getProperty("host");
		}

		// Only Y or y enables SSL; "yes" or "true" leaves it false.
		if (StringUtils.equalsIgnoreCase("Y", prop.getProperty("use-ssl"))) {
			_useSSL = true;
		}

	}

	public String getAdminDN() {
		return _adminDN;
	}

	public String getBaseDN() {
		return _baseDN;
	}

	public String getHost() {
		return _host;
	}

	public LdapSchemaType getSchemaType() {
		return _schemaType;
	}

	public boolean isUseSSL() {
		return _useSSL;
	}

	/**
	 * _schemaType and _useSSL are not checked, so a file that sets only type or use-ssl reports no
	 * defaults.
	 */
	public boolean hasDefaults() {
		if (StringUtils.isNotBlank(getAdminDN()) //
				|| StringUtils.isNotBlank(getBaseDN()) //
				|| StringUtils.isNotBlank(getHost())) {
			return true;
		}

		return false;
	}
}
