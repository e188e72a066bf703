/*
 * Windows-only client helpers: a check for Windows 8 or later, desktop toast notifications and
 * forcing a window to the front. A toast runs the pc-toast-notify.exe helper from the client's lib
 * directory on a daemon thread, passing it the icon path as an argument and the word-wrapped
 * message on stdin. Forcing a window to the top calls native methods once clientjni.dll has been
 * loaded and initialised. Each successful forced raise also sends the print-system alert toast.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.common.io.CharStreams;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MSWindowsUtils {

    private static final Log logger = LogFactory.getLog(MSWindowsUtils.class);
    /**
     * Read and written only inside the synchronized ensureDllIsInitialised; once either flag is
     * true, the DLL load is never attempted again.
     */
    private static boolean _initialised = false, _initialiseFailed = false;

    private MSWindowsUtils() {
    }

    /**
     * Returns true only for an os.version of the form major.minor that is 6.2 or above, e.g. "6.2"
     * and "10.0" give true, "6.1" gives false. A three-part value such as "6.3.9600" fails the
     * pattern and gives false.
     */
    public static boolean isWindows8OrHigher() {

        if (!SystemUtils.IS_OS_WINDOWS) {
            return false;
        }

        String osVersion = SystemUtils.OS_VERSION;
        logger.info("Windows osVersion=" + osVersion);
        try {

            // Exactly two numeric parts are required, so any other version format is treated as
            // not Windows 8.
            Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)$");
            Matcher m = p.matcher(osVersion);

            if (!m.matches()) {
                logger.debug("Windows version has unexpected format");
                return false;
            }

            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));

            logger.debug("Windows version: major=" + major + ",minor=" + minor);

            return (major == 6 && minor >= 2) || major > 6;

        } catch (Exception e) {
            logger.debug("Unable to decode Windows version: error = " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Word-wraps the message into at most maxNumLines lines, skipping blank lines.
     */
    private static String formatLines(String msg, int maxLineLen, int maxNumLines) {

        StringBuilder sbAll = new StringBuilder();

        int numLines = 0;
        // Accepts both LF and CRLF line endings, so input from either source splits the same way.
        String[] lines = msg.split("\\r?\\n");

        // The label lets the line limit stop both the word loop and the line loop at once.
        lines: for (String ln : lines) {

            ln = StringUtils.trimToEmpty(ln);
            if (ln.length() == 0) {
                continue;
            }

            StringBuilder sb = new StringBuilder();
            String[] words = ln.split("\\s+");
            for (String w : words) {

                sb.append(w);
                // The line wraps once it reaches maxLineLen characters, including the word just
                // appended.
                if (sb.length() >= maxLineLen) {
                    sbAll.append(sb.toString());
                    sbAll.append("\n");
                    // With maxNumLines 3, the third emitted line ends formatting and any remaining
                    // words are dropped; the result always ends with a newline unless nothing was
                    // emitted.
                    if (++numLines >= maxNumLines) {
                        break lines;
                    }
                    sb = new StringBuilder();
                } else {
                    sb.append(" ");
                }
            }

            // A leftover partial line keeps the space appended after its last word, so it ends
            // with a trailing space.
            if (sb.length() > 0) {
                sbAll.append(sb.toString());
                sbAll.append("\n");
                if (++numLines >= maxNumLines) {
                    break lines;
                }
            }

        }

        return sbAll.toString();
    }

    /**
     * The process runs on a daemon thread, so the caller never blocks on waitFor and a pending
     * toast does not keep the JVM alive. Failures are only logged.
     */
    private static void execToast(final String cmd, final String formattedMsg, final String iconPath) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    logger.debug("Running Toast: cmd=" + cmd);
                    logger.debug("formattedMsg='" + formattedMsg + "'");

                    // When debug logging is off, an empty string is still passed as the third
                    // argument.
                    String debugFlag = logger.isDebugEnabled() ? "--debug" : "";

                    Process p = Runtime.getRuntime().exec(new String[] { cmd, iconPath, debugFlag });
                    OutputStream stdin = p.getOutputStream();
                    InputStream stderr = p.getErrorStream();
                    try {

                    // Closing the writer flushes the message and signals end of input, which must
                    // happen before waitFor.
                    BufferedWriter input = new BufferedWriter(new OutputStreamWriter(stdin, "UTF-8"));
                    input.write(formattedMsg);
                    input.close();

                    logger.debug("Toast stdin sent");

                    int exitValue = p.waitFor();
                    logger.debug("Toast exit value: " + exitValue);
                    // Stderr is read only for a non-zero exit code.
                    if (exitValue != 0) {
                        String errorMessage = CharStreams.toString(new InputStreamReader(stderr, "UTF-8"));
                        logger.error("Toast failed: message= " + errorMessage);
                    }

                    } finally {
                        // The nested finally closes stderr even if closing stdin throws.
                        try {
                            stdin.close();
                        } finally {
                            stderr.close();
                        }
                    }

                } catch (IOException e) {
                    logger.debug("Unable to run Toast, error = " + e.getMessage(), e);
                } catch (InterruptedException e) {
                    logger.debug("InterruptedException running Toast, error = " + e.getMessage(), e);
                }
            }

        });

        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A blank message is rejected with IllegalArgumentException. An IOException while resolving
     * the paths ends the call with no toast and no error to the caller.
     */
    public static void sendWindows8Message(String msg) {

        if (StringUtils.isBlank(msg)) {
            throw new IllegalArgumentException("Invalid message");
        }

        final String toastPath;
        String logoPath;
        final String formattedMsg;

        final File clientLibDir;

        try {
            clientLibDir = new File(UserClientUtils.getHomeDirectory(), "lib");
            toastPath = new File(clientLibDir, "pc-toast-notify.exe").getCanonicalPath();
            logoPath = new File(clientLibDir, "icon-toast-notify.png").getCanonicalPath();

            // The application name becomes the first line, so with a 3-line limit the message
            // itself gets at most two lines. It gets fewer if the name alone reaches 25 characters
            // and wraps.
            final String fullMsg = ApplicationInfo.getInstance().getApplicationName() + "\n" + msg;
            formattedMsg = formatLines(fullMsg, 25, 3);

            logger.debug("formattedMsg=\n" + formattedMsg);

            // A custom icon replaces the default icon path, using its absolute rather than
            // canonical path.
            File customLogoFile = UserClientUtils.getCustomIconImage();
            if (customLogoFile != null) {
            	logoPath = customLogoFile.getAbsolutePath();
            	logger.debug("Using custom icon image: " + logoPath);
            } else {
            	logger.debug("No customer logo defined. Using "+logoPath);
            }
            
        } catch (IOException e) {
            logger.debug("Unable to construct toast command , error = " + e.getMessage(), e);
            return;
        }

        execToast(toastPath, formattedMsg, logoPath);
    }

    /**
     * Does nothing before Windows 8. The message text comes from the Messages resource key for
     * this class.
     */
    public static void sendWindows8PrintSystemAlert() {

        if (!isWindows8OrHigher()) {
            return;
        }

        String msg = Messages.getString(MSWindowsUtils.class, "MSWindowsUtils.print-system-alert");
        sendWindows8Message(msg);
    }

    /**
     * When the window is opened, the native raise is tried first. Window.toFront is the fallback
     * when it is unavailable, such as on non-Windows systems or after a DLL load failure.
     */
    public static void addWindowListenerToBringWindowToFrontOnOpen(final Window window) {
        window.addWindowListener(new WindowAdapter() {
            
            @Override
            public void windowOpened(WindowEvent e) {
                if (!forceWindowToTop(window)) {
                    window.toFront();
                }
            }
            
        });
    }

    /**
     * Returns true only when the native library is initialised. In that case it also triggers the
     * print-system alert toast, which itself is skipped before Windows 8.
     */
    public static boolean forceWindowToTop(Window window) {

        if (!SystemUtils.IS_OS_WINDOWS) {
            return false;
        }

        if (!ensureDllIsInitialised()) {
            return false;
        }

        forceWindowToTopInternal(window);
        sendWindows8PrintSystemAlert();
        
        return true;
    }

    /**
     * The DLL is loaded on the first call, and the outcome is cached in the two flags. Any
     * Throwable, including a missing DLL or a missing jawt.dll, marks the failure permanently, and
     * later calls return false at once.
     */
    private static synchronized boolean ensureDllIsInitialised() {

        if (!_initialised && !_initialiseFailed) {
            try {

                File clientLibDir = new File(UserClientUtils.getHomeDirectory(), "lib");
                String clientDllPath = new File(clientLibDir, "clientjni.dll").getCanonicalPath();

                logger.debug("Loading dll: " + clientDllPath);
                // clientjni.dll is loaded before jawt.dll is checked, so it can remain loaded even
                // when initialisation is recorded as failed.
                System.load(clientDllPath);
                File javaHomeBin = new File(System.getProperty("java.home"), "bin");
                File jawtDllFile = new File(javaHomeBin, "jawt.dll");
                String jawtDllPath = jawtDllFile.getCanonicalPath();
                if (!jawtDllFile.exists()) {
                    throw new ApplicationException("Cannot find jawt.dll here: " + jawtDllPath);
                }

                initialise(jawtDllPath);
                // The success flag is set only after the native initialise returns without
                // throwing.
                _initialised = true;

            } catch (Throwable t) {
                logger.error("Error loading clientjni.dll: " + t.getMessage(), t);
                _initialiseFailed = true;
            }
        }

        return _initialised;
    }

    /**
     * Called only from ensureDllIsInitialised, with a jawt.dll path already checked to exist.
     */
    private static native void initialise(String jawtDllPath);

    /**
     * Reached only through forceWindowToTop, after ensureDllIsInitialised has returned true.
     */
    private static native void forceWindowToTopInternal(Window window);

}
