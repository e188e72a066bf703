/*
 * Static helpers for the client's property files. loadConfig reads the base config.properties from
 * the application home directory, falling back to src/conf, then overlays a per-user file so
 * user-level keys win. The per-user file and the auth cookie file live in the user's home
 * directory, or under Library/Preferences/PCClient on macOS. The save helpers update that file one
 * property at a time, and the cookie helpers read, write and delete a one-key properties file
 * beside it.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PropertiesUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClientConfigFile {
    private static final Logger logger = LoggerFactory.getLogger(ClientConfigFile.class);
    
    private static final String DEFAULT_CONFIG_NAME = "config.properties";
    private static final String MAC_USER_LEVEL_CONFIG_DIR = "Library/Preferences/PCClient";
    private static final String MAC_USER_LEVEL_CONFIG = "config.properties";
    private static final String GENERAL_USER_LEVEL_CONFIG = "pc-client.properties";
    private static final String AUTH_COOKIE_FILE_NAME = "pc-auth.cookie";
    
    private ClientConfigFile() {
    }

    static Properties loadConfig() {
        String configFileName = new File(UserClientUtils.getHomeDirectory(), DEFAULT_CONFIG_NAME).getAbsolutePath();
        // In the case of a developer running directly from source - config file may not be where we expect it to be
        if (!new File(configFileName).exists()) {            
            // If we are running from java source, we are in the project root
            if (new File("src/conf/" + DEFAULT_CONFIG_NAME).exists()) {
                configFileName = "src/conf/" + DEFAULT_CONFIG_NAME;
            } 
        }
        
        Properties prop = new Properties();
        try (FileInputStream fin = new FileInputStream(configFileName)) {
            logger.debug("Reading configuration from file: {}", configFileName);
            PropertiesUtils.loadProperties(fin, prop);
        } catch (Exception e) {
            logger.error("Unable to read config file: {}", configFileName, e);
            // A missing or unreadable base file is fatal and is rethrown as an
            // ApplicationException, while an absent user file is simply skipped.
            throw new ApplicationException("Unable to read default config file", e);
        }
        
        File userLevelConfigFile = getUserLevelConfigFile();
        Properties userProp = new Properties();
        if (userLevelConfigFile != null && userLevelConfigFile.exists()) {
            loadUserLevelConfigFile(userLevelConfigFile, userProp);
            // putAll lets each user-level key replace the base value of the same name.
            prop.putAll(userProp);
        }
        
        return prop;
    }
    
    /**
     * An existing file is loaded, updated with the one property and written back through
     * PropertiesUtils; otherwise a new file is created holding a header comment and only this
     * property.
     */
    private static void savePropToUserLevelConfig(String propName, String propValue) {
        File userLevelConfigFile = getUserLevelConfigFile();
    	logger.debug("Saving \"{}\"=\"{}\" to: {}", new Object[]{ propName, propValue, userLevelConfigFile });
        Properties userProp = new Properties();
        if (userLevelConfigFile.exists()) {
            logger.debug("Update existing properties file: {}", userLevelConfigFile);
            loadUserLevelConfigFile(userLevelConfigFile, userProp);
            userProp.setProperty(propName, propValue);
            try {
                PropertiesUtils.saveUpdatedProperties(userLevelConfigFile.getPath(), userProp);
            } catch (IOException e) {
                throw new ApplicationException("Unable to save user level config file", e);
            }
        } else {
            try {
                File parentDir = userLevelConfigFile.getParentFile();
                // Any exception from creating the parent directories is ignored.
                parentDir.mkdirs();
            } catch (Exception e) {
                // ignore
            }
            PrintWriter file = null;
            try {
                file = new PrintWriter(PropertiesUtils.createFileWriter(userLevelConfigFile));
                file.println("#" + ApplicationInfo.getInstance().getApplicationName() + " User-level Client Config");
                // Backslashes are doubled because the properties format reads a backslash as an
                // escape, so a value of C:\Users is written as C:\\Users and loads back unchanged.
                file.println(propName + "=" + StringUtils.replace(propValue, "\\", "\\\\"));
            } catch (IOException e) {
                String errMsg = "Unable to write user level config file to: " + userLevelConfigFile.getPath();
                logger.error(errMsg, e);
                throw new ApplicationException(errMsg, e);
            } finally {
                IOUtils.closeQuietly(file);
            }
        }
    }
    
    static void saveUsernameToUserLevelConfig(String newUserName) {
        savePropToUserLevelConfig("user", newUserName);
    }

    static void saveServerPortToUserLevelConfig(String newPort) {
        savePropToUserLevelConfig("server-port", newPort);
    }
        
    /**
     * Both the user config file and the cookie file are resolved against this directory.
     */
    private static File getUserLevelConfigDirectory() {
        String homeDir = NetworkUtils.getUserHomeDirectory();
        if (SystemUtils.IS_OS_MAC_OSX) {
            return new File(homeDir, MAC_USER_LEVEL_CONFIG_DIR);
        } else {
            return new File(homeDir);
        }
    }
    
    /**
     * Never returns null; the file name is config.properties on macOS and pc-client.properties
     * elsewhere.
     */
    private static File getUserLevelConfigFile() {
        File userConfDir = getUserLevelConfigDirectory();
        File userLevelConfigFile;
        if (SystemUtils.IS_OS_MAC_OSX) {
            userLevelConfigFile = new File(userConfDir, MAC_USER_LEVEL_CONFIG);
        } else {
            userLevelConfigFile = new File(userConfDir, GENERAL_USER_LEVEL_CONFIG);
        }
        return userLevelConfigFile;
    }

    /**
     * Read errors are rethrown as ApplicationException, so a corrupt user file makes loadConfig
     * and the save helpers fail.
     */
    private static void loadUserLevelConfigFile(File file, Properties prop) {
        FileInputStream fin = null;
        try {
            logger.debug("Reading user level configuration from file: {}", file.getPath());
            fin = new FileInputStream(file);
            PropertiesUtils.loadProperties(fin, prop);
        } catch (Exception e) {
            String errMsg = "Unable to read user level config file: " + file.getPath();
            logger.error(errMsg, e);
            throw new ApplicationException(errMsg, e);
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Returns null when the file is missing, isn't a regular file, can't be read, or has a blank
     * or absent cookie key; otherwise returns the trimmed value.
     */
    static String loadUserAuthCookie() {
        File authFile = new File(getUserLevelConfigDirectory(), AUTH_COOKIE_FILE_NAME);
        if (!authFile.exists() || !authFile.isFile()) {
            return null;
        }

        String cookie = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(authFile);
            Properties p = new Properties();
            p.load(fin);
            cookie = p.getProperty("cookie");
        } catch (IOException e) {
            logger.error("Failed to read auth cookie from file: {}. {}", authFile, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fin);
        }

        return StringUtils.trimToNull(cookie);
    }

    static void saveUserAuthCookie(String authCookie) {
        if (logger.isDebugEnabled()) {
            logger.debug("Saving auth cookie");
        }
        // A blank cookie is not saved and leaves any existing file as it is.
        authCookie = StringUtils.trimToEmpty(authCookie);
        if (authCookie.isEmpty()) {
            return;
        }

        File userConfDir = getUserLevelConfigDirectory();
        if (!userConfDir.exists()) {
            userConfDir.mkdirs();
        }

        File authFile = new File(userConfDir, AUTH_COOKIE_FILE_NAME);

        // Create file if it doesn't exist and give it restrictive permissions
        if (SystemUtils.IS_OS_UNIX && !authFile.exists()) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(authFile);
                IOUtils.closeQuietly(fout);

                new ProcessBuilder("chmod", "600", authFile.getAbsolutePath()).start();
            } catch (Exception e) {
                logger.error("Problem setting up auth cookie file permissions. {}", e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(fout);
            }
        }

        // Write errors are only logged, so a caller can't tell whether the cookie was persisted.
        FileOutputStream fout = null;
        try {
            Properties p = new Properties();
            p.setProperty("cookie", authCookie);
            fout = new FileOutputStream(authFile);
            p.store(fout, "");
            fout.flush();
        } catch (IOException ioe) {
            logger.error("Unable to save auth cookie file: {}. {}", authFile.getPath(), ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(fout);
        }
    }

    /**
     * The result of delete isn't checked; a missing file is a no-op.
     */
    static void deleteUserAuthCookie() {
        File authFile = new File(getUserLevelConfigDirectory(), AUTH_COOKIE_FILE_NAME);
        if (authFile.exists()) {
            authFile.delete();
        }
    }

}
