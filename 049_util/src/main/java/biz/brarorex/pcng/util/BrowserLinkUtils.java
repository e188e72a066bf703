/*
 * Opens a URL in the user's web browser by trying several mechanisms in turn. openBrowser first
 * calls java.awt.Desktop through reflection. If that fails, non-Windows systems run
 * desktop-specific launcher commands and then fall back to Desktop directly, while Windows passes
 * the URL to rundll32 on a background thread. Each attempt logs its failure and moves on or gives
 * up.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.concurrent.Threads;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Tainted;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrowserLinkUtils {

    private static final Logger logger = LoggerFactory.getLogger(BrowserLinkUtils.class);

    private BrowserLinkUtils() {
    }

    /**
     * Returns as soon as the reflective Desktop call succeeds. On non-Windows systems the boolean
     * from browse is discarded, and a URL that cannot be parsed as a URI is only logged, so
     * nothing opens.
     */
    public static void openBrowser(@Tainted final String url) {

        logger.debug("Open browser: {}", url);

        // first try with the Java desktop API
        if (tryOpenBrowserWithJavaDesktop(url)) {
            return;
        }

        // fall back to platform specific commands
        if (!SystemUtils.IS_OS_WINDOWS) {
            try {
                browse(new URI(url));
            } catch (final URISyntaxException e) {
                logger.debug("Cannot open URL with Java 'desktop': {}", e.getMessage(), e);
            }
        } else {
            openBrowserUsingUrlDLL(url);
        }
    }

    /**
     * Reports false when Desktop is unsupported, its methods cannot be found, the URL is not a
     * valid URI, or browse throws. It reports true once browse returns normally.
     */
    private static boolean tryOpenBrowserWithJavaDesktop(final String url) {
        final Object desktop;
        final Method browseMethod;

        // look up the desktop API by reflection
        try {
            final Class<?> desktopClass = Class.forName("java.awt.Desktop");
            final Method isSupportedMethod = desktopClass.getMethod("isDesktopSupported");
            // Null arguments invoke the static no-argument method; the result is unboxed from
            // Boolean.
            if (!(Boolean) isSupportedMethod.invoke(null, (Object[]) null)) {
                logger.debug("Java 'desktop' not supported.");
                return false;
            }
            final Method getDesktopMethod = desktopClass.getMethod("getDesktop");
            desktop = getDesktopMethod.invoke(null, (Object[]) null);
            browseMethod = desktopClass.getMethod("browse", URI.class);
        }
        catch (final Exception e) {
            logger.debug("Java 'desktop' support not available.", e);
            return false;
        }

        try {
            final URI uri = new URI(url);
            browseMethod.invoke(desktop, uri);
            return true;
        }
        catch (final Exception e) {
            logger.debug("Cannot open URL with Java 'desktop': {}", e.getMessage(), e);
            return false;
        }
    }

    private static boolean browse(final URI uri) {
        // Because of the short-circuit, Desktop is tried only when every launcher command for this
        // OS has failed.
        return openSystemSpecific(uri.toString()) || browseDESKTOP(uri);
    }

    /**
     * For example, on Linux kde-open might exit with status 1 within two seconds, so gnome-open
     * runs next, then xdg-open. The macOS branch tries only open. Any other OS reaches the final
     * false without running a command.
     */
    private static boolean openSystemSpecific(final String uriAsString) {

        // The commands are tried in order, and the first one that exits successfully, or is still
        // running after a short wait, wins.
        if (SystemUtils.IS_OS_LINUX) {
            if (runCommand("kde-open", "%s", uriAsString)) {
                return true;
            }
            if (runCommand("gnome-open", "%s", uriAsString)) {
                return true;
            }
            if (runCommand("xdg-open", "%s", uriAsString)) {
                return true;
            }
        }

        if (SystemUtils.IS_OS_MAC_OSX) {
            if (runCommand("open", "%s", uriAsString)) {
                return true;
            }
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            return runCommand("explorer", "%s", uriAsString);
        }

        return false;
    }

    /**
     * Catching Throwable turns errors such as a headless environment or a missing native library
     * into a false result. Both platform support and the BROWSE action are checked before browse
     * is called.
     */
    private static boolean browseDESKTOP(final URI uri) {
        logger.debug("Trying to use Desktop.getDesktop().browse() with {}", uri);
        try {
            if (!Desktop.isDesktopSupported()) {
                logger.error("Platform is not supported.");
                return false;
            }
            if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                logger.error("BROWSE is not supported.");
                return false;
            }
            Desktop.getDesktop().browse(uri);
            return true;
        }
        catch (final Throwable t) {
            logger.error("Error using desktop browse.", t);
            return false;
        }
    }

    /**
     * Returns true if the process exits with status zero, or is still running after a short wait.
     * One that exits with another status counts as a failure, so the next command is tried.
     */
    private static boolean runCommand(final String command, final String args, final String file) {
        logger.debug("Trying to exec:\n   cmd = {}\n   args = {}\n   %s = {}", command, args, file);

        final String[] parts = prepareCommand(command, args, file);

        try {
            final Process p = Runtime.getRuntime().exec(parts);
            if (p == null) {
                return false;
            }

            // treat a zero exit status, or a process still running the browser, as a successful launch
            return !p.waitFor(2, TimeUnit.SECONDS) || p.exitValue() == 0;
        }
        catch (final IOException e) {
            logger.error("Error running command.", e);
            return false;
        }
        catch (final InterruptedException e) {
            // Restores the interrupt flag so code further up the call stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while running command.", e);
            return false;
        }
    }

    private static String[] prepareCommand(final String command, final String args, final String file) {
        final List<String> parts = new ArrayList<String>();
        parts.add(command);

        if (args != null) {
            for (String s : args.split(" ")) {
                // Any other % sequence in a token is also interpreted by String.format.
                s = String.format(s, file); // put in the filename thing

                parts.add(s.trim());
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    private static void openBrowserUsingUrlDLL(final String url) {
        final URL parsed;
        try {
            // validates the URL
            parsed = new URL(url);
        }
        catch (final MalformedURLException e) {
            logger.error("Cannot invoke browser on invalid URL: {}", url);
            return;
        }
        // The protocol check ignores case, so FILE: URLs are rejected as well.
        if ("file".equalsIgnoreCase(parsed.getProtocol())) {
            logger.error("Cannot invoke browser on local file URL: {}", url);
            return;
        }

        // openBrowser returns without waiting for this task. A failure to start rundll32 is only
        // logged on the launcher thread.
        Threads.start("link-launcher", () -> {
            try {
                logger.debug("Try opening URL with rundll32: {}", url);
                // The started process is neither waited on nor checked for its exit status.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } catch (final IOException e1) {
                logger.error("Error opening URL with rundll32: {}", e1.getMessage(), e1);
            }
        });
    }

}
