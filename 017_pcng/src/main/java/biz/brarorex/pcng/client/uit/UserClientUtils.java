package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.util.swing.DialogBannerPanel;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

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
}
