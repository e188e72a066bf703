/*
 * Static helpers for a release-station client: connecting and authenticating to a server, finding
 * and loading properties files, exiting with an error message, and small process, font and number
 * helpers. setupServerConnection clears the JVM proxy settings unless useProxy is true and sets
 * JVM-wide timeouts. It then tries the server name and then the IP for up to two rounds, reads the
 * server config for an SSL port, reconnects over SSL and authenticates. Each failure on that path
 * ends in exitWithError, which terminates the JVM. loadPropertiesFile wraps loadConfigFile, which
 * searches the given path, the directory from getHomeDirectory, then src/conf, and message text
 * comes from format.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.swing.SwingUtils;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ReleaseStationUtils {
    private static final Log logger = LogFactory.getLog(ReleaseStationUtils.class);

    /**
     * Prefix for the system properties read here; SYSPROP_RELEASE_HOME is built from it, and the
     * useProxy lookup spells out the same prefix literally.
     */
    public static final String SYSPROP_PREFIX = "release-station.";

    private static final String SYSPROP_RELEASE_HOME = SYSPROP_PREFIX + "home";

    /**
     * Used for both the default read and default connect timeouts: 20000 ms, or 20 seconds.
     */
    private static final long RPC_TIMEOUT_MILLIS = 20000;

    /**
     * Callers get either a connection on the SSL port that passed authentication, or the process
     * exits. isCommandLineClient is passed to authenticate and also turns off the error popup.
     */
    public static ServerConnection setupServerConnection(ReleaseStationConfig conf, boolean isCommandLineClient) {
        String s = System.getProperties().getProperty("release-station.useProxy");
        // Unless useProxy equals "true" in any case, the http and https proxy properties are
        // blanked for the whole JVM, not just this connection.
        if (!StringUtils.equalsIgnoreCase("true", s)) {
            System.getProperties().put("http.proxySet", "false");
            System.getProperties().put("http.proxyHost", "");
            System.getProperties().put("http.proxyPort", "");
            System.getProperties().put("https.proxySet", "false");
            System.getProperties().put("https.proxyHost", "");
            System.getProperties().put("https.proxyPort", "");
        }

        // Set the global defaults for connection timeouts
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(RPC_TIMEOUT_MILLIS));
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(RPC_TIMEOUT_MILLIS));

        // now connect to server
        ServerConnection connection = null;
        Hashtable<String, Object> config = null;
        String errorMsg = null;
        int retryCount = 0;
        // With maxRetries of 2, each round tries the name and then the IP, giving at most four
        // attempts and one 5 second pause between rounds.
        int maxRetries = 2;
        String hostName = null;
        while (connection == null && retryCount < maxRetries) {
            // don't know if we are using server name or IP at this point
            try {
                // If the constructor or getConfig throws, the catch falls back to the IP; hostName
                // records the address that worked so the SSL reconnect uses the same one.
                hostName = conf.getServerName();
                connection = new ServerConnection(hostName, conf.getServerPort(), false);
                config = connection.getConfig();
            } catch (Exception e) {
                errorMsg = e.getMessage();
                logger.debug("Error connecting using server name. " + e.getMessage(), e);
                try {
                    hostName = conf.getServerIP();
                    connection = new ServerConnection(hostName, conf.getServerPort(), false);
                    config = connection.getConfig();
                } catch (Exception e2) {
                    logger.debug("Error connecting using IP. " + e2.getMessage(), e2);
                    errorMsg = e2.getMessage();
                    // Both are reset so the loop condition sees a failure and retries.
                    connection = null;
                    hostName = null;
                }
            }
            retryCount++;
            // The pause only happens between rounds, never after the last attempt.
            if (connection == null && retryCount < maxRetries) {
                // give it a little time before we retry
                try {
                    Thread.sleep(5000);
                } catch (Exception e2) {
                    // don't care
                }
            }
        }

        boolean displayPopupOnError = !isCommandLineClient; //means if user knows about commandline then they dont need a gui pop-up. They can read the cmdline.

        // errorMsg holds the message from the most recent failed attempt.
        if (connection == null) {
            // if there was a problem connecting then send an error.
            exitWithError(format("unable-to-connect", errorMsg), false, displayPopupOnError);
        } else if (config == null) {
            // Reached when getConfig returned null without throwing, which also stops the retry
            // loop because connection is set.
            exitWithError("Unable to retrieve release station config", false, displayPopupOnError);
        } else {
            // ok - we connected
            // now make sure the SSL port is configured and enabled
            Integer sslPort = (Integer) config.get("sslPort");
            if (sslPort != null) {
                conf.setServerSSLPort(sslPort);
            }
            // do we have a valid SSL port?
            if (conf.getServerSSLPort() <= 0) {
                // A port of zero or less means no usable SSL port was configured.
                exitWithError(format("ssl-not-enabled", errorMsg), false, displayPopupOnError);
            }

            // we have a valid SSL port, now re-connect using it.
            try {
                // This replaces the plain connection with an SSL one to the same host, and
                // authentication happens only on this one.
                connection = new ServerConnection(hostName, conf.getServerSSLPort(), true);
                ReleaseStationAuthResponse resp = connection.authenticate(isCommandLineClient);
                if (!resp.isAuthenticated()) {
                    String msg = resp.getErrorMessage(); // allow null for default.
                    if (StringUtils.isBlank(msg)) {
                        // Fallback text used when the server gives no message or only whitespace.
                        msg = "Unable to authenticate with the server. Please contact support.";
                    }
                    exitWithError(msg, false, displayPopupOnError);
                }
            } catch (Exception e) {
                // Any exception here, including one from authenticate, is logged with the port and
                // then ends the process.
                logger.error("Error occurred authenticating on SSL port: " + conf.getServerSSLPort(), e);
                connection = null; // kill the connection
                exitWithError(format("unable-to-connect", e.getMessage()), false, displayPopupOnError);
            }
        }
        return connection;
    }

    /**
     * When loading fails and exitOnError is false, null is returned; silent and
     * displayPopupOnError only matter when it exits.
     */
    public static Properties loadPropertiesFile(String fileName, //
            boolean exitOnError, boolean silent, boolean displayPopupOnError) {
        // load up the properties file
        try {
            return loadConfigFile(fileName);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            if (exitOnError) {
                exitWithError(e.getMessage(), silent, displayPopupOnError);
            }
            return null;
        }
    }

    /**
     * The first readable match wins. For "client.properties" it checks that path as given, then
     * home/client.properties, then src/conf/client.properties. It throws ApplicationException if
     * none is found or loading fails.
     */
    public static Properties loadConfigFile(String fileName) {
        String fullFilePath = null;
        // first try the supplied location (assuming an absolute path)
        File f = new File(fileName);
        // A relative name is resolved against the working directory first, so the home directory
        // is only consulted when that lookup fails.
        if (f.exists() && f.canRead()) {
            fullFilePath = f.getAbsolutePath();
        } else {
            // then try the home dir
            f = new File(getHomeDirectory(), fileName);
            if (f.exists() && f.canRead()) {
                fullFilePath = f.getAbsolutePath();
            } else {
                // now look for the dir in src/conf (used for running from IDE)
                f = new File("src/conf/" + fileName);
                if (f.exists() && f.canRead()) {
                    fullFilePath = f.getAbsolutePath();
                }
            }
        }

        if (fullFilePath == null) {
            throw new ApplicationException(format("cannot-find-config-file", fileName));
        }

        Properties prop = new Properties();

        FileInputStream fin = null;
        try {
            logger.debug("Reading configuration from file: " + fullFilePath);
            // load a properties file
            fin = new FileInputStream(fullFilePath);
            // Properties.load on a stream decodes the file as ISO 8859-1.
            prop.load(fin);
        } catch (Exception e) {
            logger.error("Unable to read config file: " + fullFilePath, e);
            throw new ApplicationException(format("cant-load-config", fullFilePath), e);
        } finally {
            // The stream is closed whether or not loading succeeded; close failures are ignored.
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e2) {
                    // don't care
                }
            }
        }

        // The guard avoids building a string of every property when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Loaded properties from file: " + fullFilePath + ", properties: " + prop);
        }

        return prop;
    }

    /**
     * Returns the absolute path of release-station.home if it names an existing directory;
     * otherwise it returns the current working directory.
     */
    public static String getHomeDirectory() {

        String home = System.getProperty(SYSPROP_RELEASE_HOME);
        if (home != null) {
            // make sure this is a valid directory.
            File homeDir = new File(home);
            if (homeDir.exists() && homeDir.isDirectory()) {
                home = homeDir.getAbsolutePath();
            } else {
                logger.warn("Specified " + SYSPROP_RELEASE_HOME + " does not exist, using current dir.");
                home = null;
            }
        }

        if (home == null) {
            // The absolute path of an empty File is the working directory.
            home = new File("").getAbsolutePath();
        }

        logger.debug("Using home directory: " + home);
        return home;
    }

    /**
     * For example, "unable-to-connect" is looked up as "ReleaseStation.unable-to-connect" in the
     * ReleaseStation bundle, with args filled in.
     */
    private static String format(String key, String... args) {
        // our message keys have the prefix: "ReleaseStation."
        String fullKey = "ReleaseStation." + key;
        return Messages.getString(ReleaseStation.class, fullKey, args);
    }

    /**
     * This method always ends in System.exit(1). When silent is set, only the log entry is
     * written; otherwise the message goes to a popup or to stderr.
     */
    public static void exitWithError(final String msg, boolean silent, final boolean displayPopup) {
        // log the error
        logger.error("Exiting with error: " + msg);
        if (!silent) {
            try {
                if (displayPopup) {
                    // invokeAndWait runs the dialog on the event thread and blocks this thread
                    // until run returns, so the exit comes after setVisible.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override public void run() {
                            String title = Messages.getString(ReleaseStationFrame.class, "ReleaseStationFrame.popup-title");
                            SwingUtils.createAlwaysOnTopOkDialog(title, msg, JOptionPane.ERROR_MESSAGE).setVisible(true);
                        }
                    });
                } else {
                    System.err.println(msg);
                }
            } catch (Exception e) {
                // don't care
            }
        }
        // Exceptions from showing the message are swallowed above so this exit is still reached.
        System.exit(1);
    }

    /**
     * Values within 0.00001 count as equal. For credit 1.000005 and otherCredit 1.0, bHigh is
     * 1.00001 and bLow is 0.99999, so the result is 0; for credit 1.00002 the result is 1.
     */
    public static int compareCredit(double credit, double otherCredit) {
        // An exact match returns early without the tolerance arithmetic.
        if (credit == otherCredit) {
            return 0;
        }

        // Because of arithmetic round off error, we cannot just use Double.compare
        // to compare two float values.
        // So we decided that we are ok up to 5 dp.
        final double TOLERANCE = 0.00001;
        // Is credit greater than otherCredit by TOLERANCE
        double bHigh = otherCredit + TOLERANCE;
        if (credit >= bHigh) {
            return 1;
        } else {
            // Is credit less than otherCredit by TOLERANCE
            double bLow = otherCredit - TOLERANCE;
            if (credit <= bLow) {
                return -1;
            } else {
                // They are the same then!
                return 0;
            }
        }
    }

    public static Font resizeFont(Font baseFont, double sizeMultiplier) {
        // The cast truncates the scaled size: 12 times 1.5 gives 18, but 11 times 1.5 gives 16.5
        // and becomes 16.
        return new Font(baseFont.getName(), //
                baseFont.getStyle(),
                (int) (baseFont.getSize() * sizeMultiplier));
    }

    //It is caller's job to set appropriate font before calling this method.
    //otherwise font of default size will be used.
    public static int getLabelTextWidth(JLabel label) {
        FontMetrics fm = label.getFontMetrics(label.getFont());
        // The result is the pixel width of the text alone, without insets or icon.
        return fm.stringWidth(label.getText());
    }

    private ReleaseStationUtils() {
        // never instantiated
    }
    
    public static boolean isWindows() {
    	
    	// A missing os.name defaults to an empty string, which counts as not Windows.
    	return System.getProperty("os.name", "").startsWith("Windows");
    }

	/**
	 * A null process counts as not running. exitValue throws IllegalThreadStateException while the
	 * process has not yet terminated.
	 */
	public static boolean isProcessRunning(@Nullable Process process) {

		try {
			if (process != null) {
				process.exitValue(); // If Throwable was thrown on this line,
										// that means process is still running
			}
			return false;
		} catch (java.lang.IllegalThreadStateException e) {

			return true;
		}
	}

	/**
	 * Runs tasklist on Windows or ps elsewhere and reports true if any output line contains
	 * procName as a substring, header lines included.
	 */
	public static boolean isProcessRunning(@Nonnull String procName) {

		Process procList = null;
		BufferedReader reader = null;
		try {
			procList = Runtime.getRuntime().exec(isWindows() ? "tasklist" : "ps");
			reader = new BufferedReader(new InputStreamReader(procList.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(procName)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			// propagateIfPossible rethrows unchecked exceptions and errors unchanged; checked ones
			// fall through to the false return.
			logger.error("Failed due to: " + Throwables.getRootCause(e));
			Throwables.propagateIfPossible(e);
			return false;
		} finally {
			// The reader is closed and the listing process destroyed even after an early true
			// return.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
			if (procList != null)
				procList.destroy();
		}
	}
	
	public static void killProcess(@Nonnull String procName) {
		
		Process proc = null;
		try {
			// procName is appended to the command string, and Runtime.exec splits that string on
			// whitespace into arguments.
			proc = Runtime.getRuntime().exec((isWindows() ?  "taskkill /F /IM " : "kill ") + procName);
			// The "\\A" delimiter makes next() return the whole error stream at once, so this
			// reads until the command closes stderr.
			Scanner scanner = new Scanner(proc.getErrorStream(), "UTF-8").useDelimiter("\\A");
			// Carriage returns and newlines are removed so the error logs as one line; an empty
			// stream yields null and nothing is logged.
			String error = scanner.hasNext() ? scanner.next().replaceAll("\\r|\\n", "") : null;
			scanner.close();
			if(!Strings.isNullOrEmpty(error)) {
				logger.error("Killing process '" + procName + "' resulted in: " + error);
			}
		} catch (IOException e) {
			// A failure to start the command is logged rather than thrown, so callers see no
			// error.
			logger.error("Killing process '" + procName + "' failed due to: " + Throwables.getRootCause(e));
		} finally {
			if (proc != null) {
				// The kill command's process is destroyed whether it succeeded or not.
				proc.destroy();
			}
		}
	}
}
