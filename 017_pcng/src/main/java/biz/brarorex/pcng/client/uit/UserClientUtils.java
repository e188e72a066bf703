package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.util.BrowserLinkUtils;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;

import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.ptr.IntByReference;

import java.awt.Desktop;
import java.awt.Image;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides miscellaneous utilities for the user client.
 */
public final class UserClientUtils {

    private static final Log logger = LogFactory.getLog(UserClientUtils.class);

    /** System property naming the client home directory. */
    private static final String PROP_CLIENT_HOME = "client.home";

    private static final String CUSTOM_IMAGE_NAME = "client-logo.png";

    private static boolean _hasCheckedForCustomImage = false;

    private static File _customImageFile = null;

    /**
     * Prevent instantiation.
     */
    private UserClientUtils() {
	super();
    }

    /**
     * Locate the client home directory. This will first check for the
     * "client.home" system property and use that location if present and valid.
     * Otherwise, it will use the current directory.
     * 
     * @return the home directory as a string.
     */
    public static String getHomeDirectory() {

	// The property is read on every call, so a value set after startup is honoured by later calls.
	String home = System.getProperty(PROP_CLIENT_HOME);

	if (home != null) {

	    File homeDir = new File(home);

	    logger.debug("Testing home directory: " + home);

	    // A path that exists but is a file is treated like a missing path, and the current
	    // directory is used instead.
	    if (homeDir.exists() && homeDir.isDirectory()) {
		// Home exists and it is a directory
		home = homeDir.getAbsolutePath();
	    } else {
		logger.warn("Specified client.home does not exist, using current dir.");
		// new File("").getAbsolutePath() resolves to the process working directory.
		home = new File("").getAbsolutePath();
	    }
	}

	// This is reached only when the property was never set. An invalid value was already replaced
	// above, so this branch logs nothing about invalid paths.
	if (home == null) {
	    logger.debug("client.home null, using current directory as home directory");
	    home = new File("").getAbsolutePath();
	}

	logger.debug("Using home directory: " + home);

	return home;
    }

    /**
     * Get the custom image displayed for client, checking and caching if it
     * exists, or returning null otherwise.
     * 
     * @return the File, or null
     */
    public static File getCustomIconImage() {

	// Only do this test once, and assume that if it is to be
	// loaded between now and before it is required, that is sufficient
	if (!_hasCheckedForCustomImage) {
	    logger.debug("Checking for custom icon image");

	    // Check if there is a custom icon used in header/banners for
	    // client
	    try {
		// The lookup uses the resolved home directory, which falls back to the working directory,
		// so the file is expected directly inside it.
		File f = new File(getHomeDirectory(), CUSTOM_IMAGE_NAME);
		if (f.exists()) {
		    _customImageFile = f;
		}
	    } catch (Exception e) {
		logger.debug("Unable to locate custom icon", e);
	    }

	    // Set even when the file is missing or the lookup threw. A missing image is therefore
	    // remembered as null for the life of the JVM, and a file added later is not seen.
	    _hasCheckedForCustomImage = true;
	}

	return _customImageFile;
    }

    /**
     * Standard helper method for creating a consistent dialog banner style for
     * use with JDialog implementations.
     * 
     * @param title
     *            the title.
     * @param description
     *            the description.
     * @param conf
     *            the global server configuration to use.
     * @return the dialog banner panel.
     */
    public static DialogBannerPanel getStandardDialogBanner(final String title, final String description,
	    final ClientGlobalConfigFromServer conf) {

	ImageIcon icon = null;

	// The custom image, when present and loadable, replaces the bundled icon. Any failure while
	// loading or scaling it falls back to the bundled icon below.
	File customIcon = getCustomIconImage();
	if (customIcon != null) {
	    try {
		ImageIcon orig = new ImageIcon(customIcon.getAbsolutePath());
		// Both the custom and bundled images are scaled to 48x48, so banners look the same
		// whatever size the source image is.
		Image scaledImage = orig.getImage().getScaledInstance(48, 48, java.awt.Image.SCALE_SMOOTH);
		icon = new ImageIcon(scaledImage);
	    } catch (Exception e) {
		logger.debug("Unable to load custom icon: " + e.getMessage());
	    }
	}

	if (icon == null) {
	    // The bundled resource is resolved relative to this class's package. It is not wrapped in
	    // a try, so a failure here is not caught.
	    ImageIcon orig = new ImageIcon(UserClientUtils.class.getResource("images/client-icon-64.png"));
	    Image scaledImage = orig.getImage().getScaledInstance(48, 48, java.awt.Image.SCALE_SMOOTH);
	    icon = new ImageIcon(scaledImage);
	}

	// conf is dereferenced without a null check, so callers must pass a server config. The link
	// settings come from it.
	DialogBannerPanel panel = new DialogBannerPanel(title, description, icon, conf.isShowLink(), conf.getLinkURL(),
		conf.getLinkText());

	return panel;
    }

