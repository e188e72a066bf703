/*
 * Opens a URL in the user's browser by trying several launch routes in turn. openBrowser first
 * calls java.awt.Desktop through reflection. If that fails on a non-Windows system, it parses the
 * URL and tries the platform opener commands, then java.awt.Desktop directly. On Windows it checks
 * the URL and starts rundll32 on a background thread. The class keeps no state besides its logger,
 * and openBrowser reports no result to its caller.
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

import javax.annotation.Tainted;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for opening link in the default browser
 *
 */
public final class BrowserLinkUtils {
    /** The class logger */
    private static final Logger logger = LoggerFactory.getLogger(BrowserLinkUtils.class);

    private BrowserLinkUtils() {
    }

    /**
     * Open the provided URL in the default browser
     *
     * @param url the URL to open
     */
    public static void openBrowser(final @Tainted String url) {
        logger.debug("Open browser: {}", url);

        // A true result means Desktop.browse returned without error, so no other route is tried.
        if (tryOpenBrowserWithJavaDesktop(url)) {
            return;
        }

        if (!SystemUtils.IS_OS_WINDOWS) {
            try {
                // The boolean from browse is dropped, so when every route fails the only trace is
                // in the log.
                browse(new URI(url));
            } catch (URISyntaxException e) {
                // A URL that is not a valid URI ends here, logged at debug level, without any
                // command being run.
                logger.debug("Cannot open URL with Java 'desktop': {}", e.getMessage(), e);
            }
        } else {
            openBrowserUsingUrlDLL(url);
        }
    }

    /*
     * Opens the URL through java.awt.Desktop, looked up via reflection.
     */
    private static boolean tryOpenBrowserWithJavaDesktop(final String url) {
        Object desktop;
        Method browseMethod;

        try {
            Class<?> desktopClass = Class.forName("java.awt.Desktop");
            Method isSupportedMethod = desktopClass.getMethod("isDesktopSupported");
            if (!(Boolean) isSupportedMethod.invoke(null /* no instance for static method */,
                 (Object[]) null)) {
                logger.debug("Java 'desktop' not supported.");
                return false;
            }
            Method getDesktopMethod = desktopClass.getMethod("getDesktop");
            desktop = getDesktopMethod.invoke(null /* no instance for static method */,
                    (Object[]) null);

            // Looking up browse(URI) inside this first try keeps reflection failures apart from
            // failures of the URL or of the browse call below.
            browseMethod = desktopClass.getMethod("browse", URI.class);
        } catch (Exception e) {
            logger.debug("Java 'desktop' support not available.", e);
            return false;
        }

        try {
            URI uri = new URI(url);
            browseMethod.invoke(desktop, uri);
            return true;
        } catch (Exception e) {
            logger.debug("Cannot open URL with Java 'desktop': {}", e.getMessage(), e);
            return false;
        }
    }

    private static boolean browse(final URI uri) {
        return openSystemSpecific(uri.toString())
                || browseDESKTOP(uri);
    }

    private static boolean openSystemSpecific(final String uriAsString) {
        // The Linux commands are tried in order and the first success stops the search. A missing
        // command makes exec throw, which runCommand turns into false, so the next one is still
        // tried.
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

    private static boolean browseDESKTOP(URI uri) {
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
        } catch (Throwable t) {
            logger.error("Error using desktop browse.", t);
            return false;
        }
    }

    private static boolean runCommand(String command, String args, String file) {
        logger.debug("Trying to exec:\n   cmd = {}\n   args = {}\n   %s = {}", new Object[] {command, args, file});

        String[] parts = prepareCommand(command, args, file);
        try {
            Process p = Runtime.getRuntime().exec(parts);
            if (p == null) {
                return false;
            }

            // Success means the process is still running right after it started, so a command that
            // exits at once counts as a failure and the next candidate is tried.
            return p.isAlive();
        } catch (IOException e) {
            logger.error("Error running command.", e);
            return false;
        }
    }

    private static String[] prepareCommand(String command, String args, String file) {
        List<String> parts = new ArrayList<String>();
        parts.add(command);

        if (args != null) {
            // The arguments are split before the URL is substituted, so with args "%s" and a URL
            // containing a space the result is still two parts: the command and the whole URL. A
            // part without a format specifier is kept as is, since String.format ignores the extra
            // argument.
            for (String s : args.split(" ")) {
                s = String.format(s, file);
                parts.add(s.trim());
            }
        }

        return parts.toArray(new String[parts.size()]);
    }

    private static void openBrowserUsingUrlDLL(final String url) {
        try {
            // The URL object is built only to reject malformed input before anything is launched,
            // and is then discarded.
            new URL(url);
        } catch (MalformedURLException e) {
            logger.error("Cannot invoke browser on invalid URL: {}", url);
            return;
        }

        // Use a thread and ignore whether the command succeeds and return quickly
        Threads.start("link-launcher", () -> {
            try {
                logger.debug("Try opening URL with rundll32: {}", url);
                // The URL is passed as its own argument with no shell involved, and start does not
                // wait for rundll32 to finish.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url)
                            .start();
            } catch (IOException launchException) {
                logger.error("Error opening URL with rundll32: {}", launchException.getMessage(), launchException);
            }
        });
    }
}
