/*
 * Lazily builds one shared holder of default LDAP connection settings, read from ldap-defaults.dat
 * in the data config directory. The constructor loads the file as Java properties and copies only
 * non-blank admindn, basedn and host values, a type that getEnum accepts, and a use-ssl flag.
 * Anything absent leaves its field null or false. The file is read once, on the first getInstance
 * call, so this instance does not see later edits.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.server.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default LDAP settings read from an optional defaults file in the server
 * config directory.
 */
public class LDAPDefaults {

	private static final Logger logger = LoggerFactory.getLogger(LDAPDefaults.class);

	private static final String DEFAULTS_FILE = "ldap-defaults.dat";

	private static LDAPDefaults _instance;

	private String _adminDN;

	private String _baseDN;

	private String _host;

	private LdapSchemaType _schemaType;

	private boolean _useSSL;

	/**
	 * synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized LDAPDefaults getInstance() {
		if (_instance == null) {
			_instance = new LDAPDefaults();
		}
		return _instance;
	}

	private LDAPDefaults() {
		String confDir = ServerConfig.getInstance().getDataConfigPath();
		File defaultsFile = new File(confDir, DEFAULTS_FILE);

		if (defaultsFile.exists() && defaultsFile.canRead()) {
			Properties prop = new Properties();
			FileInputStream fin = null;
			try {
				logger.debug("Reading default LDAP configuration from file: {}", defaultsFile);
				fin = new FileInputStream(defaultsFile);
				prop.load(fin);
			} catch (Exception e) {
				logger.error("Unable to read config file: {}", defaultsFile, e);
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception e) {
					}
				}
			}

			// A load that failed before reading anything also leaves prop empty, so it ends here
			// too, with every field still at its default.
			if (prop.isEmpty()) {
				logger.debug("Empty LDAP defaults file");
				return;
			}

			LdapSchemaType schemaType = null;

			try {
				schemaType = LdapSchemaType.getEnum(prop.getProperty("type"));
			} catch (Exception e) {
				// Invalid type recorded
			}

			// A missing or unrecognised type leaves _schemaType null.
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

			// Only "Y" or "y" turns SSL on; any other value or a missing key keeps it false.
			if (StringUtils.equalsIgnoreCase("Y", prop.getProperty("use-ssl"))) {
				_useSSL = true;
			}

		} else {
			logger.debug("No default LDAP defaults file");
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
	 * @return True if there is any default LDAP settings
	 */
	public boolean hasDefaults() {
		// Type and use-ssl alone do not count as defaults; at least one of admin DN, base DN or
		// host must be non-blank.
		return StringUtils.isNotBlank(getAdminDN()) || StringUtils.isNotBlank(getBaseDN())
				|| StringUtils.isNotBlank(getHost());
	}

}
