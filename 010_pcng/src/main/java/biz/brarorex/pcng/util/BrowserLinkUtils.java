/*
 * Opens a URL in the user's browser by trying mechanisms in turn: java.awt.Desktop looked up
 * through reflection first, then, if that is unavailable or fails, BrowserLauncher on non-Windows
 * systems and on Windows 95, 98 and ME, or rundll32 with url.dll on other Windows versions. The
 * fallbacks start on a new thread and return at once, and their errors are swallowed, so callers
 * get no sign of failure.
 */
package biz.brarorex.pcng.util;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.BrowserLauncherRunner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for opening default Browser in various OS's.
 * 
 */
public final class BrowserLinkUtils {

    private static final Log logger = LogFactory.getLog(BrowserLinkUtils.class);

    private BrowserLinkUtils() {
    }

    public static void openBrowser(final String url) {
        if (tryOpenBrowserWithJavaDesktop(url)) {
            return;
        }
        if (!SystemUtils.IS_OS_WINDOWS) {
            openBrowserUsingBL2(url);
        }
        else {
            if (SystemUtils.IS_OS_WINDOWS_ME || SystemUtils.IS_OS_WINDOWS_98 || SystemUtils.IS_OS_WINDOWS_95) {
                // rundll is not used on 95/98/me
                openBrowserUsingBL2(url);
            }
            else {
                openBrowserUsingUrlDLL(url);
            }
        }
    }

    private static boolean tryOpenBrowserWithJavaDesktop(final String url) {
        Object desktop = null;
        Method browseMethod = null;
        try {
            // Looking Desktop up by name turns its absence on the running JVM into a caught
            // exception and a false result instead of a linkage failure.
            Class desktopClass = Class.forName("java.awt.Desktop");
            Method isSupportedMethod = desktopClass.getMethod("isDesktopSupported");
            // The static isDesktopSupported method is invoked with a null target; a false result
            // counts as unavailable.
            if (!(Boolean) isSupportedMethod.invoke(null, (Object[]) null)) {
                logger.debug("Java 'desktop' not supported.");
                return false;
            }
            Method getDesktopMethod = desktopClass.getMethod("getDesktop");
            desktop = getDesktopMethod.invoke(null, (Object[]) null);
            browseMethod = desktopClass.getMethod("browse", URI.class);
        }
        catch (Exception e) {
            logger.debug("Java 'desktop' support not available.", e);
            return false;
        }
        // A malformed URL or a failed browse call also returns false, so openBrowser moves on to
        // the platform fallback.
        try {
            URI uri = new URI(url);
            browseMethod.invoke(desktop, uri);
            return true;
        }
        catch (Exception e) {
            logger.debug("Cannot open URL with Java 'desktop'.", e);
            return false;
        }
    }

    private static void openBrowserUsingBL2(final String url) {
        try {
            final BrowserLauncher launcher = new BrowserLauncher(null);
            final BrowserLauncherRunner runner = new BrowserLauncherRunner(launcher, url, null);
            // Launching on a separate thread means the caller does not wait for the browser to
            // start.
            Thread launcherThread = new Thread(runner);
            launcherThread.start();
        }
        catch (Exception ex) {
            // ignore as its last resort to open url anyway
        }
    }

    private static void openBrowserUsingUrlDLL(final String url) {
        final Thread launcherThread = new Thread(new Runnable() {

            public void run() {
                try {
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
                }
                catch (IOException ex) {
                    // ignore as its last resort to open url anyway
                }
            }
        });
        launcherThread.start();
    }
}
