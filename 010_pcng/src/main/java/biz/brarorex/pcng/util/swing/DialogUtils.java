package biz.brarorex.pcng.util.swing;

import biz.brarorex.pcng.util.ApplicationInfo;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for modal option-pane dialogs centred on screen. Window and String methods are reached
 * by reflection, with fallbacks when a call fails.
 */
public final class DialogUtils {
    private static final Log logger = LogFactory.getLog(DialogUtils.class);

    private DialogUtils() {
    }

    /**
     * @swing.ui
     */
    public static void showInformationMessageDialog(
            Component parentComponent, String title, String message) {
        logger.debug("Show info msg: " + message);

        int messageType = JOptionPane.INFORMATION_MESSAGE;
        JOptionPane pane = new JOptionPane(message, messageType);
        // createDialog returns a modal dialog, so setVisible below blocks until the user dismisses
        // it.
        JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
        centreFrame(frame);
        frame.setVisible(true);

        // Logged only after the user has closed the dialog.
        logger.debug("completed show message");
    }

    
    /**
     * @swing.ui
     */
    public static void showWarningMessageDialog(Component parentComponent,
            String title, String message) {
        logger.debug("Show warn msg: " + message);

        int messageType = JOptionPane.WARNING_MESSAGE;
        JOptionPane pane = new JOptionPane(message, messageType);
        JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));
        centreFrame(frame);
        frame.setVisible(true);
        
        logger.debug("completed show message");
    }

    /**
     * @swing.ui
     */
    public static void showErrorMessageDialog(Component parentComponent,
            String title, String message) {
        logger.debug("Show error msg: " + message);
        int messageType = JOptionPane.ERROR_MESSAGE;

        JOptionPane pane = new JOptionPane(message, messageType);

        JDialog frame = pane.createDialog(parentComponent, prefixAppName(title));

        centreFrame(frame);

        // Keep the error above any other open windows.
        DialogUtils.setAlwaysOnTop(frame, true);
        frame.setVisible(true);
        logger.debug("completed show message");
    }

    /**
     * The title is prefixed with the application name. For example, name "X" and title "Error"
     * give "X - Error"; a blank title gives just "X". Any failure leaves the title unchanged.
     */
    private static String prefixAppName(String title) {
        try {
            String appName = ApplicationInfo.getInstance().getApplicationName();
            if (StringUtils.isBlank(title))
                return appName;
            return appName + " - " + title;
        } catch (Exception e) {
            return title;
        }
    }

    /**
     * Shows a modal yes/no warning dialog, centred on the screen, and returns
     * the selected option.
     */
    public static int showYesNoDialog(Component parent, String title,
            String message) {
        JOptionPane pane = new JOptionPane(message,
                JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);

        // Unlike the message dialogs, this title gets no application-name prefix.
        JDialog frame = pane.createDialog(parent, title);

        centreFrame(frame);

        frame.setVisible(true);

        // YES_OPTION or NO_OPTION, or CLOSED_OPTION if the window was closed without a choice.
        return getOptionPaneReturnValue(pane);
    }

    /**
     * Determines which button was clicked based on the value returned in a
     * JOptionPane.
     * 
     * @param pane
     *            the JOptionPane.
     * @return an integer representing the command.
     */
    private static int getOptionPaneReturnValue(JOptionPane pane) {
        Object selectedValue = pane.getValue();
        // A null value means the dialog was closed without pressing a button.
        if (selectedValue == null) {
            return JOptionPane.CLOSED_OPTION;
        }

        Object options[] = pane.getOptions();
        // Without custom options, the pane stores the chosen option constant as an Integer, which
        // is returned as is.
        if (options == null) {
            if (selectedValue instanceof Integer) {
                return ((Integer) selectedValue).intValue();
            }
            return JOptionPane.CLOSED_OPTION;
        }

        // With custom options, the matching option's index is returned, e.g. 1 for the second
        // option.
        int maxCounter = options.length;
        for (int counter = 0; counter < maxCounter; counter++) {
            if (options[counter].equals(selectedValue)) {
                return counter;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * A null component makes setLocationRelativeTo centre the window on the screen.
     */
    public static void centreFrame(Window frame) {
        // centre frame on the screen.
        frame.setLocationRelativeTo(null);
    }

    /**
     * For some locales (ja_JP), the default font may not support the
     * characters (you'll see gibberish), so switch to SansSerif.
     */
    public static void setTextHandlingFontDisplayProblems(JLabel label,
            String text) {
        Font currentFont = label.getFont();

        // The name check ignores case. When the font is switched, its style and size are kept.
        if (!currentFont.getName().equalsIgnoreCase("SansSerif")
                && (containsNonLatinChars(text) || SwingUtils
                        .isLocaleThatHasFontDisplayProblems())) {
            logger.debug("Problem Font detected. Setting to SansSerif");
            label.setFont(new Font("SansSerif", currentFont.getStyle(),
                    currentFont.getSize()));
        }
        label.setText(text);
    }

    /**
     * Returns true if the string contains characters outside ISO-8859-1, other
     * than the Euro sign.
     */
    public static boolean containsNonLatinChars(String s) {
        for (int i = 0; i < s.length(); i++) {

            // Called per char index, so the high surrogate of a pair yields a code point above 255
            // and returns true at once.
            int codePoint = getCodePointAt(s, i);
            
            
            if (codePoint < 0) {
                // If we can't detect, assume non-latin to be safe.
                return true;
            }

            // Anything above ISO-8859-1 except the Euro sign (U+20AC).
            if (codePoint > 255 && codePoint != 8364) {
                return true;
            }
        }
        // An empty string returns false.
        return false;
    }

    private static Method CODE_POINT_AT_METHOD = null;
    /**
     * Returns -1 when codePointAt cannot be found or invoked, and the caller treats -1 as
     * non-Latin.
     */
    private static int getCodePointAt(String s, int i) {
        int codePoint = -1;
        try {
          
            // Looked up via reflection; -1 is returned if unavailable.
            if (CODE_POINT_AT_METHOD == null)
                CODE_POINT_AT_METHOD = String.class.getMethod("codePointAt", int.class);
            
            Integer codePointObj = (Integer) CODE_POINT_AT_METHOD.invoke(s, i);
            codePoint = codePointObj;
            
        } catch (Exception e) {
            // ignore, return -1
        }
        return codePoint;
    }
    
    /**
     * Cached reflective lookup of Window.setAlwaysOnTop(boolean). When it
     * can't be called, setAlwaysOnTop falls back to Window.toFront().
     */
    private static Method SET_ALWAYS_ON_TOP_METHOD = null;

    /**
     * The lookup is cached after the first success. If the call fails, toFront is used only when
     * alwaysOnTop is true; otherwise the failure is ignored.
     */
    public static void setAlwaysOnTop(Window window, boolean alwaysOnTop) {
        try {

            if (SET_ALWAYS_ON_TOP_METHOD == null)
                SET_ALWAYS_ON_TOP_METHOD = Window.class.getMethod("setAlwaysOnTop", boolean.class);
            
            SET_ALWAYS_ON_TOP_METHOD.invoke(window, alwaysOnTop);
         
        } catch (Exception e) {
            // No 'always on top'... just get in-focus
            if (alwaysOnTop) {
                window.toFront();
            }
        }
    }

    /**
     * Caches the method on success, so a later setAlwaysOnTop skips the lookup.
     */
    public static boolean hasSetAlwaysOnTop() {
        try {
            if (SET_ALWAYS_ON_TOP_METHOD == null)
                SET_ALWAYS_ON_TOP_METHOD = Window.class.getMethod("setAlwaysOnTop", boolean.class);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Kicks the window with a garbage resize shortly after it opens, to force a
     * repaint.
     */
    public static void forceRepaintAfterOpened(final Window window) {
       
        window.addWindowListener(new WindowAdapter() {
           @Override
        public void windowOpened(WindowEvent e) {
             // An anonymous window class has an empty simple name, so its thread is named just
             // "force-repaint-".
             final String windowId = window.getClass().getSimpleName();
             final long delay = 500;
             logger.debug(windowId + " opened, force repaint in " + delay + "ms");
             Thread t = new Thread(new Runnable() {
                 public void run() {
                     try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e2) {
                        // ignore
                    }
                    logger.debug("Force repaint");
                    // Runs on the event thread after the delay, and the window stays one
                    // pixel wider afterwards.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            window.setSize(window.getWidth() + 1, window.getHeight());
                        }
                    });
                   
                 }
             }, "force-repaint-" + windowId);
             // Daemon, so a pending resize does not keep the JVM running.
             t.setDaemon(true);
             t.start();
        }
           
       });
       
   }
}
