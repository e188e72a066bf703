/*
 * Reads and writes the desktop client's settings files and its saved authentication cookie.
 * loadConfig reads a base properties file from the home directory, or from src/conf under the
 * working directory, and then overlays a per-user file whose location depends on the OS:
 * Library/Preferences/PCClient under the user's home on macOS, the home directory itself
 * elsewhere. The same per-user directory holds the cookie file; on Unix, when that file does not
 * exist yet, it is created empty and made owner-only before the cookie is written. Config read and
 * write failures throw ApplicationException, while cookie errors are only logged.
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides methods for loading and saving the client user-level
 * config. The configuration directories differ for Mac and other systems.
 *
 */

public final class ClientConfigFile {

    /**
     * Base config file name; on macOS it is also the per-user file name, but in a different
     * directory.
     */
    private static final String DEFAULT_CONFIG_NAME = "config.properties";

    private static final String MAC_USER_LEVEL_CONFIG_DIR =
            "Library/Preferences/PCClient";
    private static final String MAC_USER_LEVEL_CONFIG =
            DEFAULT_CONFIG_NAME;
    private static final String GENERAL_USER_LEVEL_CONFIG =
            "pc-client.properties";
    private static final String AUTH_COOKIE_FILE_NAME =
            "pc-auth.cookie";

    private static final Log logger =
            LogFactory.getLog(ClientConfigFile.class);

    private ClientConfigFile() {
        // Intentionally empty
    }

    public static Properties loadConfig() {
        // Read the default config properties stored in Home directory
        //                          OR
        // If this isn't found then load the default config in
        // the current working directory under src/conf

        String configFileName =
                new File(UserClientUtils.getHomeDirectory(), DEFAULT_CONFIG_NAME).
                        getAbsolutePath();
        // The src/conf copy is used only when the home copy is missing and the working-directory
        // copy exists; otherwise the home path is tried, and a missing file throws.
        if (!new File(configFileName).exists()
                && new File("src/conf/" + DEFAULT_CONFIG_NAME).exists()) {
            configFileName = "src/conf/" + DEFAULT_CONFIG_NAME;
        }

        Properties prop = new Properties();
        FileInputStream fin = null;
        try {
            logger.debug("Reading configuration from file: "
                    + configFileName);
            // Any failure here, including a missing file, becomes an ApplicationException, so
            // callers never receive a partial base config.
            fin = new FileInputStream(configFileName);
            PropertiesUtils.loadProperties(fin, prop);
        } catch (Exception e) {
            logger.error("Unable to read config file: "
                    + configFileName, e);
            throw new ApplicationException(
                    "Unable to read default config file", e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                    // Ignored
                }
            }
        }

        // Determine if any user-level config has been saved
        File userLevelConfigFile =
                getUserLevelConfigFile();

        // If user-level config exists then load it
        Properties userProp = new Properties();
        // User-level values are applied with putAll after the base file, so a key present in both
        // takes the user-level value.
        if (userLevelConfigFile != null && userLevelConfigFile.exists()) {
            loadUserLevelConfigFile(userLevelConfigFile, userProp);
            prop.putAll(userProp);
        }

