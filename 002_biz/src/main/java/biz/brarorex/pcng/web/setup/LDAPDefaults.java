/*
 * Loads optional LDAP setup defaults from the ldap-defaults.dat properties file in the server's
 * data config directory and exposes them through read-only getters. getInstance builds the single
 * instance lazily, and its constructor does all the reading, so the file is read once per class
 * load and later edits to it are not seen. Any setting that is absent, blank or unparseable leaves
 * its field null or false, and hasDefaults reports whether any of the three string settings were
 * supplied.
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

public class LDAPDefaults {
	
	private static final Logger logger = LoggerFactory.getLogger(LDAPDefaults.class);
      
    private static final String DEFAULTS_FILE = "ldap-defaults.dat";
    
    private static LDAPDefaults _instance = null;
    /**
     * Synchronized so that concurrent first callers cannot each run the constructor and read the
     * file twice.
     */
    public synchronized static LDAPDefaults getInstance() {
    	if (_instance == null) {
    		_instance = new LDAPDefaults();
    	}
    	return _instance;
    }
    
    private String _adminDN;
    private String _baseDN;
    private String _host;
    private LdapSchemaType _schemaType;
    private boolean _useSSL;
    
    private LDAPDefaults() {
    	String confDir = ServerConfig.getInstance().getDataConfigPath();
    	File defaultsFile = new File(confDir, DEFAULTS_FILE);

    	// The file is read only when it exists and is readable; otherwise every field keeps its
    	// Java default of null or false.
    	if (defaultsFile.exists() && defaultsFile.canRead()) {
            Properties prop = new Properties();
            FileInputStream fin = null;
            try {
            	logger.debug("Reading default LDAP configuration from file: " + defaultsFile);
                fin = new FileInputStream(defaultsFile);
                prop.load(fin);
            } catch (Exception e) {
               // A failed read is logged and not rethrown, so construction carries on with
               // whatever prop holds.
               logger.error("Unable to read config file: " + defaultsFile, e);
            }
            finally {
                if (fin != null) {
                    try {
                        fin.close();
                    }
                    catch (Exception e) {
                    	// ignore
                    }
                }
            }

            // An empty file, or a load that produced no keys, returns early with all fields unset.
            if (prop.keySet().size() < 1) {
                logger.debug("Empty LDAP defaults file");
            	return;
            }
            // type
            LdapSchemaType schemaType = null;
            // A missing or unrecognised type value is swallowed, so the schema type stays null
            // rather than failing construction.
            try {
            	schemaType = LdapSchemaType.getEnum(prop.getProperty("type"));
            } catch(Exception e) {
            	// ignore
            }
            if(schemaType != null) {
            	_schemaType = schemaType;
            }
            // admindn
            if (StringUtils.isNotBlank(prop.getProperty("admindn"))) {
            	_adminDN = prop.getProperty("admindn");
            }            
            // basedn
            if (StringUtils.isNotBlank(prop.getProperty("basedn"))) {
            	_baseDN = prop.getProperty("basedn");
            }            
            // host
            if (StringUtils.isNotBlank(prop.getProperty("host"))) {
            	_host = prop.getProperty("host");
            }            
            // use-ssl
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
     * Schema type and SSL are not consulted, so a file that sets only type and use-ssl yields
     * false here.
     */
    public boolean hasDefaults() {
    	if (StringUtils.isNotBlank(getAdminDN()) 
    		|| StringUtils.isNotBlank(getBaseDN())
    		|| StringUtils.isNotBlank(getHost())
    		) {
    		return true;
    	}
    	return false;
    }	    
}
