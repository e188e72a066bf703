/*
 * Detects Windows 8 or later from the OS version string, and shows a toast by running a helper
 * executable with a logo path argument and the wrapped message on stdin, in a daemon thread.
 * forceWindowToTop loads clientjni.dll once, initialises it with the JRE's jawt.dll path, raises
 * the window through a native call, and then triggers the print-system toast. Two static flags
 * record whether loading succeeded or failed, so loading is attempted at most once per JVM.
 * addWindowListenerToBringWindowToFrontOnOpen attaches this to a window's first opening and falls
 * back to toFront.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Windows-specific helpers: JNI to raise a window to the top of the Z-order,
 * and toast notifications.
 */
public final class MSWindowsUtils
{
    private static final Log logger = LogFactory.getLog(MSWindowsUtils.class);

    /**
     * Both flags false means loading has not been tried yet; after the first attempt exactly one
     * is true. They are read and written only inside the synchronized ensureDllIsInitialised.
     */
    private static boolean _initialised = false;
    private static boolean _initialiseFailed = false;

    private MSWindowsUtils()
    {
    }

    /**
     * Only an exact "digits.digits" string is accepted, and && binds tighter than ||. So "6.3"
     * gives true, "6.1" gives false, "10.0" gives true through major > 6, and "6.3.9600" fails the
     * match and gives false.
     */
    public static boolean isWindows8OrHigher()
    {
        if (!SystemUtils.IS_OS_WINDOWS)
        {
            return false;
        }

        String osVersion = SystemUtils.OS_VERSION;
        logger.info("Windows osVersion=" + osVersion);

        try
        {
            // e.g. 6.3
            Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)$");
            Matcher m = p.matcher(osVersion);
            if (!m.matches())
            {
                logger.debug("Windows version has unexpected format");
                return false;
            }

            // A digit run too long for int makes parseInt throw, and the catch below then returns
            // false.
            int major = Integer.parseInt(m.group(1));
            int minor = Integer.parseInt(m.group(2));
            logger.debug("Windows version: major=" + major + ",minor=" + minor);

            return major == 6 && minor >= 2 || major > 6;
        }
        catch (Exception e)
        {
            logger.debug("Unable to decode Windows version: error = " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Splits the text on line breaks, trims each line and drops blank ones, then packs words into
     * a line until it reaches maxLineLen. Words are never split, so a line can be longer than
     * maxLineLen. With a limit of 10, "aaaa bbbb cccc" builds "aaaa bbbb " (10), then appending
     * "cccc" reaches 14 and emits "aaaa bbbb cccc\n". A shorter line is flushed with a trailing
     * space, for example "aaaa bb \n". Each emitted line ends with a newline, and at most
     * maxNumLines lines are returned.
     */
    private static String formatLines(String msg, int maxLineLen, int maxNumLines)
    {
        StringBuilder sbAll = new StringBuilder();
        int numLines = 0;

        String[] lines = msg.split("\\r?\\n"); // split by input line breaks
        for (String ln : lines)
        {
            ln = StringUtils.trimToEmpty(ln);
            if (ln.length() == 0)
            {
                continue;
            }

            StringBuilder sb = new StringBuilder();

            String[] words = ln.split("\\s+"); // split by word
            for (String w : words)
            {
                sb.append(w);
                // The line wraps once it reaches maxLineLen characters, including the word just
                // appended.
                if (sb.length() >= maxLineLen)
                {
                    // Line is long enough, so wraparound
                    sbAll.append(sb.toString());
                    sbAll.append("\n"); // wrap lines
                    // The count is checked after the line is appended, so exactly maxNumLines
                    // lines are kept and the remaining words are dropped.
                    if (++numLines >= maxNumLines)
                    {
                        return sbAll.toString();
                    }
                    sb = new StringBuilder();
                }
                else
                {
                    // Still room, so add a separating space
                    sb.append(" ");
                }
            }

            // After a wrap sb is empty, so this adds no blank line when the last word already
            // triggered a wrap.
            if (sb.length() > 0)
            {
                // Flush the remainder of the line
                sbAll.append(sb.toString());
                sbAll.append("\n"); // wrap lines
                if (++numLines >= maxNumLines)
                {
                    break;
                }
            }
        }

        return sbAll.toString();
    }

    /**
     * Runs the helper on a daemon thread, so the caller returns at once and a running toast does
     * not keep the JVM alive.
     */
    private static void execToast(final String[] cmd, final String formattedMsg)
    {
        // Start new thread so message is displayed asynchronously
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    logger.debug("Running Toast: cmd=" + StringUtils.join(cmd, " "));
                    logger.debug("formattedMsg='" + formattedMsg + "'");
                    Process p = Runtime.getRuntime().exec(cmd);

                    // The message text is passed to the toast program via stdin
                    OutputStream stdin = p.getOutputStream();
                    BufferedWriter input = new BufferedWriter(new OutputStreamWriter(stdin, "UTF-8"));
                    input.write(formattedMsg);
                    // Closing the writer flushes the buffered text and closes stdin, so the helper
                    // sees end of input before waitFor blocks.
                    input.close();
                    logger.debug("Toast stdin sent");

                    int exitValue = p.waitFor();
                    logger.debug("Toast exit value: " + exitValue);
                    // Only negative exit codes are logged as errors; a positive non-zero code
                    // appears only in the debug log above.
                    if (exitValue < 0)
                    {
                        logger.error("Toast failed");
                    }
                }
                catch (IOException e)
                {
                    // Failures are only logged at debug level; nothing is reported back to the
                    // caller.
                    logger.debug("Unable to run Toast, error = " + e.getMessage(), e);
                }
                catch (InterruptedException e)
                {
                    logger.debug("InterruptedException running Toast, error = " + e.getMessage(), e);
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    public static void sendWindows8Message(String msg)
    {
        // A blank message throws IllegalArgumentException, while an IOException while building the
        // paths below silently skips the toast.
        if (StringUtils.isBlank(msg))
        {
            throw new IllegalArgumentException("Invalid message");
        }
        String formattedMsg = null;
        String[] cmd = null;

        File clientLibDir = new File(UserClientUtils.getHomeDirectory(), "lib");
        try
        {
            String toastPath = new File(clientLibDir, "pc-toast-notify.exe").getCanonicalPath();
            String logoPath = new File(clientLibDir, "icon-toast-notify.png").getCanonicalPath();

            // The application name becomes the first line, and the result is wrapped at 25
            // characters with at most 3 lines. With a name shorter than 25 characters, the name
            // takes one line and the message gets at most two.
            String fullMsg = ApplicationInfo.getInstance().getApplicationName() + "\n" + msg;
            formattedMsg = formatLines(fullMsg, 25, 3);
            logger.debug("formattedMsg=\n" + formattedMsg);

            // A custom icon image, if one is defined, replaces the bundled png as the logo
            // argument.
            File customLogoFile = UserClientUtils.getCustomIconImage();
            if (customLogoFile != null)
            {
                logoPath = customLogoFile.getAbsolutePath();
                logger.debug("Using custom icon image: " + logoPath);
            }
            else
            {
                logger.debug("No customer logo defined. Using " + logoPath);
            }

            // Separate arguments so paths containing spaces stay intact
            cmd = new String[] { toastPath, logoPath };
        }
        catch (IOException e)
        {
            logger.debug("Unable to construct toast command , error = " + e.getMessage(), e);
            return;
        }

        execToast(cmd, formattedMsg);
    }

    public static void sendWindows8PrintSystemAlert()
    {
        // Any OS other than Windows 8 or later gets no toast at all.
        if (!isWindows8OrHigher())
        {
            return;
        }

        String msg = Messages.getString(MSWindowsUtils.class, "MSWindowsUtils.print-system-alert");
        sendWindows8Message(msg);
    }

    /**
     * windowOpened fires only on the window's first display, so the raise happens once per window.
     */
    public static void addWindowListenerToBringWindowToFrontOnOpen(final Window window)
    {
        window.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                if (!forceWindowToTop(window))
                {
                    // Windows JNI did not work
                    window.toFront();
                }
            }
        });
    }