    /** How long to wait for the user to finish the MFA sign-in in the browser. */
    private static final long MFA_POLL_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final long MFA_POLL_INTERVAL_MILLIS = 2000;

    private static final int SSL_CHECK_TIMEOUT_MILLIS = 5000;

    /**
     * Makes the browser links use the server's HTTPS port, as MFA and Azure sign-in require.
     * Returns false if the server has no SSL port or (unless testing) the port does not answer.
     */
    static boolean enforceHigherSec(ServerConnection connection, UserClientConfig conf, String username,
	    boolean isTest) {
	ClientGlobalConfigFromServer serverConf = conf.getServerGlobalConfig();
	int sslPort = serverConf.getSslPort();
	if (sslPort <= 0) {
	    logger.debug("Server has no SSL port, unable to enforce HTTPS for user: " + username);
	    return false;
	}
	if (!isTest) {
	    try (Socket socket = new Socket()) {
		socket.connect(new InetSocketAddress(connection.getConnectionName(), sslPort), SSL_CHECK_TIMEOUT_MILLIS);
	    } catch (Exception e) {
		logger.debug("SSL port " + sslPort + " not reachable: " + e.getMessage());
		return false;
	    }
	}
	serverConf.setUseSslInBrowser(true);
	logger.debug("HTTPS enforced on port " + sslPort + " for user: " + username);
	return true;
    }

    /**
     * The Windows user principal name (e.g. user@example.com) of the logged-in user, or null when
     * not on Windows or it cannot be read.
     */
    static String getWindowsUserUpn(String osUsername) {
	if (!SystemUtils.IS_OS_WINDOWS) {
	    return null;
	}
	try {
	    char[] buffer = new char[1024];
	    IntByReference size = new IntByReference(buffer.length);
	    if (WinSecur32Utils.INSTANCE.GetUserNameEx(Secur32.EXTENDED_NAME_FORMAT.NameUserPrincipal, buffer, size)) {
		return StringUtils.trimToNull(new String(buffer, 0, size.getValue()));
	    }
	    logger.debug("Unable to get UPN for OS user: " + osUsername);
	} catch (Throwable t) {
	    logger.debug("Unable to get UPN for OS user: " + osUsername + ". " + t.getMessage());
	}
	return null;
    }

    /**
     * Opens the URL in the default browser. Returns false for a blank URL or if it cannot be
     * opened.
     */
    static boolean browseUrlInOS(String url) {
	if (StringUtils.isBlank(url)) {
	    return false;
	}
	try {
	    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
		Desktop.getDesktop().browse(new URI(url));
	    } else {
		BrowserLinkUtils.openBrowser(url);
	    }
	    return true;
	} catch (Exception e) {
	    logger.error("Unable to open browser for: " + url, e);
	    return false;
	}
    }

    /**
     * After the browser was opened at the MFA sign-in, asks the server every two seconds whether
     * the user has completed it. Returns the first answer that is not "MFA still pending" (success
     * or failure), or null if the user does not finish within five minutes.
     */
    static ClientAuthResponse pollServerForMfaStatus(ClientAuthResponse mfaRequiredResponse,
	    ServerConnection connection, String username, AuthDialog authDialog, int ttl) {
	logger.debug("Waiting for MFA sign-in of user: " + username);
	long deadline = System.currentTimeMillis() + MFA_POLL_TIMEOUT_MILLIS;
	while (System.currentTimeMillis() < deadline) {
	    try {
		Thread.sleep(MFA_POLL_INTERVAL_MILLIS);
	    } catch (InterruptedException e) {
		Thread.currentThread().interrupt();
		return null;
	    }
	    ClientAuthResponse response = connection.authenticateUserViaMfa(username, ttl);
	    if (response.isSuccess() || !response.isMfaRequired()) {
		return response;
	    }
	}
	logger.debug("Timed out waiting for MFA sign-in of user: " + username);
	return null;
    }
}