        return prop;
    }

    /**
     * Only the "user" key is set; other keys in an existing user file are kept.
     */
    public static void saveUsernameToUserLevelConfig(String newUserName) {
        File userLevelConfigFile =
                getUserLevelConfigFile();
        logger.debug("Saving username: " + newUserName + " to: "
                + userLevelConfigFile);
        Properties userProp = new Properties();

        // An unreadable existing file throws from loadUserLevelConfigFile before anything is
        // written.
        if (userLevelConfigFile.exists()) {
            // File exists so load and update the user property and resave
            logger.debug("Update existing properties file: " + userLevelConfigFile);
            loadUserLevelConfigFile(userLevelConfigFile, userProp);
            userProp.setProperty("user", newUserName);
            try {
                PropertiesUtils
                        .saveUpdatedProperties(userLevelConfigFile.getPath(),
                                userProp);
            } catch (IOException e) {
                throw new ApplicationException(
                        "Unable to save user level config file", e);
            }
        } else {
            // Doesn't exist so create and save
            try {
                // Creating the parent directory is best effort; if it fails, the writer below
                // fails and throws instead.
                File parentDir = userLevelConfigFile.getParentFile();
                parentDir.mkdirs();
            } catch (Exception e) {
                // Ignore
            }
            PrintWriter file = null;
            try {
                file = new PrintWriter(
                        PropertiesUtils.createFileWriter(userLevelConfigFile));
                file.println("#" + ApplicationInfo.getInstance()
                        .getApplicationName() + " User-level Client Config");
                // Backslashes are doubled because the properties format treats them as escapes;
                // for example, DOMAIN\bob is written as DOMAIN\\bob and reads back as DOMAIN\bob.
                file.println("user=" + StringUtils.replace(newUserName, "\\", "\\\\"));
            } catch (IOException e) {
                String errMsg = "Unable to write user level config file to: "
                        + userLevelConfigFile.getPath();
                logger.error(errMsg, e);
                throw new ApplicationException(errMsg, e);
            } finally {
                IOUtils.closeQuietly(file);
            }
        }
    }

    /**
     * macOS uses a subdirectory of the home directory and other systems use the home directory
     * itself; the cookie file lands in the same place.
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
     * macOS: ~/Library/Preferences/PCClient/config.properties
     * Other: ~/pc-client.properties
     *
     * @return the user-level config file for the current OS
     */
    private static File getUserLevelConfigFile() {
        File userLevelConfigFile;
        File userConfDir = getUserLevelConfigDirectory();

        if (SystemUtils.IS_OS_MAC_OSX) {
            userLevelConfigFile = new File(userConfDir,
                    MAC_USER_LEVEL_CONFIG);
        } else {
            userLevelConfigFile = new File(userConfDir,
                    GENERAL_USER_LEVEL_CONFIG);
        }
        return userLevelConfigFile;
    }

    /**
     * Loads into the caller's Properties, adding to any keys already there; failures are logged
     * and rethrown as ApplicationException.
     */
    private static void loadUserLevelConfigFile(File file,
            Properties prop) {
        FileInputStream fin = null;
        try {
            logger.debug(
                    "Reading user level configuration from file: " + file.getPath());
            fin = new FileInputStream(file);
            PropertiesUtils.loadProperties(fin, prop);
        } catch (Exception e) {
            String errMsg = "Unable to read user level config file: "
                    + file.getPath();
            logger.error(errMsg, e);
            throw new ApplicationException(
                    errMsg, e);
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Retrieve any user's auth cookie file, if it exists.
     *
     * @return User's auth cookie, or null if one is not found.
     */
    public static String loadUserAuthCookie() {

        File authFile = new File(getUserLevelConfigDirectory(),
                AUTH_COOKIE_FILE_NAME);
        // A directory with the cookie file's name counts as no cookie.
        if (authFile.exists() && authFile.isFile()) {

            String cookie = null;
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(authFile);
                Properties p = new Properties();
                p.load(fin);

                cookie = p.getProperty("cookie");
            } catch (IOException e) {
                logger.error("Failed to read auth cookie from file: " +
                        authFile + ". " + e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(fin);
            }
            // Read errors are logged and leave the cookie null, and a blank value is turned into
            // null too, so callers see either a non-empty cookie or null.
            return StringUtils.trimToNull(cookie);
        } else {
            return null;
        }
    }

    /**
     * Saves the user's auth cookie to the user's auth file. Creates required directories/file if necessary.
     * Attempts to set the cookie file to user-only access (Unix).
     *
     * @param authCookie authentication cookie string to save to the user's auth cookie file
     */
    public static void saveUserAuthCookie(String authCookie) {

        if (logger.isDebugEnabled()) {
            logger.debug("Saving auth cookie");
        }

        // A blank cookie returns early and leaves any existing file unchanged.
        authCookie = StringUtils.trimToEmpty(authCookie);
        if (authCookie.length() == 0) {
            return;
        }

        File userConfDir = getUserLevelConfigDirectory();
        // The result of mkdirs is not checked; if the directory is missing, the write below fails
        // and is logged.
        if (!userConfDir.exists()) {
            // Ignored
            userConfDir.mkdirs();
        }

        File authFile = new File(userConfDir, AUTH_COOKIE_FILE_NAME);

        // On Unix, a cookie file that does not exist yet is created empty, and a chmod 600 process
        // is started on it before the cookie is written; an existing file keeps its current
        // permissions.
        if (SystemUtils.IS_OS_UNIX && !authFile.exists()) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(authFile);
                // Closed before chmod is started; the second close in finally then has no further
                // effect.
                IOUtils.closeQuietly(fout);
                // Try to change permissions so only the user can access the auth-cookie
                new ProcessBuilder("chmod", "600", authFile.getAbsolutePath())
                        .start();
            } catch (Exception e) {
                logger.error("Problem setting up auth cookie file permissions. " + e.getMessage(), e);

            } finally {
                IOUtils.closeQuietly(fout);
            }
        }

        // Overwrites the whole file with a single "cookie" entry; write failures are logged, not
        // thrown.
        FileOutputStream fout = null;
        try {
            Properties p = new Properties();
            p.setProperty("cookie", authCookie);
            fout = new FileOutputStream(authFile);
            p.store(fout, "");
            fout.flush();

        } catch (IOException ioe) {
            logger.error(
                    "Unable to save auth cookie file: " + authFile.getPath() +
                            ". " + ioe.getMessage(), ioe);
        } finally {
            IOUtils.closeQuietly(fout);
        }
    }

    /**
     * Delete the User's cached Authentication Cookie.
     */
    public static void deleteUserAuthCookie() {
        File authFile = new File(getUserLevelConfigDirectory(),
                AUTH_COOKIE_FILE_NAME);
        // Does nothing when no cookie file exists.
        if (authFile.exists()) {
            authFile.delete();
        }
    }
}