    /**
     * Returns true only on Windows with the DLL loaded. Each successful raise also calls
     * sendWindows8PrintSystemAlert, which shows the toast on Windows 8 or later.
     */
    public static boolean forceWindowToTop(Window window)
    {
        if (!SystemUtils.IS_OS_WINDOWS)
        {
            return false;
        }

        if (!ensureDllIsInitialised())
        {
            return false;
        }

        forceWindowToTopInternal(window);
        sendWindows8PrintSystemAlert();
        return true;
    }

    /**
     * Static synchronized, so concurrent first calls cannot load the library twice. A failure is
     * remembered and never retried.
     */
    private static synchronized boolean ensureDllIsInitialised()
    {
        if (!_initialised && !_initialiseFailed)
        {
            try
            {
                File clientLibDir = new File(UserClientUtils.getHomeDirectory(), "lib");
                String clientDllPath = new File(clientLibDir, "clientjni.dll").getCanonicalPath();
                logger.debug("Loading dll: " + clientDllPath);
                // System.load needs an absolute path, which the canonical path provides. It runs
                // before initialise so the native method can be bound.
                System.load(clientDllPath);

                File javaHomeBin = new File(System.getProperty("java.home"), "bin");
                File jawtDllFile = new File(javaHomeBin, "jawt.dll");
                String jawtDllPath = jawtDllFile.getCanonicalPath();
                // If jawt.dll is missing from the JRE's bin directory, an exception goes to the
                // catch, which marks initialisation as failed for good.
                if (!jawtDllFile.exists())
                {
                    throw new ApplicationException("Cannot find jawt.dll here: " + jawtDllPath);
                }
                initialise(jawtDllPath);

                _initialised = true;
            }
            catch (Throwable t)
            {
                logger.error("Error loading clientjni.dll: " + t.getMessage(), t);
                _initialiseFailed = true;
            }
        }
        return _initialised;
    }

    /**
     * Callable only after the library load above has succeeded, which ensureDllIsInitialised
     * ensures.
     */
    private static native void initialise(String jawtDllPath);

    /**
     * Called only after ensureDllIsInitialised has returned true.
     */
    private static native void forceWindowToTopInternal(Window window);
}
