package biz.brarorex.pcng.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SwingUtils {

    private static final Log logger = LogFactory.getLog(SwingUtils.class);

    private SwingUtils() {
    }

    /**
     * Chinese, Japanese and Korean locales skip WinLAF and go straight to the system look and
     * feel.
     */
    public static boolean isLocaleThatHasFontDisplayProblems() {
        String langCode = Locale.getDefault().getLanguage().toLowerCase();
        return langCode.equals("zh") || langCode.equals("ja") || langCode.equals("ko");
    }

    /**
     * Runs on the event thread and waits. WinLAF is tried first, then the system look and feel; if
     * both fail, the current look and feel stays.
     */
    public static void setupSystemLookAndFeel() {
        runOnEventThread(new Runnable() {
            public void run() {
                boolean winLAFEnabled = false;
                // Try and attempt to use the optimized windows look and feel.
                // Any unsupported look and feel exceptions will be ignored.
                if (SystemUtils.IS_OS_WINDOWS && !isLocaleThatHasFontDisplayProblems()) {
                    // Use attempt to use win look and feel beta if it exists
                    try {
                        // Catching Throwable also covers errors raised while loading the class
                        // when the WinLAF library is absent.
                        UIManager.setLookAndFeel("net.java.plaf.windows.WindowsLookAndFeel");
                        winLAFEnabled = true;
                    } catch (Throwable t) {
                        logger.debug("Could not enable WinLAF, falling back to system LAF.");
                    }
                }
                if (!winLAFEnabled) {
                    // Fall back to system look and feel
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    } catch (Throwable t) {
                        logger.debug("Could not enable system LAF, using default LAF.");
                    }
                }
            }
        }, true);
    }

    /**
     * Binds the Escape key to the given action listener while the component's
     * window has focus.
     * 
     * @param component
     * @param actionListener
     */
    public static void addEscapeKeyHandler(JComponent component, final ActionListener actionListener) {
        // WHEN_IN_FOCUSED_WINDOW fires Escape whichever component in the window has focus. The map
        // key is the action name "escape", so a second call on the same component replaces the
        // first binding.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        Action escapeAction = new AbstractAction("escape") {
            public void actionPerformed(ActionEvent e) {
                actionListener.actionPerformed(e);
            }
        };
        component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, escapeAction.getValue(Action.NAME));
        component.getActionMap().put(escapeAction.getValue(Action.NAME), escapeAction);
    }

    /**
     * Change the default font sizes by a scale factor.
     * 
     * @param scale
     *            the scale factor to change the font size by.
     */
    public static void changeDefaultFontSizes(final double scale) {
        // Scales from the look-and-feel base size rather than from any earlier override, so repeat
        // calls do not compound. A 12pt font at scale 1.25 becomes 15pt, and calling again with
        // 1.25 still gives 15pt.
        runOnEventThread(new Runnable() {
            public void run() {
                try {
                    // Scale all default fonts
                    UIDefaults defaults = UIManager.getDefaults();
                    Enumeration<Object> keys = defaults.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        Object value = defaults.get(key);
                        if (value != null && value instanceof Font) {
                            // Clear any override first so the font is looked
                            // up from the underlying defaults.
                            UIManager.put(key, null);
                            Font font = UIManager.getFont(key);
                            if (font != null) {
                                float size = font.getSize2D();
                                // FontUIResource marks the font as look-and-feel supplied, so
                                // installing a new look and feel can replace it.
                                UIManager.put(key, new FontUIResource(font.deriveFont(((float) (size * scale)))));
                            }

                        }
                    }
                } catch (Exception e) {
                    // Ignore any font size changes.
                }
            }
        }, true);
    }

    /**
     * Get a colour with a specific alpha value.
     * 
     * @see java.awt.AlphaComposite
     * 
     * 
     * @param baseColor
     *            the base colour
     * @param alpha
     *            the actual alpha value that this colour should take, where 0
     *            is transparent and 1 is opaque.
     * @return The colour with the alpha value specified.
     */
    public static Color getColorWithAlpha(Color baseColor, float alpha) {
        // The components are in the range 0 to 1. The base colour's own alpha is discarded, and
        // the Color constructor rejects an alpha outside 0 to 1.
        float[] rgb = baseColor.getRGBComponents((float[]) null);
        return new Color(rgb[0], rgb[1], rgb[2], alpha);
    }

    /**
     * This method creates a dialog with an ok button that appears to always be
     * on top.
     * 
     * @param title
     * @param message
     * @param messageType
     * @return A dialog set to always be on top.
     */
    public static JDialog createAlwaysOnTopOkDialog(String title, String message, int messageType) {
        JOptionPane pane = new JOptionPane(message, messageType);
        // A null parent gives the dialog a shared hidden owner frame. The dialog is returned
        // unshown, so the caller must make it visible.
        JDialog dialog = pane.createDialog(null, title);
        DialogUtils.setAlwaysOnTop(dialog, true);
        return dialog;
    }

    /**
     * Sets the opacity of the window where supported.
     * 
     * @param win
     * @param alpha
     * @return true if the alpha value was applied.
     */
    public static boolean setWindowAlpha(Window win, float alpha) {
        boolean success = false;

        // Use the internal AWTUtilities API if available
        try {
            // Looked up by reflection so this works where the class does not exist. Any failure,
            // including unsupported translucency, leaves success false.
            Class<?> awtutil = Class.forName("com.sun.awt.AWTUtilities");
            Method setWindowOpaque = awtutil.getMethod("setWindowOpacity", Window.class, float.class);
            // Will raise error if not supported
            setWindowOpaque.invoke(null, win, alpha);
            success = true;
        } catch (Exception e) {
            // Do nothing, just means no alpha window support
        }

        // On OSX set the alpha value of the JFrame
        if (!success && SystemUtils.IS_OS_MAC) {
            try {
                if (win instanceof JFrame) {
                    JFrame frame = (JFrame) win;
                    // The Mac fallback applies only to JFrame; any other window returns false.
                    frame.getRootPane().putClientProperty("Window.alpha", alpha);
                    success = true;
                }
            } catch (Exception e) {
                // Do nothing, just means no alpha window support
            }
        }

        return success;

    }

    /**
     * <p>
     * Returns an image compatible with the default screen configuration. If the
     * image already uses the screen's color model it is returned unchanged,
     * otherwise it is copied into a new compatible <code>BufferedImage</code>.
     * </p>
     * 
     * @param image
     *            the image to convert
     * 
     * @return a <code>BufferedImage</code> compatible with the default screen
     *         configuration
     */
    public static BufferedImage toCompatibleImage(BufferedImage image) {
        GraphicsConfiguration graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        // Returns the same instance when the colour model already matches, so the caller may
        // receive the image it passed in.
        if (image.getColorModel().equals(graphicsConfig.getColorModel()))
            return image;

        // TRANSLUCENT is the fallback so alpha is kept if the transparency cannot be read.
        int transparency = Transparency.TRANSLUCENT;
        try {
            transparency = image.getTransparency();
        } catch (Throwable t) {
            // Ignore
        }

        // Drawing into a screen-compatible image means later draws need no per-paint format
        // conversion.
        BufferedImage compatibleImage = graphicsConfig.createCompatibleImage(image.getWidth(), image.getHeight(), transparency);

        Graphics g = compatibleImage.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return compatibleImage;
    }

    public static void setOpaqueIfRequired(final JButton button) {
        // Under the Windows look and feel, the button is made non-opaque only
        // when an XP style theme is active
        runOnEventThread(new Runnable() {
            public void run() {
                try {
                    // Loaded by reflection, so a missing Windows look-and-feel class lands in the
                    // catch and the button is made non-opaque. Under any other look and feel,
                    // opacity is left unchanged.
                    Class<?> windowsLookAndFeel = Class.forName("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                    LookAndFeel laf = UIManager.getLookAndFeel();

                    if (windowsLookAndFeel.isInstance(laf)) {
                        Toolkit toolkit = Toolkit.getDefaultToolkit();

                        if (Boolean.TRUE.equals(toolkit.getDesktopProperty("win.xpstyle.themeActive")))
                            button.setOpaque(false);
                        else
                            button.setOpaque(true);
                    }
                } catch (Exception e) {
                    // If we cannot discover then default to non-opaque.
                    logger.debug("Unable to determine graphics environment. Defaulting to non-opaque button.");
                    button.setOpaque(false);
                }
            }
        }, true);
    }

    /**
     * If not already on the event thread, run this in the AWT Event Dispatch
     * Thread (EDT) using the specified thread mode.
     * 
     * @param runnable
     *            the runnable of work to do for this on the event thread.
     * @param andWait
     *            true to do invokeAndWait or false to do invokeLater.
     */
    public static void runOnEventThread(Runnable runnable, boolean andWait) {
        // On the event thread the runnable runs directly whatever andWait says. invokeAndWait
        // throws an Error when called from the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            // We are on the event dispatch thread!
            runnable.run();
        } else {
            // With andWait, exceptions from the runnable are logged here, not rethrown to the
            // caller. With invokeLater they surface on the event thread instead.
            try {
                if (andWait) {
                    // invoke and wait...
                    SwingUtilities.invokeAndWait(runnable);
                } else {
                    // invoke later...
                    SwingUtilities.invokeLater(runnable);
                }
            } catch (InterruptedException ie) {
                // Required to reset the current thread
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ite) {
                // Underlying exception that has been thrown
                logger.error(ite.getMessage(), ite);
            }
        }

    }

}
